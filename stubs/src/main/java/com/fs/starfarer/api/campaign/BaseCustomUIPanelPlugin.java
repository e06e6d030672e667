// Stand-in for the engine API: a custom UI panel that does nothing unless overridden.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.ui.PositionAPI;

public class BaseCustomUIPanelPlugin {
    public void positionChanged(PositionAPI position) {
    }

    public void render(float alphaMult) {
    }

    public void advance(float amount) {
    }
}
