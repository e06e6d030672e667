// Stand-in for the engine API: every market of the sector.
package com.fs.starfarer.api.campaign.econ;

import com.fs.starfarer.api.campaign.LocationAPI;

import java.util.List;

public interface EconomyAPI {
    MarketAPI getMarket(String id);

    List<MarketAPI> getMarketsCopy();

    List<MarketAPI> getMarkets(LocationAPI location);

    void addMarket(MarketAPI market, boolean withJunkAndChatter);
}
