// Stand-in for the engine API: how a planet looks; kept as plain values.
package com.fs.starfarer.api.loading;

import java.awt.Color;

public interface PlanetSpecAPI {
    void setTexture(String texture);

    void setPlanetColor(Color color);

    void setAtmosphereColor(Color color);

    void setCloudColor(Color color);

    void setIconColor(Color color);

    void setGlowTexture(String texture);

    void setGlowColor(Color color);

    void setUseReverseLightForGlow(boolean value);
}
