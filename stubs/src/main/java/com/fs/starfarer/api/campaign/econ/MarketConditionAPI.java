// Stand-in for the engine API: one condition of a market.
package com.fs.starfarer.api.campaign.econ;

public interface MarketConditionAPI {
    String getId();

    void setSurveyed(boolean surveyed);

    /** The plugin its row of market_conditions.csv names, or null. */
    MarketConditionPlugin getPlugin();
}
