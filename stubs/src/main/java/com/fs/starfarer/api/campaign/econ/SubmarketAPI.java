// Stand-in for the engine API: one submarket of a market.
package com.fs.starfarer.api.campaign.econ;

import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.SubmarketPlugin;

public interface SubmarketAPI {
    String getSpecId();

    /** The name its row of submarkets.csv gives. */
    String getName();

    MarketAPI getMarket();

    SubmarketPlugin getPlugin();

    CargoAPI getCargo();
}
