// Stand-in for the engine API: generates a constellation of star systems from the procgen tables
// (procgen.json). Each step is a protected method, and the steps call each other through them, so a
// subclass that replaces one (category, picker, planet, orbits) is used for moons and lagrange points too.
package com.fs.starfarer.api.impl.campaign.procgen;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.impl.campaign.terrain.BaseTiledTerrain;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.api.util.WeightedRandomPicker;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.lwjgl.util.vector.Vector2f;

import standin.Content;
import standin.StarSystemImpl;

/**
 * generate picks the constellation's age and system count, places each system and calls
 * generateSystem, which resets the per-system fields (type, stars, centre radius, nebula,
 * background) before adding planets. addPlanetsAndTerrain opens a GenContext, and
 * addOrbitingEntities walks it outwards, rolling a category with pickCategory and a row with
 * getPickerForCategory for each orbit. addPlanet recurses into addOrbitingEntities for moons and
 * calls addStuffAtLagrangePoints. Added entities go into allNameableEntitiesAdded and
 * lagrangeParentMap, which nameEntities reads and then clears, so it runs once per system after
 * all additions.
 */
public class StarSystemGenerator {
    public static Random random = new Random();
    /** The nebula of a constellation of each age. */
    public static Map<StarAge, String> nebulaTypes = new HashMap<>();
    /** Backgrounds by nebula type, "no_nebula" for a system without one. */
    public static Map<String, WeightedRandomPicker<String>> backgroundsByNebulaType = new HashMap<>();

    /** How far out the planets of a system may go. */
    private static final float MAX_ORBIT_RADIUS = 15000f;
    /** Side of a systemwide nebula, in tiles. */
    private static final int NEBULA_TILES = 50;

    public enum StarSystemType {
        SINGLE, BINARY_CLOSE, BINARY_FAR, TRINARY_1CLOSE_1FAR, TRINARY_2CLOSE, TRINARY_2FAR, NEBULA, DEEP_SPACE,
        DEEP_SPACE_GAS_GIANT
    }

    public enum LagrangePointType {
        L4, L5
    }

    /** What a constellation must hold: its systems take the listed types first. */
    public static class CustomConstellationParams {
        public List<StarSystemType> systemTypes = new ArrayList<>();
        public List<String> starTypes = new ArrayList<>();
        public boolean forceNebula;
        public StarAge age;
        public Vector2f location;

        public CustomConstellationParams(StarAge age) {
            this.age = age;
        }
    }

    /** Where the next orbits go: around what, from which radius, under which weight multipliers. */
    public static class GenContext {
        public StarSystemAPI system;
        public SectorEntityToken center;
        public StarGenDataSpec starData;
        public PlanetAPI parent;
        public int startingOrbitIndex;
        public int orbitIndex;
        public String age;
        public float currentRadius;
        public float maxOrbitRadius;
        public String parentCategory;
        public int parentOrbitIndex;
        public float parentRadiusOverride = -1f;
        public GeneratedPlanet lagrangeParent;
        public LagrangePointType lagrangePointType;
        public Map<String, Object> customData = new HashMap<>();
        public List<String> multipliers = new ArrayList<>();
        public Set<String> excludeCategories = new HashSet<>();
        public List<GeneratedPlanet> generatedPlanets = new ArrayList<>();

        /**
         * The gen argument is ignored in this stub, while the engine's GenContext keeps it in a
         * gen field.
         */
        public GenContext(StarSystemGenerator gen, StarSystemAPI system, SectorEntityToken center,
                          StarGenDataSpec starData, PlanetAPI parent, int startingOrbitIndex, String age,
                          float currentRadius, float maxOrbitRadius, String parentCategory, int parentOrbitIndex) {
            this.system = system;
            this.center = center;
            this.starData = starData;
            this.parent = parent;
            this.startingOrbitIndex = startingOrbitIndex;
            this.age = age;
            this.currentRadius = currentRadius;
            this.maxOrbitRadius = maxOrbitRadius;
            this.parentCategory = parentCategory;
            this.parentOrbitIndex = parentOrbitIndex;
        }
    }

    /** What one step added and how much orbital room it takes (a diameter). */
    public static class GenResult {
        public List<SectorEntityToken> entities = new ArrayList<>();
        public float orbitalWidth;
        public boolean onlyIncrementByWidth;
        public GenContext context;
    }

    public static class GeneratedPlanet {
        public PlanetAPI planet;
        public float orbitDays;
        public float orbitRadius;
        public float orbitAngle;

        /**
         * The parent and isMoon arguments are dropped in this stub, while the engine's
         * GeneratedPlanet keeps both as public fields.
         */
        public GeneratedPlanet(SectorEntityToken parent, PlanetAPI planet, boolean isMoon, float orbitDays,
                               float orbitRadius, float angle) {
            this.planet = planet;
            this.orbitDays = orbitDays;
            this.orbitRadius = orbitRadius;
            this.orbitAngle = angle;
        }
    }

    protected CustomConstellationParams params;
    protected StarSystemAPI system;
    protected StarSystemType systemType;
    protected PlanetAPI star;
    protected PlanetAPI secondary;
    protected PlanetAPI tertiary;
    protected SectorEntityToken systemCenter;
    protected StarGenDataSpec starData;
    protected StarAge starAge;
    protected StarAge constellationAge;
    protected float centerRadius;
    protected String nebulaType;
    protected String backgroundName;
    /** Entities at a planet's lagrange points, with that planet. */
    protected Map<SectorEntityToken, PlanetAPI> lagrangeParentMap = new LinkedHashMap<>();
    /** Every entity added to the system, with the group it came with; they are named at the end. */
    protected Map<SectorEntityToken, List<SectorEntityToken>> allNameableEntitiesAdded = new LinkedHashMap<>();
    private int systemIndex;
    private int planetCount;

    public StarSystemGenerator(CustomConstellationParams params) {
        this.params = params;
    }

    /** Reads the nebula of each age and fills the background pickers, drawing from the shared random. */
    public static void updateBackgroundPickers() {
        JSONObject data = Content.procgen();
        nebulaTypes.clear();
        for (StarAge age : new StarAge[]{StarAge.YOUNG, StarAge.AVERAGE, StarAge.OLD}) {
            nebulaTypes.put(age, data.getJSONObject("nebulaTypes").getString(age.name()));
        }
        backgroundsByNebulaType.clear();
        JSONObject backgrounds = data.getJSONObject("backgrounds");
        for (String type : backgrounds.keySet()) {
            WeightedRandomPicker<String> picker = new WeightedRandomPicker<>(random);
            for (Object file : backgrounds.getJSONArray(type)) picker.add(file.toString());
            backgroundsByNebulaType.put(type, picker);
        }
    }

    /** One to three systems around the params location, the first ones of the types the params list. */
    public Constellation generate() {
        if (nebulaTypes.isEmpty()) updateBackgroundPickers();
        constellationAge = params.age == null || params.age == StarAge.ANY
                ? StarAge.values()[random.nextInt(3)] : params.age;
        Constellation constellation = new Constellation(MarkovNames.makeName(random), constellationAge);
        Vector2f center = params.location != null ? params.location : new Vector2f();
        constellation.getLocation().set(center);
        int count = Math.max(1 + random.nextInt(3), Math.max(params.systemTypes.size(), params.starTypes.size()));
        List<Vector2f> placed = new ArrayList<>();
        for (systemIndex = 0; systemIndex < count; systemIndex++) {
            Vector2f loc = pickSystemLocation(center, placed);
            placed.add(loc);
            generateSystem(loc);
            if (system == null) continue;
            constellation.getSystems().add(system);
            ((StarSystemImpl) system).setConstellation(constellation);
        }
        return constellation;
    }

    /** Within 3000 of the centre and, if it can be had, 1500 from the constellation's other systems. */
    private Vector2f pickSystemLocation(Vector2f center, List<Vector2f> placed) {
        Vector2f loc = new Vector2f();
        for (int attempt = 0; attempt < 20; attempt++) {
            Vector2f offset = Misc.getUnitVectorAtDegreeAngle(random.nextFloat() * 360f);
            offset.scale(3000f * random.nextFloat());
            loc = Vector2f.add(center, offset, null);
            boolean free = true;
            for (Vector2f other : placed) free &= Misc.getDistance(loc, other) >= 1500f;
            if (free) break;
        }
        return loc;
    }

    /** Makes the system: its star or stars, nebula, background, planets and terrain, names them, puts it into hyperspace. */
    public void generateSystem(Vector2f loc) {
        starAge = constellationAge;
        systemType = pickSystemType();
        system = Global.getSector().createStarSystem(MarkovNames.makeName(random));
        StarSystemImpl impl = (StarSystemImpl) system;
        impl.setType(systemType);
        system.setProcgen(true);
        system.setAge(starAge);
        system.getLocation().set(loc);
        star = secondary = tertiary = null;
        starData = null;
        centerRadius = 0f;
        if (systemType == StarSystemType.NEBULA || systemType == StarSystemType.DEEP_SPACE
                || systemType == StarSystemType.DEEP_SPACE_GAS_GIANT) {
            systemCenter = system.initNonStarCenter();
        } else {
            starData = getStarData(pickStarType());
            star = system.initStar(system.getId() + "_star", starData.getId(),
                    getRadius(starData.getMinRadius(), starData.getMaxRadius()), 500f);
            systemCenter = star;
            centerRadius = star.getRadius();
            switch (systemType) {
                case BINARY_CLOSE -> secondary = addCompanion("b", true);
                case BINARY_FAR -> secondary = addCompanion("b", false);
                case TRINARY_1CLOSE_1FAR -> {
                    secondary = addCompanion("b", true);
                    tertiary = addCompanion("c", false);
                }
                case TRINARY_2CLOSE -> {
                    secondary = addCompanion("b", true);
                    tertiary = addCompanion("c", true);
                }
                case TRINARY_2FAR -> {
                    secondary = addCompanion("b", false);
                    tertiary = addCompanion("c", false);
                }
                default -> {
                }
            }
        }
        pickNebulaAndBackground();
        if (!"no_nebula".equals(nebulaType)) addSystemwideNebula();
        system.setBackgroundTextureFilename(backgroundName);
        addPlanetsAndTerrain(MAX_ORBIT_RADIUS);
        nameEntities();
        impl.autogenerateHyperspaceJumpPoints(Global.getSector().getHyperspace());
    }

    /** The params' next system type; a system for a listed star type has a star; else by the tables. */
    private StarSystemType pickSystemType() {
        if (systemIndex < params.systemTypes.size()) return params.systemTypes.get(systemIndex);
        if (systemIndex < params.starTypes.size()) return StarSystemType.SINGLE;
        WeightedRandomPicker<StarSystemType> picker = new WeightedRandomPicker<>(random);
        JSONObject weights = Content.procgen().getJSONObject("systemTypes");
        for (String type : weights.keySet()) picker.add(StarSystemType.valueOf(type), (float) weights.getDouble(type));
        return picker.pick();
    }

    /** The params' next star type, else one by how often it forms at the system's age. */
    private String pickStarType() {
        if (systemIndex < params.starTypes.size() && star == null) return params.starTypes.get(systemIndex);
        WeightedRandomPicker<StarGenDataSpec> picker = new WeightedRandomPicker<>(random);
        for (StarGenDataSpec data : Global.getSettings().getAllSpecs(StarGenDataSpec.class)) {
            picker.add(data, data.getFrequency(starAge));
        }
        return picker.pick().getId();
    }

    private static StarGenDataSpec getStarData(String id) {
        return (StarGenDataSpec) Global.getSettings().getSpec(StarGenDataSpec.class, id, false);
    }

    /** A smaller star orbiting the primary: close ones widen the centre, far ones lie beyond the planets. */
    private PlanetAPI addCompanion(String suffix, boolean close) {
        StarGenDataSpec data = getStarData(pickStarType());
        float radius = 0.6f * getRadius(data.getMinRadius(), data.getMaxRadius());
        float orbit = close ? centerRadius + radius + 600f + 400f * random.nextFloat()
                : MAX_ORBIT_RADIUS + 3000f + 4000f * random.nextFloat();
        PlanetAPI companion = system.addPlanet(system.getId() + "_star_" + suffix, star,
                system.getBaseName() + " " + suffix.toUpperCase(), data.getId(), random.nextFloat() * 360f, radius,
                orbit, orbitDays(orbit));
        if (close) centerRadius = orbit + radius;
        return companion;
    }

    /** Nebula by the constellation's age (or forced), and a background to go with it. */
    protected void pickNebulaAndBackground() {
        float chance = (float) Content.procgen().getJSONObject("nebulaChance").getDouble(constellationAge.name());
        boolean nebula = params.forceNebula || random.nextFloat() < chance;
        nebulaType = nebula ? nebulaTypes.get(constellationAge) : "no_nebula";
        backgroundName = backgroundsByNebulaType.get(nebulaType).pick();
    }

    /** A square of nebula tiles over the whole system, about two thirds of them clouds. */
    private void addSystemwideNebula() {
        StringBuilder tiles = new StringBuilder();
        for (int i = 0; i < NEBULA_TILES * NEBULA_TILES; i++) tiles.append(random.nextFloat() < 0.65f ? 'x' : ' ');
        SectorEntityToken nebula = system.addTerrain("nebula", new BaseTiledTerrain.TileParams(tiles.toString(),
                NEBULA_TILES, NEBULA_TILES, "terrain", nebulaType, 4, 4, null));
        nebula.setLocation(systemCenter.getLocation().x, systemCenter.getLocation().y);
        system.setHasSystemwideNebula(true);
    }

    /** If the star's orbit roll holds, its number of orbits from its first free radius outwards. */
    protected GenResult addPlanetsAndTerrain(float maxOrbitRadius) {
        if (starData == null || random.nextFloat() >= starData.getProbOrbits()) return null;
        int numOrbits = Math.round(getNormalRandom(starData.getMinOrbits(), starData.getMaxOrbits()));
        GenContext context = new GenContext(this, system, systemCenter, starData, null, 0, starAge.name(),
                centerRadius + 1000f + 500f * random.nextFloat(), maxOrbitRadius, null, -1);
        if (systemType == StarSystemType.BINARY_CLOSE || systemType == StarSystemType.TRINARY_1CLOSE_1FAR) {
            context.multipliers.add("binary");
        }
        if (systemType == StarSystemType.TRINARY_2CLOSE) context.multipliers.add("trinary");
        GenResult result = addOrbitingEntities(context, numOrbits, false, true, false, true);
        result.context = context;
        return result;
    }

    /** One category and one entity per orbit, each orbit beyond the last, until the orbits or the room run out. */
    protected GenResult addOrbitingEntities(GenContext context, int numOrbits, boolean addingMoons, boolean addMoons,
                                            boolean parentIsMoon, boolean nothingOk) {
        String extraMult = parentIsMoon ? "is_moon" : null;
        float currentRadius = context.currentRadius;
        for (int i = 0; i < numOrbits; i++) {
            context.orbitIndex = context.startingOrbitIndex + i;
            context.currentRadius = currentRadius;
            CategoryGenDataSpec category = pickCategory(context, extraMult, nothingOk);
            GenResult added = null;
            if (category != null && !"cat_nothing".equals(category.getCategory())) {
                added = addEntity(context, getPickerForCategory(category, context, extraMult).pick(), addingMoons,
                        addMoons);
            }
            float gap = (addingMoons ? 200f : 800f) * (1f + 0.5f * random.nextFloat());
            if (added == null) {
                currentRadius += gap;
            } else {
                for (SectorEntityToken entity : added.entities) allNameableEntitiesAdded.put(entity, added.entities);
                currentRadius += added.onlyIncrementByWidth ? added.orbitalWidth : added.orbitalWidth + gap;
            }
            if (currentRadius >= context.maxOrbitRadius) break;
        }
        GenResult result = new GenResult();
        result.orbitalWidth = currentRadius * 2f;
        return result;
    }

    private GenResult addEntity(GenContext context, EntityGenDataSpec data, boolean isMoon, boolean addMoons) {
        if (data instanceof PlanetGenDataSpec planet) return addPlanet(context, planet, isMoon, addMoons);
        if (data instanceof TerrainGenDataSpec terrain) return addTerrain(context, terrain);
        return null;
    }

    /** A category by the tables' weights, leaving out those with nothing to roll here. */
    public CategoryGenDataSpec pickCategory(GenContext context, String extraMult, boolean nothingOk) {
        WeightedRandomPicker<CategoryGenDataSpec> picker = new WeightedRandomPicker<>(random);
        for (CategoryGenDataSpec data : Global.getSettings().getAllSpecs(CategoryGenDataSpec.class)) {
            boolean nothing = "cat_nothing".equals(data.getCategory());
            if (context.excludeCategories.contains(data.getCategory()) || nothing && !nothingOk) continue;
            float weight = data.getFrequency() * data.getMultiplier(context.age);
            if (star != null) weight *= data.getMultiplier(star.getTypeId());
            if (context.parentCategory != null) weight *= data.getMultiplier(context.parentCategory);
            for (String multiplier : context.multipliers) weight *= data.getMultiplier(multiplier);
            if (extraMult != null) weight *= data.getMultiplier(extraMult);
            if (weight > 0f && (nothing || !isCategoryEmpty(data, context, extraMult, nothingOk))) {
                picker.add(data, weight);
            }
        }
        return picker.pick();
    }

    protected boolean isCategoryEmpty(CategoryGenDataSpec categoryData, GenContext context, String extraMult,
                                      boolean nothingOk) {
        return getPickerForCategory(categoryData, context, extraMult, nothingOk).isEmpty();
    }

    protected WeightedRandomPicker<EntityGenDataSpec> getPickerForCategory(CategoryGenDataSpec categoryData,
                                                                          GenContext context, String extraMult) {
        return getPickerForCategory(categoryData, context, extraMult, true);
    }

    /**
     * The category's rows whose habitable-zone offsets hold the orbit (a moon's is its parent's); an empty
     * row ("..._nothing") only when nothing is ok.
     */
    protected WeightedRandomPicker<EntityGenDataSpec> getPickerForCategory(CategoryGenDataSpec categoryData,
                                                                          GenContext context, String extraMult,
                                                                          boolean nothingOk) {
        WeightedRandomPicker<EntityGenDataSpec> picker = new WeightedRandomPicker<>(random);
        int index = context.parent != null ? context.parentOrbitIndex : context.orbitIndex;
        float habZoneStart = context.starData != null ? context.starData.getHabZoneStart() : 0f;
        List<EntityGenDataSpec> rows = new ArrayList<>(Global.getSettings().getAllSpecs(PlanetGenDataSpec.class));
        rows.addAll(Global.getSettings().getAllSpecs(TerrainGenDataSpec.class));
        for (EntityGenDataSpec data : rows) {
            if (!data.getCategory().equals(categoryData.getCategory())) continue;
            if (!nothingOk && data.getId().endsWith("_nothing")) continue;
            float ageOffset = StarAge.YOUNG.name().equals(context.age) ? data.getHabOffsetYOUNG()
                    : StarAge.OLD.name().equals(context.age) ? data.getHabOffsetOLD() : data.getHabOffsetAVERAGE();
            boolean inZone = index >= habZoneStart + data.getHabOffsetMin() + ageOffset
                    && index <= habZoneStart + data.getHabOffsetMax() + ageOffset;
            boolean aroundGiant = context.parent != null && context.parent.isGasGiant()
                    && data.hasTag("around_giant_at_any_offset");
            if (!inZone && !aroundGiant) continue;
            float weight = data.getFrequency() * data.getMultiplier(context.age);
            if (star != null) weight *= data.getMultiplier(star.getTypeId());
            if (context.parentCategory != null) weight *= data.getMultiplier(context.parentCategory);
            for (String multiplier : context.multipliers) weight *= data.getMultiplier(multiplier);
            if (extraMult != null) weight *= data.getMultiplier(extraMult);
            if (weight > 0f) picker.add(data, weight);
        }
        return picker;
    }

    /**
     * The planet at the context's radius (or on its lagrange parent's orbit, 60 degrees off), its moons
     * if asked and rolled, its conditions, and what comes to its lagrange points.
     */
    public GenResult addPlanet(GenContext context, PlanetGenDataSpec planetData, boolean isMoon, boolean addMoons) {
        float radius = getRadius(planetData.getMinRadius(), planetData.getMaxRadius());
        SectorEntityToken focus = context.parent != null ? context.parent : context.center;
        if (isMoon && context.parent != null) radius = Math.min(radius, Math.max(40f, context.parent.getRadius() * 0.4f));
        float orbitRadius = context.currentRadius + radius;
        float angle = random.nextFloat() * 360f;
        float days = isMoon ? orbitRadius / 20f : orbitDays(orbitRadius);
        if (context.lagrangeParent != null && context.lagrangePointType != null) {
            orbitRadius = context.lagrangeParent.orbitRadius;
            days = context.lagrangeParent.orbitDays;
            angle = context.lagrangeParent.orbitAngle + (context.lagrangePointType == LagrangePointType.L4 ? 60f : -60f);
        }
        String id = system.getId() + ":planet_" + ++planetCount;
        PlanetAPI planet = system.addPlanet(id, focus, id, planetData.getId(), angle, radius, orbitRadius, days);
        planet.getSpec().setPlanetColor(getColor(planetData.getMinColor(), planetData.getMaxColor()));
        planet.applySpecChanges();
        float width = radius;
        if (addMoons && random.nextFloat() < planetData.getProbOrbits()) {
            int moons = Math.round(getNormalRandom(planetData.getMinOrbits(), planetData.getMaxOrbits()));
            if (moons > 0) {
                GenContext moonContext = new GenContext(this, system, context.center, context.starData, planet, 0,
                        context.age, radius + 200f + 100f * random.nextFloat(), context.maxOrbitRadius,
                        planetData.getCategory(), context.orbitIndex);
                moonContext.multipliers.addAll(context.multipliers);
                moonContext.excludeCategories.addAll(context.excludeCategories);
                width = addOrbitingEntities(moonContext, moons, true, false, false, false).orbitalWidth / 2f;
                context.generatedPlanets.addAll(moonContext.generatedPlanets);
                orbitRadius = context.currentRadius + width;
                days = orbitDays(orbitRadius);
                planet.setCircularOrbit(focus, angle, orbitRadius, days);
            }
        }
        PlanetConditionGenerator.generateConditionsForPlanet(context, planet);
        GeneratedPlanet generated = new GeneratedPlanet(focus, planet, isMoon, days, orbitRadius, angle);
        context.generatedPlanets.add(generated);
        if (!isMoon && context.lagrangeParent == null) addStuffAtLagrangePoints(context, generated);
        GenResult result = new GenResult();
        result.entities.add(planet);
        result.orbitalWidth = width * 2f;
        return result;
    }

    /** An asteroid belt or a ring band at the context's radius; nothing for an empty row. */
    protected GenResult addTerrain(GenContext context, TerrainGenDataSpec terrainData) {
        if (terrainData.getId().endsWith("_nothing")) return null;
        SectorEntityToken focus = context.parent != null ? context.parent : context.center;
        float width = (context.parent != null ? 100f : 200f) * (1f + 1.5f * random.nextFloat());
        float middle = context.currentRadius + width / 2f;
        float days = context.parent != null ? middle / 20f : orbitDays(middle);
        SectorEntityToken added = "asteroid_belt".equals(terrainData.getId())
                ? system.addAsteroidBelt(focus, 50 + random.nextInt(100), middle, width, days * 0.9f, days * 1.1f,
                "asteroid_belt", null)
                : system.addRingBand(focus, "misc", terrainData.getId(), 256f, random.nextInt(4), Color.WHITE, width,
                middle, days, "ring", null);
        GenResult result = new GenResult();
        result.entities.add(added);
        result.orbitalWidth = width;
        return result;
    }

    /** Each of the planet's L4 and L5 points gets what a lagrange roll picks, often nothing. */
    protected void addStuffAtLagrangePoints(GenContext context, GeneratedPlanet planet) {
        for (LagrangePointType type : LagrangePointType.values()) {
            GenContext lagrange = new GenContext(this, system, context.center, context.starData, null,
                    context.orbitIndex, context.age, planet.orbitRadius, context.maxOrbitRadius, null, -1);
            lagrange.orbitIndex = context.orbitIndex;
            lagrange.lagrangeParent = planet;
            lagrange.lagrangePointType = type;
            lagrange.multipliers.addAll(context.multipliers);
            CategoryGenDataSpec category = pickCategory(lagrange, "lagrange", true);
            if (category == null || "cat_nothing".equals(category.getCategory())) continue;
            GenResult added = addEntity(lagrange, getPickerForCategory(category, lagrange, "lagrange").pick(), false,
                    false);
            if (added == null) continue;
            for (SectorEntityToken entity : added.entities) {
                lagrangeParentMap.put(entity, planet.planet);
                allNameableEntitiesAdded.put(entity, added.entities);
            }
            context.generatedPlanets.addAll(lagrange.generatedPlanets);
        }
    }

    /**
     * Names the added planets still in the system: those on the system's own orbits after it (I, II, ...),
     * moons and lagrange bodies after their planet (a, b, ...).
     */
    private void nameEntities() {
        String[] numerals = {"I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X", "XI", "XII", "XIII", "XIV"};
        List<PlanetAPI> primaries = new ArrayList<>();
        List<PlanetAPI> others = new ArrayList<>();
        for (SectorEntityToken entity : allNameableEntitiesAdded.keySet()) {
            if (!(entity instanceof PlanetAPI planet) || entity.getContainingLocation() != system) continue;
            if (planet.getOrbitFocus() == systemCenter && !lagrangeParentMap.containsKey(planet)) primaries.add(planet);
            else others.add(planet);
        }
        primaries.sort((a, b) -> Float.compare(a.getCircularOrbitRadius(), b.getCircularOrbitRadius()));
        for (int i = 0; i < primaries.size(); i++) {
            primaries.get(i).setName(system.getBaseName() + " " + (i < numerals.length ? numerals[i] : "" + (i + 1)));
        }
        others.sort((a, b) -> depth(a) - depth(b));
        Map<SectorEntityToken, Integer> children = new HashMap<>();
        for (PlanetAPI planet : others) {
            SectorEntityToken parent = lagrangeParentMap.containsKey(planet) ? lagrangeParentMap.get(planet)
                    : planet.getOrbitFocus();
            int n = children.merge(parent, 1, Integer::sum);
            planet.setName(parent.getName() + " " + (char) ('a' + n - 1));
        }
        allNameableEntitiesAdded.clear();
        lagrangeParentMap.clear();
    }

    private int depth(SectorEntityToken entity) {
        int depth = 0;
        for (SectorEntityToken e = entity; e != null && e != systemCenter && depth < 16; e = e.getOrbitFocus()) depth++;
        return depth;
    }

    /** About 160 days at 3000, longer further out. */
    private static float orbitDays(float orbitRadius) {
        return 30f * (float) Math.pow(orbitRadius / 1000f, 1.5);
    }

    protected float getRadius(float min, float max) {
        return min + (max - min) * random.nextFloat();
    }

    /** Between min and max, more often near the middle. */
    protected float getNormalRandom(float min, float max) {
        return min + (max - min) * (random.nextFloat() + random.nextFloat()) / 2f;
    }

    protected Color getColor(Color min, Color max) {
        return Misc.interpolateColor(min, max, random.nextFloat());
    }
}
