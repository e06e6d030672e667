/*
 * Runs a story mission as campaign intel that is also a per-frame script. startAfterDebris creates
 * one instance in the report stage, writes memory keys onto the New Aurora station commander for
 * conversation rules to read, and posts a start message; commander conversations then call
 * beginInvestigationPhase, retryInvestigation and markSuccess. Each investigation attempt starts
 * an escort controller and an inner proximity watcher, while the intel's own advance counts a day
 * deadline down and restarts a missing escort or watcher. Coming within 1200 units of the debris
 * fires an ambush and restarts the clock for the return; a timeout moves to a retryable failed
 * stage, and only success ends the intel. State is shared through instance fields, sector memory
 * flags and the commander's memory.
 */
package org.mirinor.intel;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.CommDirectoryAPI;
import com.fs.starfarer.api.campaign.CommDirectoryEntryAPI;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.comm.IntelInfoPlugin;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.impl.campaign.intel.BaseIntelPlugin;
import com.fs.starfarer.api.impl.campaign.intel.MessageIntel;
import com.fs.starfarer.api.ui.SectorMapAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.lwjgl.util.vector.Vector2f;
import org.mirinor.campaign.WHMissionRegistry;
import org.mirinor.campaign.ai.WHEscortCommand;
import org.mirinor.dev.WHDevLogger;
import org.mirinor.eidolon.WHEidolonSpawner;
import org.mirinor.util.WHText;

/**
 * WHBlackProjectMissionIntel:
 * - Stage 1: Go to Aoi and report at New Aurora with the Flight Recorder.
 * - Stage 2: Investigate the wreck field within 180 days, with the escort
 *   "wh_bp_escort" following the player.
 *   New Aurora's stationCommander is tagged with $wh_bp_commander, and
 *   $wh_bp_requiresItemId = "wh_uaf_flight_recorder" is set only while the
 *   player has to report, so the Flight Recorder is required only then.
 * - On reaching the debris, WHEidolonSpawner.spawnMirrorAmbushAt(debris)
 *   triggers a mirror ambush.
 */
public class WHBlackProjectMissionIntel extends BaseIntelPlugin implements EveryFrameScript {

    // ===== faction / location ids =====
    public static final String FACTION_UAF = "uaf";
    /**
     * The system is looked up by this name through getStarSystem; if none matches, every New
     * Aurora token stays null and the map target can only be the debris or nothing.
     */
    public static final String SYSTEM_NAME = "Aoi";

    // Planet/station ids
    public static final String NEW_AURORA_PLANET_ID  = "uaf_new_auroria";
    /**
     * When no entity has this id, resolveTargets uses the planet token in its place, so the
     * station and planet fields can point at the same entity.
     */
    public static final String NEW_AURORA_STATION_ID = "uaf_eva_station";

    // Flight Recorder item id
    public static final String FLIGHT_RECORDER_ITEM_ID = "wh_uaf_flight_recorder";

    // Days
    public static final float OUTBOUND_DEADLINE_DAYS = 180f;
    public static final float RETURN_DEADLINE_DAYS = 180f;
    /**
     * Each investigation attempt starts its countdown from this value, and reaching the wreck
     * field resets it to the return value; both are 180 days.
     */
    public static final float DEADLINE_DAYS = RETURN_DEADLINE_DAYS;
    /**
     * Paid only on the first investigation attempt; the payment message shows it cast to an int,
     * 25000.
     */
    private static final float INVESTIGATION_ADVANCE_CREDITS = 25_000f;
    private static final float FINAL_REWARD_CREDITS = 75_000f;
    /**
     * Upper bound on the supplies granted; the real amount is also capped by free cargo space.
     */
    private static final float MAX_SUPPLIES_GRANT = 300f;

    // ===== memory keys / tags =====
    public static final String MEM_ACTIVE               = "$wh_blackproject_active";
    /**
     * Set on a timeout and unset again when an attempt starts, while MEM_ACTIVE is unset on both
     * failure and success.
     */
    public static final String MEM_FAILED               = "$wh_blackproject_failed";
    /** Sector memory: set while the investigation escort ("wh_bp_escort") is running. */
    public static final String MEM_ESCORT               = "$wh_blackproject_escort";
    /** Set when debris fields have been looted. */
    public static final String MEM_DEBRIS_LOOTED = "$WH_debris_looted";

    /** On PERSON: commander at New Aurora tagged as the per-mission key for Flight Recorder requirement. */
    public static final String PMEM_BP_COMMANDER        = "$wh_bp_commander";
    /** On PERSON: key item id required by commander for this mission’s conversation only. */
    public static final String PMEM_BP_REQ_ITEM         = "$wh_bp_requiresItemId";
    /** On PERSON: backlink to this Intel for commander conversations. */
    public static final String PMEM_BP_INTEL_REF        = "$wh_bp_intelRef";
    /** On PERSON: current stage name. */
    public static final String PMEM_BP_STAGE            = "$wh_bp_stage";

    /** Debris token id — fallback resolution if no pointer is given. */
    public static final String DEBRIS_ENTITY_ID         = "wh_black_debris_entity";

    // Ambient UI colors
    private static final Color HL    = new Color(130, 200, 255);
    private static final Color TITLE = new Color(210, 230, 255);

    /**
     * GO_TO_AOI is only the field's starting value, since startAfterDebris sets
     * REPORT_TO_COMMANDER before the intel is added; FAIL_TIMEOUT can lead back to
     * INVESTIGATE_WRECKS through retryInvestigation.
     */
    public enum Stage {
        GO_TO_AOI,                 // player hasn’t arrived at New Aurora yet
        REPORT_TO_COMMANDER,       // waiting for the report to the commander with the flight recorder
        INVESTIGATE_WRECKS,        // escort ON; deadline clock started
        SUCCESS,
        FAIL_TIMEOUT
    }

    // ===== state =====
    private Stage stage = Stage.GO_TO_AOI;
    private SectorEntityToken aoiSystemCenter;    // system center reference
    private SectorEntityToken newAuroraPlanet;
    private SectorEntityToken newAuroraStation;
    /**
     * Holds either the pointer passed to startAfterDebris or the hyperspace entity with
     * DEBRIS_ENTITY_ID; while it is null no watcher is registered and no ambush can fire.
     */
    private SectorEntityToken debrisToken;        // used for proximity watcher + ambush anchor

    /**
     * Set only by onReachWrackField and reset at each attempt; it decides whether the map points
     * at the debris and whether markSuccess may complete.
     */
    private boolean wracksScouted = false;        // Reached the wreck field
    private boolean ambushTriggered = false;
    /**
     * Keeps startWrackWatcher from adding a second watcher; stopWrackWatcher clears it so a new
     * attempt can register a fresh one.
     */
    private boolean watcherRegistered = false;

    private WHEscortCommand escortCmd;
    /**
     * Null until the first investigation attempt, so before then hasTimeLeft is false and the
     * rounded display shows 0.
     */
    private Float daysLeft = null;
    /**
     * Only markSuccess sets this; a timed-out mission keeps it false, so the intel stays listed
     * and can be retried.
     */
    private boolean ended = false;

    /**
     * Returns the first intel of this class that has not ended; a failed mission still counts,
     * since ending happens only on success.
     */
    public static WHBlackProjectMissionIntel findActiveIntel() {
        SectorAPI sector = Global.getSector();
        if (sector == null || sector.getIntelManager() == null) {
            return null;
        }
        for (IntelInfoPlugin item : sector.getIntelManager().getIntel()) {
            if (item instanceof WHBlackProjectMissionIntel intel && !intel.isDone()) {
                return intel;
            }
        }
        return null;
    }

    /**
     * Overload that also receives known wreck tokens; they are ignored and
     * only the debris token is used.
     */
    public static void startAfterDebris(SectorEntityToken debris, List<SectorEntityToken> knownWrecks) {
        startAfterDebris(debris);
    }

    /**
     * Start the Aoi/NewAurora courier leg right after the distress debris cache
     * has been scanned. Safe to call multiple times.
     */
    public static void startAfterDebris(SectorEntityToken debris) {
        try {
            SectorAPI s = Global.getSector();
            if (s == null || s.getIntelManager() == null) return;
            // Because a failed but unended intel is still found here, a repeat call cannot start a
            // second mission while one exists.
            if (findActiveIntel() != null) return; // already running

            WHBlackProjectMissionIntel m = new WHBlackProjectMissionIntel();
            // Resolves the system tokens before anything reads them, since the map target, escort
            // anchor and commander lookups all depend on them.
            m.resolveTargets();

            // Prefer passed pointer; else resolve the debris by id.
            if (debris != null) m.debrisToken = debris; else m.resolveDebrisById();

            // The stage must be set before ensureCommanderContact, which writes the Flight
            // Recorder requirement onto the commander only in this stage.
            m.stage = Stage.REPORT_TO_COMMANDER;
            m.setImportant(true); // Important, accepted immediately
            s.getIntelManager().addIntel(m, true);
            s.getMemoryWithoutUpdate().set(MEM_ACTIVE, true);

            // Mark commander present and apply requirement
            m.ensureCommanderContact();
            m.markCommanderImportant(true);

            // Throw a one-shot message so player sees the system target
            SectorEntityToken pin = m.getPrimaryMapTarget();
            // The start message is only posted when some map target could be resolved; the pin
            // itself is not attached to the message.
            if (pin != null) {
                MessageIntel mi = new MessageIntel(WHText.get("bp.intel.message.start.title"),
                        Misc.getBasePlayerColor());
                mi.addLine(WHText.get("bp.intel.message.start.line"), HL);
                mi.setImportant(true);
                s.getIntelManager().addIntel(mi, false);
            }

            WHDevLogger.info(WHBlackProjectMissionIntel.class,
                    "BlackProject mission started; target is New Aurora.");
        } catch (Throwable t) {
            WHDevLogger.error(WHBlackProjectMissionIntel.class, "Failed to start WHBlackProjectMissionIntel", t);
        }
    }

    /** Conversation gate: is it time for the player to report with the Flight Recorder? */
    public boolean isReportToCommanderStage() {
        return stage == Stage.REPORT_TO_COMMANDER;
    }

    /** Whether the wreck investigation is under way. */
    public boolean isInvestigateStage() {
        return stage == Stage.INVESTIGATE_WRECKS;
    }

    public boolean isWracksScouted() {
        return wracksScouted;
    }

    public boolean hasTimeLeft() {
        return daysLeft != null && daysLeft > 0f;
    }

    /** Whether the final mission report can be delivered. */
    public boolean canReportFindings() {
        // All four must hold: the mission has not ended, the stage is investigation, the debris
        // has been reached, and days remain.
        return !ended
                && isInvestigateStage()
                && isWracksScouted()
                && hasTimeLeft();
    }

    // ===== target resolution =====
    private void resolveTargets() {
        // Leaves every token unchanged when the system is missing, so values resolved earlier
        // survive a failed lookup.
        StarSystemAPI sys = Global.getSector().getStarSystem(SYSTEM_NAME);
        if (sys == null) return;

        aoiSystemCenter = sys.getCenter();
        newAuroraPlanet  = sys.getEntityById(NEW_AURORA_PLANET_ID);
        newAuroraStation = sys.getEntityById(NEW_AURORA_STATION_ID);
        if (newAuroraStation == null && newAuroraPlanet != null) newAuroraStation = newAuroraPlanet;
    }

    /**
     * Only hyperspace is searched by id; when nothing is found there, debrisToken keeps its
     * previous value.
     */
    private void resolveDebrisById() {
        try {
            LocationAPI hyper = Global.getSector().getHyperspace();
            if (hyper != null) {
                SectorEntityToken e = hyper.getEntityById(DEBRIS_ENTITY_ID);
                if (e != null) debrisToken = e;
            }
        } catch (Throwable t) {
            WHDevLogger.warn(WHBlackProjectMissionIntel.class, "resolveDebrisById() failed: " + t);
        }
    }

    // ===== UI / Map =====
    private SectorEntityToken getPrimaryMapTarget() {
        // Ended and terminal stages show no map pin, so FAIL_TIMEOUT has no location even though
        // the intel remains listed.
        if (ended || stage == Stage.SUCCESS || stage == Stage.FAIL_TIMEOUT) {
            return null;
        }
        // While the wreck field is unreached the pin points at the debris, which may be null;
        // after the ambush it switches back to New Aurora for the return leg.
        if (isInvestigateStage() && !wracksScouted) {
            return debrisToken;
        }
        // Fallback order is station, then planet, then the system center.
        if (newAuroraStation != null) return newAuroraStation;
        if (newAuroraPlanet  != null) return newAuroraPlanet;
        return aoiSystemCenter;
    }

    // ===== Commander discovery & tagging =====
    /** Returns the market of the New Aurora planet if available; null otherwise. */
    private MarketAPI getAuroriaMarket() {
        try {
            // Re-resolves the tokens on each call, so commander lookups use the current entities
            // rather than ones cached at start.
            resolveTargets();
            if (newAuroraPlanet == null) return null;
            return newAuroraPlanet.getMarket();
        } catch (Throwable t) {
            WHDevLogger.info(WHBlackProjectMissionIntel.class, "getAuroriaMarket failed: " + t);
            return null;
        }
    }

    private PersonAPI getAuroriaStationCommander() {
        MarketAPI m = getAuroriaMarket();
        if (m == null) return null;

        // Prefer market people list
        for (PersonAPI p : m.getPeopleCopy()) {
            // The first person whose post id is stationCommander wins; the market people list is
            // checked before the comm directory.
            if ("stationCommander".equals(p.getPostId())) return p;
        }
        // Fallback comm directory
        CommDirectoryAPI comm = m.getCommDirectory();
        if (comm != null) {
            for (CommDirectoryEntryAPI e : comm.getEntriesCopy()) {
                // Only person entries are considered, and their data must itself be a PersonAPI
                // with the same post id.
                if (e.getType() == CommDirectoryEntryAPI.EntryType.PERSON) {
                    Object data = e.getEntryData();
                    if (data instanceof PersonAPI p && "stationCommander".equals(p.getPostId())) {
                        return p;
                    }
                }
            }
        }
        return null;
    }

    /** Mark commander as mission-relevant for our conversation options & item gating. */
    private void ensureCommanderContact() {
        try {
            MarketAPI m = getAuroriaMarket();
            if (m == null) {
                WHDevLogger.warn(WHBlackProjectMissionIntel.class, "no market for New Aurora");
                return;
            }
            PersonAPI commander = getAuroriaStationCommander();
            if (commander == null) {
                WHDevLogger.warn(WHBlackProjectMissionIntel.class,
                        "no stationCommander on market " + m.getId());
                return;
            }

            // Writes the keys conversation rules read: the commander flag, the item requirement
            // only in the report stage, a reference back to this intel, and the current stage
            // name.
            commander.getMemoryWithoutUpdate().set(PMEM_BP_COMMANDER, true);
            if (isReportToCommanderStage()) {
                commander.getMemoryWithoutUpdate().set(PMEM_BP_REQ_ITEM, FLIGHT_RECORDER_ITEM_ID);
            } else {
                // Any other stage removes the requirement, so the Flight Recorder is needed only
                // for the report conversation.
                commander.getMemoryWithoutUpdate().unset(PMEM_BP_REQ_ITEM);
            }
            commander.getMemoryWithoutUpdate().set(PMEM_BP_INTEL_REF, this);
            commander.getMemoryWithoutUpdate().set(PMEM_BP_STAGE, stage.name());
        } catch (Throwable t) {
            WHDevLogger.error(WHBlackProjectMissionIntel.class, "ensureCommanderContact failed: " + t, t);
        }
    }

    private void markCommanderImportant(boolean on) {
        try {
            PersonAPI commander = getAuroriaStationCommander();
            if (commander != null) {
                // $missionImportant is set at start and when the ambush fires, and cleared when an
                // investigation attempt begins, so the commander is marked at the points where the
                // player must go back to them.
                if (on) commander.getMemoryWithoutUpdate().set("$missionImportant", true);
                else commander.getMemoryWithoutUpdate().unset("$missionImportant");
            }
        } catch (Throwable ignore) {}
    }

    private void clearCommanderFlag() {
        try {
            PersonAPI commander = getAuroriaStationCommander();
            if (commander != null) {
                // Removes every key written by ensureCommanderContact and markCommanderImportant;
                // a retry writes them again through ensureCommanderContact.
                commander.getMemoryWithoutUpdate().unset(PMEM_BP_COMMANDER);
                commander.getMemoryWithoutUpdate().unset(PMEM_BP_REQ_ITEM);
                commander.getMemoryWithoutUpdate().unset(PMEM_BP_INTEL_REF);
                commander.getMemoryWithoutUpdate().unset(PMEM_BP_STAGE);
                commander.getMemoryWithoutUpdate().unset("$missionImportant");
            }
        } catch (Throwable ignore) {}
    }

    // ===== Intel interface (UI) =====
    @Override
    public void createIntelInfo(TooltipMakerAPI info, ListInfoMode mode) {
        info.addPara(getName(), TITLE, 0f);

        final String aoi = WHText.get("term.aoi");
        final String newAurora = WHText.get("term.new_aurora");
        // Computed once before the switch, though only the investigation branches use it.
        final String days = String.valueOf(getDaysLeftRounded());
        switch (stage) {
            case GO_TO_AOI:
            case REPORT_TO_COMMANDER:
                info.addPara(WHText.get("bp.intel.info.report"), 0f,
                        HL, aoi, newAurora);
                break;
            case INVESTIGATE_WRECKS:
                // Before the ambush the line asks the player to reach the wreck; afterwards the
                // same countdown is shown for the return.
                if (!wracksScouted) {
                    info.addPara(WHText.get("bp.intel.info.return_wreck"), 0f,
                            HL, days);
                } else {
                    info.addPara(WHText.get("bp.intel.info.cache_secured"), 0f,
                            HL, days);
                }
                break;
            case SUCCESS:
                info.addPara(WHText.get("bp.intel.info.complete"), 0f);
                break;
            case FAIL_TIMEOUT:
                info.addPara(WHText.get("bp.intel.info.failed"), Misc.getNegativeHighlightColor(), 0f);
                break;
        }
    }

    @Override
    public void createSmallDescription(TooltipMakerAPI info, float width, float height) {
        final String uafFull = WHText.get("term.united_aurora_federation");
        final String recorder = WHText.get("term.flight_recorder");
        final String newAurora = WHText.get("term.new_aurora");
        final String aoi = WHText.get("term.aoi");
        info.addPara(WHText.get("bp.intel.desc.summary"), 0f,
                HL, uafFull, recorder, newAurora);

        // Docking instructions appear for both pre-investigation stages, matching createIntelInfo,
        // which treats them alike.
        if (stage == Stage.GO_TO_AOI || stage == Stage.REPORT_TO_COMMANDER) {
            info.addSpacer(5f);
            info.addPara(WHText.get("bp.intel.desc.dock"), 0f,
                    HL, newAurora, aoi, recorder);
        }

        if (stage == Stage.INVESTIGATE_WRECKS) {
            info.addSpacer(8f);
            final String days = String.valueOf(getDaysLeftRounded());
            if (!wracksScouted) {
                final String echo = WHText.get("term.echo");
                info.addPara(WHText.get("bp.intel.desc.investigate"), 0f,
                        HL, echo);
                info.addPara(WHText.get("bp.intel.desc.deadline"), 0f,
                        HL, days);
            } else {
                info.addPara(WHText.get("bp.intel.desc.return_cache"), 0f,
                        HL, newAurora, days);
            }
        }
    }

    // ===== Logic called from commander conversations =====

    /** Starts the first investigation attempt once the player has reported to the commander. */
    public void beginInvestigationPhase() {
        // Ignored after the mission ended or outside the report stage, so a repeated conversation
        // option cannot restart the clock or pay the advance twice.
        if (ended || !isReportToCommanderStage()) return;
        startInvestigationAttempt(true);
    }

    /** After a timed-out investigation the commander can resend the player. */
    public boolean canRetryInvestigation() {
        // Retry is open only after a timeout; ended stays false on failure, so this holds until a
        // later success.
        return !ended && stage == Stage.FAIL_TIMEOUT;
    }

    /** Restarts the investigation after a failed attempt. */
    public void retryInvestigation() {
        if (!canRetryInvestigation()) return;
        startInvestigationAttempt(false);
    }

    private void startInvestigationAttempt(boolean firstAttempt) {
        try {
            // Resolves the debris by id if it was never set, so a later attempt can still find the
            // anchor.
            if (debrisToken == null) resolveDebrisById();
            // Stops any leftover watcher and clears watcherRegistered first; otherwise the guard
            // in startWrackWatcher below would skip registering one for this attempt.
            stopWrackWatcher();
            daysLeft = DEADLINE_DAYS;
            stage = Stage.INVESTIGATE_WRECKS;
            wracksScouted = false;
            // Resetting this lets a retry trigger a fresh ambush at the same debris.
            ambushTriggered = false;

            MemoryAPI mem = Global.getSector().getMemoryWithoutUpdate();
            mem.unset(MEM_FAILED);
            mem.set(MEM_ACTIVE, true);

            // The stage has just become INVESTIGATE_WRECKS, so this call removes the Flight
            // Recorder requirement and updates the stage name; it also restores the keys a timeout
            // cleared.
            ensureCommanderContact();
            markCommanderImportant(false);

            startEscort();
            startWrackWatcher();

            // Only the first attempt refuels, grants supplies and pays the advance; retries get
            // none of these.
            if (firstAttempt) {
                resupplyPlayerForInvestigation();
                grantPlayerCredits(INVESTIGATION_ADVANCE_CREDITS,
                        WHText.get("bp.intel.payment.field_advance"));
            }

            setImportant(true);
            sendUpdateIfPlayerHasIntel(this, false);

            MessageIntel mi = new MessageIntel(WHText.f(
                    "bp.intel.message.return_wreck", String.valueOf(getDaysLeftRounded())),
                    Misc.getBasePlayerColor());
            mi.setImportant(true);
            Global.getSector().getIntelManager().addIntel(mi, false);
        } catch (Throwable t) {
            WHDevLogger.error(WHBlackProjectMissionIntel.class,
                    "startInvestigationAttempt failed", t);
        }
    }

    // ===== escort management =====
    private void startEscort() {
        try {
            // Returns early when a controller exists and is not done, so the calls made from
            // advance each frame do not stack escorts.
            if (hasRunningEscort()) {
                WHDevLogger.info(WHBlackProjectMissionIntel.class, "startEscort: escort controller already running");
                return;
            }
            CampaignFleetAPI player = Global.getSector().getPlayerFleet();
            if (player == null) {
                WHDevLogger.warn(WHBlackProjectMissionIntel.class, "startEscort: no player fleet");
                return;
            }

            // Build parameters tuned for mission escorts.
            WHEscortCommand.Params p = new WHEscortCommand.Params();
            p.id = "wh_bp_escort";
            p.factionId = "uaf";
            p.fleetType = "patrolMedium";          // escort sized
            p.fleetPoints = 90f;

            p.rendezvousAround = player;
            p.sbMinDistSys = 1400f;
            p.sbMinDistHyp = 3200f;
            p.sbRetoggleCooldown = 2f;

            p.orbitRadius = 300f;
            p.burnFlatBase = 3f;
            p.burnFlatCatchup = 10f;
            p.useSBInCatchup = true;
            p.allowEB = true;

            p.customName = "UAF Escort Group";
            p.keepTransponderOff = false;

            // May be null when the market cannot be found; the params are passed on regardless.
            p.sourceMarket = getAuroriaMarket();

            // Return anchor: station, else planet, else the player fleet.
            p.returnAnchor = (newAuroraStation != null) ? newAuroraStation
                           : (newAuroraPlanet  != null) ? newAuroraPlanet
                           : player;

            // Start the escort controller.
            escortCmd = WHEscortCommand.startForPlayer(p);

            // Flag for other systems that look for it
            Global.getSector().getMemoryWithoutUpdate().set(MEM_ESCORT, true);
            WHDevLogger.info(WHBlackProjectMissionIntel.class, "Escort started via WHEscortCommand.");
        } catch (Throwable t) {
            WHDevLogger.error(WHBlackProjectMissionIntel.class, "startEscort failed", t);
        }
    }

    private void releaseEscort() {
        // The two steps sit in separate try blocks so the sector flag is cleared even if release
        // throws.
        try {
            if (escortCmd != null) {
                escortCmd.release();
                escortCmd = null;
            }
        } catch (Throwable ignore) {}
        try {
            Global.getSector().getMemoryWithoutUpdate().unset(MEM_ESCORT);
        } catch (Throwable ignore) {}
    }

    private boolean hasRunningEscort() {
        return escortCmd != null && !escortCmd.isDone();
    }

    // ===== debris proximity watcher =====
    private void startWrackWatcher() {
        if (watcherRegistered || debrisToken == null) return;
        // Registered as its own sector script, so it runs each frame apart from this intel's
        // advance.
        Global.getSector().addScript(new WrackProximityWatcher(debrisToken));
        watcherRegistered = true;
    }

    private void stopWrackWatcher() {
        // Marks done every watcher created by this instance, identified through its
        // enclosing-instance reference.
        for (EveryFrameScript script : Global.getSector().getScripts()) {
            if (script instanceof WrackProximityWatcher watcher && watcher.belongsTo(this)) {
                watcher.done = true;
            }
        }
        watcherRegistered = false;
    }

    /** Triggers the ambush once and restarts the clock for the return leg. */
    private void onReachWrackField() {
        // The flag makes the ambush fire once per attempt even if the watcher calls in again.
        if (ambushTriggered || debrisToken == null) return;
        ambushTriggered = true;

        MessageIntel mi = new MessageIntel(WHText.get("bp.intel.message.echo_contacts"),
                Misc.getNegativeHighlightColor());
        mi.setImportant(true);
        Global.getSector().getIntelManager().addIntel(mi, false);

        // The ambush is spawned at the debris token, the same anchor the watcher measured distance
        // to.
        WHEidolonSpawner.spawnMirrorAmbushAt(debrisToken);

        wracksScouted = true;
        // Reaching the field restarts the countdown: with 40 days left on arrival, the player
        // again has 180 days to report back.
        daysLeft = RETURN_DEADLINE_DAYS;
        markCommanderImportant(true);

        MessageIntel back = new MessageIntel(WHText.f(
                "bp.intel.message.cache_secured", String.valueOf(getDaysLeftRounded())),
                Misc.getBasePlayerColor());
        back.setImportant(true);
        Global.getSector().getIntelManager().addIntel(back, false);
        sendUpdateIfPlayerHasIntel(this, false);
    }

    /** Tops up fuel and adds supplies, limited by free cargo space. */
    private void resupplyPlayerForInvestigation() {
        try {
            CampaignFleetAPI player = Global.getSector().getPlayerFleet();
            if (player == null) return;
            CargoAPI cargo = player.getCargo();
            if (cargo == null) return;

            // Tops fuel up to full: with a max of 1000 and 600 aboard, 400 is added; Math.max
            // keeps the amount from going negative.
            float fuelNeeded = Math.max(0f, cargo.getMaxFuel() - cargo.getFuel());
            if (fuelNeeded > 0f) cargo.addFuel(fuelNeeded);

            float freeCargo = Math.max(0f, cargo.getMaxCapacity() - cargo.getSpaceUsed());
            // Supplies are capped by free space: capacity 500 with 350 used leaves 150, so 150 are
            // added instead of 300; a full hold adds nothing, yet the message is still shown.
            float suppliesToAdd = Math.min(MAX_SUPPLIES_GRANT, freeCargo);
            if (suppliesToAdd > 0f) cargo.addSupplies(suppliesToAdd);

            Global.getSector().getCampaignUI()
                    .addMessage(WHText.get("bp.intel.logistics_supplies"), Misc.getBasePlayerColor());
        } catch (Throwable t) {
            WHDevLogger.warn(WHBlackProjectMissionIntel.class, "resupplyPlayerForInvestigation failed: " + t);
        }
    }

    private void grantPlayerCredits(float amount, String reason) {
        try {
            CampaignFleetAPI player = Global.getSector().getPlayerFleet();
            if (player == null || player.getCargo() == null) return;

            player.getCargo().getCredits().add(amount);
            // The float amount is cast to int for the message, so 25000f appears as 25000.
            String amountText = String.valueOf((int) amount);
            Global.getSector().getCampaignUI()
                    .addMessage(WHText.f("bp.intel.payment.transferred", reason, amountText),
                            Misc.getPositiveHighlightColor());
        } catch (Throwable t) {
            WHDevLogger.warn(WHBlackProjectMissionIntel.class, "grantPlayerCredits failed: " + t);
        }
    }

    /**
     * Non-static inner class: isDone reads the outer intel's ended, stage and wracksScouted, so it
     * stops as soon as the mission leaves investigation or the field is reached.
     */
    private class WrackProximityWatcher implements EveryFrameScript {
        private final SectorEntityToken target;
        private boolean done = false;

        private WrackProximityWatcher(SectorEntityToken target) {
            this.target = target;
        }

        private boolean belongsTo(WHBlackProjectMissionIntel intel) {
            // Compares the enclosing instance, letting stopWrackWatcher pick out only this intel's
            // watchers.
            return WHBlackProjectMissionIntel.this == intel;
        }

        @Override
        public boolean isDone() {
            return done
                    || ended
                    || !isInvestigateStage()
                    || wracksScouted;
        }

        @Override public boolean runWhilePaused() { return false; }

        @Override
        public void advance(float amount) {
            if (Global.getSector().isPaused()) return;
            if (isDone()) return;

            if (target == null) { done = true; return; }

            CampaignFleetAPI pf = Global.getSector().getPlayerFleet();
            if (pf == null) return;
            // Distance is checked only when the player fleet and the debris are in the same
            // location object.
            if (pf.getContainingLocation() != target.getContainingLocation()) return;

            Vector2f pl = pf.getLocation();
            Vector2f tl = target.getLocation();
            float dx = pl.x - tl.x, dy = pl.y - tl.y;
            float dist2 = dx*dx + dy*dy;

            // Squared distances avoid a square root: 1200 squared is 1,440,000, so offsets of 800
            // and 800 (1,280,000) trigger, while 900 and 900 (1,620,000, about 1273 units) do not.
            if (dist2 <= (1200f * 1200f)) {
                onReachWrackField();
                done = true;
            }
        }
    }

    private int getDaysLeftRounded() {
        // Rounds to the nearest day and clamps at zero: 12.4 shows 12, -0.3 shows 0, and null
        // shows 0.
        return (daysLeft == null) ? 0 : Math.max(0, Math.round(daysLeft));
    }

    // ===== per-frame logic =====
    @Override public boolean runWhilePaused() { return false; }

    @Override
    public void advance(float amount) {
        // Pausing or an ended mission stops all per-frame work, including the deadline clock.
        if (Global.getSector().isPaused() || ended) return;

        // Safety: if investigating and the escort is missing, restart it.
        if (stage == Stage.INVESTIGATE_WRECKS && !hasRunningEscort()) {
            WHDevLogger.info(WHBlackProjectMissionIntel.class, "advance: escort missing -> startEscort()");
            startEscort();
        }

        // If investigating and not ambushed, make sure watcher exists.
        if (isInvestigateStage() && !wracksScouted && !watcherRegistered) {
            if (debrisToken == null) resolveDebrisById();
            startWrackWatcher();
        }

        // Timers
        if (stage == Stage.INVESTIGATE_WRECKS && daysLeft != null) {
            // The frame's time is converted to campaign days by the sector clock; the clock runs
            // both before and after the ambush, since the stage stays INVESTIGATE_WRECKS.
            float days = Global.getSector().getClock().convertToDays(amount);
            daysLeft -= days;

            // Reaching zero or below moves to FAIL_TIMEOUT, which keeps this branch from running
            // again.
            if (daysLeft <= 0f) onDeadlineFailed();
        }
    }

    private void onDeadlineFailed() {
        // The intel is not ended here, so it stays in the list and canRetryInvestigation becomes
        // true.
        stage = Stage.FAIL_TIMEOUT;
        setImportant(false);

        stopWrackWatcher();
        releaseEscort();
        clearCommanderFlag();

        try {
            MemoryAPI mem = Global.getSector().getMemoryWithoutUpdate();
            mem.unset(MEM_ACTIVE);
            mem.set(MEM_FAILED, true);
            // A missing faction only skips the penalty; otherwise the relation with the player
            // drops by 0.20.
            FactionAPI uaf = Global.getSector().getFaction("uaf");
            if (uaf != null) {
                // Small rep penalty for UAF
                uaf.adjustRelationship("player", -0.20f);
            }
        } catch (Throwable ignore) {}

        sendUpdateIfPlayerHasIntel(this, false);
        Global.getSector().getIntelManager().addIntel(
                new MessageIntel(WHText.get("bp.intel.failed.recalled"),
                        Misc.getNegativeHighlightColor()), false);
    }

    /** Registers the intel as a sector script, as the other mission intel does, so its deadline runs. */
    @Override
    public void reportMadeVisibleToPlayer() {
        super.reportMadeVisibleToPlayer();
        WHMissionRegistry.ensureIntelScriptRegistered(this);
    }

    @Override public boolean isDone() { return ended; }
    @Override public boolean shouldRemoveIntel() { return ended; }

    /** Completes the mission if the findings can be reported. */
    public void markSuccess() {
        // Refused unless canReportFindings holds, so a premature or late report changes nothing.
        if (!canReportFindings()) return;
        stage = Stage.SUCCESS;
        grantPlayerCredits(FINAL_REWARD_CREDITS,
                WHText.get("bp.intel.payment.completion"));
        releaseEscort();
        clearCommanderFlag();
        markCommanderImportant(false);
        try {
            Global.getSector().getMemoryWithoutUpdate().unset(MEM_ACTIVE);
        } catch (Throwable ignore) {}
        // From here isDone and shouldRemoveIntel both return true; the reward and cleanup above
        // run before this.
        ended = true;
        sendUpdateIfPlayerHasIntel(this, false);
        Global.getSector().getIntelManager().addIntel(
                new MessageIntel(WHText.get("bp.intel.completed.message"),
                        Misc.getBasePlayerColor()), false);
    }

    @Override
    public SectorEntityToken getMapLocation(SectorMapAPI map) {
        return getPrimaryMapTarget();
    }

    @Override
    public Set<String> getIntelTags(SectorMapAPI map) {
        LinkedHashSet<String> t = new LinkedHashSet<>();
        // While a timeout awaits retry, the Important and Accepted tags are dropped, leaving only
        // Story and uaf.
        if (!canRetryInvestigation()) {
            t.add("Important");
            t.add("Accepted");
        }
        t.add("Story");
        t.add("uaf");
        return t;
    }

    @Override
    public String getName() {
        return WHText.get("bp.intel.name");
    }

    @Override
    public String getIcon() {
        // Uses the crest of the faction with id uaf as the intel icon.
        return Global.getSector().getFaction("uaf").getCrest();
    }
}
