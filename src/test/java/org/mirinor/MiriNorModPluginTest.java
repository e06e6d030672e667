/*
 * Checks how the mod plugin behaves on application load and across a game's lifetime. Each test
 * drives the Launcher through TestGame, using a fresh common folder that holds LunaLib's saved
 * values. TestGame.start performs application load, and TestGame.run then issues console commands
 * such as newgame, advance, save, load and setting. Afterwards the test reads the Global sector:
 * settings order, custom starts, scripts that must exist exactly once, fleet multipliers, the
 * music pool and mission-intel tracking. captureLog must be called before the events whose
 * messages are counted, and start must come before run.
 */
package org.mirinor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.comm.IntelManagerAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.impl.campaign.intel.BaseMissionIntel;
import com.fs.starfarer.api.util.WeightedRandomPicker;
import com.fs.starfarer.loading.I;
import com.fs.starfarer.loading.SpecStore;
import com.fs.starfarer.loading.specs.b;

import exerelin.campaign.customstart.CustomStartDefs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import lunalib.backend.ui.settings.LunaSettingsData;
import lunalib.backend.ui.settings.LunaSettingsLoader;
import lunalib.lunaSettings.LunaSettings;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mirinor.campaign.WHQuantumEntityCampaign;
import org.mirinor.campaign.WHUnifiedCampaignPlugin;
import org.mirinor.campaign.terrain.WHSlipstreamManager;
import org.mirinor.campaign.tuning.WHFuelScaling;
import org.mirinor.campaign.tuning.WHMissionTimeScaling;
import org.mirinor.campaign.tuning.WHSalvageTuning;
import org.mirinor.campaign.tuning.WHSupplyScaling;
import org.mirinor.eidolon.WHEidolonFleetAuraManager;
import org.mirinor.eidolon.WHEidolonMirrorEncounterManager;
import org.mirinor.eidolon.WHEidolonRepGuard;
import org.mirinor.ships.origo.WHOrigoQuantumDriveCampaign;
import org.mirinor.ships.renovatio.WHRenovatioQuantumDriveCampaign;
import org.mirinor.ui.dialog.WHWarnRandomModeDialog;
import org.mirinor.ui.dialog.WHWarnSystemCountAtStartDialog;
import org.mirinor.ui.scripts.WHDiscoveryEvents;

import standin.Launcher;
import standin.SectorImpl;

class MiriNorModPluginTest {

    /**
     * Every test method gets its own folder, so LunaLib values saved by one test never reach
     * another.
     */
    @TempDir
    Path common;

    /**
     * Compares the exact runtime class, so subclasses and wrappers are not counted and the
     * "exactly one" checks stay strict.
     */
    private static long count(List<EveryFrameScript> scripts, Class<?> type) {
        return scripts.stream().filter(s -> s.getClass() == type).count();
    }

    /**
     * Linear scan by field ID that returns -1 when the setting is absent, which the "not added"
     * checks rely on.
     */
    private static int indexOf(List<LunaSettingsData> settings, String id) {
        for (int i = 0; i < settings.size(); i++) {
            if (settings.get(i).getFieldID().equals(id)) return i;
        }
        return -1;
    }

    @Test
    void adjustedSectorStopsTheGameFromLoading() {
        // Loading next to a mod called Adjusted Sector must abort with an IllegalStateException
        // whose message names that mod.
        IllegalStateException refused = assertThrows(IllegalStateException.class,
                () -> TestGame.start(common, "--mods", "Adjusted Sector"));
        assertTrue(refused.getMessage().contains("Adjusted Sector"));
    }

    @Test
    void applicationLoadRegistersContentSettingsAndOneListener() throws Exception {
        List<String> log = TestGame.captureLog();
        TestGame.start(common, "--mods", "MiriNorContent,nexerelin,uaf", "--dev");
        // Application load runs a second time on purpose, so the checks below prove that a
        // repeated load adds no duplicate settings, start definitions or listeners.
        TestGame.start(common, "--mods", "MiriNorContent,nexerelin,uaf", "--dev");
        List<LunaSettingsData> settings = LunaSettingsLoader.getSettingsData();
        // wh_enableStrangeHyperspace must sit directly before wh_disableHyperspaceStorms: if the
        // first is at index k, the second must be at k+1.
        assertEquals(indexOf(settings, "wh_disableHyperspaceStorms") - 1,
                indexOf(settings, "wh_enableStrangeHyperspace"));
        int advanced = indexOf(settings, "wh_advancedTabHeader");
        // The three entries just before the advanced tab header must be exactly these, in this
        // order.
        assertEquals(List.of("wh_customStartsTabHeader", "wh_blackProjectHeader", "wh_blackProjectUafAlliance"),
                settings.subList(advanced - 3, advanced).stream().map(LunaSettingsData::getFieldID).toList());
        assertEquals(1, CustomStartDefs.getStartDefs().stream().filter(d -> d.id.equals("wh_black_project")).count());

        LunaSettings.reportSettingsChanged("MiriNor");
        LunaSettings.reportSettingsChanged("SomeOtherMod");
        // Two reports, one for MiriNor and one for another mod, must produce a single "Luna
        // settings stored" line: one listener after two loads, reacting to one of the two reports.
        assertEquals(1, log.stream().filter(m -> m.contains("Luna settings stored")).count());
    }

    @Test
    void withoutContentNoContentSettingsAreAdded() throws Exception {
        TestGame.start(common, "--mods", "nexerelin,uaf");
        // Without MiriNorContent, neither content setting is registered and no custom start
        // definitions exist at all.
        assertEquals(-1, indexOf(LunaSettingsLoader.getSettingsData(), "wh_enableStrangeHyperspace"));
        assertEquals(-1, indexOf(LunaSettingsLoader.getSettingsData(), "wh_blackProjectUafAlliance"));
        assertTrue(CustomStartDefs.getStartDefs().isEmpty());
    }

    @Test
    void lunaChangesReachTheFleetAndTheMusic() throws Exception {
        Launcher launcher = TestGame.start(common);
        // The settings are changed through the console after newgame, so these checks cover live
        // changes reaching an existing fleet.
        TestGame.run(launcher, "newgame", "setting wh_fuelUsageCompensationMult 0.5",
                "setting wh_supplyScalingEnabled true", "setting wh_supplyUsageCompensationMult 0.5",
                "setting wh_hyperspaceMusicEnabled true");

        assertEquals(0.5f, Global.getSector().getPlayerFleet().getStats().getFuelUseHyperMult().getModifiedValue());
        for (FleetMemberAPI member : Global.getSector().getPlayerFleet().getFleetData().getMembersListCopy()) {
            // With the supply compensation multiplier at 0.5, every member's monthly supply use
            // must read 2.5.
            assertEquals(2.5f, member.getStats().getSuppliesPerMonth().getModifiedValue());
        }
        @SuppressWarnings("unchecked")
        WeightedRandomPicker<I> music = ((b) SpecStore.o00000(b.class, "music_campaign_hyperspace")).o00000();
        // Three vanilla hyperspace tracks plus the mod's two additions gives 5 once the music
        // setting is on.
        assertEquals(5, music.getItems().size());
        // The change is also written to LunaSettings/MiriNor.json under the common folder, the
        // same file TestGame.saveLuna writes.
        assertEquals(0.5, new JSONObject(Files.readString(common.resolve("LunaSettings/MiriNor.json")))
                .getDouble("wh_fuelUsageCompensationMult"));
    }

    @Test
    void newGameAndLoadKeepOneOfEachScript() throws Exception {
        Launcher launcher = TestGame.start(common, "--mods", "MiriNorContent");
        // Each of newgame, save and the two loads could add scripts again, so the counts below
        // prove only one instance of each survives.
        TestGame.run(launcher, "newgame", "advance 1", "save", "load", "load");
        SectorImpl sector = launcher.sector();
        // Persistent scripts are checked here; the loop at 130 checks the transient list
        // separately.
        for (Class<?> type : List.of(WHSalvageTuning.Maintainer.class, WHFuelScaling.Maintainer.class,
                WHSupplyScaling.Maintainer.class, WHMissionTimeScaling.Maintainer.class, WHEidolonRepGuard.class,
                WHEidolonMirrorEncounterManager.class)) {
            assertEquals(1, count(sector.getScripts(), type), type.getName());
        }
        for (Class<?> type : List.of(WHEidolonFleetAuraManager.class, WHRenovatioQuantumDriveCampaign.class,
                WHOrigoQuantumDriveCampaign.class, WHQuantumEntityCampaign.class)) {
            assertEquals(1, count(sector.getTransientScripts(), type), type.getName());
        }
        // The eidolon faction must be fully hostile to the player, at -1.
        assertEquals(-1f, sector.getFaction("eidolon").getRelationship("player"));
        assertEquals(1, sector.getListenerManager().getListeners(WHDiscoveryEvents.class).size());
        assertEquals(1, sector.getPlugins().stream().filter(p -> p instanceof WHUnifiedCampaignPlugin).count());
        // The vanilla SlipstreamManager is present, while the mod's WHSlipstreamManager must not
        // be added in this setup.
        assertTrue(sector.getScripts().stream()
                .anyMatch(s -> s instanceof com.fs.starfarer.api.impl.campaign.velfield.SlipstreamManager));
        assertEquals(0, count(sector.getScripts(), WHSlipstreamManager.class));
    }

    @Test
    void newGameQueuesTheStartWarningsAndOnlyANewGame() throws Exception {
        Launcher launcher = TestGame.start(common);
        TestGame.run(launcher, "newgame");
        SectorAPI sector = Global.getSector();
        // A new game queues both start warnings once each.
        assertEquals(1, count(sector.getScripts(), WHWarnSystemCountAtStartDialog.class));
        assertEquals(1, count(sector.getScripts(), WHWarnRandomModeDialog.class));
        TestGame.run(launcher, "load");
        // Loading must not queue the random-mode warning again, so its count stays at 1.
        assertEquals(1, count(sector.getScripts(), WHWarnRandomModeDialog.class));
    }

    @Test
    void saveDropsTrackingOfIntelThePlayerNoLongerHas() throws Exception {
        // Saved before start so that application load reads mission time scaling as on with a
        // multiplier of 2.0.
        TestGame.saveLuna(common, new JSONObject().put("wh_missionTimeScalingEnabled", true)
                .put("wh_missionTimeCompensationMult", 2.0));
        Launcher launcher = TestGame.start(common);
        TestGame.run(launcher, "newgame");
        IntelManagerAPI intel = Global.getSector().getIntelManager();
        BaseMissionIntel mission = new BaseMissionIntel();
        mission.setDuration(10f);
        intel.addIntel(mission);
        TestGame.run(launcher, "advance 1");
        // One advance scales the mission's 10-day duration by 2.0, giving 20.
        assertEquals(20f, mission.getDuration());
        // Scaled intel is tracked in persistent data under this key, with the intel object itself
        // as the map key.
        Map<?, ?> scaled = (Map<?, ?>) Global.getSector().getPersistentData().get("wh_missionTimeScaling_scaledIntel");
        assertTrue(scaled.containsKey(mission));

        intel.removeIntel(mission);
        TestGame.run(launcher, "save");
        // Saving prunes entries for intel the manager no longer holds, so the map size then equals
        // the remaining intel count.
        assertFalse(scaled.containsKey(mission));
        assertEquals(intel.getIntel().size(), scaled.size());

        intel.getIntel().forEach(intel::removeIntel);
        TestGame.run(launcher, "save");
        // Once no intel remains, saving removes the whole key instead of leaving an empty map.
        assertFalse(Global.getSector().getPersistentData().containsKey("wh_missionTimeScaling_scaledIntel"));
    }
}
