/*
 * Builds a star system in which planets and terrain are placed by a thermal orbit index worked out
 * from star luminosity, instead of by plain slot order, and in which primary planets get Kepler
 * orbit periods from an estimated stellar mass. The planet-and-terrain step first decides whether
 * the system gets any orbit content, then rolls a weighted target count of primary planets and an
 * orbit-radius budget. It then runs an orbit loop that calls the overridden category, entity and
 * planet pickers. Those pickers share three GenContext customData keys: the target count, the
 * count created so far, and a per-slot flag that forces a planet. After placement, a post-process
 * pass adds rings, belts, broken-moon rings, chaotic belts and stable locations, and recomputes
 * the result width. Once the whole system exists, the map grid is widened so everything fits.
 */
package org.mirinor.campaign.procgen.realistic;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.impl.campaign.procgen.CategoryGenDataSpec;
import com.fs.starfarer.api.impl.campaign.procgen.EntityGenDataSpec;
import com.fs.starfarer.api.impl.campaign.procgen.PlanetConditionGenerator;
import com.fs.starfarer.api.impl.campaign.procgen.PlanetGenDataSpec;
import com.fs.starfarer.api.impl.campaign.procgen.StarAge;
import com.fs.starfarer.api.impl.campaign.procgen.StarGenDataSpec;
import com.fs.starfarer.api.impl.campaign.procgen.StarSystemGenerator;
import com.fs.starfarer.api.impl.campaign.procgen.TerrainGenDataSpec;
import com.fs.starfarer.api.impl.campaign.procgen.themes.BaseThemeGenerator;
import com.fs.starfarer.api.impl.campaign.procgen.themes.SectorThemeGenerator;
import com.fs.starfarer.api.impl.campaign.procgen.themes.ThemeGenerator;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.api.util.WeightedRandomPicker;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;

import org.lwjgl.util.vector.Vector2f;
import org.mirinor.dev.WHDevLogger;
import org.mirinor.util.WHSectorHelper;

/**
 * Realistic star system generator: places planets and terrain using a thermal (habitable-zone)
 * orbit index and Kepler orbit periods, then adds belts, rings, broken-moon rings and stable
 * locations, and grows the map grid to fit the generated content.
 */
public final class WHStarSystemGenerator extends StarSystemGenerator {


    // Rings for rocky planets: base chance (scaled if chaotic).
    private static final float SMALL_PLANET_RING_CHANCE_BASE = 0.18f;

    /**
     * Realistic baseline nebula frequency for a generated system by age.
     */
    public static final float REALISTIC_NEBULA_CHANCE_YOUNG = 0.70f;
    public static final float REALISTIC_NEBULA_CHANCE_AVERAGE = 0.18f;
    public static final float REALISTIC_NEBULA_CHANCE_OLD = 0.08f;

    // Map-wide orbit limits.
    private static final float WH_PRIMARY_ORBIT_HARD_LIMIT = 30000f; // Nominal generation budget across the central radius.
    private static final float WH_PRIMARY_ORBIT_MIN_LIMIT = 6000f; // Minimal availability for compressed systems.
    private static final float WH_OUTER_JUMP_RESERVE = 500f;
    private static final float WH_CONTENT_EDGE_RESERVE = 1000f;
    private static final float VANILLA_MAP_GRID_SIZE = 52000f; // Default map grid size when no override is set.
    private static final float MAP_GRID_CELL_SIZE = 2000f; // The grid size is rounded up to whole cells.
    private static final float MAP_GRID_EDGE_PADDING = 2000f; // Extra scrollable border beyond the outermost content.

    /**
     * Lets the inherited generator build the whole system first, then widens the map grid around
     * whatever was created. If the build left no system, the method returns without fitting the
     * grid or counting overlaps.
     */
    @Override
    public void generateSystem(Vector2f loc) {
        super.generateSystem(loc);
        if (system == null) return;
        try {
            // Runs only after every body, ring and belt exists, so the measured extent includes
            // all of them. Any failure is logged and swallowed, so a fitting problem never aborts
            // a system that was otherwise generated.
            fitMapGridToGeneratedContent();
        } catch (Throwable t) {
            WHDevLogger.info(WHStarSystemGenerator.class, "Unable to fit map grid for " + system.getName() + ": " + t);
        }

        // In dev mode only, counts bodies whose bands overlap after all post-processing and logs
        // the total. The count is informational and changes nothing.
        if (Global.getSettings().isDevMode()) {
            int conflicts = WHRingBandGenerator.countBodyOverlaps(system);
            if (conflicts > 0) WHDevLogger.info(WHStarSystemGenerator.class, "Final ring validation: " + conflicts + " conflicts in " + system.getName());
        }
    }

    // Realistic semimajor-axis budget per system (in SU, same units vanilla uses for orbits).
    private float dynamicPrimaryOrbitLimit = 20000f;
    /**
     * Set once per planet-and-terrain run from the configured chaotic chance, and read afterwards
     * by the category weights and every post-process helper (ring chances, belt count). It stays
     * false when the realistic path falls back to the base class.
     */
    private boolean chaoticActive = false;

    /**
     * Detects the ASS mod's generator mode without a hard dependency on its jar:
     * either its theme generator is registered, or its mod is enabled.
     */
    private boolean isASSCompatibilityModeActive() {
        // Two independent probes, each wrapped so that any error simply moves on. The first scans
        // the registered sector theme generators for a class whose name matches the one in the
        // code. The second asks the mod manager whether the mod id in the code is enabled. The
        // method returns false only when both probes fail or find nothing.
        try {
            List<ThemeGenerator> gens = SectorThemeGenerator.generators;
            if (gens != null) {
                for (ThemeGenerator gen : gens) {
                    if (gen == null) continue;
                    String cls = gen.getClass().getName();
                    if ("data.campaign.scripts.ass_MiscThemeGenerator".equals(cls)) return true;
                    // The suffix test also matches the generator when it lives in another package,
                    // so a relocated class still counts.
                    if (cls != null && cls.endsWith("ass_MiscThemeGenerator")) return true;
                }
            }
        } catch (Throwable ignored) {}

        // Fallback: check whether the mod is enabled.
        try {
            if (Global.getSettings() != null && Global.getSettings().getModManager() != null) {
                // Reached only if no matching generator was found; the mod-enabled flag alone
                // decides the result here.
                return Global.getSettings().getModManager().isModEnabled("arthrships");
            }
        } catch (Throwable ignored) {}
        return false;
    }

    public WHStarSystemGenerator(CustomConstellationParams params) {
        super(params);
    }

    /**
     * Maps a star age to the realistic nebula chance. Any age other than YOUNG or OLD, null
     * included, gets the AVERAGE value of 0.18.
     */
    public static float getRealisticNebulaChance(StarAge age) {
        if (age == StarAge.YOUNG) return REALISTIC_NEBULA_CHANCE_YOUNG;
        if (age == StarAge.OLD) return REALISTIC_NEBULA_CHANCE_OLD;
        return REALISTIC_NEBULA_CHANCE_AVERAGE;
    }

    /**
     * Rolls nebula presence against the per-age chance, then chooses a background from the picker
     * registered for the resulting nebula type. The random roll is always consumed, even when the
     * params force a nebula, so the random sequence stays the same whether or not the force flag
     * is set.
     */
    public void pickNebulaAndBackground() {
        // Nebula presence is rolled from the realistic per-age chance.
        boolean addNebula = random.nextFloat() < getRealisticNebulaChance(constellationAge);
        if (params != null && params.forceNebula) {
            addNebula = true;
        }
        // Defaults to the no-nebula key. Later picker filters compare against this exact string to
        // apply the not_in_nebula and requires_nebula tags.
        nebulaType = "no_nebula";
        if (addNebula) {
            nebulaType = nebulaTypes.get(constellationAge);
        }
        // The background picker is looked up by nebula type, so every nebula type chosen here,
        // including no_nebula, must have an entry in backgroundsByNebulaType.
        WeightedRandomPicker<String> backgroundPicker = backgroundsByNebulaType.get(nebulaType);
        backgroundName = backgroundPicker.pick();
    }

    /**
     * Realistic replacement for the planet-and-terrain step. It picks the planet target, derives
     * an orbit-radius budget, seeds the context counters, runs the orbit loop and then
     * post-processes. It returns null when the system is left empty.
     */
    @Override
    protected GenResult addPlanetsAndTerrain(float maxOrbitRadius) {
        // Falls back to the base behaviour whenever realistic generation is switched off, the
        // system is missing, or the system has no star or is a nebula or deep-space type. In those
        // cases none of the realistic state below is touched.
        if (!WHSectorHelper.isRealisticSystemGenEnabled()) return super.addPlanetsAndTerrain(maxOrbitRadius);
        if (system == null) return super.addPlanetsAndTerrain(maxOrbitRadius);
        if (system.getStar() == null || systemType == StarSystemType.NEBULA || systemType == StarSystemType.DEEP_SPACE) {
            // Star-less or nebula/deep-space systems use Vanilla's handling.
            WHDevLogger.info(WHStarSystemGenerator.class, "Starless system (" + system.getName() + ", " + systemType + ") -> skipping planets/terrain");
            return super.addPlanetsAndTerrain(maxOrbitRadius);
        }

        // --- Vanilla "maybe skip the planet roll" gate ---
        // Replicates Vanilla's probOrbits roll so systems Vanilla would leave empty stay empty.
        // In ASS compatibility mode the roll always applies; otherwise a configured minimum
        // planet count above zero always builds content.
        boolean assCompatibilityMode = isASSCompatibilityModeActive();
        // Defaults to true, so a system without star generation data always proceeds to build
        // content.
        boolean hasOrbitContent = true;

        // Order matters here. Compatibility mode always rolls probOrbits, even when a minimum
        // planet count is configured. Outside that mode, a minimum above zero skips the roll
        // entirely. Only a minimum of zero falls back to the single probOrbits roll.
        if (starData != null) {
            if (system.getStar() == null) {
                hasOrbitContent = false;
            } else if (assCompatibilityMode) {
                // One random draw. For example, probOrbits 0.6 leaves roughly four systems in ten
                // empty.
                hasOrbitContent = random.nextFloat() < starData.getProbOrbits();
            } else if (getPlanetCountRange()[0] > 0) {
                // A minimum planet count is present: always build content.
                hasOrbitContent = true;
            } else {
                // Vanilla-equivalent behaviour: a single roll against starData.getProbOrbits().
                hasOrbitContent = random.nextFloat() < starData.getProbOrbits();
            }
        }

        // An empty system returns null before chaos is rolled or any memory flag is written, so
        // post-processing never runs for it.
        if (!hasOrbitContent) {
            WHDevLogger.info(WHStarSystemGenerator.class, "Vanilla orbit roll: leaving " + system.getName() + " empty due to vanilla probOrbits roll.");
            return null;
        }
        // ------------------------------------------------------------------------

        // 1) Roll chaos for this specific system
        chaoticActive = (random.nextFloat() < clamp01(WHSectorHelper.getChaoticChance()));
        // The chaos roll uses the configured chance clamped to 0..1, and the result applies to
        // every later step of this system.
        if (chaoticActive) WHDevLogger.info(WHStarSystemGenerator.class, "Chaotic mode ON for " + system.getName());

        // 2) Decide a weighted target for primary planets and remember it for this system.
        int targetPlanets = rollPrimaryPlanetTarget(random);

        // 3) Reserve terrain opportunities on top of the target.
        final int reservedTerrainSlots = Math.max(1, Math.min(4, Math.round(targetPlanets * 0.35f)));
        // Terrain slots are about 35% of the target, kept between 1 and 4, and the total orbit
        // count is capped at 18. A target of 5 gives round(1.75) = 2 terrain slots and 7 orbits. A
        // target of 0 still gives 1 orbit. A target of 18 gives 4 terrain slots, and the total of
        // 22 is capped to 18.
        final int numOrbits = Math.min(18, targetPlanets + reservedTerrainSlots);
        WHDevLogger.info(WHStarSystemGenerator.class, "Primary planet target for " + system.getName() + ": " + targetPlanets);

        // 4) Compute a system-scale orbit budget for the generated plan.
        float centerR = centerRadius;
        // The first orbit sits 750 to 1250 SU beyond the center radius. The same value seeds
        // baseR, which is passed into the context as the starting radius.
        float currentOrbitSpacing = 750f + 500f * random.nextFloat();
        float estPerOrbit = 1450f; // rough realistic spacing between orbital slots in SU

        // Base ring position where we start
        float baseR = centerR + currentOrbitSpacing;

        // Target outer radius for this plan (capped below)
        float targetOuter = baseR + numOrbits * estPerOrbit + 1200f;

        // Close binaries/trinaries: compress the plan a bit.
        if (systemType == StarSystemType.BINARY_CLOSE || systemType == StarSystemType.TRINARY_2CLOSE) {
            // Worked budget: center radius 500, spacing 1000 and 7 orbits give baseR 1500 and
            // targetOuter 1500 + 7 × 1450 + 1200 = 12850. A close binary shrinks that to about
            // 11822.
            targetOuter *= 0.92f;
        }
        if (systemType == StarSystemType.BINARY_FAR
          || systemType == StarSystemType.TRINARY_1CLOSE_1FAR
          || systemType == StarSystemType.TRINARY_2FAR) {
            // Far multiple-star systems: cap the planet ring budget.
            targetOuter = Math.min(targetOuter, WH_PRIMARY_ORBIT_HARD_LIMIT * 0.60f);
        }

        // Content never plans past 28500 SU, which keeps a margin inside the 30000 SU nominal
        // budget.
        final float contentOrbitLimit = 28500f; // (95% of the hard limit)
        // The budget is clamped to at least 6000 and at most 28500. Far multiple-star systems were
        // already capped at 18000 above, so their budget never exceeds that. This value also
        // becomes the context's maximum orbit radius, and the orbit loop stops once it is reached.
        dynamicPrimaryOrbitLimit = clamp(targetOuter, WH_PRIMARY_ORBIT_MIN_LIMIT, contentOrbitLimit);

        // Records in system memory that this system took the realistic path, together with the
        // chosen orbit budget, for code that reads these keys later.
        system.getMemoryWithoutUpdate().set("$wh_realisticGenerated", true);
        system.getMemoryWithoutUpdate().set("$wh_realisticOrbitLimit", dynamicPrimaryOrbitLimit);

        // Use vanilla generation with the orbit range that matches our system-scale budget.
        GenContext context = new GenContext(this, system, systemCenter, starData, null, 0, starAge != null ? starAge.name() : StarAge.AVERAGE.name(), baseR, dynamicPrimaryOrbitLimit, null, -1);
        // Adds the context multiplier names that category and entity rows use to scale their
        // weights for close binaries and two-close trinaries. A trinary with one close and one far
        // companion is treated as a binary here.
        if (systemType == StarSystemType.BINARY_CLOSE || systemType == StarSystemType.TRINARY_1CLOSE_1FAR) {
            context.multipliers.add("binary");
        }
        if (systemType == StarSystemType.TRINARY_2CLOSE) {
            context.multipliers.add("trinary");
        }

        // Seeds the counters that the orbit loop, the pickers and addPlanet share. addPlanet
        // increments the created count, and the other methods compare it against the target.
        context.customData.put("$wh_primaryPlanetTarget", targetPlanets);
        context.customData.put("$wh_primaryPlanetsCreated", 0);

        // Calls this class's orbit loop with moons enabled and an empty first slot allowed. The
        // call returns a fresh result, so the context is attached to it afterwards for
        // post-processing.
        GenResult result = addOrbitingEntities(context, numOrbits, false, true, false, true);
        result.context = context;
        // The target can go unmet when the orbit budget runs out before enough planets are placed;
        // this is only logged.
        int createdPrimary = getContextInt(context, "$wh_primaryPlanetsCreated", 0);
        if (createdPrimary < targetPlanets) {
            WHDevLogger.info(WHStarSystemGenerator.class, "Primary planet target limited by available Vanilla orbit space in " + system.getName() + ": " + createdPrimary + "/" + targetPlanets);
        }
        // Post-processing needs result.context and may enlarge result.orbitalWidth, so it must run
        // before the result is returned.
        postProcessRealistic(result);
        return result;
    }

    /**
     * Picks a primary planet count from the configured range. The weights tilt toward the top of
     * the range when body density is above 1 and toward the bottom when it is below 1.
     */
    private int rollPrimaryPlanetTarget(Random rng) {
        int[] range = getPlanetCountRange();
        float density = WHSectorHelper.getSystemBodyDensityMult();
        // A non-finite or non-positive density counts as neutral (1), and anything else is kept
        // within 0.5..2.
        if (!Float.isFinite(density) || density <= 0f) density = 1f;
        density = clamp(density, 0.5f, 2.0f);

        WeightedRandomPicker<Integer> picker = new WeightedRandomPicker<Integer>(rng);
        // halfSpan is at least 1, so a single-value range does not divide by zero.
        float midpoint = (range[0] + range[1]) * 0.5f;
        float halfSpan = Math.max(1f, (range[1] - range[0]) * 0.5f);
        for (int planets = range[0]; planets <= range[1]; planets++) {
            // The exponent runs from -2 at the range minimum to +2 at the maximum. For the range
            // 2..6 with density 1.5, the weights are 0.44, 0.67, 1, 1.5 and 2.25 for 2 through 6
            // planets. With density 1 every count weighs the same.
            float normalizedDistance = 2f * (planets - midpoint) / halfSpan;
            float weight = (float) Math.pow(density, normalizedDistance);
            picker.add(planets, weight);
        }
        Integer target = picker.pick();
        // If the picker returns nothing, the range minimum is used.
        return target != null ? target : range[0];
    }

    private int[] getPlanetCountRange() {
        // A configured range for the star type wins outright. An empty id is passed when there is
        // no star data.
        int[] configured = WHSectorHelper.getRealisticPlanetCountRange(starData != null ? starData.getId() : "");
        if (configured != null) return configured;

        // Without star data both bounds are 0, so the target is 0.
        int min = starData != null ? Math.round(starData.getMinOrbits()) : 0;
        int max = starData != null ? Math.round(starData.getMaxOrbits()) : min;
        min = Math.max(0, Math.min(18, min));
        // Both bounds are kept within 0..18 and the maximum is never below the minimum; for
        // example, min 20 and max 5 become 18..18.
        max = Math.max(min, Math.min(18, max));
        return new int[] { min, max };
    }

    /**
     * True only for the top-level star context, once the created count has reached the target.
     * Moon contexts, and contexts missing either counter, always report false, so moons and
     * terrain are never limited by the target.
     */
    private boolean isPrimaryTargetReached(GenContext context) {
        if (context == null || context.parent != null) return false;
        Object target = context.customData.get("$wh_primaryPlanetTarget");
        Object created = context.customData.get("$wh_primaryPlanetsCreated");
        return target instanceof Number && created instanceof Number
          && ((Number) created).intValue() >= ((Number) target).intValue();
    }

    /**
     * Reads an integer counter from the context's custom data. A missing key, or a value that is
     * not a Number, returns the fallback.
     */
    private int getContextInt(GenContext context, String key, int fallback) {
        if (context == null || key == null) return fallback;
        Object value = context.customData.get(key);
        return value instanceof Number ? ((Number) value).intValue() : fallback;
    }

    /**
     * Weighted category roll for the realistic path. Each category weight is the base frequency
     * times its age, star type, parent, context and extra multipliers, then adjusted by
     * habitability, age bias, habitable-zone position and chaos. A category is only added if
     * something in it can actually be rolled at the current orbit.
     */
    @Override
    public CategoryGenDataSpec pickCategory(GenContext context, String extraMult, boolean nothingOk) {
        if (!usesRealisticGeneration(context)) return super.pickCategory(context, extraMult, nothingOk);

        String age = context.age;
        String tid = star != null ? star.getTypeId() : null;

        // Binary member rolling may call with the specific member as center.
        if (context.center instanceof PlanetAPI && ((PlanetAPI) context.center).isStar()) {
            // When a binary member is the center, the member's own type replaces the primary
            // star's type for the multiplier lookups.
            tid = ((PlanetAPI) context.center).getTypeId();
        }

        WeightedRandomPicker<CategoryGenDataSpec> picker = new WeightedRandomPicker<CategoryGenDataSpec>(random);
        Collection<CategoryGenDataSpec> specs = Global.getSettings().getAllSpecs(CategoryGenDataSpec.class);
        // The user multipliers are bounded here: the habitability multiplier to 0.5..3 (non-finite
        // or non-positive values count as 1), and the age-bias intensity to 0..2.
        float habMult = clamp(sanitizeFinitePositive(WHSectorHelper.getHabitableChanceMult(), 1f), 0.5f, 3.0f);
        float ageIntensity = clamp(WHSectorHelper.getAgeBiasIntensity(), 0f, 2f);

        // The habitable-zone band comes from the context center and is used only for the giant
        // weighting below.
        HZBand hz = computeHZBandForCenter(context.center);
        StarAge starAgeEnum = starAge;
        try {
            // An age string that does not match any StarAge constant leaves the generator's own
            // age in place.
            if (age != null) starAgeEnum = StarAge.valueOf(age);
        } catch (Throwable ignored) {}

        for (CategoryGenDataSpec data : specs) {
            String cat = data.getCategory();
            if (context.excludeCategories.contains(cat)) continue;
            boolean isNothing = "cat_nothing".equals(cat);
            // Set by the orbit loop only for the slot being filled, and removed right after that
            // slot.
            boolean advancedPlanetSlot = Boolean.TRUE.equals(context.customData.get("$wh_forcePlanetSlot"));
            // A forced primary-planet slot may not roll the empty category.
            if ((advancedPlanetSlot && isNothing) || (!nothingOk && isNothing)) continue;

            float w = data.getFrequency();
            // Each applicable multiplier comes from the category row's own table.
            if (age != null) w *= data.getMultiplier(age);
            if (tid != null) w *= data.getMultiplier(tid);
            if (context.parentCategory != null) w *= data.getMultiplier(context.parentCategory);
            for (String m : context.multipliers) w *= data.getMultiplier(m);
            if (extraMult != null) w *= data.getMultiplier(extraMult);

            // Habitable categories are scaled by the user multiplier and by a small age bias. At
            // the maximum intensity of 2, young stars get ×0.9 and old stars ×1.1.
            if (cat != null && cat.startsWith("cat_hab")) {
                w *= habMult;
                // Tiny age bias, scaled by knob (0.05 * intensity).
                if (starAgeEnum == StarAge.YOUNG) w *= Math.max(0f, 1f - 0.05f * ageIntensity);
                if (starAgeEnum == StarAge.OLD) w *= (1f + 0.05f * ageIntensity);

                /*
                 * Scale the category weight by how much the high-quality world rarity
                 * reduces the eligible rows' total weight, so the category as a whole
                 * reflects that rarity.
                 */
                WeightedRandomPicker<EntityGenDataSpec> planetPicker = getPickerForCategory(data, context, extraMult, nothingOk);
                float tableBasis = 0f;
                // The rarity factor is the same value the entity picker already applied to
                // high-quality rows, so dividing by it here recovers their unscaled weight.
                float rarityFactor = highQualityWorldMultiplier();
                for (EntityGenDataSpec entity : planetPicker.getItems()) {
                    // Worked example: a high-quality row of weight 10 is already 3.5 in the picker
                    // at factor 0.35, and a normal row is 10. The basis is 3.5 / 0.35 + 10 = 20,
                    // the picker total is 13.5, and the category weight is multiplied by 0.675.
                    tableBasis += planetPicker.getWeight(entity) / (isHighQualityWorld(entity) ? rarityFactor : 1f);
                }
                if (tableBasis > 0f) {
                    // An empty picker leaves the basis at 0, and the category weight is then left
                    // unscaled.
                    w *= planetPicker.getTotal() / tableBasis;
                }
            } else if ("cat_giant".equals(cat)) {
                // At intensity 2, giants get ×1.4 around young stars and ×0.7 around old ones; the
                // old-star factor is floored at 0.
                if (starAgeEnum == StarAge.YOUNG) w *= (1f + 0.20f * ageIntensity);
                if (starAgeEnum == StarAge.OLD) w *= Math.max(0f, 1f - 0.15f * ageIntensity);
                // For moon slots the selection radius is the parent's orbit radius, so a giant
                // parent's position decides this weight.
                float selectedRadius = resolveThermalSelectionRadius(context);
                w *= hzMultiplierForGiant(selectedRadius, hz);
            } else if ("cat_terrain_rings".equals(cat)) {
                if (starAgeEnum == StarAge.YOUNG) w *= Math.max(0f, 1f - 0.05f * ageIntensity);
                if (starAgeEnum == StarAge.OLD) w *= (1f + 0.05f * ageIntensity);
                // Chaotic systems make ring terrain 15% more likely.
                if (chaoticActive) w *= 1.15f;
            }

            /*
             * A category is usable only when something in the current range can
             * actually be rolled from it. For a forced primary-planet slot the
             * entity list is checked without the empty entries.
             */
            boolean eligible = advancedPlanetSlot
              ? !getPickerForCategory(data, context, extraMult, false).isEmpty()
              : (isNothing || !isCategoryEmpty(data, context, extraMult, nothingOk));
            // A category needs a positive weight and something rollable. A forced planet slot
            // rebuilds the picker with empty entries excluded. The empty category itself is always
            // eligible unless it was skipped above.
            if (w > 0f && eligible) picker.add(data, w);
        }

        // The caller treats a null category the same as the empty category.
        return picker.pick();
    }

    /**
     * The realistic pickers apply only with a star context, a system that has a star, a type other
     * than nebula or deep space, and the realistic setting on. Every override checks this before
     * doing anything else.
     */
    private boolean usesRealisticGeneration(GenContext context) {
        return context != null && context.starData != null && system != null
          && system.getStar() != null
          && systemType != StarSystemType.NEBULA
          && systemType != StarSystemType.DEEP_SPACE
          && WHSectorHelper.isRealisticSystemGenEnabled();
    }

    /**
     * Selects the hab-zone offset column for the context age string. Any age other than YOUNG or
     * OLD uses the AVERAGE column.
     */
    private float contextHabOffset(EntityGenDataSpec data, GenContext context) {
        if (StarAge.YOUNG.name().equals(context.age)) return data.getHabOffsetYOUNG();
        if (StarAge.OLD.name().equals(context.age)) return data.getHabOffsetOLD();
        return data.getHabOffsetAVERAGE();
    }

    /**
     * Orbit loop shared by primaries and moons. Each pass picks a category and entity at the
     * current radius, places it, then advances the radius by a gap that depends on the result's
     * width. The loop stops after numOrbits passes or once the radius reaches the context maximum.
     */
    @Override
    protected GenResult addOrbitingEntities(GenContext context, int numOrbits,
                                            boolean addingMoons, boolean addMoons, boolean parentIsMoon, boolean nothingOk) {
        if (!usesRealisticGeneration(context)) {
            return super.addOrbitingEntities(context, numOrbits, addingMoons, addMoons, parentIsMoon, nothingOk);
        }
        // This is Vanilla orbit placement with WH category/entity pickers.

        float currentRadius = context.currentRadius;
        // Holds the trailing gap after the last orbit, which is taken off the returned width.
        float lastIncrementExtra = 0f;
        String extraMult = null;
        if (parentIsMoon) {
            extraMult = "is_moon";
        }
        // A result wider than 1000 takes up an extra orbit index, so bodies beyond it land one
        // index further out.
        int orbitOffset = 0; // incremented by wide results (orbital width above 1000)
        for (int i = 0; i < numOrbits; i++) {
            // The orbit index combines the loop position, the context's starting index and any
            // extra indices from wide results.
            context.orbitIndex = i + context.startingOrbitIndex + orbitOffset;
            context.currentRadius = currentRadius;

            // The forcing logic applies only to top-level, non-moon passes. When the planets still
            // needed are at least the passes left, or at least the estimated 1000 SU slots that
            // still fit, this slot must produce a planet.
            if (!addingMoons && context.parent == null && extraMult == null) {
                int target = getContextInt(context, "$wh_primaryPlanetTarget", 0);
                int created = getContextInt(context, "$wh_primaryPlanetsCreated", 0);
                int needed = Math.max(0, target - created);
                int remainingSlots = numOrbits - i;
                // Rough estimate of how many orbits still fit before the orbit limit.
                float typicalSlotExtent = 1000f;
                // Example: maximum 12850 and current radius 9850 leave 3 physical slots, so 3 or
                // more planets still needed forces the slot. At least 1 slot is always assumed.
                int remainingPhysicalSlots = Math.max(1, (int) ((context.maxOrbitRadius - currentRadius) / typicalSlotExtent));
                if (needed > 0 && (needed >= remainingSlots || needed >= remainingPhysicalSlots)) {
                    context.customData.put("$wh_forcePlanetSlot", true);
                }
            }

            CategoryGenDataSpec categoryData = pickCategory(context, extraMult, nothingOk);
            // Only the first pass honours the caller's nothingOk; every later pass may roll the
            // empty category.
            nothingOk = true;
            GenResult gen = null;
            // An empty or failed slot halves the base gap, so the orbits on either side of it stay
            // close together.
            float ringWidthMult = 1f;
            if (categoryData != null && !"cat_nothing".equals(categoryData.getCategory())) {
                WeightedRandomPicker<EntityGenDataSpec> picker = getPickerForCategory(categoryData, context, extraMult);
                EntityGenDataSpec entityData = picker.pick();
                // Planet rows are placed as bodies and terrain rows as terrain. Any other row type
                // yields no result and is treated as empty.
                if (entityData instanceof PlanetGenDataSpec planetData) {
                    gen = addPlanet(context, planetData, addingMoons, addMoons);
                } else if (entityData instanceof TerrainGenDataSpec terrainData) {
                    gen = addTerrain(context, terrainData);
                }

                if (gen != null) {
                    for (SectorEntityToken entity : gen.entities) {
                        // Entities produced while filling a Lagrange context are mapped to the
                        // planet that owns those points.
                        if (context.lagrangeParent != null && !gen.entities.isEmpty()) {
                            lagrangeParentMap.put(entity, context.lagrangeParent.planet);
                        }
                        // Each entity is registered with its whole group, which is used for naming
                        // later.
                        allNameableEntitiesAdded.put(entity, gen.entities);
                    }
                } else {
                    ringWidthMult = 0.5f;
                }
            } else {
                ringWidthMult = 0.5f;
            }
            // Clears the forced flag after every pass, so it never carries over to the next slot.
            context.customData.remove("$wh_forcePlanetSlot");

            // Base gap of 800 SU between primary orbits, or 200 SU between moons, before the
            // empty-slot halving and a random increase of up to 50%.
            float baseRatio = 800f;
            if (addingMoons) {
                baseRatio = 200f;
            }
            baseRatio *= ringWidthMult;

            // this bit (and the use of ringWidthMult) makes sure the gap between two orbits containing rings is small,
            // so the rings don't look like they're floating out away from any planet
            float orbitSep = baseRatio + baseRatio * 0.5f * random.nextFloat();
            if (gen != null) {
                // A result wider than 1000 bumps the index offset described above.
                if (gen.orbitalWidth > 1000f) {
                    orbitOffset += 1;
                }
                // Example: a gap of 1000 and width 400 give max(1300, 900) = 1300; width 1200
                // gives max(1300, 1700) = 1700. Wide bodies therefore push the next orbit by their
                // full width plus half the gap.
                orbitSep = Math.max(orbitSep + Math.min(gen.orbitalWidth, 300f), gen.orbitalWidth + orbitSep * 0.5f);
                if (gen.onlyIncrementByWidth) {
                    // Results that ask to advance only by their width replace the computed gap
                    // entirely.
                    orbitSep = gen.orbitalWidth;
                }
                // Keeps at least 10% of the gap as trailing space. For a gap of 1700 and width
                // 1200 that is max(170, 500) = 500.
                lastIncrementExtra = Math.max(orbitSep * 0.1f, orbitSep - gen.orbitalWidth);
            } else {
                lastIncrementExtra = orbitSep;
            }
            currentRadius += orbitSep;
            // The check comes after the radius has advanced, so the last body can sit just inside
            // the limit while the radius itself ends at or past it.
            if (currentRadius >= context.maxOrbitRadius) {
                break;
            }
        }

        // Makes sure the flag is gone even when the loop exits through the break.
        context.customData.remove("$wh_forcePlanetSlot");
        GenResult finalResult = new GenResult();
        finalResult.onlyIncrementByWidth = false;
        finalResult.orbitalWidth = (currentRadius - lastIncrementExtra) * 2f; // this makes sure any recursive calls account for the entire width of this orbit

        return finalResult;
    }

    /**
     * Passes terrain placement straight to the base class, so terrain never goes through the
     * planet counter or the high-quality weighting.
     */
    @Override
    protected GenResult addTerrain(GenContext context, TerrainGenDataSpec terrainData) {
        return super.addTerrain(context, terrainData); // terrain gets no high-quality world weighting
    }

    /**
     * Builds the entity picker for one category at the current thermal position. Planet and
     * terrain rows are accepted only when the thermal orbit index lies within their hab-zone
     * window, and only when the tag filters allow them.
     */
    @Override
    protected WeightedRandomPicker<EntityGenDataSpec> getPickerForCategory(CategoryGenDataSpec categoryData, GenContext context, String extraMult, boolean nothingOk) {
        if (!usesRealisticGeneration(context)) {
            return super.getPickerForCategory(categoryData, context, extraMult, nothingOk);
        }

        float selectionRadius = resolveThermalSelectionRadius(context);
        // The index comes from luminosity, not from slot order, so a row's hab window refers to a
        // physical distance from the star.
        int orbitIndex = getThermalOrbitIndex(context, selectionRadius);
        // The context's raw orbit index is still used for the first_orbit_only tag, so that tag
        // follows slot position rather than temperature.
        int fromParentOrbitIndex = context.orbitIndex;

        String age = context.age;
        // The star type used for multipliers is the primary star's, unless the context center is
        // itself a star.
        String tid = this.star != null ? this.star.getTypeId() : null;
        if (context.center instanceof PlanetAPI) {
            PlanetAPI star = (PlanetAPI) context.center;
            if (star.isStar()) {
                tid = star.getTypeId();
            }
        }
        String parentCategory = context.parentCategory;

        WeightedRandomPicker<EntityGenDataSpec> picker = new WeightedRandomPicker<EntityGenDataSpec>(random);

        Collection<PlanetGenDataSpec> planetDataSpecs = Global.getSettings().getAllSpecs(PlanetGenDataSpec.class);
        for (PlanetGenDataSpec planetData : planetDataSpecs) {
            // Once the primary target is met, top-level picks get no planet rows at all, which
            // leaves only terrain or nothing. Moon and Lagrange picks, which carry an extra
            // multiplier, are not limited.
            if (extraMult == null && isPrimaryTargetReached(context)) continue;
            if (!planetData.getCategory().equals(categoryData.getCategory())) continue;

            float offset = contextHabOffset(planetData, context);
            // Window = star habZoneStart + row offset (min or max) + age offset. For example,
            // habZoneStart 2, offsets -1..1 and age offset 0 accept thermal indices 1 through 3.
            float min = context.starData.getHabZoneStart() + planetData.getHabOffsetMin() + offset;
            float max = context.starData.getHabZoneStart() + planetData.getHabOffsetMax() + offset;

            boolean ok = orbitIndex >= min && orbitIndex <= max;
            // Rows tagged for any offset are accepted around a gas-giant parent, whatever the
            // thermal index.
            if ("cat_giant".equals(parentCategory) && planetData.hasTag("around_giant_at_any_offset")) {
                if (context.parent != null && context.parent.isGasGiant()) {
                    ok = true;
                }
            }
            if (!ok) continue;
            // Only slot 0 may hold first-orbit-only rows.
            if (fromParentOrbitIndex != 0 && planetData.hasTag("first_orbit_only")) continue;
            // Lagrange-only rows are kept out of every pick except Lagrange fills.
            if (!"lagrange".equals(extraMult) && planetData.hasTag("lagrange_only")) continue;
            // The nebula tags are compared against the nebula type chosen for this system, so a
            // missing nebula excludes the rows that require one, and vice versa.
            if (!"no_nebula".equals(nebulaType) && planetData.hasTag("not_in_nebula")) continue;
            if ("no_nebula".equals(nebulaType) && planetData.hasTag("requires_nebula")) continue;
            // In nebula systems the tagged rows may appear only as moons; for primaries they are
            // skipped.
            if ((systemType == StarSystemType.NEBULA) && planetData.hasTag("not_NEBULA_unless_moon")
                    && context.parent == null) continue;

            float w = planetData.getFrequency();
            if (age != null) w *= planetData.getMultiplier(age);
            if (tid != null) w *= planetData.getMultiplier(tid);
            if (parentCategory != null) w *= planetData.getMultiplier(parentCategory);
            for (String m : context.multipliers) w *= planetData.getMultiplier(m);
            if (extraMult != null) w *= planetData.getMultiplier(extraMult);
            // Scarcity grows with each high-quality world already in the system (×0.35, then
            // ×0.10, then ×0.03), and category weighting compensates for it separately.
            if (isHighQualityWorld(planetData)) w *= highQualityWorldMultiplier();

            if (w > 0) picker.add(planetData, w);
        }

        Collection<TerrainGenDataSpec> terrainDataSpecs = Global.getSettings().getAllSpecs(TerrainGenDataSpec.class);
        for (TerrainGenDataSpec terrainData : terrainDataSpecs) {
            // A forced planet slot drops every terrain row, so only a planet can come out of it.
            if (Boolean.TRUE.equals(context.customData.get("$wh_forcePlanetSlot")) && extraMult == null) continue;
            if (!terrainData.getCategory().equals(categoryData.getCategory())) continue;
            if (!nothingOk && terrainData.getId().equals("rings_nothing")) continue; // the empty ring entry is only allowed when nothing is ok

            float offset = contextHabOffset(terrainData, context);
            float min = context.starData.getHabZoneStart() + terrainData.getHabOffsetMin() + offset;
            float max = context.starData.getHabZoneStart() + terrainData.getHabOffsetMax() + offset;

            // Terrain uses the same thermal window, giant override and tag filters as planets, but
            // no high-quality weighting.
            boolean ok = orbitIndex >= min && orbitIndex <= max;
            if ("cat_giant".equals(parentCategory) && terrainData.hasTag("around_giant_at_any_offset")) {
                if (context.parent != null && context.parent.isGasGiant()) {
                    ok = true;
                }
            }
            if (!ok) continue;
            if (fromParentOrbitIndex != 0 && terrainData.hasTag("first_orbit_only")) continue;
            if (!"lagrange".equals(extraMult) && terrainData.hasTag("lagrange_only")) continue;
            if (!"no_nebula".equals(nebulaType) && terrainData.hasTag("not_in_nebula")) continue;
            if ("no_nebula".equals(nebulaType) && terrainData.hasTag("requires_nebula")) continue;
            if ((systemType == StarSystemType.NEBULA) && terrainData.hasTag("not_NEBULA_unless_moon")
                    && context.parent == null) continue;
            float w = terrainData.getFrequency();
            if (age != null) w *= terrainData.getMultiplier(age);
            if (tid != null) w *= terrainData.getMultiplier(tid);
            if (parentCategory != null) w *= terrainData.getMultiplier(parentCategory);
            for (String m : context.multipliers) w *= terrainData.getMultiplier(m);
            if (extraMult != null) w *= terrainData.getMultiplier(extraMult);

            if (w > 0) picker.add(terrainData, w);
        }
        return picker;
    }

    /**
     * Creates one planet or moon at the context radius. It sizes the body, sets its orbit period,
     * colour and tilt, optionally builds moons around it (which may widen its orbit), generates
     * conditions from the thermal index and updates the primary counter.
     */
    @Override
    public GenResult addPlanet(GenContext context, PlanetGenDataSpec planetData, boolean isMoon, boolean addMoons) {
        if (!usesRealisticGeneration(context)) {
            return super.addPlanet(context, planetData, isMoon, addMoons);
        }

        // Refuses another top-level primary once the target is met. The null return makes the
        // orbit loop treat the slot as empty.
        if (!isMoon && context.parent == null && context.lagrangeParent == null && isPrimaryTargetReached(context)) {
            return null;
        }

        float radius = getRadius(planetData.getMinRadius(), planetData.getMaxRadius());

        if (isMoon) {
            // prevent moons larger than a third of the radius of the current parent
            // minimum moon radius is 60
            float moonSizeMult = (0.2f + random.nextFloat() * (0.75f - 0.2f));
            // Moons are 20% to 75% of the rolled radius, never below 60.
            radius *= moonSizeMult;
            if (radius < 60) radius = 60;

            float maxR = 100000f;
            if (context.parent != null || context.lagrangeParent != null) {
                // need parent actual radius, not the max possible generated radius
                PlanetAPI parent = context.parent;
                if (context.lagrangeParent != null) {
                    parent = context.lagrangeParent.planet;
                }
                maxR = parent.getRadius();
            }
            if (context.parentRadiusOverride > 0) {
                maxR = context.parentRadiusOverride;
            }
            // The one-third cap applies only to parents larger than 181.81818, which is 60 / 0.33,
            // so the cap never pushes a moon below the 60 minimum.
            if (maxR > 181.81818f) {
                float maxMoonRadius = maxR * 0.33f;
                if (radius > maxMoonRadius) {
                    radius = maxMoonRadius;
                }
            }
        }

        // The orbit radius is measured to the body's center, so the body's own radius is added to
        // the slot's inner edge.
        float currentOrbitalRadius = context.currentRadius + radius;
        float orbitDays;
        if (isMoon) {
            // Moons use a simple period of radius divided by 20 to 25; for example, an orbit
            // radius of 600 gives 24 to 30 days.
            orbitDays = currentOrbitalRadius / (20f + 5f * random.nextFloat());
        } else {
            // Keplerian days, clamped against the orbit radius.
            orbitDays = sanitizePrimaryOrbitDays(currentOrbitalRadius, keplerDaysForStar(currentOrbitalRadius));
        }

        // Ids and names use the orbit index. Moons include the system, center and parent ids, so
        // moons of different parents do not collide.
        String planetId = context.center.getId() + ":planet_" + context.orbitIndex;
        String planetName = "Planet " + context.orbitIndex;
        if (context.parent != null) {
            planetId = system.getId() + "_moon_" + context.center.getId() + "_" + context.parent.getId() + "_" + context.orbitIndex;
            planetName = context.parent.getName() + " moon " + context.orbitIndex;
        }

        String planetType = planetData.getId();

        SectorEntityToken parent = context.center;
        if (context.parent != null) {
            parent = context.parent;
        }

        // it is randomized before the lagrange point shift below
        float angle = random.nextFloat() * 360f;

        // Only a top-level Lagrange fill takes over the owner's orbit radius, period and angle. L5
        // is placed 60 degrees ahead; any other point type is placed 60 degrees behind.
        if (context.parentCategory == null && context.lagrangeParent != null && context.lagrangePointType != null) {
            // Lagrange points share the parent's orbit, 60 degrees ahead or behind.
            currentOrbitalRadius = context.lagrangeParent.orbitRadius;
            orbitDays = context.lagrangeParent.orbitDays;
            float add = -60f;
            if (context.lagrangePointType == LagrangePointType.L5) {
                add = 60f;
            }
            angle = context.lagrangeParent.orbitAngle + add;
            planetName += " " + context.lagrangePointType.name();
            planetId += "_" + context.lagrangePointType.name();
        }

        PlanetAPI planet = system.addPlanet(planetId, parent, planetName, planetType, angle, radius, currentOrbitalRadius, orbitDays);
        // In nebula systems, gas giants get their own hyperspace gravity-well name.
        if (planet.isGasGiant() && systemType == StarSystemType.NEBULA) {
            planet.setAutogenJumpPointNameInHyper(system.getBaseName() + ", " + planetName + " Gravity Well");
        }

        // Starts as the body radius and becomes the moon system's half-width if moons are added;
        // the result width is based on this.
        float planetRadiusAfterAddedMoons = planet.getRadius();
        if (addMoons) {
            boolean hasOrbitsRandom = random.nextFloat() < planetData.getProbOrbits();
            float minOrbits = planetData.getMinOrbits();
            float maxOrbits = planetData.getMaxOrbits();
            // The moon count is a normally distributed draw between the row's minimum and maximum,
            // rounded. Moons are added only if the separate probOrbits roll also passes.
            int numOrbits = Math.round(getNormalRandom(minOrbits, maxOrbits));
            if (hasOrbitsRandom && numOrbits > 0) {
                // The first moon orbit starts 300 to 400 SU beyond the planet's surface.
                float startingRadius = planet.getRadius() + 300f + 100f * random.nextFloat();
                GenContext moonContext = new GenContext(this, context.system, context.center, context.starData, planet,
                        0, context.age, startingRadius, context.maxOrbitRadius, planetData.getCategory(), context.orbitIndex);
                moonContext.excludeCategories.addAll(context.excludeCategories);
                moonContext.multipliers.addAll(context.multipliers);
                // Moons are generated with moon-level recursion disabled and with no empty first
                // slot allowed. Their planets are merged into the outer context so later steps can
                // see them.
                GenResult moonRes = addOrbitingEntities(moonContext, numOrbits, true, false, false, false);
                context.generatedPlanets.addAll(moonContext.generatedPlanets);
                // The planet moves outward by half the moon system's width, so the moons do not
                // reach back into the previous orbit. The Kepler period is recomputed for the new
                // radius.
                radius = moonRes.orbitalWidth * 0.50f;
                currentOrbitalRadius = context.currentRadius + radius;
                orbitDays = sanitizePrimaryOrbitDays(currentOrbitalRadius, keplerDaysForStar(currentOrbitalRadius));
                planetRadiusAfterAddedMoons = radius;
                // The orbit is rebuilt around the context center, keeping the original angle and
                // using the new radius and period.
                planet.setOrbit(Global.getFactory().createCircularOrbit(context.center, angle, currentOrbitalRadius, orbitDays));
            }
        } else if (isMoon) {
            // A moon gets a single sub-moon pass with the is_moon multiplier, which lets moon-only
            // rows weight it.
            float startingRadius = planet.getRadius() + 300f + 100f * random.nextFloat();
            GenContext moonContext = new GenContext(this, context.system, context.center, context.starData, planet,
                    0, context.age, startingRadius, context.maxOrbitRadius, planetData.getCategory(), context.orbitIndex);
            moonContext.excludeCategories.addAll(context.excludeCategories);
            moonContext.multipliers.addAll(context.multipliers);
            addOrbitingEntities(moonContext, 1, true, false, true, true);
            context.generatedPlanets.addAll(moonContext.generatedPlanets);
        }

        // The colour is drawn between the row's colour bounds. Atmosphere and cloud colours move
        // 25% toward it but keep their own alpha.
        Color color = getColor(planetData.getMinColor(), planetData.getMaxColor());
        planet.getSpec().setPlanetColor(color);
        if (planet.getSpec().getAtmosphereThickness() > 0) {
            Color atmoColor = Misc.interpolateColor(planet.getSpec().getAtmosphereColor(), color, 0.25f);
            atmoColor = Misc.setAlpha(atmoColor, planet.getSpec().getAtmosphereColor().getAlpha());
            planet.getSpec().setAtmosphereColor(atmoColor);

            if (planet.getSpec().getCloudTexture() != null) {
                Color cloudColor = Misc.interpolateColor(planet.getSpec().getCloudColor(), color, 0.25f);
                cloudColor = Misc.setAlpha(cloudColor, planet.getSpec().getCloudColor().getAlpha());
                planet.getSpec().setCloudColor(cloudColor);
            }
        }

        float tilt = planet.getSpec().getTilt();
        float pitch = planet.getSpec().getPitch();
        // Each axis randomly picks a direction. Tilt moves up to 45 degrees either way, while
        // pitch moves up to 45 degrees up or only 15 degrees down.
        float dir = Math.signum(random.nextFloat() - 0.5f);
        double plusTilt = random.nextFloat();
        if (dir > 0) {
            tilt += 45 * plusTilt;
        } else {
            tilt += -45 * plusTilt;
        }
        dir = Math.signum(random.nextFloat() - 0.5f);
        plusTilt = random.nextFloat();
        if (dir > 0) {
            pitch += 45 * plusTilt;
        } else {
            pitch += -15 * plusTilt;
        }
        planet.getSpec().setTilt(tilt);
        planet.getSpec().setPitch(pitch);

        // Applies only to the first top-level orbit, when the star's habZoneStart is above 0 and
        // the orbit lies within 2500 + 200 × habZoneStart SU; for habZoneStart 2 that is 2900 SU.
        if (context.orbitIndex == 0 && context.parent == null) {
            // First-orbit planets close to the star with an atmosphere get a star-lit glow.
            if (context.orbitIndex < context.starData.getHabZoneStart() && currentOrbitalRadius < 2500f + context.starData.getHabZoneStart() * 200f) {
                // Only atmosphered planets get one of the two glow textures, tinted with the
                // star's corona colour when the center is a star. Their atmosphere is set to 0.5,
                // and their cloud rotation is reversed and sped up by 1 to 3 times.
                if (planet.getSpec().getAtmosphereThickness() > 0) {
                    WeightedRandomPicker<String> picker = new WeightedRandomPicker<String>(random);
                    picker.add("banded", 10f);
                    picker.add("aurorae", 10f);
                    String glowStr = picker.pick();

                    planet.getSpec().setGlowTexture(
                            Global.getSettings().getSpriteName("hab_glows", glowStr));
                    if (context.center instanceof PlanetAPI) {
                        PlanetAPI star = (PlanetAPI) context.center;
                        planet.getSpec().setGlowColor(star.getSpec().getCoronaColor());
                    }

                    planet.getSpec().setUseReverseLightForGlow(true);
                    planet.getSpec().setAtmosphereThickness(0.5f);
                    planet.getSpec().setCloudRotation(
                            planet.getSpec().getCloudRotation() * (-1f - 2f * random.nextFloat()));
                    if (planet.isGasGiant()) {
                        // A glowing gas giant also gets a corona terrain of radius 300 to 500.
                        system.addCorona(planet, "corona_aka_mainyu", 300f + 200f * random.nextFloat(), 5f, 0f, 1f);
                    }
                }
            }
        }
        // Pushes all the spec edits above onto the live planet; without this call they would not
        // show.
        planet.applySpecChanges();

        // Conditions use the thermal index at the body's distance from the star: the parent's
        // orbit radius for moons, the body's own orbit radius for primaries.
        float thermalOrbitalRadius = context.parent != null
                ? Math.max(1f, context.parent.getCircularOrbitRadius())
                : Math.max(1f, currentOrbitalRadius);
        int thermalOrbitIndex = getThermalOrbitIndex(context, thermalOrbitalRadius);
        GenContext conditionsContext = new GenContext(this, context.system, context.center,
                context.starData, context.parent, 0, context.age, currentOrbitalRadius, context.maxOrbitRadius,
                context.parentCategory, isMoon ? thermalOrbitIndex : -1);
        // The orbit index is overwritten with the thermal value, so the condition generator reads
        // the temperature position rather than the slot number.
        conditionsContext.orbitIndex = thermalOrbitIndex;
        conditionsContext.multipliers.addAll(context.multipliers);
        // Conditions are generated after the final orbit radius is known, including any shift
        // caused by moons.
        PlanetConditionGenerator.generateConditionsForPlanet(conditionsContext, planet);

        GeneratedPlanet gp = new GeneratedPlanet(parent, planet, isMoon, orbitDays, currentOrbitalRadius, angle);
        context.generatedPlanets.add(gp);
        // Only top-level primaries that are not Lagrange fills advance the counter; moons and
        // Lagrange bodies never count toward the target.
        if (!isMoon && context.parent == null && context.lagrangeParent == null) {
            int created = getContextInt(context, "$wh_primaryPlanetsCreated", 0);
            context.customData.put("$wh_primaryPlanetsCreated", created + 1);
        }

        // Lagrange points are filled only from non-moon bodies that are not themselves Lagrange
        // fills, so the recursion stops after one level.
        if (!isMoon && context.lagrangeParent == null) {
            addStuffAtLagrangePoints(context, gp);
        }

        GenResult res = new GenResult();

        // The body's orbital width covers its moons and any family members around it.
        res.orbitalWidth = Math.max(planetRadiusAfterAddedMoons,
                WHRingBandGenerator.getOrbitalFamilyExtent(system, planet, 8)) * 2f;
        res.onlyIncrementByWidth = false;

        // The returned width is twice the larger of the moon-system radius and the body's orbital
        // family extent, so the next orbit clears rings added around it.
        res.entities.add(planet);

        return res;
    }

    /**
     * Adds belts/rings after planets are placed and updates the generation result.
     */
    private void postProcessRealistic(GenResult result) {
        // The steps run in a fixed order: giants are collected before any rings exist, belts are
        // placed, broken moons are swapped for rings, and stable locations are added. The width is
        // recomputed last, so it includes everything added here.
        if (result == null || result.context == null) return;
        if (system == null || system.getStar() == null) return;

        // Falls back to a fresh unseeded Random only if the shared generator random is null.
        Random rng = (random != null) ? random : new Random();
        SectorEntityToken center = result.context.center;

        // Collect primary-orbit giants (orbit focus == center)
        List<PlanetAPI> giants = collectPrimaryGiants(center);

        // The giants list is sorted innermost first, and the outer-belt step depends on that
        // order.
        addGiantRingFeatures(giants, center, rng);

        addOuterBelt(giants, center, rng);

        addRockyPlanetRings(center, rng);

        // Moons are checked against the context's generated planets, so this step must run while
        // that list is still complete.
        replaceBrokenMoons(result, rng);

        addChaoticBelts(center, rng);

        // Stable locations are skipped when the width is recomputed, so they do not enlarge the
        // result.
        tryAddStableLocations(result);

        // Recompute result bounds so adjacent generators inherit the actual ring extents.
        updateResultOrbitalWidth(result, result.context.center);
    }

    // ---------------------------------------------------------------------
    // POST-PROCESS HELPERS
    // ---------------------------------------------------------------------

    private List<PlanetAPI> collectPrimaryGiants(SectorEntityToken center) {
        List<PlanetAPI> giants = new ArrayList<PlanetAPI>();
        // The planet list is copied first, so changes to the system during later steps cannot
        // affect the loop.
        for (PlanetAPI p : new ArrayList<PlanetAPI>(system.getPlanets())) {
            if (p == null) continue;
            if (!p.isGasGiant()) continue;
            // Only giants orbiting the given center directly are collected; giants that are moons
            // or orbit a binary member are left out.
            if (p.getOrbitFocus() == center) giants.add(p);
        }
        // Sort by orbit radius, innermost first
        giants.sort((a, b) -> {
            float ra = 0f, rb = 0f;
            // A body whose orbit radius cannot be read sorts as radius 0, which places it
            // innermost.
            try { ra = a.getCircularOrbitRadius(); } catch (Throwable ignore) {}
            try { rb = b.getCircularOrbitRadius(); } catch (Throwable ignore) {}
            return Float.compare(ra, rb);
        });
        return giants;
    }

    /**
     * Each primary giant gets its own roll for trojan ringlets and a separate roll for its own
     * rings. Chaos adds 0.10 and 0.15 respectively to the chances, each capped at 1.
     */
    private void addGiantRingFeatures(List<PlanetAPI> giants, SectorEntityToken center, Random rng) {
        // Trojan ringlets
        float trojanScale = clamp01(WHSectorHelper.getTrojanRingletChance());
        if (chaoticActive) trojanScale = clamp01(trojanScale + 0.10f);
        for (PlanetAPI g : giants) {
            if (rng.nextFloat() < trojanScale) {
                // Ringlets share the giant's orbit around the center, so they are placed before
                // the giant's own rings.
                WHRingBandGenerator.addTrojanRinglets(system, center, g, rng, false);
            }
        }

        // Gas giant rings
        float giantRingChance = clamp01(WHSectorHelper.getGiantRingChance());
        if (chaoticActive) giantRingChance = clamp01(giantRingChance + 0.15f);

        if (!giants.isEmpty()) {
            for (PlanetAPI g: giants) {
                if (rng.nextFloat() < giantRingChance) {
                    WHRingBandGenerator.addGasGiantRings(system, g, rng, false);
                }
            }
        }
    }

    /**
     * With giants, a belt is placed at the outermost giant's 2:1 resonance. Without giants, a belt
     * goes past the outermost primary. Either way the belt is held inside the safe orbit limit and
     * given periods within ±5% of Kepler.
     */
    private void addOuterBelt(List<PlanetAPI> giants, SectorEntityToken center, Random rng) {
        if (!giants.isEmpty()) {
            PlanetAPI outermost = giants.get(giants.size() - 1);
            float aG = 0f;
            try { aG = outermost.getCircularOrbitRadius(); } catch (Throwable ignore) {}
            // Giants inside 2500 SU get no resonant belt.
            if (aG > 2500f) {
                // 2:1 resonance with the outermost giant
                float aRes = (float)(aG * Math.pow(2.0, 2.0/3.0));

                float width = 340f;
                float limit = getSafePrimaryOrbitLimit();
                float halfW = width * 0.5f;
                // Resonance example: a giant at 8000 gives 8000 × 1.5874 ≈ 12699. With a limit of
                // 12000 the belt moves to 12000 - 170 = 11830, so its outer edge touches the
                // limit.
                if (aRes + halfW > limit) {
                    aRes = Math.max(2000f, limit - halfW);
                    // If the pulled-in radius would end up below 2200, the width is enlarged to at
                    // least 400 and the belt is re-centred so it ends at the limit.
                    if (aRes < 2200f) {
                        width = Math.max(400f, (limit - 2200f) * 2f);
                        halfW = width * 0.5f;
                        aRes = Math.max(2200f, limit - halfW);
                    }
                }

                // Period range: 95% to 105% of the Kepler period, at least 120 days, with the
                // maximum at least 1 day above the minimum.
                float minDays = Math.max(120f, keplerDaysForStar(aRes) * 0.95f);
                float maxDays = Math.max(minDays + 1f, keplerDaysForStar(aRes) * 1.05f);
                WHRingBandGenerator.addStarBeltWithBandsFrostAware(system, center, aRes, width, minDays, maxDays, rng, "Resonant Belt", false, frostLineSU());
            }
        } else {
            // No giants: Add a modest outer belt somewhere beyond far-most planet if room
            float outer = 0f;
            for (PlanetAPI p : new ArrayList<PlanetAPI>(system.getPlanets())) {
                if (p == null) continue;
                if (p.getOrbitFocus() == center) {
                    try { outer = Math.max(outer, p.getCircularOrbitRadius()); } catch (Throwable ignore) {}
                }
            }
            // Only systems whose outermost primary lies beyond 4000 SU get the fallback belt; it
            // is placed 1500 to 3500 SU further out.
            if (outer > 4000f) {
                // Place beyond the outermost planet with some jitter.
                float beltOrbit = outer + 1500f + rng.nextFloat() * 2000f;

                float width = 340f;
                float limit = getSafePrimaryOrbitLimit();
                float halfW = width * 0.5f;
                // Same clamp as the resonant belt: pulled inside the safe limit, and widened if
                // the result would fall below 2200.
                if (beltOrbit + halfW > limit) {
                    beltOrbit = Math.max(2000f, limit - halfW);
                    if (beltOrbit < 2200f) {
                        width = Math.max(400f, (limit - 2200f) * 2f);
                        halfW = width * 0.5f;
                        beltOrbit = Math.max(2200f, limit - halfW);
                    }
                }

                float minDays = Math.max(120f, keplerDaysForStar(beltOrbit) * 0.95f);
                float maxDays = Math.max(minDays + 1f, keplerDaysForStar(beltOrbit) * 1.05f);
                WHRingBandGenerator.addStarBeltWithBandsFrostAware(system, center, beltOrbit, width, minDays, maxDays, rng, "Outer Asteroid Belt", false, frostLineSU());
            }
        }
    }

    /**
     * Rocky primaries of the given center get rings with probability 0.18, or 0.225 in chaotic
     * systems. Bodies that look habitable are skipped.
     */
    private void addRockyPlanetRings(SectorEntityToken center, Random rng) {
        // small-planet rings for non-habitable rocky bodies
        float smallRingP = SMALL_PLANET_RING_CHANCE_BASE * (chaoticActive ? 1.25f : 1.0f);
        for (PlanetAPI p : new ArrayList<PlanetAPI>(system.getPlanets())) {
            if (p == null) continue;
            if (p.isStar() || p.isGasGiant()) continue;
            if (p.getOrbitFocus() != center) continue;
            boolean habitable = false;
            try {
                MarketAPI mkt = p.getMarket();
                // A body counts as habitable if its market has the habitable condition, or if its
                // type id contains terran, jungle or water.
                habitable = (mkt != null && mkt.hasCondition("habitable"));
                String t = p.getSpec() != null ? p.getSpec().getPlanetType() : null;
                if (!habitable && t != null) {
                    t = t.toLowerCase();
                    // Any error during this check leaves the body marked non-habitable, so it
                    // stays eligible for rings.
                    habitable = t.contains("terran") || t.contains("jungle") || t.contains("water");
                }
            } catch (Throwable ignored) {}
            if (habitable) continue;
            if (rng.nextFloat() < smallRingP) {
                // Each eligible body is rolled independently.
                WHRingBandGenerator.addPlanetRings(system, p, rng, false);
            }
        }
    }
    /**
     * Replaces, by chance, at most one generated vanilla-type moon per primary that orbits
     * within 2.9 times the primary's radius with a ring band at the same radius.
     */
    private void replaceBrokenMoons(GenResult result, Random rng) {
        // Chaos adds 0.10 to the broken-moon chance, capped at 1.
        float baseChance = clamp01(WHSectorHelper.getBrokenMoonChance());
        if (chaoticActive) baseChance = clamp01(baseChance + 0.10f);
        // Candidates are collected first and applied afterwards, so no moon is removed while the
        // planet lists are being walked.
        List<MoonBreak> toBreak = new ArrayList<MoonBreak>();
        for (PlanetAPI primary : new ArrayList<PlanetAPI>(system.getPlanets())) {
            if (primary == null) continue;
            if (primary.isStar()) continue;
            List<PlanetAPI> moons = getMoonsOf(primary);
            if (moons.isEmpty()) continue;
            for (PlanetAPI m : moons) {
                // Only moons recorded in this run's generated list qualify.
                if (!isGeneratedPlanet(result.context, m)) continue; // only handle planets generated here
                String moonType = getPlanetTypeId(m);
                if (moonType == null) continue;
                String tidLc = moonType.toLowerCase();
                // Only vanilla planet types can become rings.
                if (!isVanillaPlanetTypeId(tidLc)) continue;
                float r = 0f;
                try { r = m.getCircularOrbitRadius(); } catch (Throwable ignore) {}
                // Moons without a readable positive orbit radius are skipped.
                if (r <= 0f) continue;
                float R = primary.getRadius();
                // Approximate Roche limit: 2.9 times the primary's radius.
                float maxD = 2.9f*R;
                // Example: a primary of radius 200 allows moons out to 580 SU; a moon at 700 stays
                // intact.
                if (r > maxD) continue;
                // Each qualifying moon is rolled in orbit-list order. The first success claims the
                // primary, and the break stops further checks for it.
                if (rng.nextFloat() >= baseChance) continue;
                float days = 60f;
                try { days = m.getCircularOrbitPeriod(); } catch (Throwable ignore) {}
                toBreak.add(new MoonBreak(primary, m, r, days));
                // Limit to one break per primary.
                break;
            }
        }
        // Apply breaks: spawn a ring at the moon's radius and period, then remove the moon.
        for (MoonBreak mb : toBreak) {
            // A non-finite or non-positive radius becomes 0 and is skipped below. A bad period
            // becomes 60 days and is then raised to at least 40.
            float ringRadius = sanitizeFinitePositive(mb.r, 0f);
            float ringDays = sanitizeFinitePositive(mb.days, 60f);
            if (ringRadius <= 0f) {
                WHDevLogger.info(WHStarSystemGenerator.class, "Skipped broken-moon ring for " + mb.primary.getName() + ": invalid radius=" + mb.r);
                continue;
            }
            ringDays = Math.max(40f, ringDays);
            // The 260-wide band must not overlap other bodies; the moon being replaced is excluded
            // from that check. If it overlaps, the moon is kept.
            if (!WHRingBandGenerator.isAnnulusFree(system, mb.primary, ringRadius, 260f, Collections.singletonList(mb.moon))) continue;

            // The ring uses the moon's own orbit radius and period around the primary.
            SectorEntityToken ring = system.addRingBand(mb.primary, "misc", "rings_asteroids0",
              256f, 1, Color.white, 260f, ringRadius, ringDays, "ring", null);
            if (ring == null) continue;

            // The moon is removed only after the ring exists, so a failed ring never leaves the
            // primary with neither.
            system.removeEntity(mb.moon);
            allNameableEntitiesAdded.remove(mb.moon);
            // The moon is removed from the naming map and the generated list, so later steps and
            // naming do not see it.
            result.context.generatedPlanets.removeIf(generated -> generated.planet == mb.moon);
            // The stored width lets the width recomputation count this ring's half-width of 130.
            try { ring.getMemoryWithoutUpdate().set("$wh_ringWidth", 260f); } catch (Throwable ignore) {}
            WHDevLogger.info(WHStarSystemGenerator.class, "Created broken-moon ring for " + mb.primary.getName() + " at radius=" + ringRadius + ", days=" + ringDays);
        }
    }

    /**
     * Adds two extra belts only in chaotic systems: one inside the frost line and one well beyond
     * it. Each is held inside the safe orbit limit and has periods near Kepler.
     */
    private void addChaoticBelts(SectorEntityToken center, Random rng) {
        if (chaoticActive == true) {
            float frost = frostLineSU();
            // The frost line is the outer habitable-zone edge at the system center, so it is
            // always at least 1; the guard only catches a non-positive value.
            if (frost <= 0f) return;

            // Inner belt inside the frost line, outer belt beyond it.
            float innerR = Math.max(2000f, frost*(0.55f + rng.nextFloat()*(0.70f-0.55f)));

            {
                float innerW = 240f + rng.nextFloat() * 160f;
                float limit = getSafePrimaryOrbitLimit();
                float halfW = innerW * 0.5f;
                if (innerR + halfW > limit) {
                    innerR = Math.max(2000f, limit - halfW);
                    if (innerR < 2200f) {
                        innerW = Math.max(400f, (limit - 2200f) * 2f);
                        halfW = innerW * 0.5f;
                        innerR = Math.max(2200f, limit - halfW);
                    }
                }

                // The inner belt uses a wider period spread of ±10% and a floor of 80 days.
                float iMin = Math.max(80f, keplerDaysForStar(innerR) * 0.90f);
                float iMax = Math.max(iMin + 1f, keplerDaysForStar(innerR) * 1.10f);
                WHRingBandGenerator.addStarBeltWithBandsFrostAware(system, center, innerR, innerW, iMin, iMax, rng, "Inner Asteroid Belt", false, frost);
            } {
                // The outer belt lands at 1.6 to 2.4 times the frost line; for 3975 that is 6360
                // to 9540, which is then clamped like the inner belt.
                float outerR = frost*(1.6f + rng.nextFloat()*0.8f);
                float outerW = 280f + rng.nextFloat() * 200f;
                float limit = getSafePrimaryOrbitLimit();
                float halfW = outerW * 0.5f;
                if (outerR + halfW > limit) {
                    outerR = Math.max(2000f, limit - halfW);
                    if (outerR < 2200f) {
                        outerW = Math.max(400f, (limit - 2200f) * 2f);
                        halfW = outerW * 0.5f;
                        outerR = Math.max(2200f, limit - halfW);
                    }
                }

                // Outer periods run from 95% to 108% of Kepler, with a floor of 100 days.
                float oMin = Math.max(100f, keplerDaysForStar(outerR) * 0.95f);
                float oMax = Math.max(oMin + 1f, keplerDaysForStar(outerR) * 1.08f);
                WHRingBandGenerator.addStarBeltWithBandsFrostAware(system, center, outerR, outerW, oMin, oMax, rng, "Outer Asteroid Belt", false, frost);
            }
        }
    }

    /**
     * Four radii built around the luminosity-scaled center of the habitable zone: the zone's inner
     * and outer edges, and farInner and farOuter, which mark the start of the far regions.
     */
    private static final class HZBand {
        final float inner;
        final float outer;
        final float farInner;
        final float farOuter;

        HZBand(float inner, float outer, float farInner, float farOuter) {
            this.inner = inner;
            this.outer = outer;
            this.farInner = farInner;
            this.farOuter = farOuter;
        }
    }

    /**
     * Holds a moon chosen for replacement, with its primary, orbit radius and period captured
     * before any entity is removed.
     */
    private static final class MoonBreak {
        final PlanetAPI primary; final PlanetAPI moon; final float r; final float days;
        MoonBreak(PlanetAPI primary, PlanetAPI moon, float r, float days) {
            this.primary = primary; this.moon = moon; this.r = r; this.days = days;
        }
    }

    /**
     * Returns the fallback for NaN, infinity, zero and negative values.
     */
    private static float sanitizeFinitePositive(float value, float fallback) {
        if (!Float.isFinite(value)) return fallback;
        if (value <= 0f) return fallback;
        return value;
    }

    /**
     * Frost line at the system center, which combines the luminosity of close companions.
     */
    private float frostLineSU() {
        return frostLineForCenter(systemCenter);
    }

    /**
     * Example with a band of 2675..3975 and far edges 1375 and 5275: a giant at 3500 gets ×0.85,
     * at 5000 gets ×1.0, and at 6000 gets ×1.15.
     */
    private float hzMultiplierForGiant(float r, HZBand hz) {
        // Giants reduced in HZ, neutral in transition, modest boost in far regions.
        if (r >= hz.inner && r <= hz.outer) return 0.85f; 
        if (r <= hz.farInner || r >= hz.farOuter) return 1.15f;
        return 1.0f;
    }

    /**
     * Period in days from Kepler's third law, with the mass of the star, plus the masses of close
     * companions, estimated from luminosity. Example: 6000 SU is 2 AU; with a total mass of 1 that
     * gives 2^1.5 × 365 ≈ 1032 days.
     */
    private float keplerDaysForStar(float aSU) {
        // Kepler's third law with the mass of the star(s) the planets orbit
        float Mtot = estimateMassFromLuminosity(getLuminosityForStar(star));
        // Far companions are not included; only close pairs and triples add mass.
        if (systemType == StarSystemType.BINARY_CLOSE || systemType == StarSystemType.TRINARY_1CLOSE_1FAR) {
            Mtot += estimateMassFromLuminosity(getLuminosityForStar(secondary));
        } else if (systemType == StarSystemType.TRINARY_2CLOSE) {
            Mtot += estimateMassFromLuminosity(getLuminosityForStar(secondary));
            Mtot += estimateMassFromLuminosity(getLuminosityForStar(tertiary));
        }
        float aAU = aSU / AU_SU;
        // The mass is floored at 0.1, so a zero estimate cannot cause a division by zero; it only
        // speeds up the periods by about 3.2 times.
        double yearsEarth = Math.pow(aAU, 1.5) / Math.sqrt(Math.max(0.1f, Mtot));
        double days = yearsEarth * 365.0f;
        return (float) days;
    }

    /**
     * Orbit radii in space units are converted to astronomical units at 3000 SU each.
     */
    private static final float AU_SU = 3000f; // SU per AU

    /**
     * Inverts L ∝ M^3.5. For example, L = 0.93 gives M ≈ 0.98. A non-positive luminosity, such as
     * a missing star, adds no mass.
     */
    private float estimateMassFromLuminosity(float L) {
        if (L <= 0f) return 0f;
        // Mass-luminosity relation L ~ M^3.5, so M ~ L^(1/3.5).
        float M = (float) Math.pow(L, 1.0/3.5);
        return M;
    }

    /**
     * Returns the star's radius, or 150 when there is no star, when the radius is 10 or less, or
     * when reading it fails.
     */
    private float getStarSpriteRadiusSafe() {
        try {
            PlanetAPI star = (system != null) ? system.getStar() : null;
            if (star == null) return 150f;
            float r = star.getRadius();
            return (r > 10f) ? r : 150f;
        } catch (Throwable t) {
            return 150f;
        }
    }

    /**
     * Step table from star radius to luminosity factor, used when star data is missing or its
     * habZoneStart is not finite. It returns 1.0 regardless of radius when the
     * luminosity-from-spec setting is off.
     */
    private float getLuminosityFactorFromRadius(float radius) {
        // Fallback only when StarGenDataSpec lookup is unavailable.
        if (!WHSectorHelper.useLuminosityFromSpec()) return 1.0f;
        if (radius <= 50f) return 0.3f;
        if (radius <= 100f) return 0.6f;
        if (radius <= 200f) return 1.0f;
        if (radius <= 350f) return 1.8f;
        if (radius <= 500f) return 3.0f;
        return 5.0f;
    }

    /**
     * Adds the luminosity of close companions to the primary's, with a floor of 0.08 so the
     * habitable band never collapses to nothing.
     */
    private float getEffectiveLuminosityFactor(float starRadius) {
        float L = getLuminosityForStar(star);
        if (systemType == StarSystemType.BINARY_CLOSE || systemType == StarSystemType.TRINARY_1CLOSE_1FAR) {
            L += getLuminosityForStar(secondary);
        } else if (systemType == StarSystemType.TRINARY_2CLOSE) {
            L += getLuminosityForStar(secondary);
            L += getLuminosityForStar(tertiary);
        }
        // Clamp to avoid degenerate zero-zones.
        return Math.max(0.08f, L);
    }

    /**
     * Turns the star data's habZoneStart into a luminosity, so the habitable-zone center lands at
     * the same radius as the star data's ideal habitable orbit.
     */
    private float getLuminosityForStar(PlanetAPI s) {
        if (s == null) return 0f;
        // Prefer star generation data hab-zone start as a proxy for orbital placement
        StarGenDataSpec data = (StarGenDataSpec) Global.getSettings().getSpec(StarGenDataSpec.class, s.getSpec().getPlanetType(), true);
        if (data != null) {
            // A non-finite habZoneStart falls back to the radius table.
            if (!Float.isFinite(data.getHabZoneStart())) {
                float radius = s.getRadius();
                return getLuminosityFactorFromRadius(radius);
            }
            // A negative habZoneStart gives the 0.08 floor.
            if (data.getHabZoneStart() < 0f) return 0.08f; // negative hab zone start: minimal luminosity

            // Luminosity from the vanilla ideal habitable orbit radius, in AU squared.
            float hZsProxy = data.getHabZoneStart();
            // Example: star radius 500 and habZoneStart 1 give 500 + 1000 + 1400 = 2900 SU, so k ≈
            // 0.967 and L ≈ 0.934.
            float idealRadius = s.getRadius() + 750f + 250f + (hZsProxy * 1400f);
            float k = idealRadius / AU_SU;
            // Squaring here and taking the square root in the band calculation cancel out, so for
            // a single star the zone center is exactly this ideal radius (2900 in the example), as
            // long as L stays at or above 0.08.
            return (k * k);
        }
        // Fallback by radius if no data
        float radius = s.getRadius();
        return getLuminosityFactorFromRadius(radius);
    }

    // --- Stable Locations ---

    private void tryAddStableLocations(GenResult result) {
        // Adds only as many stable locations as are needed to reach the configured minimum; it
        // never removes any. Errors are logged and do not stop the generation.
        try {
            if (system == null || result == null || result.context == null) return;
            int desiredMin = Math.max(0, WHSectorHelper.getDesiredStablePoints());
            if (desiredMin <= 0) return;
            List<SectorEntityToken> existing = getExistingStableLocations();
            int existingCount = existing != null ? existing.size() : 0;
            // Example: a minimum of 3 with 1 existing adds 2; with 3 or more existing, nothing is
            // added.
            int addCount = Math.max(0, desiredMin - existingCount);
            if (addCount <= 0) {
                return;
            }
            // Placement uses the shared static generator random, not the per-run random passed to
            // the other post-process steps.
            placeStableLocations(system, addCount);
        } catch (Throwable t) {
            WHDevLogger.info(WHStarSystemGenerator.class, "Unable to add stable locations for " + system.getName() + ": " + t);
        }
    }

    /**
     * Places each stable location separately. The candidate locations are rebuilt every time, so
     * each placement can take into account the ones already added.
     */
    public static void placeStableLocations(StarSystemAPI system, int count) {
        for (int i = 0; i < count; i++) {
            // Star orbits, the outer system and Lagrange points share equal weight; small nebulae
            // get a fifth of that.
            LinkedHashMap<BaseThemeGenerator.LocationType, Float> weights = new LinkedHashMap<>();
            weights.put(BaseThemeGenerator.LocationType.STAR_ORBIT, 10f);
            weights.put(BaseThemeGenerator.LocationType.OUTER_SYSTEM, 10f);
            weights.put(BaseThemeGenerator.LocationType.L_POINT, 10f);
            weights.put(BaseThemeGenerator.LocationType.IN_SMALL_NEBULA, 2f);
            WeightedRandomPicker<BaseThemeGenerator.EntityLocation> picker =
                    BaseThemeGenerator.getLocations(StarSystemGenerator.random, system, null, 100f, weights);
            BaseThemeGenerator.EntityLocation loc = picker.pick();
            // Adds the entity as neutral at the picked location; a null result is skipped.
            BaseThemeGenerator.AddedEntity ae = BaseThemeGenerator.addNonSalvageEntity(system, loc, "stable_location", "neutral");
            if (ae != null) {
                // Adjusts the new entity's orbit with the base generator's
                // convertOrbitPointingDown helper.
                BaseThemeGenerator.convertOrbitPointingDown(ae.entity);
            }
        }
    }

    private List<SectorEntityToken> getExistingStableLocations() {
        List<SectorEntityToken> out = new ArrayList<SectorEntityToken>();
        try {
            for (SectorEntityToken e : system.getAllEntities()) {
                String type = e.getCustomEntityType();
                if ("stable_location".equals(type)) {
                    // The continue stops an entity that matches both by type and by tag from being
                    // counted twice.
                    out.add(e); continue;
                }
                try { if (e.hasTag("stable_location")) out.add(e); } catch (Throwable ignore) {}
            }
        } catch (Throwable ignore) {}
        return out;
    }

    // --- HZ Context & Helpers ---

    private int getThermalOrbitIndex(GenContext context, float orbitalRadius) {
        // Maps an orbit radius to a thermal orbit index. It returns 0 without star data.
        if (context == null || context.starData == null) return 0;

        /* A negative hab zone start has no meaningful stellar HZ; bucket the
         * orbit radius in fixed 1400 SU steps instead.
         */
        int habZoneStart = Math.round(context.starData.getHabZoneStart());
        // Example for the fixed bucketing: a radius of 5000 gives round(3.57) = 4, and the result
        // is never below 0.
        if (habZoneStart < 0) {
            return Math.max(0, Math.round(orbitalRadius / 1400f));
        }

        HZBand hz = computeHZBandForCenter(context.center);
        // The band's outer edge minus its inner edge is twice the band width, so the step equals
        // the band width, and inner + step/2 is the zone center.
        float step = (hz.outer - hz.inner) * 0.5f;
        float innerSelectionRadius = hz.inner + step * 0.5f;
        // Example with zone center 3000, step 650 and habZoneStart 2: radius 4300 gives 2 +
        // round(2.0) = 4; radius 1700 gives 2 - 2 = 0. Indices can go negative close to the star.
        int orbitOffset = Math.round((orbitalRadius - innerSelectionRadius) / step);
        return habZoneStart + orbitOffset;
    }

    /*
     * High-quality worlds: hab4 and hab5 rows, plus hab3 rows whose hab offsets
     * lie within [0, 1].
     */
    private boolean isHighQualityWorld(EntityGenDataSpec data) {
        // Only planet rows can count; terrain and null always return false.
        if (!(data instanceof PlanetGenDataSpec)) return false;

        PlanetGenDataSpec planetData = (PlanetGenDataSpec) data;
        String category = data.getCategory();
        if ("cat_hab4".equals(category) || "cat_hab5".equals(category)) {
            return true;
        }
        return "cat_hab3".equals(category)
          && planetData.getHabOffsetMin() >= 0f
          && planetData.getHabOffsetMax() <= 1f;
    }

    /**
     * Counts high-quality worlds already in the system by looking up each non-star planet's type
     * row. The more there are, the smaller the multiplier: 0 gives 1, 1 gives 0.35, 2 gives 0.10,
     * and 3 or more give 0.03.
     */
    private float highQualityWorldMultiplier() {
        int highQualityCount = 0;
        // Moons count too, since all planets in the system are scanned.
        for (PlanetAPI planet : system.getPlanets()) {
            if (planet.isStar() || planet.getSpec() == null) continue;
            PlanetGenDataSpec data = getPlanetGenData(planet.getSpec().getPlanetType());
            if (isHighQualityWorld(data)) highQualityCount++;
        }

        if (highQualityCount == 0) return 1f;
        if (highQualityCount == 1) return 0.35f;
        if (highQualityCount == 2) return 0.10f;
        return 0.03f;
    }

    /*
     * A moon's thermal position is its parent's orbit radius around the star.
     */
    private float resolveThermalSelectionRadius(GenContext context) {
        // The radius is at least 1, so later arithmetic never starts from 0 or a negative value.
        if (context == null) return 1f;
        if (context.parent != null) {
            return Math.max(1f, context.parent.getCircularOrbitRadius());
        }
        return Math.max(1f, context.currentRadius);
    }

    /**
     * Builds the habitable-zone band around 3000 SU × √luminosity. The band width is 16% of that
     * center, kept within 650..1200. The outer edges are biased outward.
     */
    private HZBand computeHZBandForCenter(SectorEntityToken body) {
        PlanetAPI source = (body instanceof PlanetAPI && ((PlanetAPI) body).isStar()) ? (PlanetAPI) body : this.star;
        float luminosity = getLuminosityForStar(source);
        // At the system center the combined close-companion luminosity replaces the single star's
        // value.
        if (body == this.systemCenter) {
            // Use the combined luminosity of the central star(s) at the system center.
            luminosity = getEffectiveLuminosityFactor(getStarSpriteRadiusSafe());
        }
        float safeLuminosity = Math.max(0.08f, luminosity);
        // Example: L = 1 puts the center at 3000 and gives a width of clamp(480, 650, 1200) = 650.
        float centerStar = AU_SU * (float) Math.sqrt(safeLuminosity);
        float bandWidth = clamp(centerStar * 0.16f, 650f, 1200f);
        float inner = Math.max(1f, centerStar - bandWidth * 0.5f);
        // With those numbers, inner = 2675 and outer = 3975; the band extends three times as far
        // outward as inward.
        float outer = centerStar + bandWidth * 1.5f; // outer-biased
        // With those numbers, farInner = 1375 and farOuter = 5275. The inner values are floored at
        // 1.
        float farInner = Math.max(1f, centerStar - bandWidth * 2.5f);
        float farOuter = centerStar + bandWidth * 3.5f;
        return new HZBand(inner, outer, farInner, farOuter);
    }

    /**
     * The frost line is the band's outer edge; for a luminosity of 1 that is 3975 SU.
     */
    private float frostLineForCenter(SectorEntityToken body) {
        HZBand hz = computeHZBandForCenter(body);
        return hz.outer; // ice starts at the outer HZ edge
    }

    /**
     * Expects a lower-cased type id. Only ids in this fixed set, including every id starting with
     * frozen, can be turned into broken-moon rings.
     */
    private boolean isVanillaPlanetTypeId(String tidLc) {
        if (tidLc == null) return false;
        // Common vanilla planet types.
        if ("desert".equals(tidLc) || "desert1".equals(tidLc)) return true;
        if ("arid".equals(tidLc) || "tundra".equals(tidLc)) return true;
        if ("terran".equals(tidLc) || "terran-eccentric".equals(tidLc)) return true;
        if ("water".equals(tidLc) || "jungle".equals(tidLc)) return true;
        if ("lava".equals(tidLc) || "lava_minor".equals(tidLc)) return true;
        if (tidLc.startsWith("frozen")) return true; // Covers all frozen variants.
        if ("cryovolcanic".equals(tidLc)) return true;
        if ("rocky_ice".equals(tidLc)) return true;
        if ("barren".equals(tidLc) || "barren2".equals(tidLc) || "barren3".equals(tidLc)) return true;
        if ("barren_castiron".equals(tidLc) || "barren_venuslike".equals(tidLc)) return true;
        if ("barren-bombarded".equals(tidLc) || "barren-desert".equals(tidLc)) return true;
        if ("rocky_metallic".equals(tidLc) || "rocky_unstable".equals(tidLc)) return true;
        if ("irradiated".equals(tidLc) || "toxic".equals(tidLc) || "toxic_cold".equals(tidLc)) return true;
        if ("gas_giant".equals(tidLc) || "ice_giant".equals(tidLc)) return true;
        return false;
    }

    private float sanitizePrimaryOrbitDays(float aSU, float days) {
        /* Guard against invalid or implausibly fast periods: fall back to
         * Kepler days, at least max(120, radius / 25).
         */
        float minSaneDays = Math.max(120f, aSU / 25f);
        // Invalid periods are replaced by the Kepler period, raised to the minimum if needed. The
        // minimum is 120 days, or radius / 25 when that is larger; at 6000 SU it is 240.
        if (!Float.isFinite(days) || days <= 0f) return Math.max(minSaneDays, keplerDaysForStar(aSU));
        // Periods that are too fast are treated the same way. Since callers pass the Kepler period
        // itself, the effect is to raise it to the minimum.
        if (days < minSaneDays) return Math.max(minSaneDays, keplerDaysForStar(aSU));
        return days;
    }

    /**
     * Fallback of 20000 for a bad budget. The result is kept within 6000..30000, so belt clamping
     * always has at least 6000 SU to work with.
     */
    private float getSafePrimaryOrbitLimit() {
        float safe = dynamicPrimaryOrbitLimit;
        if (!Float.isFinite(safe) || safe <= 0f) safe = 20000f;
        return clamp(safe, WH_PRIMARY_ORBIT_MIN_LIMIT, WH_PRIMARY_ORBIT_HARD_LIMIT);
    }

    /**
     * Returns the planets whose orbit focus is the given body directly; moons of moons are not
     * included. A null system or primary gives an empty list.
     */
    private List<PlanetAPI> getMoonsOf(PlanetAPI primary) {
        List<PlanetAPI> moons = new ArrayList<PlanetAPI>();
        if (system == null || primary == null) return moons;
        try {
            // Iterates over a copy, and any read error on a single planet only skips that planet.
            for (PlanetAPI p : new ArrayList<PlanetAPI>(system.getPlanets())) {
                if (p == null || p == primary) continue;
                try { if (p.getOrbitFocus() == primary) moons.add(p); } catch (Throwable ignore) {}
            }
        } catch (Throwable ignore) {}
        return moons;
    }

    /**
     * Compares by identity against this run's generated list.
     */
    private boolean isGeneratedPlanet(GenContext context, PlanetAPI planet) {
        if (context == null || planet == null) return false;
        for (GeneratedPlanet gp : context.generatedPlanets) {
            if (gp != null && gp.planet == planet) return true;
        }
        return false;
    }

    private float clamp01(float v) { return v < 0f ? 0f : (v > 1f ? 1f : v); }
    private float clamp(float v, float lo, float hi) { return v < lo ? lo : (v > hi ? hi : v); }

    // Grows the result envelope so parent recursion and later phases advance past newly added belts.
    private void updateResultOrbitalWidth(GenResult result, SectorEntityToken center) {
        // Finds the farthest extent of anything orbiting the center directly: its orbit radius
        // plus what it takes up around itself. Stable locations are ignored.
        if (result == null || center == null) return;
        float maxR = 0f;
        // Ring entities tracked by the ring generator are added if the system's entity list does
        // not already contain them, so no ring is counted twice.
        List<SectorEntityToken> allEntities = new ArrayList<SectorEntityToken>(system.getAllEntities());
        for (SectorEntityToken ringEntity : WHRingBandGenerator.ringEntities(system)) {
            if (!allEntities.contains(ringEntity)) allEntities.add(ringEntity);
        }
        for (SectorEntityToken entity : allEntities) {
            // Only direct orbiters of the center count; their moons are accounted for through the
            // planet's own extent below.
            if (entity == null || entity == center) continue;
            if (entity.getOrbitFocus() != center) continue;
            try {
                // Stable locations are skipped, so placing them never widens the result.
                if ("stable_location".equals(entity.getCustomEntityType()) || entity.hasTag("stable_location")) continue;
            }
            catch (Throwable ignore) {}

            float circularRadius;
            try {
                circularRadius = entity.getCircularOrbitRadius();
            } catch (Throwable ignore) {
                continue;
            }
            if (!Float.isFinite(circularRadius) || circularRadius <= 0f) continue;

            // A planet takes up at least its own radius, or more if one of its direct moons
            // reaches farther.
            float ownedRadius = entity instanceof PlanetAPI ? Math.max(0f, entity.getRadius()) : 0f;
            if (entity instanceof PlanetAPI) {
                // Example: a moon at 600 with radius 80 gives 680, so a planet at 9000 extends to
                // 9680.
                for (PlanetAPI moon : getMoonsOf((PlanetAPI) entity)) {
                    try { ownedRadius = Math.max(ownedRadius, moon.getCircularOrbitRadius() + Math.max(0f, moon.getRadius())); } catch (Throwable ignoreMoon) {}
                }
            }
            try {
                if (entity.getMemoryWithoutUpdate().contains("$wh_ringWidth")) {
                    // A stored ring width replaces the value computed above rather than being
                    // combined with it; a 260 band counts as 130.
                    ownedRadius = Math.max(0f, ((Number) entity.getMemoryWithoutUpdate().get("$wh_ringWidth")).floatValue() * 0.5f);
                }
            } catch (Throwable ignored) {}
            maxR = Math.max(maxR, circularRadius + ownedRadius);
        }
        // The center's orbital family extent is a lower bound on the envelope.
        float stableRegionRadius = WHRingBandGenerator.getOrbitalFamilyExtent(system, center, 8);
        maxR = Math.max(maxR, stableRegionRadius);
        // The width is a diameter, so 9680 becomes 19360.
        result.orbitalWidth = maxR * 2f;
    }

    /*
     * Grows the map grid so that all generated content, plus a padding border,
     * fits inside the scrollable map.
     */
    private void fitMapGridToGeneratedContent() {
        // Nothing happens without a system.
        if (system == null) return;
        // Refreshes orbits so entity locations match their orbits before distances are measured.
        try { system.updateAllOrbits(); } catch (Throwable ignored) {}

        float outerExtent = getSystemOuterExtent();
        // Example: an extent of 27300 needs 2 × 29300 = 58600, which rounds up to 60000, whole
        // 2000 cells.
        float required = 2f * (outerExtent + MAP_GRID_EDGE_PADDING);
        required = (float) Math.ceil(required / MAP_GRID_CELL_SIZE) * MAP_GRID_CELL_SIZE;

        // Width and height grow to the same size, so the grid stays square when both start at the
        // default.
        growMapGridWidth(required);
        growMapGridHeight(required);

        // Content beyond the 30000 nominal budget is only logged; the grid still grows to fit it.
        if (outerExtent > WH_PRIMARY_ORBIT_HARD_LIMIT) {
            WHDevLogger.info(
              WHStarSystemGenerator.class,
              "Generated content exceeds the " + (int) WH_PRIMARY_ORBIT_HARD_LIMIT
                + " SU target in " + system.getName() + ": outer extent="
                + outerExtent + " SU; map grid expanded safely."
            );
        }
    }

    /**
     * Grows the width override only. A missing override is treated as 52000, so smaller
     * requirements leave it unset; non-finite requirements are ignored.
     */
    private void growMapGridWidth(float required) {
        Float currentObject = system.getMapGridWidthOverride();
        float current = currentObject != null ? currentObject : VANILLA_MAP_GRID_SIZE;
        if (Float.isFinite(required) && required > current) system.setMapGridWidthOverride(required);
    }

    /**
     * Height version of the same rule: it only grows, a missing override counts as 52000, and
     * non-finite values are ignored.
     */
    private void growMapGridHeight(float required) {
        Float currentObject = system.getMapGridHeightOverride();
        float current = currentObject != null ? currentObject : VANILLA_MAP_GRID_SIZE;
        if (Float.isFinite(required) && required > current) system.setMapGridHeightOverride(required);
    }

    /**
     * Measures the farthest point of any entity from the system center, starting from the center's
     * own radius.
     */
    private float getSystemOuterExtent() {
        // Falls back from the generator's center to the system's center, then to the star.
        SectorEntityToken center = systemCenter != null ? systemCenter : system.getCenter();
        if (center == null) center = system.getStar();
        float outer = center != null ? Math.max(0f, center.getRadius()) : 0f;
        List<SectorEntityToken> entities = new ArrayList<SectorEntityToken>(system.getAllEntities());
        // Tracked ring entities are merged in once each, like in the width recomputation.
        for (SectorEntityToken ringEntity : WHRingBandGenerator.ringEntities(system)) {
            if (!entities.contains(ringEntity)) entities.add(ringEntity);
        }
        for (SectorEntityToken entity : entities) {
            if (entity == null) continue;

            float ringWidth = WHRingBandGenerator.ringWidth(entity);
            SectorEntityToken ringFocus = WHRingBandGenerator.ringFocus(entity);
            // Rings are measured by their focus's chained orbit radius plus the ring radius plus
            // half its width; other entities are measured another way.
            if (ringWidth > 0f && ringFocus != null) {
                float ringExtent = getOuterOrbitChainRadius(ringFocus)
                  + Math.max(0f, WHRingBandGenerator.ringRadius(entity))
                  + ringWidth * 0.5f;
                if (Float.isFinite(ringExtent)) outer = Math.max(outer, ringExtent);
                continue;
            }

            // Other entities take the larger of two values: their chained orbit radius plus their
            // radius, or their current distance from the center plus their radius.
            float entityExtent = getOuterOrbitChainRadius(entity) + Math.max(0f, entity.getRadius());
            if (center != null) {
                try {
                    // The live distance catches entities whose focus chain does not lead back to
                    // the center, such as ones orbiting a binary member.
                    entityExtent = Math.max(entityExtent,
                      Misc.getDistance(center.getLocation(), entity.getLocation()) + Math.max(0f, entity.getRadius()));
                } catch (Throwable ignored) {}
            }
            if (Float.isFinite(entityExtent)) outer = Math.max(outer, entityExtent);
        }
        return outer;
    }

    /**
     * Adds orbit radii up the chain of orbit foci. For example, a moon at 600 around a planet at
     * 9000 gives 9600. An entity without an orbit focus gives 0.
     */
    private float getOuterOrbitChainRadius(SectorEntityToken entity) {
        float radius = 0f;
        List<SectorEntityToken> chain = new ArrayList<SectorEntityToken>();
        SectorEntityToken current = entity;
        // The loop stops on a repeated entity or after 16 links, so a cyclic focus chain cannot
        // loop forever.
        while (current != null && current.getOrbitFocus() != null
          && !chain.contains(current) && chain.size() < 16) {
            chain.add(current);
            float local = Math.abs(current.getCircularOrbitRadius());
            // Negative radii count by magnitude, and non-finite ones add nothing.
            if (Float.isFinite(local)) radius += local;
            current = current.getOrbitFocus();
        }
        return radius;
    }

    /**
     * Looks up a planet's generation row by type. A null or blank type, or a failed lookup, gives
     * null, which isHighQualityWorld treats as not high quality.
     */
    private PlanetGenDataSpec getPlanetGenData(String type) {
        if (type == null || type.trim().isEmpty()) return null;
        try {
            return (PlanetGenDataSpec) Global.getSettings().getSpec(PlanetGenDataSpec.class, type, true);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Reads the planet's spec type id, or returns null when the planet or spec is missing or
     * reading fails.
     */
    private String getPlanetTypeId(PlanetAPI planet) {
        if (planet == null) return null;
        try {
            return planet.getSpec() != null ? planet.getSpec().getPlanetType() : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

}
