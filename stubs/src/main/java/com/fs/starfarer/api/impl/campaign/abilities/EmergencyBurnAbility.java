// Stand-in for the engine API: the emergency burn ability and its readiness cost.
package com.fs.starfarer.api.impl.campaign.abilities;

import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;

public class EmergencyBurnAbility {
    /** Readiness each ship loses to an emergency burn: a share of what one deployment costs. */
    public static final float CR_COST_MULT = 0.5f;

    public static float getCRCost(FleetMemberAPI member, CampaignFleetAPI fleet) {
        return member.getDeployCost() * CR_COST_MULT;
    }
}
