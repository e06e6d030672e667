// Stand-in for the engine API: where a UI element is.
package com.fs.starfarer.api.ui;

public interface PositionAPI {
    float getX();

    float getY();

    float getWidth();

    float getHeight();

    float getCenterX();

    float getCenterY();

    PositionAPI setLocation(float x, float y);
}
