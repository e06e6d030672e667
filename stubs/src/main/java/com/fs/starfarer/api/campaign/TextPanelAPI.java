// Stand-in for the engine API: the text of a dialog.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.ui.LabelAPI;

import java.awt.Color;

public interface TextPanelAPI {
    LabelAPI addPara(String text);

    LabelAPI addPara(String text, Color color);

    LabelAPI addPara(String format, Color highlightColor, String... highlights);

    LabelAPI addPara(String format, Color color, Color highlightColor, String... highlights);

    void highlightInLastPara(Color color, String... highlights);

    ResourceCostPanelAPI addCostPanel(String title, float height, Color color, Color bgColor);

    void clear();

    void setFontInsignia();

    void setFontSmallInsignia();
}
