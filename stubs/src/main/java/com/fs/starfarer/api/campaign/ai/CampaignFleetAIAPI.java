// Stand-in for the engine API: a fleet's AI and the assignments it follows.
package com.fs.starfarer.api.campaign.ai;

import java.util.List;

public interface CampaignFleetAIAPI {
    FleetAssignmentDataAPI getCurrentAssignment();

    List<FleetAssignmentDataAPI> getAssignmentsCopy();
}
