package org.mirinor.util;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.SettingsAPI;
import com.fs.starfarer.api.campaign.SectorAPI;

import lunalib.lunaSettings.LunaSettings;

import org.mirinor.dev.WHDevLogger;

/**
 * The mod's settings. Radios and toggles come from LunaLib through WHLunaSettings, numbers through
 * LunaSettings. The sector geometry is derived once per initialize and kept with the sector of a
 * new game, so a loaded save goes on with the sizes it was generated with; every other value is
 * read from LunaLib when asked, so changes in the settings screen take effect at once.
 */
public final class WHSectorHelper {

    private static final String MOD_ID = "MiriNor";
    private static final String CONTENT_MOD_ID = "MiriNorContent";
    /** Persistent-data key of the geometry a new game was generated with. */
    private static final String PD_GEOMETRY = "wh_sectorGeometry";
    private static final float VANILLA_W = 164000f;
    private static final float VANILLA_H = 104000f;
    private static final float CONSTELLATION_SIZE = 2000f;
    private static final float PERFORMANCE_CONSTELLATION_SIZE = 4000f;
    private static final int BASE_CONSTELLATION_COUNT = 150;

    /** Sector geometry; the fields start at the vanilla values. */
    private static final class Geometry {
        boolean performanceMode = false;
        float width = VANILLA_W;
        float height = VANILLA_H;
        float coreWidth = VANILLA_W;
        float coreHeight = VANILLA_H;
        float constellationSize = CONSTELLATION_SIZE;
    }

    /** Read from LunaLib by the last initialize or settings change; vanilla before that. */
    private static Geometry fromLuna = new Geometry();

    private WHSectorHelper() {
    }

    public static boolean isContentEnabled() {
        return Global.getSettings().getModManager().isModEnabled(CONTENT_MOD_ID);
    }

    /**
     * Safe to call any number of times, with or without a sector. A sector that has no stored
     * geometry yet (a new game) keeps the one read now; a sector that has one keeps it.
     */
    public static void initializeMiriNorSettings() {
        WHLunaSettings.initialize(isContentEnabled());
        fromLuna = readGeometry();
        SectorAPI sector = Global.getSector();
        if (sector != null && !(sector.getPersistentData().get(PD_GEOMETRY) instanceof Geometry)) {
            sector.getPersistentData().put(PD_GEOMETRY, fromLuna);
            WHDevLogger.info(WHSectorHelper.class, "Stored sector size " + fromLuna.width + " x " + fromLuna.height);
        }
        writeEngineSettings();
    }

    /** Replaces sizes that procgen cannot use with vanilla ones. */
    public static void validateSectorSettings() {
        Geometry g = geometry();
        if (!(g.constellationSize > 0f) || !Float.isFinite(g.constellationSize)) {
            g.constellationSize = CONSTELLATION_SIZE;
        }
        float minSize = 1000f + g.constellationSize;
        if (!(g.width >= minSize) || !Float.isFinite(g.width)) g.width = VANILLA_W;
        if (!(g.height >= minSize) || !Float.isFinite(g.height)) g.height = VANILLA_H;
        if (!(g.coreWidth > 0f) || !Float.isFinite(g.coreWidth)) g.coreWidth = g.width;
        if (!(g.coreHeight > 0f) || !Float.isFinite(g.coreHeight)) g.coreHeight = g.height;
        writeEngineSettings();
    }

    public static void onLunaLibSettingsChanged() {
        fromLuna = readGeometry();
        writeEngineSettings();
    }

    // Nothing in this version creates Starscape nebula clouds, so these hooks have nothing to
    // remove before a save or to add again after it or after a load.
    public static void onGameLoadStarscapeNebulaClouds() {
    }

    public static void restoreStarscapeNebulaCloudsBeforeSave() {
    }

    public static void applyStarscapeNebulaCloudSetting() {
    }

    public static float getSectorWidth() {
        return geometry().width;
    }

    public static float getSectorHeight() {
        return geometry().height;
    }

    public static float getCoreSectorWidth() {
        return geometry().coreWidth;
    }

    public static float getCoreSectorHeight() {
        return geometry().coreHeight;
    }

    public static boolean isPerformanceMode() {
        return geometry().performanceMode;
    }

    public static float getConstellationSize() {
        return geometry().constellationSize;
    }

    /** Linear size of the sector against vanilla: the root of the area ratio. */
    public static float getSectorScale() {
        Geometry g = geometry();
        return (float) Math.sqrt((g.width / VANILLA_W) * (g.height / VANILLA_H));
    }

    public static float getGenerationContentScale() {
        return getSectorScale();
    }

    public static float getLogisticsLinearScale() {
        return getSectorScale();
    }

    /** Auto follows the sector area while constellation scaling is on. */
    public static int getConstellationCount() {
        String count = WHLunaSettings.getRadio("constellationCount");
        if (count == null || "Auto".equals(count)) {
            float area = getSectorScale() * getSectorScale();
            return toggle("wh_enable_constellation_scaling", true)
                    ? Math.round(BASE_CONSTELLATION_COUNT * area)
                    : BASE_CONSTELLATION_COUNT;
        }
        if ("Custom".equals(count)) {
            return lunaInt("wh_constellationCount", BASE_CONSTELLATION_COUNT);
        }
        return Integer.parseInt(count);
    }

    public static int getConstellationCells() {
        return lunaInt("wh_constellationCells", 3);
    }

    public static float getHyperspaceCloudsMod() {
        return lunaFloat("wh_hyperspaceCloudsMod", 1f);
    }

    public static float getProcgenFalloffStart() {
        return lunaFloat("wh_procgenFalloffStart", 0.7f);
    }

    public static float getProcgenFalloffFactor() {
        return lunaFloat("wh_procgenFalloffFactor", 1f);
    }

    public static boolean isRealisticSystemGenEnabled() {
        return !"Vanilla".equals(WHLunaSettings.getRadio("wh_generationMode"));
    }

    public static float getChaoticChance() {
        return lunaFloat("wh_chaoticChance", 0f);
    }

    public static float getSystemBodyDensityMult() {
        return lunaFloat("wh_systemBodyDensityMult", 1f);
    }

    /** Null while no maximum is set, so the star's own orbit counts apply. */
    public static int[] getRealisticPlanetCountRange(String starTypeId) {
        int min = lunaInt("wh_realisticPlanetCountMin", 0);
        int max = lunaInt("wh_realisticPlanetCountMax", 0);
        return max > 0 ? new int[]{Math.min(min, max), max} : null;
    }

    public static float getHabitableChanceMult() {
        return lunaFloat("wh_habitableChanceMult", 1f);
    }

    public static float getAgeBiasIntensity() {
        return lunaFloat("wh_ageBiasIntensity", 1f);
    }

    public static float getTrojanRingletChance() {
        return lunaFloat("wh_trojanRingletChance", 0.25f);
    }

    public static float getGiantRingChance() {
        return lunaFloat("wh_giantRingChance", 0.3f);
    }

    public static float getBrokenMoonChance() {
        return lunaFloat("wh_brokenMoonChance", 0.1f);
    }

    public static boolean useLuminosityFromSpec() {
        return toggle("wh_useLuminosityFromSpec", false);
    }

    public static int getDesiredStablePoints() {
        return lunaInt("wh_desiredStablePoints", 0);
    }

    public static boolean isRandomSectorEnabled() {
        return toggle("wh_randomSectorEnabled", false);
    }

    public static boolean isDiscoveryEnabled() {
        return toggle("wh_enableDiscovery", false);
    }

    public static boolean isDiscoveryAffectsBeacons() {
        return toggle("wh_discoveryAffectsBeacons", true);
    }

    public static boolean isDiscoveryOnlyProcgen() {
        return toggle("wh_discoveryOnlyProcgen", false);
    }

    public static boolean isHideProcgenSystemsEnabled() {
        return toggle("wh_hideProcgenSystems", true);
    }

    public static boolean isDiscoveryRevealUninhabited() {
        return toggle("wh_discoveryShowGenericMessage", false);
    }

    public static float getDiscoverySensorProfile() {
        return lunaFloat("wh_discoverySensorProfile", 1000f);
    }

    public static boolean isHyperspaceStormsDisabled() {
        return toggle("wh_disableHyperspaceStorms", false);
    }

    public static boolean isSlipstreamsDisabled() {
        return toggle("wh_disableSlipstreams", false);
    }

    public static boolean isUsingVanillaHyperTextures() {
        return toggle("wh_useVanillaHyperTextures", false);
    }

    /** The setting exists only with the content mod. */
    public static boolean isStrangeHyperspaceEnabled() {
        return isContentEnabled() && toggle(WHLunaSettings.STRANGE_SPREADING, true);
    }

    public static boolean isBlackProjectUafAllianceEnabled() {
        return toggle("wh_blackProjectUafAlliance", true);
    }

    public static boolean isHyperspaceMusicEnabled() {
        return toggle("wh_hyperspaceMusicEnabled", false);
    }

    public static boolean isMissionTimeScalingEnabled() {
        return toggle("wh_missionTimeScalingEnabled", false);
    }

    public static float getMissionTimeCompensationMult() {
        return lunaFloat("wh_missionTimeCompensationMult", 1f);
    }

    public static boolean isSupplyScalingEnabled() {
        return toggle("wh_supplyScalingEnabled", false);
    }

    /** Neutral while supply scaling is off, so WHSupplyScaling removes what it applied. */
    public static float getSupplyUsageCompensationMult() {
        return isSupplyScalingEnabled() ? lunaFloat("wh_supplyUsageCompensationMult", 1f) : 1f;
    }

    public static float getFuelUsageCompensationMult() {
        return lunaFloat("wh_fuelUsageCompensationMult", 1f);
    }

    public static float getRareLootRollsMult() {
        return lunaFloat("wh_rareLootRollsMult", 1f);
    }

    public static float getSuppliesFuelMult() {
        return lunaFloat("wh_suppliesFuelMult", 1f);
    }

    /** The sector's stored geometry, else the one read from LunaLib. */
    private static Geometry geometry() {
        SectorAPI sector = Global.getSector();
        Object stored = sector == null ? null : sector.getPersistentData().get(PD_GEOMETRY);
        return stored instanceof Geometry g ? g : fromLuna;
    }

    private static Geometry readGeometry() {
        Geometry g = new Geometry();
        g.performanceMode = "Performance Mode".equals(WHLunaSettings.getRadio("wh_sectorGenerationMode"));
        if (g.performanceMode) {
            String size = WHLunaSettings.getRadio("wh_performanceSize");
            if ("Manual".equals(size)) {
                g.width = lunaInt("wh_sectorWidth", (int) VANILLA_W);
                g.height = lunaInt("wh_sectorHeight", (int) VANILLA_H);
            } else {
                g.width = VANILLA_W * percent(size);
                g.height = VANILLA_H * percent(size);
            }
            g.coreWidth = g.width;
            g.coreHeight = g.height;
            g.constellationSize = PERFORMANCE_CONSTELLATION_SIZE;
        } else {
            float scale = percent(WHLunaSettings.getRadio("wh_scaleMultiplier"));
            String core = WHLunaSettings.getRadio("wh_coreWorldScaleMultiplier");
            // Auto scales the core worlds with the whole sector.
            float coreScale = core == null || "Auto".equals(core) ? scale : percent(core);
            g.width = VANILLA_W * scale;
            g.height = VANILLA_H * scale;
            g.coreWidth = VANILLA_W * coreScale;
            g.coreHeight = VANILLA_H * coreScale;
        }
        return g;
    }

    /** "150%" gives 1.5; "Vanilla" and a missing value give 1. */
    private static float percent(String value) {
        if (value == null || !value.endsWith("%")) return 1f;
        return Float.parseFloat(value.substring(0, value.length() - 1)) / 100f;
    }

    /** Other code reads the sizes from the engine settings. */
    private static void writeEngineSettings() {
        Geometry g = geometry();
        SettingsAPI settings = Global.getSettings();
        settings.setFloat("sectorWidth", g.width);
        settings.setFloat("sectorHeight", g.height);
        settings.setFloat("wh_sectorWidth", g.width);
        settings.setFloat("wh_sectorHeight", g.height);
        settings.setFloat("wh_constellationSize", g.constellationSize);
    }

    private static boolean toggle(String id, boolean fallback) {
        return WHLunaSettings.getBoolean(id, fallback);
    }

    private static float lunaFloat(String id, float fallback) {
        Double value = LunaSettings.getDouble(MOD_ID, id);
        return value == null ? fallback : value.floatValue();
    }

    private static int lunaInt(String id, int fallback) {
        Integer value = LunaSettings.getInt(MOD_ID, id);
        return value == null ? fallback : value;
    }
}
