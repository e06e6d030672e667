// Stand-in for the engine API: the fleets of a battle about to start.
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.campaign.CampaignFleetAPI;

public class BattleCreationContext {
    private final CampaignFleetAPI playerFleet;
    private final CampaignFleetAPI otherFleet;

    public BattleCreationContext(CampaignFleetAPI playerFleet, CampaignFleetAPI otherFleet) {
        this.playerFleet = playerFleet;
        this.otherFleet = otherFleet;
    }

    public CampaignFleetAPI getPlayerFleet() {
        return playerFleet;
    }

    public CampaignFleetAPI getOtherFleet() {
        return otherFleet;
    }
}
