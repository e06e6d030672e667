// Stand-in for the engine API: a star system or hyperspace, holding entities.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.util.ColorShifterAPI;

import java.awt.Color;
import java.util.Collection;
import java.util.List;

public interface LocationAPI {
    String getId();

    String getName();

    boolean isHyperspace();

    boolean isCurrentLocation();

    MemoryAPI getMemoryWithoutUpdate();

    boolean hasTag(String tag);

    void addTag(String tag);

    void removeTag(String tag);

    Collection<String> getTags();

    List<SectorEntityToken> getAllEntities();

    /** The entities of the location that are of the type. */
    @SuppressWarnings("rawtypes")
    List getEntities(Class type);

    List<SectorEntityToken> getEntitiesWithTag(String tag);

    SectorEntityToken getEntityById(String id);

    List<CampaignFleetAPI> getFleets();

    List<SectorEntityToken> getJumpPoints();

    List<PlanetAPI> getPlanets();

    List<CampaignTerrainAPI> getTerrainCopy();

    void addEntity(SectorEntityToken entity);

    void removeEntity(SectorEntityToken entity);

    CustomCampaignEntityAPI addCustomEntity(String id, String name, String type, String factionId);

    CustomCampaignEntityAPI addCustomEntity(String id, String name, String type, String factionId,
                                            Object pluginParams);

    SectorEntityToken addTerrain(String terrainId, Object param);

    PlanetAPI addPlanet(String id, SectorEntityToken focus, String name, String type, float angle, float radius,
                        float orbitRadius, float orbitDays);

    SectorEntityToken addAsteroidBelt(SectorEntityToken focus, int numAsteroids, float orbitRadius, float width,
                                      float minOrbitDays, float maxOrbitDays, String terrainId,
                                      String optionalName);

    SectorEntityToken addRingBand(SectorEntityToken focus, String category, String key, float bandWidthInTexture,
                                  int bandIndex, Color color, float bandWidthInEngine, float middleRadius,
                                  float orbitDays);

    SectorEntityToken addRingBand(SectorEntityToken focus, String category, String key, float bandWidthInTexture,
                                  int bandIndex, Color color, float bandWidthInEngine, float middleRadius,
                                  float orbitDays, String terrainId, String optionalName);

    void advance(float amount);

    SectorEntityToken createToken(float x, float y);

    ColorShifterAPI getBackgroundColorShifter();

    ColorShifterAPI getBackgroundParticleColorShifter();
}
