// Stand-in for the engine API: the campaign sector and what it holds.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.campaign.comm.IntelManagerAPI;
import com.fs.starfarer.api.campaign.econ.EconomyAPI;
import com.fs.starfarer.api.campaign.listeners.ListenerManagerAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.ImportantPeopleAPI;
import com.fs.starfarer.api.characters.MutableCharacterStatsAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.ViewportAPI;

import java.awt.Color;
import java.util.List;
import java.util.Map;

public interface SectorAPI {
    MemoryAPI getMemory();

    MemoryAPI getMemoryWithoutUpdate();

    Map<String, Object> getPersistentData();

    String getSeedString();

    CampaignClockAPI getClock();

    List<StarSystemAPI> getStarSystems();

    StarSystemAPI getStarSystem(String nameOrId);

    StarSystemAPI createStarSystem(String name);

    LocationAPI getHyperspace();

    List<LocationAPI> getAllLocations();

    LocationAPI getCurrentLocation();

    void setCurrentLocation(LocationAPI location);

    SectorEntityToken getEntityById(String id);

    CampaignFleetAPI getPlayerFleet();

    PersonAPI getPlayerPerson();

    MutableCharacterStatsAPI getPlayerStats();

    FactionAPI getPlayerFaction();

    FactionAPI getFaction(String id);

    CharacterDataAPI getCharacterData();

    EconomyAPI getEconomy();

    ImportantPeopleAPI getImportantPeople();

    IntelManagerAPI getIntelManager();

    ListenerManagerAPI getListenerManager();

    CampaignUIAPI getCampaignUI();

    ViewportAPI getViewport();

    void addScript(EveryFrameScript script);

    void removeScript(EveryFrameScript script);

    void removeScriptsOfClass(Class<?> type);

    boolean hasScript(Class<?> type);

    List<EveryFrameScript> getScripts();

    void addTransientScript(EveryFrameScript script);

    boolean hasTransientScript(Class<?> type);

    List<EveryFrameScript> getTransientScripts();

    void registerPlugin(CampaignPlugin plugin);

    void addPing(SectorEntityToken entity, String pingType, Color color);

    boolean isPaused();

    void setPaused(boolean paused);

    boolean isInNewGameAdvance();

    boolean isFastForwardIteration();

    void doHyperspaceTransition(CampaignFleetAPI fleet, SectorEntityToken jumpLocation,
                                JumpPointAPI.JumpDestination dest, float delay);
}
