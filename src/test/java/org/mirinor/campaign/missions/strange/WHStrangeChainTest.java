/*
 * Plays the strange-hyperspace mission chain M1, M2, M3 end to end in a new game per test, driving
 * bar and comm dialogs by the text of their options. Progress is read from sector memory stage
 * keys, special items in cargo, intel lists, and the "on the map:" lines printed by the status
 * command. The first test refuses the cube, calibrates a probe and finishes with the station
 * commander's debrief and containment option. The second takes the cube at the bar, skips ahead
 * with console commands, lets the science rendezvous time out and fails M3 by removing the
 * station.
 */
package org.mirinor.campaign.missions.strange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.SpecialItemData;
import com.fs.starfarer.api.campaign.comm.IntelInfoPlugin;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.util.Misc;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mirinor.TestGame;
import org.mirinor.campaign.WHMissionRegistry;
import org.mirinor.campaign.terrain.WHStrangeHyperspace;
import org.mirinor.intel.WHStrangeM2ContactIntel;
import org.mirinor.intel.WHStrangeM2TriTachyonIntel;
import org.mirinor.intel.WHStrangeM3Intel;
import org.mirinor.intel.WHStrangeM3ObjectiveIntel;
import org.mirinor.util.WHText;

import standin.Launcher;

class WHStrangeChainTest {
    /**
     * The market that hosts the M3 objective; its primary entity is the station the debrief needs,
     * and the second test clears that entity to make M3 fail.
     */
    private static final String STATION_MARKET = "wh_magec_tt_ftt_station_market";

    /**
     * An instance field, so each test method gets its own directory and therefore its own game.
     */
    @TempDir
    Path common;

    private Launcher game;
    /**
     * Holds only the latest command's output; choose and offered search just this list, so an
     * option shown by an earlier command is no longer visible to them.
     */
    private List<String> shown;

    private void newGame() throws Exception {
        game = TestGame.start(common, "--mods", "MiriNorContent");
        run("newgame");
    }

    private List<String> run(String... commands) throws IOException {
        shown = TestGame.run(game, commands);
        return shown;
    }

    /** Picks the option last shown with this text, as the player reads it. */
    private List<String> choose(String text) throws IOException {
        // Searches from the end, so when an option appears more than once the most recent menu
        // wins.
        for (int i = shown.size() - 1; i >= 0; i--) {
            // The line is stripped and must match in full, with the text quoted literally; "1.
            // Leave the bar" is therefore not taken as a match for "Leave".
            Matcher option = Pattern.compile("(\\d+)\\. " + Pattern.quote(text)).matcher(shown.get(i).strip());
            if (option.matches()) return run("option " + option.group(1));
        }
        // Failing here prints the whole last output, which shows which options were actually on
        // offer.
        throw new AssertionError("No option " + text + " in " + shown);
    }

    private boolean offered(String text) {
        // Uses the same full-line rule as choose but only checks, without picking the option.
        return shown.stream().anyMatch(line -> line.strip().matches("\\d+\\. " + Pattern.quote(text)));
    }

    private static MemoryAPI memory() {
        return Global.getSector().getMemoryWithoutUpdate();
    }

    private static float held(String id, String data) {
        // Matches both the item id and its data; plain items use null data, while the calibrated
        // decoder carries "void" or "pulse".
        return Global.getSector().getPlayerFleet().getCargo().getQuantity(CargoAPI.CargoItemType.SPECIAL, new SpecialItemData(id, data));
    }

    private static List<IntelInfoPlugin> intel(Class<?> type) {
        return Global.getSector().getIntelManager().getIntel(type);
    }

    /** Days until a timestamp of the sector clock, rounded up. */
    private static int daysUntil(long timestamp) {
        // Days elapsed since a future timestamp come out negative, so the value is negated and
        // rounded up; for example, -2.3 elapsed gives 3 days to advance.
        return (int) Math.ceil(-Global.getSector().getClock().getElapsedDaysSince(timestamp));
    }

    private void bar(String marketEntity) throws IOException {
        run("interact " + marketEntity);
        choose("Visit the bar");
    }

    private void leaveBar() throws IOException {
        // Leaving the bar returns to the market menu, which needs its own Leave.
        choose("Leave the bar");
        choose("Leave");
    }

    @Test
    void refusedCubeComesByCourierAndTheChainRunsToTheDebrief() throws Exception {
        newGame();
        // Advances to the scheduled offer day, since the captain does not appear before it (see
        // the second test).
        run("advance " + daysUntil(memory().getLong("$wh_m1_offerTimestamp")));
        bar("sindria");
        choose("A spacer captain with a sealed case waves you over");
        choose(WHText.get("m1.bar.option.refuse"));
        // Refusing the cube does not drop it; it sets a pending delivery that is carried out
        // later.
        assertTrue(memory().getBoolean("$wh_m1_cubeDeliveryPending"));
        choose(WHText.get("common.leave"));
        assertTrue(shown.contains("You return to the bar."));
        assertFalse(offered("A spacer captain with a sealed case waves you over"));
        leaveBar();
        // On the next day a dialog from the player's own fleet hands over the cube and completes
        // M1.
        assertTrue(run("advance 1").contains("[dialog: Your Fleet]"));
        choose(WHText.get("common.understood"));
        assertEquals(1f, held("wh_strange_quantum_cube", null));
        assertEquals("COMPLETE", memory().getString("$wh_m1_stage"));

        // M2: five days later a Tri-Tachyon market is named and marked.
        run("advance 4");
        // After these four extra days M2 is waiting and has marked no contact yet.
        assertEquals("WAIT120", memory().getString("$wh_m2_stage"));
        assertTrue(intel(WHStrangeM2ContactIntel.class).isEmpty());
        // Two more days pick the Tri-Tachyon target market; status then lists its entity as marked
        // on the map.
        run("advance 2", "status");
        String ttMarket = memory().getString("$wh_m2_targetTtMarketId");
        String ttEntity = Global.getSector().getEconomy().getMarket(ttMarket).getPrimaryEntity().getId();
        assertTrue(shown.contains("  on the map: " + ttEntity));
        assertEquals("tritachyon", Global.getSector().getEconomy().getMarket(ttMarket).getFactionId());
        bar("sindria");
        // The analyst only appears at the target market, not at Sindria.
        assertFalse(offered("A Tri-Tachyon analyst in a private booth catches your eye"));
        leaveBar();
        bar(ttEntity);
        choose("A Tri-Tachyon analyst in a private booth catches your eye");
        choose(WHText.get("m2.agent.option.analyze"));
        assertEquals(1f, held("wh_strange_decoder", null));
        // Analyzing gives the plain decoder and moves M2 on to meeting the science team.
        assertEquals("M2E_MEET_SCIENCE", memory().getString("$wh_m2_stage"));
        choose(WHText.get("common.leave"));
        leaveBar();
        run("advance 1", "status");
        // A day later the contact intel is gone and the science fleet is marked instead.
        assertTrue(intel(WHStrangeM2ContactIntel.class).isEmpty());
        String fleet = memory().getString("$wh_m2_scienceFleetId");
        assertTrue(shown.contains("  on the map: " + fleet));

        // The science team marks a probe; nothing to turn in before calibration.
        run("interact " + fleet);
        choose(WHText.get("common.okay_period"));
        assertEquals("M2E_SCIENCE_CONTACTED", memory().getString("$wh_m2_stage"));
        // Turning in is only offered once a calibrated decoder is held.
        assertFalse(offered(WHText.get("m2.science.option.turn_in")));
        choose(WHText.get("common.leave_period"));
        String probe = memory().getString("$wh_m2_calibrationProbeId");
        run("status");
        assertTrue(shown.contains("  on the map: " + probe));

        // The probe's target signature comes from the player and probe ids.
        Random signature = Misc.getRandom((Global.getSector().getPlayerPerson().getId() + ":" + probe).hashCode(), 1337);
        // The three draws must come in this order from one seeded generator: phase from 0 to 11,
        // then gain and bias from 0 to 4 each.
        int phase = signature.nextInt(12);
        int gain = signature.nextInt(5);
        int bias = signature.nextInt(5);
        run("interact " + probe);
        choose(WHText.get("m2.probe.option.start"));
        // Pressing phase_up phase + 1 times misses the target on purpose, so this lock leaves the
        // plain decoder in cargo.
        for (int i = 0; i <= phase; i++) choose(WHText.get("m2.probe.option.phase_up"));
        choose(WHText.get("m2.probe.option.lock"));
        assertEquals(1f, held("wh_strange_decoder", null));
        // Eleven more phase presses, plus gain and bias raised to their drawn values, give the
        // setting the second lock accepts.
        for (int i = 0; i < 11; i++) choose(WHText.get("m2.probe.option.phase_up"));
        for (int i = 0; i < gain; i++) choose(WHText.get("m2.probe.option.gain_up"));
        for (int i = 0; i < bias; i++) choose(WHText.get("m2.probe.option.bias_up"));
        choose(WHText.get("m2.probe.option.lock"));
        // The probe's entity type decides the calibrated decoder's data: wh_void_probe gives
        // "void", and any other type gives "pulse".
        String type = Global.getSector().getEntityById(probe).getCustomEntityType().equals("wh_void_probe") ? "void" : "pulse";
        assertEquals(1f, held("wh_strange_decoder_calibrated", type));
        assertEquals(0f, held("wh_strange_decoder", null));
        choose(WHText.get("common.leave"));

        // Turn in: the analysis takes four days while an ambush comes; then the results wait.
        run("interact " + fleet);
        choose(WHText.get("m2.science.option.turn_in"));
        // Turning in takes the calibrated decoder and starts the analysis; retrieving is not
        // offered yet, only a status check.
        assertEquals(0f, held("wh_strange_decoder_calibrated", type));
        assertEquals("M2E_DECODER_ANALYSIS", memory().getString("$wh_m2_stage"));
        assertFalse(offered(WHText.get("m2.science.option.retrieve")));
        assertTrue(offered(WHText.get("m2.science.option.check_status")));
        choose(WHText.get("common.leave_period"));
        run("advance 3");
        // After three days the ambush has spawned but the analysis is still running; one more day
        // makes retrieve available.
        assertTrue(memory().getBoolean("$wh_m2_eidolonSpawned"));
        assertEquals("M2E_DECODER_ANALYSIS", memory().getString("$wh_m2_stage"));
        run("advance 1", "interact " + fleet);
        choose(WHText.get("m2.science.option.retrieve"));
        // Retrieving records the typed decoder id that M3 will hand over, for example
        // "wh_strange_decoder_void".
        assertEquals("wh_strange_decoder_" + type, memory().getString("$wh_m3_pendingDecoderId"));
        choose(WHText.get("common.leave_period"));
        assertTrue(run("advance 1").contains("[message] " + WHText.get("m2.science.departed")));
        // The day after, the science fleet is removed and the Tri-Tachyon intel is gone.
        assertNull(Global.getSector().getEntityById(fleet));
        assertTrue(intel(WHStrangeM2TriTachyonIntel.class).isEmpty());

        // M3: after 25 to 35 days the analyst asks for a meeting at the nearest market.
        float delay = memory().getFloat("$wh_m3_resultsDelayDays");
        assertTrue(delay >= 25f && delay <= 35f);
        // The cast truncates the delay; for example, a delay of 27.6 advances 25 days here, and
        // the 3 days below go past it.
        run("advance " + (int) (delay - 2));
        assertNull(memory().getString("$wh_m3_stage"));
        run("advance 3", "status");
        assertEquals("CONTACT_READY", memory().getString("$wh_m3_stage"));
        String contact = Global.getSector().getEconomy().getMarket(memory().getString("$wh_m3_contact_marketId"))
                .getPrimaryEntity().getId();
        assertTrue(shown.contains("  on the map: " + contact));
        // Once contact is ready there is exactly one M3 intel, pointing at the contact market.
        assertEquals(1, intel(WHStrangeM3Intel.class).size());
        bar(contact);
        choose("Your Tri-Tachyon contact is waiting in a private booth");
        choose(WHText.get("m3.bar.option.agree"));
        assertEquals("BOOTSTRAP", memory().getString("$wh_m3_stage"));
        choose(WHText.get("common.leave"));
        leaveBar();
        run("advance 1", "status");
        // A day after agreeing, the M3 intel is replaced by a single objective intel that marks
        // the station.
        assertEquals("OBJECTIVE_ACTIVE", memory().getString("$wh_m3_stage"));
        assertTrue(intel(WHStrangeM3Intel.class).isEmpty());
        assertEquals(1, intel(WHStrangeM3ObjectiveIntel.class).size());
        String station = Global.getSector().getEconomy().getMarket(STATION_MARKET).getPrimaryEntity().getId();
        assertTrue(shown.contains("  on the map: " + station));

        // Only the station commander holds the debrief, which hands over the final decoder.
        run("talk wh_magec_tt_ftt_portmaster");
        // The portmaster does not offer the report, so the debrief must come from the market's
        // admin below.
        assertFalse(offered("Report on the decoder analysis"));
        choose("Cut the comm link");
        String commander = Global.getSector().getEconomy().getMarket(STATION_MARKET).getAdmin().getId();
        run("talk " + commander);
        choose("Report on the decoder analysis");
        choose("Ask what the analysis found");
        choose("Ask what it means for hyperspace");
        choose("Take the finished decoder");
        // The finished decoder carries the probe type in its id and has null data.
        assertEquals(1f, held("wh_strange_decoder_" + type, null));
        choose("Cut the comm link");
        run("advance 1");
        // The stage only becomes COMPLETE after a day passes, and the objective intel is then
        // removed.
        assertEquals("COMPLETE", memory().getString("$wh_m3_stage"));
        assertTrue(intel(WHStrangeM3ObjectiveIntel.class).isEmpty());

        // The commander can also stop strange hyperspace from spreading.
        run("talk " + commander);
        // Once M3 is complete the report is no longer offered, but the containment topic still is.
        assertFalse(offered("Report on the decoder analysis"));
        choose("Ask about containing the strange hyperspace");
        choose(WHText.get("m3.cmd.containment.option.deploy"));
        assertTrue(WHStrangeHyperspace.isExperimentalContainmentActive());
        // Deploying turns containment on and stops strange hyperspace from spreading.
        assertFalse(WHStrangeHyperspace.isSpreadAllowed());
        choose(WHText.get("common.back"));
        choose(WHText.get("m3.cmd.containment.option.exit"));
        // The exit option closes the dialog entirely.
        assertFalse(Global.getSector().getCampaignUI().isShowingDialog());
    }

    @Test
    void cubeTakenAtTheBarThenTheRendezvousTimesOutAndM3FailsWithoutTheStation() throws Exception {
        newGame();
        String captain = "A spacer captain with a sealed case waves you over";
        bar("sindria");
        // Before the scheduled offer day the captain is not at the bar.
        assertFalse(offered(captain));
        leaveBar();
        // The offer day decides; only a sector that never scheduled one waits for the first spread.
        long offerDay = memory().getLong("$wh_m1_offerTimestamp");
        // With no offer timestamp, M1 waits for the first spread flag; once the timestamp is
        // restored the offer is refused again, because the offer day has not yet come.
        memory().unset("$wh_m1_offerTimestamp");
        assertFalse(WHMissionRegistry.canOfferStrangeM1());
        memory().set("$wh_strangeHyperspace_firstSpread", true);
        assertTrue(WHMissionRegistry.canOfferStrangeM1());
        memory().set("$wh_m1_offerTimestamp", offerDay);
        assertFalse(WHMissionRegistry.canOfferStrangeM1());

        run("advance " + daysUntil(offerDay));
        bar("sindria");
        choose(captain);
        choose(WHText.get("m1.bar.option.take_cube"));
        assertEquals(1f, held("wh_strange_quantum_cube", null));
        // Taking the cube at the bar gives it at once and marks the encounter complete, with no
        // courier step.
        assertTrue(memory().getBoolean("$wh_strangeEncounter_completed"));
        choose(WHText.get("common.leave"));
        assertFalse(offered(captain));
        leaveBar();

        // The bar meeting as the console skips it; the science team then waits 240 days, with no
        // strange tiles in hyperspace beside the player's system.
        run("wh strange clear", "wh m2 m2e");
        assertEquals("M2E_MEET_SCIENCE", memory().getString("$wh_m2_stage"));
        long deadline = memory().getLong("$wh_m2_deadlineTimestamp");
        assertEquals(240, daysUntil(deadline));
        String fleet = memory().getString("$wh_m2_scienceFleetId");
        // The science fleet is placed within 2100 units of the player's position in hyperspace.
        assertTrue(Misc.getDistance(Global.getSector().getEntityById(fleet).getLocation(),
                Global.getSector().getPlayerFleet().getLocationInHyperspace()) < 2100f);
        // A day before the end, as a game 239 days on would hold it.
        memory().set("$wh_m2_deadlineTimestamp", Global.getSector().getClock().getTimestamp() + 24L * 3600 * 1000);
        run("advance 2");
        assertTrue(shown.contains("[message] " + WHText.get("m2.science.rendezvous_failed")));
        assertEquals("FAILED", memory().getString("$wh_m2_stage"));
        assertNull(Global.getSector().getEntityById(fleet));
        assertTrue(intel(WHStrangeM2TriTachyonIntel.class).isEmpty());
        // A timed-out rendezvous removes the fleet, the intel and every M2 controller script.
        assertTrue(Global.getSector().getScripts().stream().noneMatch(script -> script instanceof WHStrangeM2Controller));

        // M3 needs the Magec field test station: without it the objective fails for good.
        Global.getSector().getEconomy().getMarket(STATION_MARKET).setPrimaryEntity(null);
        // With the station market's primary entity set to null, bootstrapping M3 fails, and no
        // objective intel is created.
        run("wh m3 bootstrap", "advance 1");
        assertEquals("FAILED", memory().getString("$wh_m3_stage"));
        assertTrue(intel(WHStrangeM3ObjectiveIntel.class).isEmpty());
    }
}
