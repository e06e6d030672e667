// Stand-in for the engine API: base of theme generators (the random they draw from) and the helpers
// that find free spots in a star system and put entities there.
package com.fs.starfarer.api.impl.campaign.procgen.themes;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignTerrainAPI;
import com.fs.starfarer.api.campaign.OrbitAPI;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.impl.campaign.terrain.NebulaTerrainPlugin;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.api.util.WeightedRandomPicker;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.lwjgl.util.vector.Vector2f;

public abstract class BaseThemeGenerator implements ThemeGenerator {
    protected Random random = new Random();

    public enum LocationType {
        STAR_ORBIT, OUTER_SYSTEM, L_POINT, IN_SMALL_NEBULA
    }

    /** A free spot: an orbit around the system's centre, or a fixed point when the orbit is null. */
    public static class EntityLocation {
        public LocationType type;
        public Vector2f location;
        public OrbitAPI orbit;
    }

    public static class AddedEntity {
        public SectorEntityToken entity;
        public EntityLocation location;
        public String entityType;

        public AddedEntity(SectorEntityToken entity, EntityLocation location, String entityType) {
            this.entity = entity;
            this.location = location;
            this.entityType = entityType;
        }
    }

    @Override
    public void setRandom(Random random) {
        this.random = random;
    }

    /**
     * The free spots of the system, of the types given a weight: orbits in the gaps between the bodies
     * around the centre (at least four gaps wide), beyond the outermost one, the L4 and L5 points of the
     * planets with nothing within the gap, and the small nebulae.
     */
    public static WeightedRandomPicker<EntityLocation> getLocations(Random random, StarSystemAPI system,
                                                                    Set<SectorEntityToken> exclude, float gap,
                                                                    LinkedHashMap<LocationType, Float> weights) {
        WeightedRandomPicker<EntityLocation> picker = new WeightedRandomPicker<>(random);
        SectorEntityToken center = system.getCenter();
        List<SectorEntityToken> orbiting = new ArrayList<>();
        for (SectorEntityToken entity : system.getAllEntities()) {
            if (entity.getOrbitFocus() == center && (exclude == null || !exclude.contains(entity))) orbiting.add(entity);
        }
        orbiting.sort((a, b) -> Float.compare(a.getCircularOrbitRadius(), b.getCircularOrbitRadius()));
        float inner = center.getRadius();
        for (SectorEntityToken entity : orbiting) {
            float next = entity.getCircularOrbitRadius() - entity.getRadius();
            if (next - inner >= 4f * gap) {
                add(picker, weights, LocationType.STAR_ORBIT, orbitAt(center, random.nextFloat() * 360f, (inner + next) / 2f));
            }
            inner = Math.max(inner, entity.getCircularOrbitRadius() + entity.getRadius());
        }
        add(picker, weights, LocationType.OUTER_SYSTEM,
                orbitAt(center, random.nextFloat() * 360f, inner + 1000f + 2000f * random.nextFloat()));
        for (SectorEntityToken entity : orbiting) {
            if (!(entity instanceof PlanetAPI planet) || planet.isStar()) continue;
            for (float offset : new float[]{60f, -60f}) {
                EntityLocation point = orbitAt(center, planet.getCircularOrbitAngle() + offset,
                        planet.getCircularOrbitRadius());
                boolean free = true;
                for (SectorEntityToken other : system.getAllEntities()) {
                    free &= Misc.getDistance(other.getLocation(), point.location) >= gap + other.getRadius();
                }
                if (free) add(picker, weights, LocationType.L_POINT, point);
            }
        }
        for (CampaignTerrainAPI terrain : system.getTerrainCopy()) {
            if (!(terrain.getPlugin() instanceof NebulaTerrainPlugin nebula)) continue;
            if (nebula.getTiles().length * nebula.getTiles()[0].length > 100) continue;
            EntityLocation spot = new EntityLocation();
            spot.type = LocationType.IN_SMALL_NEBULA;
            spot.location = new Vector2f(terrain.getLocation());
            add(picker, weights, LocationType.IN_SMALL_NEBULA, spot);
        }
        return picker;
    }

    private static EntityLocation orbitAt(SectorEntityToken center, float angle, float radius) {
        EntityLocation spot = new EntityLocation();
        float days = 30f * (float) Math.pow(radius / 1000f, 1.5);
        spot.orbit = Global.getFactory().createCircularOrbit(center, angle, radius, days);
        Vector2f offset = Misc.getUnitVectorAtDegreeAngle(angle);
        offset.scale(radius);
        spot.location = Vector2f.add(center.getLocation(), offset, null);
        return spot;
    }

    private static void add(WeightedRandomPicker<EntityLocation> picker, LinkedHashMap<LocationType, Float> weights,
                            LocationType type, EntityLocation spot) {
        Float weight = weights.get(type);
        if (weight == null || weight <= 0f) return;
        spot.type = type;
        picker.add(spot, weight);
    }

    /** A system with no planets but its stars. */
    public static boolean systemIsEmpty(StarSystemAPI system) {
        for (PlanetAPI planet : system.getPlanets()) {
            if (!planet.isStar()) return false;
        }
        return true;
    }

    /** A custom entity on the spot; null for no spot. */
    public static AddedEntity addNonSalvageEntity(StarSystemAPI system, EntityLocation location, String type,
                                                  String faction) {
        if (location == null) return null;
        SectorEntityToken entity = system.addCustomEntity(null, null, type, faction);
        if (location.orbit != null) {
            entity.setOrbit(location.orbit);
        } else {
            entity.setLocation(location.location.x, location.location.y);
        }
        return new AddedEntity(entity, location, type);
    }

    /** A salvageable custom entity on the spot, with a salvage seed drawn from the random; null for no spot. */
    public static AddedEntity addEntity(Random random, StarSystemAPI system, EntityLocation location, String type,
                                        String faction) {
        AddedEntity added = addNonSalvageEntity(system, location, type, faction);
        if (added != null) added.entity.getMemoryWithoutUpdate().set("$salvageSeed", random.nextLong());
        return added;
    }

    /** Keeps the entity's circular orbit, turned so that it faces its focus. */
    public static void convertOrbitPointingDown(SectorEntityToken entity) {
        if (entity.getOrbitFocus() == null) return;
        entity.setCircularOrbitPointingDown(entity.getOrbitFocus(), entity.getCircularOrbitAngle(),
                entity.getCircularOrbitRadius(), entity.getCircularOrbitPeriod());
    }
}
