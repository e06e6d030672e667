// Stand-in for the engine API: the interdiction pulse ability and its reach.
package com.fs.starfarer.api.impl.campaign.abilities;

import com.fs.starfarer.api.campaign.CampaignFleetAPI;

public class InterdictionPulseAbility {
    public static final float BASE_RANGE = 500f;

    /** Reaches farther the larger the fleet is. */
    public static float getRange(CampaignFleetAPI fleet) {
        return BASE_RANGE + fleet.getRadius();
    }
}
