// Stand-in for the engine API: industry ids.
package com.fs.starfarer.api.impl.campaign.ids;

public class Industries {
    public static final String POPULATION = "population";
    public static final String SPACEPORT = "spaceport";
}
