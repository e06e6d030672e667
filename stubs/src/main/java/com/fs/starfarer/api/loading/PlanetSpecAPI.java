// Stand-in for the engine API: how a planet looks; kept as plain values.
package com.fs.starfarer.api.loading;

import java.awt.Color;

public interface PlanetSpecAPI {
    String getPlanetType();

    boolean isStar();

    boolean isBlackHole();

    float getAtmosphereThickness();

    void setAtmosphereThickness(float thickness);

    Color getAtmosphereColor();

    String getCloudTexture();

    Color getCloudColor();

    float getCloudRotation();

    void setCloudRotation(float rotation);

    Color getCoronaColor();

    float getTilt();

    void setTilt(float tilt);

    float getPitch();

    void setPitch(float pitch);

    void setTexture(String texture);

    void setPlanetColor(Color color);

    void setAtmosphereColor(Color color);

    void setCloudColor(Color color);

    void setIconColor(Color color);

    void setGlowTexture(String texture);

    void setGlowColor(Color color);

    void setUseReverseLightForGlow(boolean value);
}
