// Stand-in for the engine API: submarket ids.
package com.fs.starfarer.api.impl.campaign.ids;

public class Submarkets {
    public static final String SUBMARKET_STORAGE = "storage";
    public static final String SUBMARKET_OPEN = "open_market";
}
