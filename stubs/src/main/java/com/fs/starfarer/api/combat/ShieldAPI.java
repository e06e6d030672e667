// Stand-in for the engine API: a ship's shield.
package com.fs.starfarer.api.combat;

import java.awt.Color;

public interface ShieldAPI {
    enum ShieldType {
        FRONT, OMNI
    }

    void setType(ShieldType type);

    void setArc(float arc);

    void setActiveArc(float activeArc);

    void setRadius(float radius);

    void setCenter(float x, float y);

    void setInnerColor(Color color);

    void setRingColor(Color color);

    boolean isOff();

    void toggleOn();
}
