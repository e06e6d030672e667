// Stand-in for the engine API: a fleet AI made of modules (the stand-in's fleets have a plain AI).
package com.fs.starfarer.api.campaign.ai;

public interface ModularFleetAIAPI extends CampaignFleetAIAPI {
    AssignmentModule getAssignmentModule();

    Object getStrategicModule();

    Object getTacticalModule();

    interface AssignmentModule {
        boolean areAssignmentsFrozen();
    }
}
