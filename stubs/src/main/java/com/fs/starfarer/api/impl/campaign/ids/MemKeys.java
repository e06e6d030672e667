// Stand-in for the engine API: keys of a dialog's memory map.
package com.fs.starfarer.api.impl.campaign.ids;

public class MemKeys {
    public static final String LOCAL = "local";
    public static final String GLOBAL = "global";
    public static final String PLAYER = "player";
    public static final String MARKET = "market";
    public static final String FACTION = "faction";
    public static final String ENTITY = "entity";
    public static final String PERSON = "person";
}
