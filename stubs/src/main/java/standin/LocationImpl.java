// Stand-in engine: a location (hyperspace or a star system) and its entities.
package standin;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CampaignTerrainAPI;
import com.fs.starfarer.api.campaign.CampaignTerrainPlugin;
import com.fs.starfarer.api.campaign.CustomCampaignEntityAPI;
import com.fs.starfarer.api.campaign.CustomEntityPlugin;
import com.fs.starfarer.api.campaign.JumpPointAPI;
import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.impl.campaign.terrain.BaseRingTerrain;
import com.fs.starfarer.api.util.ColorShifterAPI;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Entities live in one list that addEntity and removeEntity keep in step with each entity's
 * containing location, taking an entity out of its old LocationImpl when it moves. Each add*
 * builder creates its entity and registers it before building the plugin that the settings spec
 * names, and then calls init on that plugin. advance counts memory down in days and then ticks
 * only those entities still placed here.
 */
public class LocationImpl implements LocationAPI {
    protected String id;
    protected String name;
    private final boolean hyperspace;
    protected final List<SectorEntityToken> entities = new ArrayList<>();
    protected final MemoryImpl memory = new MemoryImpl();
    protected final Set<String> tags = new LinkedHashSet<>();
    private final Shifter backgroundShifter = new Shifter();
    private final Shifter particleShifter = new Shifter();

    public LocationImpl(String id, String name, boolean hyperspace) {
        this.id = id;
        this.name = name;
        this.hyperspace = hyperspace;
    }

    /** Keeps the last colour shift asked for. */
    private static final class Shifter implements ColorShifterAPI {
        private Color current = Color.BLACK;

        @Override
        public void shift(Object source, Color to, float durIn, float durOut, float shift) {
            // Ignores the source and both durations and moves the colour at once by the shift
            // fraction, where it stays; the game's shifter fades in and back out over the given
            // durations.
            current = Misc.interpolateColor(current, to, shift);
        }
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isHyperspace() {
        return hyperspace;
    }

    @Override
    public boolean isCurrentLocation() {
        return Global.getSector().getCurrentLocation() == this;
    }

    @Override
    public MemoryAPI getMemoryWithoutUpdate() {
        return memory;
    }

    @Override
    public boolean hasTag(String tag) {
        return tags.contains(tag);
    }

    @Override
    public void addTag(String tag) {
        tags.add(tag);
    }

    @Override
    public void removeTag(String tag) {
        tags.remove(tag);
    }

    @Override
    public Collection<String> getTags() {
        return tags;
    }

    @Override
    public List<SectorEntityToken> getAllEntities() {
        return new ArrayList<>(entities);
    }

    @Override
    @SuppressWarnings("rawtypes")
    public List getEntities(Class type) {
        List<SectorEntityToken> out = new ArrayList<>();
        for (SectorEntityToken entity : entities) {
            if (type.isInstance(entity)) out.add(entity);
        }
        return out;
    }

    @Override
    public List<SectorEntityToken> getEntitiesWithTag(String tag) {
        List<SectorEntityToken> out = new ArrayList<>();
        for (SectorEntityToken entity : entities) {
            if (entity.hasTag(tag)) out.add(entity);
        }
        return out;
    }

    @Override
    public SectorEntityToken getEntityById(String id) {
        for (SectorEntityToken entity : entities) {
            if (entity.getId() != null && entity.getId().equals(id)) return entity;
        }
        return null;
    }

    @Override
    public List<CampaignFleetAPI> getFleets() {
        List<CampaignFleetAPI> out = new ArrayList<>();
        for (SectorEntityToken entity : entities) {
            if (entity instanceof CampaignFleetAPI fleet) out.add(fleet);
        }
        return out;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<SectorEntityToken> getJumpPoints() {
        return getEntities(JumpPointAPI.class);
    }

    @Override
    public List<PlanetAPI> getPlanets() {
        List<PlanetAPI> out = new ArrayList<>();
        for (SectorEntityToken entity : entities) {
            if (entity instanceof PlanetAPI planet) out.add(planet);
        }
        return out;
    }

    @Override
    public List<CampaignTerrainAPI> getTerrainCopy() {
        List<CampaignTerrainAPI> out = new ArrayList<>();
        for (SectorEntityToken entity : entities) {
            if (entity instanceof CampaignTerrainAPI terrain) out.add(terrain);
        }
        return out;
    }

    @Override
    public void addEntity(SectorEntityToken entity) {
        if (entity.getContainingLocation() instanceof LocationImpl old && old != this) old.entities.remove(entity);
        if (!entities.contains(entity)) entities.add(entity);
        ((EntityImpl) entity).setContainingLocation(this);
    }

    @Override
    public void removeEntity(SectorEntityToken entity) {
        if (entities.remove(entity)) ((EntityImpl) entity).setContainingLocation(null);
    }

    @Override
    public CustomCampaignEntityAPI addCustomEntity(String id, String name, String type, String factionId) {
        return addCustomEntity(id, name, type, factionId, null);
    }

    /** Makes the entity with the plugin its type names in custom_entities.json. */
    @Override
    public CustomCampaignEntityAPI addCustomEntity(String id, String name, String type, String factionId,
                                                   Object pluginParams) {
        JSONObject spec = SettingsImpl.get().customEntitySpec(type);
        EntityImpl entity = new EntityImpl(id != null ? id : type + "_" + Misc.genUID(),
                name != null ? name : spec.optString("defaultName", type));
        entity.setCustomEntityType(type);
        entity.setRadius((float) spec.optDouble("defaultRadius", 20));
        if (factionId != null) entity.setFaction(factionId);
        for (Object tag : spec.optJSONArray("tags", new JSONArray())) {
            entity.addTag(tag.toString());
        }
        addEntity(entity);
        String pluginClass = spec.optString("pluginClass", null);
        if (pluginClass != null) {
            CustomEntityPlugin plugin = (CustomEntityPlugin) SettingsImpl.newInstance(pluginClass);
            entity.setCustomPlugin(plugin);
            plugin.init(entity, pluginParams);
        }
        return entity;
    }

    /** Makes the terrain with the plugin its id names in terrain.json. */
    @Override
    public SectorEntityToken addTerrain(String terrainId, Object param) {
        TerrainImpl terrain = new TerrainImpl(terrainId + "_" + Misc.genUID(), terrainId);
        addEntity(terrain);
        CampaignTerrainPlugin plugin = (CampaignTerrainPlugin) SettingsImpl.newInstance(
                SettingsImpl.get().getTerrainSpec(terrainId).getPluginClass());
        terrain.setPlugin(plugin);
        plugin.init(terrainId, terrain, param);
        return terrain;
    }

    @Override
    public PlanetAPI addPlanet(String id, SectorEntityToken focus, String name, String type, float angle, float radius,
                               float orbitRadius, float orbitDays) {
        PlanetImpl planet = new PlanetImpl(id != null ? id : "planet_" + Misc.genUID(), name, type, radius,
                type.startsWith("star_") || type.contains("black_hole"));
        addEntity(planet);
        if (focus != null) planet.setCircularOrbit(focus, angle, orbitRadius, orbitDays);
        return planet;
    }

    @Override
    public SectorEntityToken addAsteroidBelt(SectorEntityToken focus, int numAsteroids, float orbitRadius, float width,
                                             float minOrbitDays, float maxOrbitDays, String terrainId,
                                             String optionalName) {
        // In this stub numAsteroids is ignored and no asteroid entities are made: only one ring
        // terrain exists, orbiting at the mean of the two periods. For example, 100 and 190 days
        // give 145. The game also places the asteroids themselves.
        return addRing(focus, orbitRadius, width, (minOrbitDays + maxOrbitDays) / 2f,
                terrainId != null ? terrainId : "asteroid_belt", optionalName);
    }

    @Override
    public SectorEntityToken addRingBand(SectorEntityToken focus, String category, String key, float bandWidthInTexture,
                                         int bandIndex, Color color, float bandWidthInEngine, float middleRadius,
                                         float orbitDays) {
        return addRingBand(focus, category, key, bandWidthInTexture, bandIndex, color, bandWidthInEngine, middleRadius,
                orbitDays, null, null);
    }

    /** The band; with a terrain id, a ring terrain of the same size comes with it. */
    @Override
    public SectorEntityToken addRingBand(SectorEntityToken focus, String category, String key, float bandWidthInTexture,
                                         int bandIndex, Color color, float bandWidthInEngine, float middleRadius,
                                         float orbitDays, String terrainId, String optionalName) {
        RingBandImpl band = new RingBandImpl("ring_band_" + Misc.genUID(), focus, bandWidthInEngine, middleRadius);
        addEntity(band);
        band.setCircularOrbit(focus, 0f, 0f, orbitDays);
        if (terrainId != null) addRing(focus, middleRadius, bandWidthInEngine, orbitDays, terrainId, optionalName);
        return band;
    }

    /** A band around the focus, kept as a ring terrain entity centred on it. */
    protected SectorEntityToken addRing(SectorEntityToken focus, float middleRadius, float width, float orbitDays,
                                        String terrainId, String optionalName) {
        SectorEntityToken ring = addTerrain(terrainId,
                new BaseRingTerrain.RingParams(width, middleRadius, focus, optionalName));
        ((EntityImpl) ring).setRadius(middleRadius + width / 2f);
        ring.setCircularOrbit(focus, 0f, 0f, orbitDays);
        return ring;
    }

    @Override
    public SectorEntityToken createToken(float x, float y) {
        EntityImpl token = new EntityImpl(Misc.genUID(), "token");
        token.setContainingLocation(this);
        token.setLocation(x, y);
        return token;
    }

    @Override
    public ColorShifterAPI getBackgroundColorShifter() {
        return backgroundShifter;
    }

    @Override
    public ColorShifterAPI getBackgroundParticleColorShifter() {
        return particleShifter;
    }

    /** Advances every entity of the location; memory values count down. */
    @Override
    public void advance(float amount) {
        memory.advance(Global.getSector().getClock().convertToDays(amount));
        for (SectorEntityToken entity : new ArrayList<>(entities)) {
            if (entity.getContainingLocation() == this) entity.advance(amount);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
