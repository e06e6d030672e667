// Stand-in for the engine API: a mission, ending once its days are up.
package com.fs.starfarer.api.impl.campaign.intel;

public class BaseMissionIntel extends TimedIntel {
    public BaseMissionIntel() {
        super("Missions");
    }
}
