/*
 * Drives a whole game with MiriNorContent, nexerelin and uaf loaded, through text commands, and
 * checks the Black Project start from its registration to the end of its mission. newGame starts
 * the launcher and the wh_black_project start. Every run replaces shown with that command's
 * output. choose and offered search only shown, so they always look at the output of the latest
 * run and must come after one. The tests send commands and then read the sector through Global to
 * check ships, cargo, relations, alliances, intel and fleets.
 */
package org.mirinor.campaign.missions.uaf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.SpecialItemData;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.util.Misc;

import exerelin.campaign.AllianceManager;
import exerelin.campaign.customstart.CustomStartDefs;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mirinor.TestGame;
import org.mirinor.intel.WHBlackProjectMissionIntel;
import org.mirinor.util.WHText;

import standin.Launcher;

class WHBlackProjectTest {
    /**
     * Person id of the mission's commander, reached with the "talk" command at the aoi market.
     */
    private static final String COMMANDER = "uaf_new_auroria_commander";
    /**
     * Hull variant ids the start may hand out; the test only checks membership, so any one of them
     * passes.
     */
    private static final List<String> START_SHIPS = List.of("uaf_sunami_prototype_assault",
            "uaf_procastria_prototype_standard", "uaf_ularaya_prototype_assault", "uaf_m_shinoria_superiority",
            "uaf_m_seniraja_experimental", "uaf_m_reisen_experimental", "uaf_m_fusoreina_standard",
            "uaf_m_isenoria_prototype", "uaf_yrn_persephone_natasya_elite", "uaf_lyora_prototype_standard",
            "uaf_rillaru_standard", "uaf_ai_rillaru_standard");

    /**
     * Instance field, so JUnit gives each test its own common folder and settings saved by one
     * test never reach another.
     */
    @TempDir
    Path common;

    private Launcher game;
    private List<String> shown;

    /**
     * All three mods must be listed for the wh_black_project start to exist; the "newgame" output
     * lands in shown.
     */
    private void newGame() throws Exception {
        game = TestGame.start(common, "--mods", "MiriNorContent,nexerelin,uaf");
        run("newgame wh_black_project");
    }

    private List<String> run(String... commands) throws IOException {
        shown = TestGame.run(game, commands);
        return shown;
    }

    /**
     * Scans from the last line back, so the latest listing of an option wins when the output
     * repeats it. The text is quoted so its regex characters match literally. For example, with
     * text "Leave", the stripped line "3. Leave" matches and the method sends "option 3". If no
     * line matches, it fails with the whole output in the message.
     */
    private void choose(String text) throws IOException {
        for (int i = shown.size() - 1; i >= 0; i--) {
            Matcher option = Pattern.compile("(\\d+)\\. " + Pattern.quote(text)).matcher(shown.get(i).strip());
            if (option.matches()) {
                run("option " + option.group(1));
                return;
            }
        }
        throw new AssertionError("No option " + text + " in " + shown);
    }

    /**
     * Same "N. text" match as choose, but it only reports whether the option is listed and never
     * picks it.
     */
    private boolean offered(String text) {
        return shown.stream().anyMatch(line -> line.strip().matches("\\d+\\. " + Pattern.quote(text)));
    }

    private static CargoAPI cargo() {
        return Global.getSector().getPlayerFleet().getCargo();
    }

    /**
     * Counts the special item with that id and null data in the player's cargo.
     */
    private static float held(String special) {
        return cargo().getQuantity(CargoAPI.CargoItemType.SPECIAL, new SpecialItemData(special, null));
    }

    /** The fleet of that faction nearest the player in the player's location, or null. */
    private static CampaignFleetAPI fleetNearPlayer(String factionId, float range) {
        // Returns the first fleet in the location's list that has the faction and lies within
        // range, in list order.
        CampaignFleetAPI player = Global.getSector().getPlayerFleet();
        return player.getContainingLocation().getFleets().stream()
                .filter(f -> f.getFaction().getId().equals(factionId) && Misc.getDistance(f, player) < range)
                .findFirst().orElse(null);
    }

    /**
     * Each launch leaves out one of the three mods, so none of them may add the start. Clearing
     * first keeps the check from seeing starts registered earlier in the same JVM.
     */
    @Test
    void theStartIsOnlyRegisteredWithTheContentNexerelinAndUaf() throws Exception {
        // As in a fresh application: nothing registered yet.
        CustomStartDefs.getStartDefs().clear();
        TestGame.start(common, "--mods", "MiriNorContent,nexerelin");
        TestGame.start(common, "--mods", "MiriNorContent,uaf");
        assertTrue(CustomStartDefs.getStartDefs().isEmpty());
    }

    @Test
    void withTheAllianceSettingOffThePlayerStaysOutOfAlliances() throws Exception {
        // The setting is saved before launch so that new-game setup reads it; the UAF relation
        // stays at 1 even without an alliance.
        TestGame.saveLuna(common, new JSONObject().put("wh_blackProjectUafAlliance", false));
        newGame();
        assertNull(AllianceManager.getFactionAlliance("uaf"));
        assertEquals(1f, Global.getSector().getPlayerFaction().getRelationship("uaf"));
    }

    @Test
    void startIntroSalvageAndTheMissionThroughATimeoutToTheReport() throws Exception {
        // J1-J3: one prototype, no faction, friends and allies of the UAF.
        newGame();
        assertTrue(shown.contains("Custom start: Wide Horizons: Black Project, faction player, free start"));
        List<FleetMemberAPI> ships = Global.getSector().getPlayerFleet().getFleetData().getMembersListCopy();
        assertEquals(1, ships.size());
        assertTrue(START_SHIPS.contains(ships.get(0).getVariant().getHullVariantId()));
        assertEquals(1f, Global.getSector().getPlayerFaction().getRelationship("uaf"));
        assertEquals(List.of("uaf", "player"), AllianceManager.getFactionAlliance("uaf").getMembersCopy());

        // J4/J5: the fleet wakes in hyperspace beside the first dark star, and the intro opens.
        run("advance 2");
        assertEquals("Black Project", ships.get(0).getShipName());
        StarSystemAPI dark = Global.getSector().getStarSystems().stream()
                .filter(s -> s.getMemoryWithoutUpdate().getBoolean("$wh_dark_star_system")).findFirst().orElseThrow();
        CampaignFleetAPI player = Global.getSector().getPlayerFleet();
        LocationAPI hyper = Global.getSector().getHyperspace();
        assertSame(hyper, player.getContainingLocation());
        assertEquals(dark.getLocation().x + 3000f, player.getLocation().x);
        assertEquals(dark.getLocation().y + 2000f, player.getLocation().y);
        assertTrue(shown.contains("[dialog]"));
        // Taking the ships option adds two named ships and 33 heavy machinery, and then the option
        // is no longer offered, so it can't pay out twice.
        choose(WHText.get("bp.post.option.ships"));
        assertEquals(List.of("Hoshikura", "Jiyu Tanka"), player.getFleetData().getMembersListCopy().stream().skip(1)
                .map(FleetMemberAPI::getShipName).toList());
        assertEquals(33f, cargo().getCommodityQuantity("heavy_machinery"));
        assertFalse(offered(WHText.get("bp.post.option.ships")));
        // The debris option places the wreck entity 200 units east of the fleet.
        choose(WHText.get("bp.post.option.debris"));
        SectorEntityToken wreck = hyper.getEntityById("wh_black_debris_entity");
        assertEquals(player.getLocation().x + 200f, wreck.getLocation().x);
        choose(WHText.get("bp.post.option.continue"));
        assertTrue(shown.contains("[message] " + WHText.get("bp.post.complete_message")));

        // J6: the salvage, once, gives the recorder that starts the mission.
        float fuel = cargo().getFuel();
        run("interact wh_black_debris_entity");
        choose(WHText.get("bp.debris.option.salvage"));
        choose(WHText.get("bp.debris.option.proceed"));
        assertEquals(fuel + 100f, cargo().getFuel());
        for (String special : List.of("wh_uaf_flight_recorder", "uaf_keycard_orange", "wh_hyper_quantum_cube")) {
            assertEquals(1f, held(special), special);
        }
        assertEquals(2f, cargo().getQuantity(CargoAPI.CargoItemType.WEAPONS, "uaf_hikone_quad"));
        // Salvage alone moves the intel to its report stage and marks uaf_eva_station on the map.
        WHBlackProjectMissionIntel intel = WHBlackProjectMissionIntel.findActiveIntel();
        assertTrue(intel.isReportToCommanderStage());
        choose(WHText.get("common.leave"));
        run("status");
        assertTrue(shown.contains("  on the map: uaf_eva_station"));
        run("interact wh_black_debris_entity");
        assertTrue(shown.contains(WHText.get("bp.debris.already_salvaged")));
        choose(WHText.get("common.leave"));

        // J7: only with the recorder in the hold does the commander take the report.
        cargo().removeItems(CargoAPI.CargoItemType.SPECIAL, new SpecialItemData("wh_uaf_flight_recorder", null), 1f);
        run("goto aoi", "talk " + COMMANDER);
        assertFalse(offered("Hand over the Flight Recorder"));
        choose("Cut the comm link");
        cargo().addItems(CargoAPI.CargoItemType.SPECIAL, new SpecialItemData("wh_uaf_flight_recorder", null), 1f);
        // Credits are read just before the hand-over, so the +25000 is the hand-over's reward
        // alone.
        float credits = cargo().getCredits().get();
        run("talk " + COMMANDER);
        choose("Hand over the Flight Recorder");
        choose("Ask what the recorder shows");
        choose("Ask what happens now");
        choose("Accept the investigation order");
        assertEquals(0f, held("wh_uaf_flight_recorder"));
        assertEquals(credits + 25000f, cargo().getCredits().get());
        choose("Cut the comm link");
        run("status");
        assertTrue(shown.contains("Intel: Black Project / Investigate the wreck field: 180 days left."));
        // A day later the escort is within 1000 units, but the report option stays absent until
        // the wreck field is visited.
        run("advance 1", "talk " + COMMANDER);
        assertTrue(fleetNearPlayer("uaf", 1000f).getName().endsWith("UAF Escort Group"));
        assertFalse(offered("Report on the wreck field"));
        choose("Cut the comm link");

        // The deadline runs out: the UAF cools and recalls the escort; only its commander sends the player again.
        Field daysLeft = WHBlackProjectMissionIntel.class.getDeclaredField("daysLeft");
        daysLeft.setAccessible(true);
        daysLeft.set(intel, 0.5f);
        run("advance 1");
        assertTrue(shown.contains("[intel] " + WHText.get("bp.intel.failed.recalled")));
        // Failure drops the UAF relation from 1 to 0.8.
        assertEquals(0.8f, Global.getSector().getPlayerFaction().getRelationship("uaf"), 1e-5f);
        assertFalse(Global.getSector().getMemoryWithoutUpdate().contains("$wh_blackproject_escort"));
        // The Magec station's commander is looked up as its market's admin, since the test has no
        // fixed id for that person.
        String magecCommander = Global.getSector().getEconomy().getMarket("wh_magec_tt_ftt_station_market")
                .getAdmin().getId();
        for (String person : List.of("uaf_new_auroria_portmaster", magecCommander)) {
            run("talk " + person);
            assertFalse(offered("Ask for another chance at the wreck field"), person);
            choose("Cut the comm link");
        }
        // Credits are read again before the second chance, which must cost nothing, so the later
        // +75000 is the report's pay alone.
        credits = cargo().getCredits().get();
        run("talk " + COMMANDER);
        assertFalse(offered("Report on the wreck field"));
        choose("Ask for another chance at the wreck field");
        assertTrue(intel.isInvestigateStage());
        assertEquals(credits, cargo().getCredits().get());
        choose("Cut the comm link");

        // The escort follows to the wreck field, where the Eidolon strikes; the report pays and ends the mission.
        run("goto wh_black_debris_entity", "advance 1", "status");
        assertTrue(shown.contains("[intel] " + WHText.get("bp.intel.message.echo_contacts")));
        assertTrue(fleetNearPlayer("eidolon", 1200f) != null);
        assertTrue(fleetNearPlayer("uaf", 1000f) != null);
        assertTrue(shown.contains("  on the map: uaf_eva_station"));
        run("talk " + COMMANDER);
        choose("Report on the wreck field");
        assertEquals(credits + 75000f, cargo().getCredits().get());
        choose("Cut the comm link");
        // One more day after the report removes the mission's intel from the manager.
        run("advance 1");
        assertTrue(Global.getSector().getIntelManager().getIntel(WHBlackProjectMissionIntel.class).isEmpty());
    }
}
