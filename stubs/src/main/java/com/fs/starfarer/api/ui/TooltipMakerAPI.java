// Stand-in for the engine API: builds a tooltip or intel text paragraph by paragraph.
package com.fs.starfarer.api.ui;

import java.awt.Color;

public interface TooltipMakerAPI {
    LabelAPI addPara(String text, float pad);

    LabelAPI addPara(String text, Color color, float pad);

    LabelAPI addPara(String format, float pad, Color highlightColor, String... highlights);

    LabelAPI addPara(String format, float pad, Color color, Color highlightColor, String... highlights);

    LabelAPI addTitle(String text);

    LabelAPI addSectionHeading(String text, Color textColor, Color backgroundColor, Alignment alignment, float pad);

    void addSpacer(float height);

    void addImage(String spriteName, float width, float pad);

    void addCustom(CustomPanelAPI panel, float pad);

    Object getPrev();

    float getWidthSoFar();
}
