/*
 * Drives the second mission of a chain each frame, keeping all its state as flags in sector-wide
 * memory. Once the first mission is done and the cube is granted, it starts M2 and then runs a set
 * of handlers in a fixed order, each acting only when the stored stage string matches. The
 * handlers cover a five-day wait before a bar contact, a rendezvous deadline, a one-time ambush
 * and a timed analysis, and a delayed handoff to M3. The science fleet is tracked only by an id in
 * memory and is looked up across all locations whenever it is needed.
 */
package org.mirinor.campaign.missions.strange;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CampaignUIAPI;
import com.fs.starfarer.api.campaign.FleetAssignment;
import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;

import org.mirinor.campaign.WHMissionRegistry;
import org.mirinor.dev.WHDevLogger;
import org.mirinor.eidolon.WHEidolonSpawner;
import org.mirinor.intel.WHStrangeM2ContactIntel;
import org.mirinor.intel.WHStrangeM3Intel;
import org.mirinor.util.WHText;

/**
 * M2 runtime controller.
 */
public class WHStrangeM2Controller implements EveryFrameScript {

    // M1 -> M2 handoff
    private static final String K_M1_DONE = "$wh_strangeEncounter_completed";
    /**
     * M2 starts only when both this flag and the M1 completion flag are true.
     */
    private static final String K_M1_CUBE_GRANTED = "$wh_m1_cubeGranted";

    // M2 runtime keys
    private static final String K_M2_STARTED = "$wh_m2_started";
    /**
     * Clock timestamp recorded at start; the WAIT120 stage measures DAYS_WAIT_AFTER_M1 from it.
     */
    private static final String K_M2_START_TS = "$wh_m2_startTimestamp";
    private static final String K_M2_STAGE = "$wh_m2_stage";
    /**
     * Once set, later frames in WAIT120 skip preparing the target market and only retry adding the
     * contact intel.
     */
    private static final String K_READY_BAR = "$wh_m2_ready_barAgent";
    /**
     * Keeps the contact intel from being added more than once.
     */
    private static final String K_M2_CONTACT_INTEL_ADDED = "$wh_m2_contactIntelAdded";

    /**
     * Used by the escort-stop and despawn helpers to find the fleet; despawnScienceFleet unsets
     * it.
     */
    private static final String K_SCI_FLEET_ID = "$wh_m2_scienceFleetId";



    /**
     * A value of zero or below disables the rendezvous timeout check.
     */
    private static final String K_DEADLINE_TS = "$wh_m2_deadlineTimestamp";
    /**
     * Handled on every frame after M2 has started, whatever the stage.
     */
    private static final String K_SCI_DESPAWN_REQ = "$wh_m2_scienceDespawnRequested";


    private static final String G_ANALYSIS_START_TS = "$wh_m2_analysisStartTs";
    private static final String G_ANALYSIS_IN_PROGRESS = "$wh_m2_analysisInProgress";
    private static final String G_ANALYSIS_FINISHED = "$wh_m2_analysisFinished";
    /**
     * Only while this is set does stopScienceEscort re-task the science fleet.
     */
    private static final String G_SCI_IS_ESCORTING = "$wh_m2_scienceEscorting";
    /**
     * Left unset when the spawn returns null or throws, so the ambush is tried again on the next
     * frame.
     */
    private static final String G_EIDOLON_SPAWNED = "$wh_m2_eidolonSpawned";
    private static final String G_RECONTACT_TRIGGERED = "$wh_m2_recontactTriggered";
    private static final String G_RESULTS_RETRIEVED = "$wh_m2_resultsRetrieved";
    /**
     * Lets each handoff warning be logged once; cleared when M2 starts and again when recontact
     * fires.
     */
    private static final String G_HANDOFF_ERROR_LOGGED = "$wh_m2_m3HandoffErrorLogged";

    private static final float DAYS_WAIT_AFTER_M1 = 5f;

    @Override
    public void advance(float amount) {
        // With the chain disabled nothing runs, not even the start check.
        if (!WHMissionRegistry.isStrangeChainEnabled()) return;

        // Every failure is logged here instead of escaping the frame, and the same steps run again
        // on the next frame.
        try {
            SectorAPI sector = Global.getSector();
            if (sector == null) return;

            MemoryAPI mem = sector.getMemoryWithoutUpdate();
            if (mem == null) return;

            // Runs before the stage is read, so WAIT120 is visible in the same frame; 0 elapsed
            // days is below 5, so nothing more happens yet.
            startM2AfterM1IfNeeded(sector, mem);
            if (!mem.getBoolean(K_M2_STARTED)) return;

            // Read once per frame, so a stage a handler sets takes effect for later handlers only
            // on the next frame; after analysis completes, the M3 handoff first sees
            // M2E_DECODER_ANALYZED a frame later.
            String stage = mem.getString(K_M2_STAGE);

            handleWaitAfterM1(sector, mem, stage);
            handleScienceRendezvousTimeout(sector, mem, stage);
            handleAnalysisAmbush(mem, stage);
            handleAnalysisCompletion(sector, mem, stage);
            handleM3DelayedHandoff(sector, mem, stage);
            // Runs regardless of stage.
            handleScienceDespawnRequest(mem);

        } catch (Throwable t) {
            WHDevLogger.error(WHStrangeM2Controller.class, "[M2] advance() error", t);
        }
    }

    // ---------------- Stage 0: wait 5 days after M1 -> bar contact ----------------

    private void startM2AfterM1IfNeeded(SectorAPI sector, MemoryAPI mem) {
        if (mem.getBoolean(K_M2_STARTED)) return;

        boolean m1Done = mem.getBoolean(K_M1_DONE);
        if (!m1Done) return;

        // If cube wasn't granted for some reason, do NOT start M2
        if (!mem.getBoolean(K_M1_CUBE_GRANTED)) {
            WHDevLogger.warn(WHStrangeM2Controller.class,
                    "[M2] M1 done flag is set, but cube grant flag is missing. M2 will not start.");
            return;
        }

        // Stale readiness, deadline and error-log flags from earlier runs are cleared so the new
        // run starts from a known state.
        mem.set(K_M2_STARTED, true);
        mem.set(K_M2_START_TS, sector.getClock().getTimestamp());
        mem.set(K_M2_STAGE, "WAIT120");
        mem.unset(K_READY_BAR);
        mem.unset(K_DEADLINE_TS);
        mem.unset(G_HANDOFF_ERROR_LOGGED);

        WHDevLogger.info(WHStrangeM2Controller.class, "[M2] Started from M1 completion. Waiting 5 days.");
    }

    private void handleWaitAfterM1(SectorAPI sector, MemoryAPI mem, String stage) {
        if (!"WAIT120".equals(stage)) return;

        long startTs = mem.getLong(K_M2_START_TS);
        // With a start at day 0, a reading of 4.9 days returns early and 5.0 days goes on.
        float days = sector.getClock().getElapsedDaysSince(startTs);
        if (days < DAYS_WAIT_AFTER_M1) return;

        if (mem.getBoolean(K_READY_BAR)) {
            ensureM2ContactIntel(sector, mem);
            return;
        }

        // On failure the ready flag stays unset, so preparation and this warning repeat every
        // frame until a market can be prepared.
        if (!WHStrangeM2Flow.prepareTargetMarketForBarEvent()) {
            WHDevLogger.warn(WHStrangeM2Controller.class,
                    "[M2] Wait elapsed, but no valid Tri-Tachyon target market could be prepared.");
            return;
        }

        mem.set(K_READY_BAR, true);
        ensureM2ContactIntel(sector, mem);

        // The message names the target market when one is known and falls back to a generic text
        // otherwise.
        MarketAPI target = WHStrangeM2Flow.getTargetMarket();
        CampaignUIAPI ui = sector.getCampaignUI();
        if (ui != null) {
            if (target != null) {
                ui.addMessage(WHText.f("m2.contact.ready_at", target.getName()), java.awt.Color.CYAN);
            } else {
                ui.addMessage(WHText.get("m2.contact.ready"), java.awt.Color.CYAN);
            }
        }

        WHDevLogger.info(WHStrangeM2Controller.class, "[M2] Wait after M1 elapsed. Bar-only Tri-Tachyon meeting is now available.");
    }

    private void ensureM2ContactIntel(SectorAPI sector, MemoryAPI mem) {
        if (sector == null || mem == null) return;
        if (mem.getBoolean(K_M2_CONTACT_INTEL_ADDED)) return;
        // The added flag stays unset here, so a later call can still add the intel once a market
        // exists.
        if (WHStrangeM2Flow.getTargetMarket() == null) {
            WHDevLogger.warn(WHStrangeM2Controller.class, "[M2] Contact intel not added because target market is missing.");
            return;
        }

        try {
            // The flag is set only after addIntel returns, so a thrown failure leaves it clear for
            // a retry.
            sector.getIntelManager().addIntel(new WHStrangeM2ContactIntel());
            mem.set(K_M2_CONTACT_INTEL_ADDED, true);
            WHDevLogger.info(WHStrangeM2Controller.class, "[M2] Added Tri-Tachyon analyst contact intel.");
        } catch (Throwable t) {
            WHDevLogger.warn(WHStrangeM2Controller.class, "[M2] Failed to add contact intel: " + t.getMessage());
        }
    }

    // ---------------- Stage M2E_MEET_SCIENCE: rendezvous timeout ----------------

    private void handleScienceRendezvousTimeout(SectorAPI sector, MemoryAPI mem, String stage) {
        if (!"M2E_MEET_SCIENCE".equals(stage)) return;

        long deadlineTs = mem.getLong(K_DEADLINE_TS);
        long now = sector.getClock().getTimestamp();

        // Example: with a deadline at timestamp T, any frame whose clock reads T or later fails
        // the mission; a deadline of 0 never expires.
        if (deadlineTs > 0 && now >= deadlineTs) {
            // The fleet is removed before the stage changes; its id is cleared even if no fleet
            // with that id is found.
            despawnScienceFleet(mem);
            mem.set(K_M2_STAGE, "FAILED");
            mem.unset(K_DEADLINE_TS);
            // Clearing the ready flag means the WAIT120 handler would redo market preparation if
            // that stage were ever set again.
            mem.unset(K_READY_BAR);

            CampaignUIAPI ui = sector.getCampaignUI();
            if (ui != null) {
                ui.addMessage(WHText.get("m2.science.rendezvous_failed"),
                        Misc.getNegativeHighlightColor());
            }

            WHDevLogger.info(WHStrangeM2Controller.class, "[M2] Failed by science rendezvous timeout.");
        }
    }

    // ---------------- Stage M2E_DECODER_ANALYSIS: spawn Eidolon ambush once ----------------

    private void handleAnalysisAmbush(MemoryAPI mem, String stage) {
        if (!"M2E_DECODER_ANALYSIS".equals(stage)) return;
        // The in-progress flag and the spawned flag together limit the ambush to one successful
        // spawn per analysis.
        if (!mem.getBoolean(G_ANALYSIS_IN_PROGRESS)) return;
        if (mem.getBoolean(G_EIDOLON_SPAWNED)) return;

        CampaignFleetAPI pf = Global.getSector().getPlayerFleet();
        // The ambush is placed relative to the player fleet, so it waits until the player is in
        // some location.
        if (pf == null || pf.getContainingLocation() == null) return;

        try {
            CampaignFleetAPI spawned = WHEidolonSpawner.spawnMirrorAmbushAt(pf);
            if (spawned != null) {
                mem.set(G_EIDOLON_SPAWNED, true);
                WHDevLogger.info(WHStrangeM2Controller.class, "[M2] Eidolon echo spawned during decoder analysis.");
            } else {
                WHDevLogger.warn(WHStrangeM2Controller.class, "[M2] Eidolon echo spawn returned null.");
            }
        } catch (Throwable t) {
            WHDevLogger.warn(WHStrangeM2Controller.class, "[M2] Eidolon echo spawn failed: " + t.getMessage());
        }
    }

    // ---------------- Stage M2E_DECODER_ANALYSIS: finish analysis -> results stage ----------------

    private void handleAnalysisCompletion(SectorAPI sector, MemoryAPI mem, String stage) {
        if (!"M2E_DECODER_ANALYSIS".equals(stage)) return;
        if (!mem.getBoolean(G_ANALYSIS_IN_PROGRESS)) return;

        long startTs = mem.getLong(G_ANALYSIS_START_TS);
        float days = sector.getClock().getElapsedDaysSince(startTs);
        // Completion waits WHStrangeM2Flow.ANALYSIS_DAYS from the stored analysis start.
        if (days < WHStrangeM2Flow.ANALYSIS_DAYS) return;

        // Clearing in-progress stops both the ambush and the completion handler from acting again.
        mem.unset(G_ANALYSIS_IN_PROGRESS);
        mem.set(G_ANALYSIS_FINISHED, true);
        mem.set(K_M2_STAGE, "M2E_DECODER_ANALYZED");

        stopScienceEscort(mem);

        CampaignUIAPI ui = sector.getCampaignUI();
        if (ui != null) {
            ui.addMessage(WHText.get("m2.analysis.finished"), java.awt.Color.CYAN);
        }

        WHDevLogger.info(WHStrangeM2Controller.class, "[M2] Decoder analysis finished. Science fleet is holding position for result handoff.");
    }

    private void stopScienceEscort(MemoryAPI mem) {
        if (!mem.getBoolean(G_SCI_IS_ESCORTING)) return;

        try {
            String id = mem.getString(K_SCI_FLEET_ID);
            CampaignFleetAPI sci = findFleetById(id);
            if (sci != null) {
                MemoryAPI sciMem = sci.getMemoryWithoutUpdate();
                // Removing aggression and setting both ignore flags keeps the fleet out of fights
                // while it waits.
                sciMem.unset("$cfai_makeAggressive");
                sciMem.set("$cfai_ignoreOtherFleets", true);
                sciMem.set("$cfai_ignoredByOtherFleets", true);
                sci.clearAssignments();
                // A HOLD on itself with Float.MAX_VALUE duration keeps the fleet in place with no
                // practical time limit.
                sci.addAssignment(FleetAssignment.HOLD, sci, Float.MAX_VALUE, WHText.get("m2.science.assignment.holding_results"));
            }
        } catch (Throwable t) {
            WHDevLogger.warn(WHStrangeM2Controller.class, "[M2] Failed to stop science escort: " + t.getMessage());
        }

        // Unset even when the lookup failed or threw, so the escort stop is attempted only once.
        mem.unset(G_SCI_IS_ESCORTING);
    }

    // ---------------- M2E_DECODER_ANALYZED: wait for results delay -> M3 recontact ----------------

    private void handleM3DelayedHandoff(SectorAPI sector, MemoryAPI mem, String stage) {
        if (!"M2E_DECODER_ANALYZED".equals(stage)) return;

        if (mem.getBoolean(G_RECONTACT_TRIGGERED)) return;
        // The handoff starts only after results are retrieved and only if recontact has not
        // already fired.
        if (!mem.getBoolean(G_RESULTS_RETRIEVED)) return;

        // The delay needs both the active flag and a pending decoder id; without both it falls
        // through to the one-time warning.
        if (mem.getBoolean("$wh_m3_resultsDelayActive") && mem.contains("$wh_m3_pendingDecoderId")) {
            if (!mem.contains("$wh_m3_resultsDelayStartTs")) {
                logM3HandoffErrorOnce(mem, "[M2] Result delay is active, but start timestamp is missing.");
                return;
            }

            long startTs = mem.getLong("$wh_m3_resultsDelayStartTs");
            float days = sector.getClock().getElapsedDaysSince(startTs);

            // Delay defaults to 30 days when missing or invalid
            float delayDays = 30f;
            try {
                delayDays = mem.getFloat("$wh_m3_resultsDelayDays");
            } catch (Throwable ignored) {}
            // The negated comparison also catches NaN; a stored -5 or an infinite value both
            // become 30 days.
            if (!(delayDays > 0f) || !Float.isFinite(delayDays)) {
                delayDays = 30f;
            }
            // Example: with a 30-day delay started at day 100, frames before day 130 return here.
            if (days < delayDays) return;

            triggerM3Recontact(sector, mem);
            return;
        }

        // The handoff waits here without firing until the delay keys appear.
        logM3HandoffErrorOnce(mem, "[M2] Result retrieval is done, but the M3 delay or pending decoder id is missing.");
    }

    private void logM3HandoffErrorOnce(MemoryAPI mem, String message) {
        if (mem.getBoolean(G_HANDOFF_ERROR_LOGGED)) return;
        mem.set(G_HANDOFF_ERROR_LOGGED, true);
        WHDevLogger.warn(WHStrangeM2Controller.class, message);
    }

    private void triggerM3Recontact(SectorAPI sector, MemoryAPI mem) {
        // A failure to pick the agent is ignored and does not block the recontact.
        try {WHStrangeCharactersStore.ensureM2AgentPicked(mem);} catch (Throwable ignored) {}
        // Set before the remaining steps, so an exception later in this method, caught in advance,
        // cannot lead to a second trigger.
        mem.set(G_RECONTACT_TRIGGERED, true);

        mem.unset("$wh_m3_resultsDelayActive");
        mem.unset("$wh_m3_resultsDelayStartTs");
        mem.unset("$wh_m3_resultsDelayDays");
        mem.unset(G_HANDOFF_ERROR_LOGGED);

        // Queued before the M2 keys are cleaned up.
        WHStrangeM3Controller.queueRecontact(mem);

        try {
            sector.getIntelManager().addIntel(new WHStrangeM3Intel());
        } catch (Throwable t) {
            WHDevLogger.warn(WHStrangeM2Controller.class, "[M2] Failed to add M3 intel: " + t.getMessage());
        }

        // Clear M2 runtime state once the M3 recontact is queued
        cleanupM2RuntimeKeysForM3(mem);

        // The player message is shown even when adding the M3 intel failed.
        CampaignUIAPI ui = sector.getCampaignUI();
        if (ui != null) {
            ui.addMessage(WHText.get("m3.recontact.message"), java.awt.Color.CYAN);
        }

        WHDevLogger.info(WHStrangeM2Controller.class, "[M2] M3 recontact is now available.");
    }

    // ---------------- Science fleet despawn on request ----------------

    private void handleScienceDespawnRequest(MemoryAPI mem) {
        // The request flag is cleared after the despawn attempt, so each request is processed
        // once.
        if (!mem.getBoolean(K_SCI_DESPAWN_REQ)) return;

        despawnScienceFleet(mem);
        mem.unset(K_SCI_DESPAWN_REQ);

        CampaignUIAPI ui = Global.getSector().getCampaignUI();
        if (ui != null) {
            ui.addMessage(WHText.get("m2.science.departed"), java.awt.Color.GRAY);
        }

        WHDevLogger.info(WHStrangeM2Controller.class, "[M2] Science fleet despawned on request.");
    }

    // ---------------- Helpers ----------------

    private CampaignFleetAPI findFleetById(String id) {
        // A null id yields null without searching.
        if (id == null) return null;

        // The current location is searched first, and the full scan that follows covers it a
        // second time if no match is found there.
        LocationAPI cur = Global.getSector().getCurrentLocation();
        if (cur != null) {
            for (CampaignFleetAPI f : cur.getFleets()) {
                if (id.equals(f.getId())) return f;
            }
        }

        for (LocationAPI loc : Global.getSector().getAllLocations()) {
            for (CampaignFleetAPI f : loc.getFleets()) {
                if (id.equals(f.getId())) return f;
            }
        }

        return null;
    }

    private void despawnScienceFleet(MemoryAPI mem) {
        String id = mem.getString(K_SCI_FLEET_ID);
        // With no stored id there is nothing to despawn and memory is left as it is.
        if (id == null) return;

        CampaignFleetAPI fleet = findFleetById(id);
        if (fleet != null) {
            fleet.despawn();
        }

        // The id is cleared even when no fleet matched, so later calls do nothing.
        mem.unset(K_SCI_FLEET_ID);
    }

    /**
     * Leaves the started flag, stage, ready flag, contact intel flag and recontact flag in place;
     * the stage stays M2E_DECODER_ANALYZED, and the recontact flag keeps the handoff from firing
     * again.
     */
    private void cleanupM2RuntimeKeysForM3(MemoryAPI mem) {
        if (mem == null) return;

        mem.unset(K_M2_START_TS);
        mem.unset(K_DEADLINE_TS);

        mem.unset(K_SCI_FLEET_ID);
        mem.unset(K_SCI_DESPAWN_REQ);

        mem.unset(G_ANALYSIS_START_TS);
        mem.unset(G_ANALYSIS_IN_PROGRESS);
        mem.unset(G_ANALYSIS_FINISHED);
        mem.unset(G_SCI_IS_ESCORTING);
        mem.unset(G_EIDOLON_SPAWNED);
        mem.unset(G_RESULTS_RETRIEVED);

        mem.unset("$wh_m2_decoderCalibrated");
        mem.unset("$wh_m2_calibrationType");
        mem.unset("$wh_m2_needCalibration");
        mem.unset("$wh_m2_calibrationProbeId");

        mem.unset("$wh_m2_bar_asked_who");
        mem.unset("$wh_m2_bar_asked_why");
        mem.unset("$wh_m2_agentAsked_who");
        mem.unset("$wh_m2_agentAsked_why");
        mem.unset("$wh_m2_scienceAsked_who");
        mem.unset("$wh_m2_scienceAsked_why");
        mem.unset("$wh_m2_agentName");

        mem.unset("$wh_m2_targetTtMarketId");
        mem.unset("$wh_m2_agentFleetId");
        mem.unset("$wh_m2_agentSpawned");
    }

    @Override
    public boolean isDone() {
        try {
            MemoryAPI mem = Global.getSector().getMemoryWithoutUpdate();
            if (mem == null) return false;
            String stage = mem.getString(K_M2_STAGE);
            // M2E_DECODER_ANALYZED is not in this list, so the script keeps running after the M3
            // handoff.
            return "FAILED".equals(stage)
                    || "COMPLETE".equals(stage)
                    || "M3_OBJECTIVE".equals(stage);
        } catch (Throwable ignored) {
            // A failure here keeps the script alive rather than removing it.
            return false;
        }
    }

    @Override
    public boolean runWhilePaused() {
        // Clock-based waits and deadlines are checked only while the game is unpaused.
        return false;
    }
}
