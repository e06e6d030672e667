// Stand-in for the engine API: a loaded image (the stand-in keeps sizes and settings, draws nothing).
package com.fs.starfarer.api.graphics;

import java.awt.Color;

public interface SpriteAPI {
    float getWidth();

    float getHeight();

    float getTextureWidth();

    float getTextureHeight();

    float getCenterX();

    float getCenterY();

    void setSize(float width, float height);

    void setCenter(float x, float y);

    void setAngle(float angle);

    void setColor(Color color);

    void setAlphaMult(float alphaMult);

    void setAdditiveBlend();

    void setNormalBlend();

    void setTexX(float x);

    void setTexY(float y);

    void setTexWidth(float width);

    void setTexHeight(float height);

    void bindTexture();

    void renderAtCenter(float x, float y);

    void renderWithCorners(float blX, float blY, float tlX, float tlY, float trX, float trY, float brX, float brY);
}
