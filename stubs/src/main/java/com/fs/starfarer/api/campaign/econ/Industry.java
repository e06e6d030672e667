// Stand-in for the engine API: one industry of a market.
package com.fs.starfarer.api.campaign.econ;

import java.util.List;

public interface Industry {
    /** What a tooltip is made for: the build menu, or an industry already on the market. */
    enum IndustryTooltipMode {
        NORMAL, ADD_INDUSTRY
    }

    String getId();

    MarketAPI getMarket();

    void apply();

    void unapply();

    /** Takes the industry's effects off the market and puts them back. */
    void reapply();

    boolean isFunctional();

    boolean isAvailableToBuild();

    boolean showWhenUnavailable();

    String getUnavailableReason();

    List<InstallableIndustryItemPlugin> getInstallableItems();
}
