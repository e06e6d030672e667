// Stand-in for the engine API: a market's stats under an id.
package com.fs.starfarer.api.campaign.econ;

import com.fs.starfarer.api.util.DynamicStatsAPI;

public interface MutableMarketStatsAPI {
    DynamicStatsAPI getDynamic();
}
