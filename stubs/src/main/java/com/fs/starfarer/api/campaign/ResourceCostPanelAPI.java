// Stand-in for the engine API: a row of costs shown in a dialog's text.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.ui.Alignment;

import java.awt.Color;

public interface ResourceCostPanelAPI {
    void addCost(String commodityId, String text, Color color);

    void setNumberOnlyMode(boolean numberOnly);

    void setWithBorder(boolean withBorder);

    void setAlignment(Alignment alignment);

    void update();
}
