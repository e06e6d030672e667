// Stand-in for the engine API: faction ids.
package com.fs.starfarer.api.impl.campaign.ids;

public class Factions {
    public static final String NEUTRAL = "neutral";
    public static final String TRITACHYON = "tritachyon";
    public static final String PLAYER = "player";
}
