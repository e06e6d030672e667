// Stand-in for the engine API: a fleet in the campaign, the player's or another's.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.campaign.ai.CampaignFleetAIAPI;
import com.fs.starfarer.api.campaign.listeners.FleetEventListener;
import com.fs.starfarer.api.characters.AbilityPlugin;
import com.fs.starfarer.api.characters.MutableCharacterStatsAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.fleet.FleetDataAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberViewAPI;
import com.fs.starfarer.api.fleet.MutableFleetStatsAPI;

import java.util.List;

public interface CampaignFleetAPI extends SectorEntityToken {
    boolean isPlayerFleet();

    boolean isAlive();

    boolean isDespawning();

    void despawn();

    FleetDataAPI getFleetData();

    CargoAPI getCargo();

    MutableFleetStatsAPI getStats();

    PersonAPI getCommander();

    void setCommander(PersonAPI commander);

    MutableCharacterStatsAPI getCommanderStats();

    FleetMemberAPI getFlagship();

    void setFaction(String factionId, boolean includeCaptains);

    void addAssignment(FleetAssignment assignment, SectorEntityToken target, float maxDurationInDays,
                       String actionText);

    void clearAssignments();

    AbilityPlugin getAbility(String id);

    BattleAPI getBattle();

    float getCurrBurnLevel();

    boolean isInHyperspaceTransition();

    boolean isVisibleToPlayerFleet();

    float getSensorFaderBrightness();

    float getSensorContactFaderBrightness();

    List<FleetMemberViewAPI> getViews();

    void forceSync();

    void setAIMode(boolean aiMode);

    void setNoAutoDespawn(boolean noAutoDespawn);

    void setNoFactionInName(boolean noFactionInName);

    void setTransponderOn(boolean on);

    CampaignFleetAIAPI getAI();

    List<FleetEventListener> getEventListeners();

    boolean isStationMode();

    void setStationMode(boolean stationMode);
}
