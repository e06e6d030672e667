// Stand-in for the engine API: the visible part of the map (the stand-in draws nothing).
package com.fs.starfarer.api.combat;

import org.lwjgl.util.vector.Vector2f;

public interface ViewportAPI {
    float getLLX();

    float getLLY();

    float getVisibleWidth();

    float getVisibleHeight();

    float getAlphaMult();

    boolean isNearViewport(Vector2f loc, float nearDistance);
}
