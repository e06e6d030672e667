// Stand-in for the engine API: anything placed in a location (planets, stations, fleets, jump points, terrain).
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.MutableStat;

import java.awt.Color;
import java.util.Collection;
import java.util.List;

import org.lwjgl.util.vector.Vector2f;

public interface SectorEntityToken {
    enum VisibilityLevel {
        NONE, SENSOR_CONTACT, COMPOSITION_DETAILS, COMPOSITION_AND_FACTION_DETAILS
    }

    String getId();

    void setId(String id);

    String getName();

    void setName(String name);

    String getCustomEntityType();

    Vector2f getLocation();

    void setLocation(float x, float y);

    Vector2f getLocationInHyperspace();

    Vector2f getVelocity();

    float getRadius();

    float getFacing();

    void setFacing(float facing);

    LocationAPI getContainingLocation();

    StarSystemAPI getStarSystem();

    MemoryAPI getMemory();

    MemoryAPI getMemoryWithoutUpdate();

    MarketAPI getMarket();

    void setMarket(MarketAPI market);

    FactionAPI getFaction();

    void setFaction(String factionId);

    boolean hasTag(String tag);

    void addTag(String tag);

    void removeTag(String tag);

    Collection<String> getTags();

    boolean isExpired();

    OrbitAPI getOrbit();

    void setOrbit(OrbitAPI orbit);

    SectorEntityToken getOrbitFocus();

    float getCircularOrbitRadius();

    /** True when the entity is where the player's view is. */
    boolean isInCurrentLocation();

    float getCircularOrbitAngle();

    float getCircularOrbitPeriod();

    /** The name of the gravity-well jump point the entity gets in hyperspace. */
    void setAutogenJumpPointNameInHyper(String name);

    void setCircularOrbit(SectorEntityToken focus, float angle, float orbitRadius, float orbitDays);

    void setCircularOrbitPointingDown(SectorEntityToken focus, float angle, float orbitRadius, float orbitDays);

    void setCircularOrbitWithSpin(SectorEntityToken focus, float angle, float orbitRadius, float orbitDays,
                                  float minSpin, float maxSpin);

    void setFixedLocation(float x, float y);

    void addScript(EveryFrameScript script);

    void removeScript(EveryFrameScript script);

    List<EveryFrameScript> getScripts();

    boolean hasScriptOfClass(Class<?> type);

    void advance(float amount);

    void setActivePerson(PersonAPI person);

    PersonAPI getActivePerson();

    void setCustomDescriptionId(String id);

    void setInteractionImage(String category, String key);

    void setDiscoverable(Boolean discoverable);

    void setDiscoveryXP(Float xp);

    void setSensorProfile(Float profile);

    MutableStat getDetectedRangeMod();

    void setDetectionRangeDetailsOverrideMult(Float mult);

    void setExtendedDetectedAtRange(Float range);

    Object getCustomPlugin();

    CustomEntitySpecAPI getCustomEntitySpec();

    Color getLightColor();
}
