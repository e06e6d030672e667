// Stand-in for the engine API: one assignment of a fleet and how long it has run.
package com.fs.starfarer.api.campaign.ai;

import com.fs.starfarer.api.campaign.FleetAssignment;
import com.fs.starfarer.api.campaign.SectorEntityToken;

public interface FleetAssignmentDataAPI {
    FleetAssignment getAssignment();

    SectorEntityToken getTarget();

    float getElapsedDays();

    float getMaxDurationInDays();

    boolean isExpired();
}
