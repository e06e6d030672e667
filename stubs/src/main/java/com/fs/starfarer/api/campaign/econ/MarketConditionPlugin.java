// Stand-in for the engine API: what a market condition does to its market while it holds.
package com.fs.starfarer.api.campaign.econ;

import com.fs.starfarer.api.ui.TooltipMakerAPI;

public interface MarketConditionPlugin {
    void init(MarketAPI market, MarketConditionAPI condition);

    void apply(String id);

    void unapply(String id);

    String getName();

    String getIconName();

    boolean hasCustomTooltip();

    void createTooltipAfterDescription(TooltipMakerAPI tooltip, boolean expanded);
}
