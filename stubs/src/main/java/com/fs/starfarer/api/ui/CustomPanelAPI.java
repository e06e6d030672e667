// Stand-in for the engine API: a UI panel with custom drawing.
package com.fs.starfarer.api.ui;

public interface CustomPanelAPI {
    PositionAPI getPosition();
}
