// Stand-in for the engine API: a battle between fleets.
package com.fs.starfarer.api.campaign;

import java.util.List;

public interface BattleAPI {
    CampaignFleetAPI getNonPlayerCombined();

    List<CampaignFleetAPI> getNonPlayerSide();
}
