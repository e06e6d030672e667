/*
 * Connects Wide Horizons to the Starsector campaign lifecycle. The game calls the overridden
 * BaseModPlugin hooks at application load, at each new-game stage, on every save load and around
 * saves, and each hook hands off to helper classes. At application load it refuses to run next to
 * a conflicting sector generator, adds LunaLib settings and a settings listener, and may register
 * a Nexerelin custom start. A new game runs a layout pass once, guarded by sector-memory flags:
 * either the random generator, or registration, scaling and hyperspace rebuild of fixed systems,
 * followed by repositioning of several named systems at vanilla coordinates scaled to the
 * configured sector size. On load, scripts and listeners are re-added only after a class check, so
 * repeated loads do not stack copies.
 */
package org.mirinor;

import com.fs.starfarer.api.BaseModPlugin;
import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.StarSystemAPI;

import exerelin.campaign.customstart.CustomStartDefs;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import lunalib.backend.ui.settings.LunaSettingsData;
import lunalib.backend.ui.settings.LunaSettingsLoader;
import lunalib.lunaSettings.LunaSettings;
import lunalib.lunaSettings.LunaSettingsListener;

import org.apache.log4j.Logger;
import org.lwjgl.util.vector.Vector2f;
import org.mirinor.audio.WHHyperspaceMusicPool;
import org.mirinor.campaign.WHMissionRegistry;
import org.mirinor.campaign.WHQuantumEntityCampaign;
import org.mirinor.campaign.terrain.WHHyperspaceTerrainPlugin;
import org.mirinor.campaign.terrain.WHSlipstreamController;
import org.mirinor.campaign.terrain.WHStrangeHyperspace;
import org.mirinor.campaign.tuning.WHFuelScaling;
import org.mirinor.campaign.tuning.WHMissionTimeScaling;
import org.mirinor.campaign.tuning.WHSalvageTuning;
import org.mirinor.campaign.tuning.WHSupplyScaling;
import org.mirinor.dev.WHDevLogger;
import org.mirinor.eidolon.WHEidolonFleetAuraManager;
import org.mirinor.eidolon.WHEidolonMirrorEncounterManager;
import org.mirinor.eidolon.WHEidolonRep;
import org.mirinor.eidolon.WHEidolonRepGuard;
import org.mirinor.ships.origo.WHOrigoQuantumDriveCampaign;
import org.mirinor.ships.renovatio.WHRenovatioQuantumDriveCampaign;
import org.mirinor.ui.dialog.WHWarnRandomModeDialog;
import org.mirinor.ui.dialog.WHWarnSystemCountAtStartDialog;
import org.mirinor.ui.scripts.WHDiscoverEntityPlugin;
import org.mirinor.ui.scripts.WHDiscoveryEvents;
import org.mirinor.ui.scripts.WHSystemDiscovery;
import org.mirinor.util.NEXConfigHelper;
import org.mirinor.util.RATAbyssalFractureManager;
import org.mirinor.util.WHCustomizableStarSystemsHelper;
import org.mirinor.util.WHFixedPositionConfig;
import org.mirinor.util.WHFixedPositionMover;
import org.mirinor.util.WHFixedRelativePositionManager;
import org.mirinor.util.WHFixedSystemUtil;
import org.mirinor.util.WHRandomSectorGenerator;
import org.mirinor.util.WHSectorHelper;
import org.mirinor.util.WHText;
import org.mirinor.world.systems.WHMagecVanillaExtension;

/**
 * Wide Horizons - Main Mod Plugin
 *
 * Purpose
 * - Entry point for campaign initialization and system content wiring.
 */
public class MiriNorModPlugin extends BaseModPlugin {

    private static final Logger log = Global.getLogger(MiriNorModPlugin.class);
    /**
     * Sector-memory flag that onNewGameAfterProcGen sets so its layout pass runs at most once per
     * sector.
     */
    private static final String MEM_AFTER_PROCGEN = "$wh_afterProcgen_done";
    /**
     * Set in sector memory the first time an existing save is loaded; a new game never sets it.
     */
    private static final String MEM_ON_LOAD_DONE = "$wh_onGameLoad_done";
    /**
     * Guards the single call to commitWhFixedTags after economy load; it lives in sector memory,
     * so it persists with the save.
     */
    private static final String MEM_WH_COMMITTED = "$wh_fixed_committed";

    /**
     * One shared listener instance; onApplicationLoad adds it only when no listener of its class
     * is registered yet.
     */
    private static final LunaSettingsListener SETTINGS_LISTENER = new LunaSettingsListener() {
        @Override
        public void settingsChanged(String modID) {
            // Each change arrives with a mod id, and changes for any other mod are ignored.
            if (!"MiriNor".equals(modID)) return;

            // Re-issue LunaLib setting side effects for Wide Horizons.
            WHSectorHelper.onLunaLibSettingsChanged();
            WHHyperspaceMusicPool.applySetting();
            // Reapply fuel/supply scaling to the player fleet when a sector exists.
            if (Global.getSector() != null) {
                // Without a sector there is no player fleet to rescale, so only these two calls
                // are skipped; the sector and music calls above run regardless.
                WHFuelScaling.applyToPlayerFleetIfReady();
                WHSupplyScaling.applyToPlayerFleetIfReady();
            }

            WHDevLogger.info(MiriNorModPlugin.class, "[MiriNor] Luna settings stored. Hyperspace music pool updated.");
        }
    };

    @Override
    public void onApplicationLoad() {
        // Throwing here aborts application load with this message while that mod id is enabled.
        if (Global.getSettings().getModManager().isModEnabled("Adjusted Sector")) {
            throw new IllegalStateException(
                    "Wide Horizons and Adjusted Sector both replace Starsector's sector generator.\n\n"
                    + "Disable either Wide Horizons or Adjusted Sector in the launcher, then restart Starsector."
            );
        }

        boolean contentEnabled = WHSectorHelper.isContentEnabled();
        // The Black Project needs content enabled plus both the nexerelin and uaf mod ids; the
        // same flag drives the extra settings and the custom start, so they appear together or not
        // at all.
        boolean blackProjectAvailable = contentEnabled && areRequiredModsActive();

        if (contentEnabled) {
            registerContentSettings(blackProjectAvailable);
        }

        // The check is by class because the listener is an anonymous class; a repeated application
        // load does not register a second copy.
        if (!lunalib.lunaSettings.LunaSettings.hasSettingsListenerOfClass(SETTINGS_LISTENER.getClass())) {
            lunalib.lunaSettings.LunaSettings.addSettingsListener(SETTINGS_LISTENER);
        }

        // Initialize Wide Horizons specific settings
        WHSectorHelper.initializeMiriNorSettings();
        WHHyperspaceMusicPool.initialize();

        log.info("[MiriNor] ModPlugin loaded & initialized Wide Horizons Settings.");

        // Runs after settings and music are initialized; registerBlackProjectStart skips the add
        // when a start with the same id already exists.
        if (blackProjectAvailable) {
            registerBlackProjectStart();
        }
    }

    /**
     * Adds settings to LunaLib at runtime and reorders them in the loaded settings list; refresh
     * is called once, after every addition and move.
     */
    private void registerContentSettings(boolean blackProjectAvailable) {
        final String modId = "MiriNor";
        final String stormsId = "wh_disableHyperspaceStorms";

        List<LunaSettingsData> settings = LunaSettingsLoader.getSettingsData();
        // Puts the new radio in whichever tab already holds the storms setting, so the two
        // hyperspace options stay together; the literal tab name is used only when that setting is
        // not found.
        String hyperspaceTab = settings.stream()
                .filter(setting -> modId.equals(setting.getModID()) && stormsId.equals(setting.getFieldID()))
                .map(LunaSettingsData::getTab)
                .findFirst()
                .orElse("Hyperspace & Travel");

        LunaSettings.SettingsCreator.addRadio(
                modId,
                "wh_enableStrangeHyperspace",
                WHText.getLuna("strange.spreading.name", "wh_enableStrangeHyperspace"),
                WHText.getLuna("strange.spreading.description", ""),
                "On",
                "On, Off",
                hyperspaceTab
        );
        // Places the radio directly in front of the storms setting; when the storms entry is
        // missing, nothing moves.
        moveLunaSettingsBefore(modId, stormsId, "wh_enableStrangeHyperspace");

        if (blackProjectAvailable) {
            String tab = WHText.getLuna("custom_starts.tab", "Custom Starts");
            LunaSettings.SettingsCreator.addHeader(
                    modId,
                    "wh_customStartsTabHeader",
                    WHText.getLuna("custom_starts.header", tab),
                    tab
            );
            LunaSettings.SettingsCreator.addHeader(
                    modId,
                    "wh_blackProjectHeader",
                    WHText.getLuna("black_project.header", tab),
                    tab
            );
            LunaSettings.SettingsCreator.addBoolean(
                    modId,
                    "wh_blackProjectUafAlliance",
                    WHText.getLuna("black_project.uaf_alliance.name", "wh_blackProjectUafAlliance"),
                    WHText.getLuna("black_project.uaf_alliance.description", ""),
                    true,
                    tab
            );
            // Moves the three custom-start entries as a block ahead of the advanced-tab header;
            // they keep the order they have in the settings list.
            moveLunaSettingsBefore(
                    modId,
                    "wh_advancedTabHeader",
                    "wh_customStartsTabHeader",
                    "wh_blackProjectHeader",
                    "wh_blackProjectUafAlliance"
            );
        }

        LunaSettings.SettingsCreator.refresh(modId);
    }

    /**
     * Moves every entry of modId whose field id is in fieldIds so it sits right before the anchor
     * entry. The entries are removed first and the anchor index is then looked up in the shorter
     * list, so the position is correct even when moved entries came before the anchor. Example:
     * [A, X, anchor, Y] with fieldIds X and Y becomes [A, X, Y, anchor]. The anchor must not be
     * among fieldIds, because it would then be removed and indexOf would return -1.
     */
    private static void moveLunaSettingsBefore(String modId, String anchorId, String... fieldIds) {
        List<LunaSettingsData> settings = LunaSettingsLoader.getSettingsData();
        LunaSettingsData anchor = settings.stream()
                .filter(setting -> modId.equals(setting.getModID()) && anchorId.equals(setting.getFieldID()))
                .findFirst()
                .orElse(null);
        // Without an anchor nothing is reordered, even for entries that do exist.
        if (anchor == null) return;

        List<String> ids = List.of(fieldIds);
        List<LunaSettingsData> entries = settings.stream()
                .filter(setting -> modId.equals(setting.getModID()) && ids.contains(setting.getFieldID()))
                .toList();
        // Field ids that have no entry are simply absent from entries, so they are skipped without
        // error.
        settings.removeAll(entries);
        settings.addAll(settings.indexOf(anchor), entries);
    }

    @Override
    public void onNewGame() {
        // The main hyperspace selection is reset on every new game, while strange-hyperspace state
        // is reset only when content is enabled.
        WHHyperspaceTerrainPlugin.resetMainSelection();
        if (WHSectorHelper.isContentEnabled()) {
            WHStrangeHyperspace.resetForNewGame();
        }
    }

    @Override
    public void onNewGameAfterProcGen() {
        // The flag is set before any work, so a second call for the same sector returns at once,
        // even if the first call failed partway.
        if (Global.getSector().getMemoryWithoutUpdate().getBoolean(MEM_AFTER_PROCGEN)) return;
        Global.getSector().getMemoryWithoutUpdate().set(MEM_AFTER_PROCGEN, true);

        WHSlipstreamController.registerIfNeeded();
        WHSectorHelper.initializeMiriNorSettings();

        // Determine random-sector mode early
        final boolean useWHRandom =
                !org.mirinor.util.NEXConfigHelper.isRandomSectorMode()
                        && WHSectorHelper.isRandomSectorEnabled();

        // The WH random layout runs only when Nexerelin's random-sector mode is off and the WH
        // random option is on; fixed systems then stay where generation placed them, and only the
        // shared finishing steps follow.
        if (useWHRandom) {
            // WH handles random mode -> DO NOT touch fixed systems
            WHDevLogger.info(MiriNorModPlugin.class, "[MiriNor] Random sector mode enabled; skipping fixed position processing");
            WHRandomSectorGenerator.randomizeSector();
            finishNewGameSetup();

            log.info("[MiriNor] onNewGameAfterProcGen - random sector layout complete");
            return;
        }

        // WH fixed layout
        org.mirinor.util.NEXConfigHelper.isNexActive();
        boolean isNexRandom = org.mirinor.util.NEXConfigHelper.isRandomSectorMode();

        // Captured before registration and scaling move any system, so the hyperspace rebuild gets
        // each system's pre-move location.
        Map<StarSystemAPI, Vector2f> previousLocations = WHFixedSystemUtil.captureHyperspaceSystemLocations();

        // Register & normalize fixed systems
        registerFixedSystems();

        // Always apply scaling (fixed)
        applyFixedSystemScaling();

        // Rebuild hyperspace
        WHFixedSystemUtil.updateHyperspaceAfterFixedSystemMoves(previousLocations);

        // RAT repositioning in fixed mode
        repositionRATAbyssIfPresent();

        if (!isNexRandom && WHSectorHelper.isRandomSectorEnabled()) {
            WHDevLogger.info(MiriNorModPlugin.class, "[MiriNor] Applying custom random sector layout");
            WHRandomSectorGenerator.randomizeSector();
        }

        // Discovery, maintainers and Eidolon setup run after all moves, on both the fixed and the
        // random path.
        finishNewGameSetup();

        log.info("[MiriNor] onNewGameAfterProcGen - fixed systems & terrain");
    }

    @Override
    public void onNewGameAfterEconomyLoad() {
        // Runs once markets exist; the two quantum-drive campaign plugins are registered here and
        // again on every load.
        if (WHSectorHelper.isContentEnabled()) {
            WHRenovatioQuantumDriveCampaign.registerIfNeeded();
            WHOrigoQuantumDriveCampaign.registerIfNeeded();
        }
        // Both repositionings run on every call of this hook, independent of the content setting.
        fixSpindleAfterScalarTech();
        fixMagnetarAfterWWLB();
        // The flag in sector memory makes commitWhFixedTags run once per sector.
        if (!Global.getSector().getMemoryWithoutUpdate().getBoolean(MEM_WH_COMMITTED)) {
            Global.getSector().getMemoryWithoutUpdate().set(MEM_WH_COMMITTED, true);
            WHFixedSystemUtil.commitWhFixedTags();
        }
    }

    @Override
    public void onGameLoad(boolean newGame) {
        // Re-add our campaign plugin after save-load.
        if (WHSectorHelper.isContentEnabled()) {
            // Three quantum campaign plugins are re-registered on each load, but only when content
            // is enabled.
            WHRenovatioQuantumDriveCampaign.registerIfNeeded();
            WHOrigoQuantumDriveCampaign.registerIfNeeded();
            WHQuantumEntityCampaign.registerIfNeeded();
        }

        // Reapply this on every load.
        WHSectorHelper.onGameLoadStarscapeNebulaClouds();

        // first stays true until an existing save has been loaded once.
        boolean first = !Global.getSector().getMemoryWithoutUpdate().getBoolean(MEM_ON_LOAD_DONE);
        if (!newGame && first) {
            Global.getSector().getMemoryWithoutUpdate().set(MEM_ON_LOAD_DONE, true);
        }
        WHSlipstreamController.registerIfNeeded();
        if (WHSectorHelper.isContentEnabled()) {
            WHStrangeHyperspace.ensureRegistered();
        }

        // On a new game the WH settings are applied to the fresh sector and two start-of-game
        // warning scripts are queued; existing saves keep the settings stored with them.
        if (newGame) {
            WHSectorHelper.initializeMiriNorSettings();
            WHHyperspaceTerrainPlugin.resetMainSelection();
            log.info("[MiriNor] onGameLoad (new game): applied WH sector settings.");

            Global.getSector().addScript(new WHWarnSystemCountAtStartDialog());
            Global.getSector().addScript(new WHWarnRandomModeDialog());

            //Patch the systems from JayDeePiracy.
            fixJDPSystems();

        } else {
            log.info("[MiriNor] onGameLoad (existing save): skipped mutating WH sector settings to avoid UI desync.");
        }
        // Runs on every load, new or existing, and returns early when its mod id is off or the
        // system is missing.
        fixRedactedBullshitPackShroudSite();
        // Relative-position objects are logged and updated only when at least one is registered.
        if (!WHFixedRelativePositionManager.isEmpty()) {
            // Sanity logging so this doesn't "do nothing" silently
            WHDevLogger.info(MiriNorModPlugin.class, "Discovery (settings echo): " +
                    "enabled=" + WHSectorHelper.isDiscoveryEnabled() +
                    ", hideProcgenEff=" + WHSectorHelper.isHideProcgenSystemsEnabled() +
                    ", onlyProcgen=" + WHSectorHelper.isDiscoveryOnlyProcgen() +
                    ", revealUninhabited=" + WHSectorHelper.isDiscoveryRevealUninhabited());
            WHFixedRelativePositionManager.updateAll();
        }
        // In dev mode every system's id and base name is logged, to help match the ids used by the
        // repositioning code.
        if (Global.getSettings().isDevMode()) {
            for (StarSystemAPI sys : Global.getSector().getStarSystems()) {
                WHDevLogger.info(MiriNorModPlugin.class, "[Registry Debug] ID='" + sys.getId() + "' Name='" +
                        sys.getBaseName() + "'");
            }
        }
        // Mirrors finishNewGameSetup but uses the load variant of discovery and adds mission
        // registration for content.
        WHSystemDiscovery.onGameLoadApplyAll();
        WHDiscoverEntityPlugin.ensureRegistered();
        ensureCampaignMaintainers();
        if (WHSectorHelper.isContentEnabled()) {
            initEidolon();
            WHMagecVanillaExtension.applyIfPresent();
            WHMissionRegistry.registerAll(newGame);
        }
        // The discovery listener is transient, so it is missing after each load and is re-added
        // here.
        ensureDiscoveryListener();
        WHDevLogger.info(MiriNorModPlugin.class, "onGameLoad: Discovery enabled=" + WHSectorHelper.isDiscoveryEnabled() +
                ", hideProcgen(effective)=" + WHSectorHelper.isHideProcgenSystemsEnabled());
    }

    /**
     * All three steps run before the snapshot, so removed clouds, pruned intel tags and stopped
     * effects are what the save records.
     */
    @Override
    public void beforeGameSave() {
        // Remove the Starscape nebula clouds before saving; they are restored after the save attempt.
        WHSectorHelper.restoreStarscapeNebulaCloudsBeforeSave();
        // Strip runtime mission intel tags before save
        org.mirinor.campaign.tuning.WHMissionTimeScaling.pruneScaledIntelBeforeSave();
        // Stop quantum entity FX before the save snapshot is taken
        WHQuantumEntityCampaign.stopForSave();
    }

    /**
     * Clouds come back after a successful save, just as they do after a failed one.
     */
    @Override
    public void afterGameSave() {
        WHSectorHelper.applyStarscapeNebulaCloudSetting();
    }

    @Override
    public void onGameSaveFailed() {
        // Same restore as afterGameSave, so the running game looks the same whether or not the
        // save succeeded.
        WHSectorHelper.applyStarscapeNebulaCloudSetting();
    }

    private boolean areRequiredModsActive() {
        return Global.getSettings().getModManager().isModEnabled("nexerelin")
                && Global.getSettings().getModManager().isModEnabled("uaf");
    }

    private void registerBlackProjectStart() {
        try {
            // A start with this id already present means nothing is added, so repeated calls
            // register it once.
            if (CustomStartDefs.getStartDefs().stream().anyMatch(s -> "wh_black_project".equals(s.id))) {
                return;
            }
            // The fourth argument names the start's implementation class by its fully qualified
            // name.
            CustomStartDefs.CustomStartDef def = new CustomStartDefs.CustomStartDef(
                    "wh_black_project",
                    "Wide Horizons: Black Project",
                    "Assigned to a covert operation beyond the Core...",
                    "org.mirinor.campaign.customstart.WHBlackProjectStart"
            );
            def.factionId = "player";
            def.difficulty = "Hard";
            CustomStartDefs.addCustomStart(def);
            log.info("[MiriNor] Registered dynamic CustomStart: Black Project");
        } catch (Throwable t) {
            log.warn("[MiriNor] Failed to register CustomStart: " + t);
        }
    }



    private void registerFixedSystems() {
        // The location snapshots before and after surround the whole registration, so both log
        // entries show its effect.
        WHFixedSystemUtil.logAllSystemLocations("before registerAll");

        // WH-internal fixed systems
        WHFixedSystemUtil.applyFixedSystemEntries(WHFixedPositionConfig.getEntries());
        // Internal fixed entries are applied and registered first; customizable-star-systems
        // entries follow, and unregistered ones are reported last.
        WHFixedPositionConfig.registerAll();

        // Customizable Star Systems
        WHCustomizableStarSystemsHelper.registerCssSystems();

        // Report entries that were not registered
        WHFixedSystemUtil.logUnregisteredSystems();

        WHFixedSystemUtil.logAllSystemLocations("after registerAll");
    }

    private void applyFixedSystemScaling() {
        // Each factor is the configured sector size divided by the vanilla size; a 246000-wide
        // sector gives fullScaleX = 246000 / 164000 = 1.5.
        final float VANILLA_W = 164000f;
        final float VANILLA_H = 104000f;

        final float fullScaleX = WHSectorHelper.getSectorWidth()  / VANILLA_W;
        final float fullScaleY = WHSectorHelper.getSectorHeight() / VANILLA_H;

        // Performance mode passes only the full-sector factors, while the normal path also passes
        // core-area factors computed the same way.
        if (WHSectorHelper.isPerformanceMode()) {
            // Performance mode: use the performance position scale.
            WHFixedPositionMover.applyPerformanceSystemPositionScale(fullScaleX, fullScaleY);
        } else {
            final float coreScaleX = WHSectorHelper.getCoreSectorWidth()  / VANILLA_W;
            final float coreScaleY = WHSectorHelper.getCoreSectorHeight() / VANILLA_H;
            WHFixedPositionMover.applyScale(coreScaleX, coreScaleY, fullScaleX, fullScaleY);
        }

        WHFixedSystemUtil.logAllSystemLocations("after Scaling");

        // Relative objects are updated after scaling, so they follow the scaled positions; their
        // log line runs either way.
        if (!WHFixedRelativePositionManager.isEmpty()) {
            WHFixedRelativePositionManager.updateAll();
        }
        WHFixedRelativePositionManager.logAllRelativeObjects("after updateAll");
    }

    private void repositionRATAbyssIfPresent() {
        // Runs only when the assortment_of_things mod id is enabled.
        if (!Global.getSettings().getModManager().isModEnabled("assortment_of_things")) return;

        // keep a margin from the sector edge
        float width  = WHSectorHelper.getSectorWidth()  - 1000f;
        // 1000 is subtracted from each dimension as an edge margin; a 164000 by 104000 sector
        // passes 163000 by 103000.
        float height = WHSectorHelper.getSectorHeight() - 1000f;

        WHDevLogger.info(MiriNorModPlugin.class, "[MiriNor] Executing RAT Abyssal Fracture repositioning");
        // Any error from the repositioning becomes a dev warning, and the new-game pass continues.
        try {
            RATAbyssalFractureManager.moveRATAbyssObjects(width, height);
        } catch (Throwable t) {
            WHDevLogger.warn(MiriNorModPlugin.class, "[MiriNor] Skipping RAT reposition (error: " + t.getMessage() + ")");
        }
    }

    /**
     * Shared tail of both new-game paths; Eidolon setup and the Magec extension need content
     * enabled.
     */
    private void finishNewGameSetup() {
        WHSystemDiscovery.onNewGameApplyAll();
        WHDiscoverEntityPlugin.ensureRegistered();
        ensureCampaignMaintainers();
        if (WHSectorHelper.isContentEnabled()) {
            initEidolon();
            WHMagecVanillaExtension.applyIfPresent();
        }
        ensureDiscoveryListener();
    }

    /**
     * Returns when no sector exists; otherwise each maintainer is handled in turn.
     */
    private void ensureCampaignMaintainers() {
        SectorAPI sector = Global.getSector();
        if (sector == null) return;

        ensureMaintainer(sector, WHSalvageTuning.Maintainer.class, WHSalvageTuning.Maintainer::new, WHSalvageTuning::applyToPlayerFleetIfReady);
        ensureMaintainer(sector, WHFuelScaling.Maintainer.class, WHFuelScaling.Maintainer::new, WHFuelScaling::applyToPlayerFleetIfReady);
        ensureMaintainer(sector, WHSupplyScaling.Maintainer.class, WHSupplyScaling.Maintainer::new, WHSupplyScaling::applyToPlayerFleetIfReady);
        ensureMaintainer(sector, WHMissionTimeScaling.Maintainer.class, WHMissionTimeScaling.Maintainer::new, WHMissionTimeScaling::applyToMissionsIfReady);
    }

    /**
     * Adds the script only when no script of type is present, then always runs apply, so current
     * settings take effect on every call whether the script is new or already there. type must
     * match the class that create produces, because the presence check is by class.
     */
    private <T extends EveryFrameScript> void ensureMaintainer(SectorAPI sector, Class<T> type, Supplier<T> create, Runnable apply) {
        if (!sector.hasScript(type)) {
            sector.addScript(create.get());
            WHDevLogger.info(MiriNorModPlugin.class, "Registered " + type.getName() + " maintainer.");
        }
        apply.run();
    }

    private void ensureDiscoveryListener() {
        if (!Global.getSector().getListenerManager().hasListenerOfClass(WHDiscoveryEvents.class)) {
            // Transient, so it is not written to saves; the class check prevents a second copy
            // within one session.
            Global.getSector().getListenerManager().addListener(new WHDiscoveryEvents(), /*transient=*/true);
            WHDevLogger.info(MiriNorModPlugin.class, "Registered WHDiscoveryEvents (enter-system bridge).");
        }
    }

    private void fixJDPSystems() {
        // Runs only on a new-game load and only while the jaydeepiracy mod id is enabled.
        if (!Global.getSettings().getModManager().isModEnabled("jaydeepiracy")) return;

        final float VANILLA_W = 164000f;
        final float VANILLA_H = 104000f;
        final float sx = WHSectorHelper.getSectorWidth()  / VANILLA_W;
        final float sy = WHSectorHelper.getSectorHeight() / VANILLA_H;

        // 3 Systems (OptionalUniqueId, VanillaX, VanillaY)
        Object[][] targets = new Object[][]{
                {"jdp_Dory",  74834f,  44166f},
                {"jdp_Grin",  12400f,  54400f},
                {"jdp_Hiroc", -2640f, -16750f}
        };

        // Starts at the 2000 floor and grows to the largest per-system radius; that one radius is
        // then used for the refill and the clear.
        float maxRadius = 2000f;

        // Each row holds an optional unique id and vanilla x and y; the float casts unbox the
        // boxed values.
        for (Object[] t : targets) {
            String optUid = (String) t[0];
            float vanillaX = (float) t[1];
            float vanillaY = (float) t[2];

            // Systems are matched by optional unique id, not by system id; a missing system is
            // logged and skipped without stopping the others.
            StarSystemAPI sys = findSystemByOptionalUniqueId(optUid);
            if (sys == null) {
                WHDevLogger.warn(MiriNorModPlugin.class, "[JDPFix] System mit OptionalUniqueId " + optUid + " nicht gefunden.");
                continue;
            }

            // 1) Zentrieren und als fixiert registrieren
            WHFixedSystemUtil.centerAndRegister(sys, vanillaX, vanillaY);

            // 2) Vanilla-Position proportional auf die WH-Sektorgröße skalieren
            float scaledX = vanillaX * sx;
            // centerAndRegister gets the vanilla point, and the location is then overwritten with
            // the scaled one; jdp_Dory at (74834, 44166) with factors 1.5 ends at (112251, 66249).
            float scaledY = vanillaY * sy;
            sys.getLocation().set(scaledX, scaledY);

            // 3) Radius bestimmen
            float r = Math.max(2000f, sys.getMaxRadiusInHyperspace() + 1500f);
            // The radius is the system's hyperspace radius plus 1500, never below 2000: 300 gives
            // 1800, which is raised to 2000, and 1200 gives 2700.
            maxRadius = Math.max(maxRadius, r);

            WHDevLogger.info(MiriNorModPlugin.class, String.format("[JDPFix] %s -> (%.0f, %.0f) [scale=(%.2f, %.2f), r=%.0f]", optUid, scaledX, scaledY, sx, sy, r));
        }

        // 4) Hyperspace um die registrierten Systeme neu aufbauen
        WHFixedSystemUtil.refillHyperspaceAtRegistered(maxRadius);
        // The refill runs before the clear, both with the largest radius found in the loop.
        WHFixedSystemUtil.clearHyperspaceAroundRegisteredSystems(maxRadius);
    }


    /**
     * Redacted Bullshit Pack fix:
     * When RBP is loaded, re-center shroud_site_system, scale it to the WH sector size and tag it as fixed.
     */
    private void fixRedactedBullshitPackShroudSite() {
        // Called on every load; returns when there is no sector or the rbp_pack mod id is off.
        if (Global.getSector() == null) return;
        if (!Global.getSettings().getModManager().isModEnabled("rbp_pack")) return;

        StarSystemAPI shroud = Global.getSector().getStarSystem("td_shroud_site_system");
        if (shroud == null) {
            WHDevLogger.warn(MiriNorModPlugin.class, "[RBPFix] System 'td_shroud_site_system' not found. Skipping.");
            return;
        }

        // With a 246000 by 156000 sector both factors are 1.5, so (36500, -56000) becomes (54750,
        // -84000).
        final float vanillaX = 36500f;
        final float vanillaY = -56000f;
        final float fullScaleX = WHSectorHelper.getSectorWidth() / 164000f;
        final float fullScaleY = WHSectorHelper.getSectorHeight() / 104000f;
        final float scaledX = vanillaX * fullScaleX;
        final float scaledY = vanillaY * fullScaleY;

        float radius = Math.max(2000f, shroud.getMaxRadiusInHyperspace() + 1500f);

        // The system is centered and registered at the vanilla point, hyperspace is refilled, and
        // only then is the location set to the scaled point, with the clear done last.
        WHFixedSystemUtil.centerAndRegister(shroud, vanillaX, vanillaY);
        WHFixedSystemUtil.refillHyperspaceAtRegistered(radius);
        shroud.getLocation().set(scaledX, scaledY);
        // The tag is added only when absent, so repeated loads do not add it again.
        if (!shroud.hasTag("wh_fixed")) {
            shroud.addTag("wh_fixed");
        }
        WHFixedSystemUtil.clearHyperspaceAroundRegisteredSystems(radius);

        WHDevLogger.info(MiriNorModPlugin.class, String.format("[RBPFix] shroud_site_system -> (%.0f, %.0f) [vanilla=(%.0f, %.0f), scale=(%.2f, %.2f), r=%.0f]",
                scaledX, scaledY, vanillaX, vanillaY, fullScaleX, fullScaleY, radius));
    }

    /**
     * Linear scan that returns the first system whose optional unique id matches, or null; uid
     * must be non-null because equals is called on it.
     */
    private StarSystemAPI findSystemByOptionalUniqueId(String uid) {
        for (StarSystemAPI s : Global.getSector().getStarSystems()) {
            if (uid.equals(s.getOptionalUniqueId())) return s;
        }
        return null;
    }

    /** Initialize Eidolon reputation and insert guard/manager scripts. */
    private void initEidolon() {
        SectorAPI sector = Global.getSector();
        // Without a sector nothing is initialized.
        if (sector == null) return;

        // 1) Lock internal rep to -1
        WHEidolonRep.initAndLock(-1.0f);

        // 2) Set all external faction relations to -1 for the Eidolon faction
        FactionAPI eid = sector.getFaction("eidolon");
        // Each listed faction id gets relationship -1 with the eidolon faction; factions not in
        // the list keep their relations, and nothing is set when the faction is missing.
        if (eid != null) {
            String[] all = {
                    "player",
                    "hegemony",
                    "tritachyon",
                    "independent",
                    "luddic_church",
                    "luddic_path",
                    "pirates",
                    "persean",
                    "neutral",
                    "derelict",
                    "remnant"
            };
            for (String f : all) {
                eid.setRelationship(f, -1f);
            }
        }

        // 3) Insert the guard script once
        if (!sector.hasScript(WHEidolonRepGuard.class)) {
            // The guard and the encounter manager are persistent scripts, added once per sector.
            sector.addScript(new WHEidolonRepGuard());
            WHDevLogger.info(MiriNorModPlugin.class, "Registered WHEidolonRepGuard.");
        }

        // 3.25) Add the persistent mirror encounter manager once.
        if (!sector.hasScript(WHEidolonMirrorEncounterManager.class)) {
            sector.addScript(new WHEidolonMirrorEncounterManager());
            WHDevLogger.info(MiriNorModPlugin.class, "Registered WHEidolonMirrorEncounterManager.");
        }

        // 3.5) Add the transient fleet-aura manager once
        if (!sector.hasTransientScript(WHEidolonFleetAuraManager.class)) {
            // Transient, so it is not saved; the check therefore adds it again after each load.
            sector.addTransientScript(new WHEidolonFleetAuraManager());
            WHDevLogger.info(MiriNorModPlugin.class, "Registered transient WHEidolonFleetAuraManager.");
        }
    }

    /**
     * Places spindle at the vanilla point (22000, -14000) scaled to the sector; factors of 1.5
     * give (33000, -21000). The system is registered before the move, and hyperspace is refilled
     * and then cleared around it afterwards.
     */
    private void fixSpindleAfterScalarTech() {
        var spindle = Global.getSector().getStarSystem("spindle");
        if (spindle == null) {
            WHDevLogger.warn(MiriNorModPlugin.class, "[SpindleFix] Spindle system not found.");
            return;
        }

        final float vanillaX = 22000f;
        final float vanillaY = -14000f;

        // Reposition + register as fixed for the hyperspace rebuild
        WHFixedSystemUtil.centerAndRegister(spindle, vanillaX, vanillaY);

        // Scale to WH sector size
        final float fullScaleX = WHSectorHelper.getSectorWidth() / 164000f;
        final float fullScaleY = WHSectorHelper.getSectorHeight() / 104000f;
        final float scaledX = vanillaX * fullScaleX;
        final float scaledY = vanillaY * fullScaleY;
        spindle.getLocation().set(scaledX, scaledY);

        // Refill hyperspace near the repositioned system
        float radius = Math.max(2000f, spindle.getMaxRadiusInHyperspace() + 1500f);
        WHFixedSystemUtil.refillHyperspaceAtRegistered(radius);

        // Clear hyperspace around WH fixed systems
        WHFixedSystemUtil.clearHyperspaceAroundRegisteredSystems(radius);

        WHDevLogger.info(MiriNorModPlugin.class, String.format("[SpindleFix] Spindle reset to scaled position: (%.0f, %.0f) [scale=(%.2f, %.2f), r=%.0f]", scaledX, scaledY, fullScaleX, fullScaleY, radius));
    }

    /**
     * Unlike the other repositionings, this one scales the system's current location rather than a
     * stored vanilla point; (10000, 5000) with factors 1.5 becomes (15000, 7500). It does not
     * register the system or rebuild hyperspace.
     */
    private void fixMagnetarAfterWWLB() {
        // Looked up by this exact id string; when no such system exists the method returns without
        // logging.
        StarSystemAPI magnetar = Global.getSector().getStarSystem("Perseus NM 2231+9CB"); // Magnetar System
        if (magnetar == null) return;

        // Get the original position
        float originalX = magnetar.getLocation().x;
        float originalY = magnetar.getLocation().y;

        // Get scale factors between your custom sector and the default grid
        final float VANILLA_W = 164000f;
        final float VANILLA_H = 104000f;
        final float fullScaleX = WHSectorHelper.getSectorWidth()  / VANILLA_W;
        final float fullScaleY = WHSectorHelper.getSectorHeight() / VANILLA_H;

        // Scale the current position to the WH sector size
        float scaledX = originalX * fullScaleX;
        float scaledY = originalY * fullScaleY;
        magnetar.getLocation().set(scaledX, scaledY);
        WHDevLogger.info(MiriNorModPlugin.class,
                String.format("[MagnetarFix] Magnetar moved: (%.0f, %.0f) -> (%.0f, %.0f)", originalX, originalY, scaledX, scaledY));
    }
}
