// Stand-in for the engine API: one industry of a market.
package com.fs.starfarer.api.campaign.econ;

public interface Industry {
    String getId();
}
