// Stand-in for the engine API: one submarket of a market.
package com.fs.starfarer.api.campaign.econ;

import com.fs.starfarer.api.campaign.CargoAPI;

public interface SubmarketAPI {
    String getSpecId();

    CargoAPI getCargo();
}
