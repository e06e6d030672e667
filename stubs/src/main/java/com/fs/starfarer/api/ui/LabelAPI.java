// Stand-in for the engine API: a line of UI text.
package com.fs.starfarer.api.ui;

import java.awt.Color;

public interface LabelAPI {
    void setColor(Color color);

    void setOpacity(float opacity);

    float computeTextWidth(String text);

    PositionAPI getPosition();

    void render(float alphaMult);
}
