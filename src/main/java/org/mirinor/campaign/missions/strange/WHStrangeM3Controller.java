/*
 * Drives the third strange-chain mission each unpaused frame from a stage string kept in sector
 * memory. RECONTACT_READY picks a contact market (the stored one, else the nearest visible market
 * to the player), flags the bar event, marks the market important, adds recontact intel and moves
 * on to CONTACT_READY. BOOTSTRAP, if the started flag is set, points the objective at a fixed
 * station market, adds objective intel and moves to OBJECTIVE_ACTIVE, or sets FAILED if that
 * market is missing. OBJECTIVE_ACTIVE keeps the station commander marked and completes the mission
 * once recordDebriefCompletion has set the done flag. Memory flags track markers and intel so
 * repeated frames do not add them twice.
 */
package org.mirinor.campaign.missions.strange;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.comm.IntelInfoPlugin;
import com.fs.starfarer.api.campaign.comm.IntelManagerAPI;
import com.fs.starfarer.api.campaign.econ.EconomyAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;
import java.util.Iterator;

import org.lwjgl.util.vector.Vector2f;
import org.mirinor.campaign.WHMissionRegistry;
import org.mirinor.dev.WHDevLogger;
import org.mirinor.intel.WHStrangeM3Intel;
import org.mirinor.intel.WHStrangeM3ObjectiveIntel;
import org.mirinor.util.WHText;

public class WHStrangeM3Controller implements EveryFrameScript {

    /**
     * Values stored under K_M3_STAGE. advance acts only on RECONTACT_READY, BOOTSTRAP and
     * OBJECTIVE_ACTIVE; the other stages fall to the default branch and wait for outside code.
     */
    public static final String STAGE_RECONTACT_READY = "RECONTACT_READY";
    public static final String STAGE_CONTACT_READY = "CONTACT_READY";
    public static final String STAGE_BOOTSTRAP = "BOOTSTRAP";
    public static final String STAGE_OBJECTIVE_ACTIVE = "OBJECTIVE_ACTIVE";
    public static final String STAGE_COMPLETE = "COMPLETE";
    public static final String STAGE_FAILED = "FAILED";

    /**
     * Sector-memory keys; the package-private ones are also read or written by other classes in
     * this package.
     */
    static final String K_M3_STAGE = "$wh_m3_stage";
    static final String K_M3_STARTED = "$wh_m3_started";
    static final String K_M3_READY_BAR = "$wh_m3_ready_barAgent";
    static final String K_M3_CONTACT_MARKET = "$wh_m3_contact_marketId";
    private static final String K_M3_OBJ_MARKET = "$wh_m3_objective_marketId";
    static final String K_M3_DEBRIEF_MARKET = "$wh_m3_debrief_marketId";
    private static final String K_M3_DEBRIEF_DONE = "$wh_m3_debrief_done";
    private static final String K_M3_FINAL_DECODER_DELIVERED = "$wh_m3_finalDecoderDelivered";
    private static final String K_M3_INTEL_LIVE = "$wh_m3_objectiveIntelLive";
    private static final String K_M3_CMD_MARKED = "$wh_m3_cmdMarked";

    /**
     * Reason tags for Misc.makeImportant; clearing a marker must pass the same tag that set it.
     */
    private static final String IMPORTANT_REASON_CONTACT = "wh_m3_recontact";
    private static final String IMPORTANT_REASON_OBJECTIVE = "wh_m3_objective";
    private static final String IMPORTANT_REASON_CMD = "wh_m3_commander";

    @Override
    public boolean isDone() {
        // Never reports done, so the script keeps running for the whole campaign and idle stages
        // just hit the default branch.
        return false;
    }

    @Override
    public boolean runWhilePaused() {
        return false;
    }

    @Override
    public void advance(float amount) {
        // When the chain is disabled, nothing is read or changed.
        if (!WHMissionRegistry.isStrangeChainEnabled())
            return;
        try {
            if (Global.getSector() == null)
                return;
            if (Global.getSector().getPlayerFleet() == null)
                return;

            MemoryAPI mem = Global.getSector().getMemoryWithoutUpdate();
            if (mem == null)
                return;

            String stage = mem.getString(K_M3_STAGE);
            if (stage == null)
                return;

            // Outside the stages that involve the station commander, any leftover commander marker
            // is removed. The flag check inside makes this a cheap no-op once it has been cleared.
            if (!STAGE_OBJECTIVE_ACTIVE.equals(stage) && !STAGE_BOOTSTRAP.equals(stage)) {
                clearCommanderMarkedImportant(mem);
            }

            switch (stage) {
                case STAGE_RECONTACT_READY:
                    prepareRecontact(mem);
                    break;
                case STAGE_BOOTSTRAP:
                    bootstrapObjective(mem);
                    break;
                case STAGE_OBJECTIVE_ACTIVE:
                    updateActiveObjective(mem);
                    break;
                default:
                    break;
            }

        } catch (Throwable t) {
            // Errors are logged and swallowed; the stage is unchanged, so the same step runs again
            // next frame.
            WHDevLogger.error(WHStrangeM3Controller.class, "[M3] advance() error", t);
        }
    }

    /**
     * True only while the mission has started, the objective is active, and the debrief has not
     * yet been recorded.
     */
    public static boolean isDebriefAvailable(MemoryAPI memory) {
        return memory != null && memory.getBoolean(K_M3_STARTED)
                && STAGE_OBJECTIVE_ACTIVE.equals(memory.getString(K_M3_STAGE)) && !isDebriefDone(memory);
    }

    public static boolean isDebriefDone(MemoryAPI memory) {
        return memory != null && memory.getBoolean(K_M3_DEBRIEF_DONE);
    }

    public static boolean isFinalDecoderDelivered(MemoryAPI memory) {
        return memory != null && memory.getBoolean(K_M3_FINAL_DECODER_DELIVERED);
    }

    /**
     * Ignored unless the debrief is available, so a second call after completion, or a call in
     * another stage, changes nothing. After it runs, the next advance sees the done flag and
     * completes the mission.
     */
    public static void recordDebriefCompletion(MemoryAPI memory) {
        if (!isDebriefAvailable(memory))
            return;
        memory.set(K_M3_FINAL_DECODER_DELIVERED, true);
        WHStrangeM2Flow.clearPendingDecoder(memory);
        memory.set(K_M3_DEBRIEF_DONE, true);
    }

    private void updateActiveObjective(MemoryAPI mem) {
        ensureCommanderMarkedImportant(mem);
        if (isDebriefDone(mem)) {
            completeMission(mem);
        }
    }

    /**
     * clearRecontactMarker reads the stored contact id, so it must run before that id is unset, or
     * the old market would keep its marker.
     */
    static void queueRecontact(MemoryAPI memory) {
        memory.set(K_M3_STAGE, STAGE_RECONTACT_READY);
        memory.unset(K_M3_READY_BAR);
        clearRecontactMarker(memory);
        memory.unset(K_M3_CONTACT_MARKET);
    }

    private void prepareRecontact(MemoryAPI mem) {
        // Prefer the stored contact market; otherwise use the nearest usable market.
        MarketAPI contact = getMarket(mem.getString(K_M3_CONTACT_MARKET));
        // A stored market that is missing, hidden or has no primary entity is replaced by the
        // nearest usable one.
        if (!isUsableContactMarket(contact)) {
            contact = pickNearestMarketToPlayer();
        }
        // The stage is left at RECONTACT_READY, so this runs and logs again every frame until a
        // market is found.
        if (contact == null) {
            WHDevLogger.warn(WHStrangeM3Controller.class, "[M3] Could not find a valid contact market. Will retry.");
            return;
        }

        // Stored before the stage changes so that later clearRecontactMarker calls can find the
        // market and unmark it.
        mem.set(K_M3_CONTACT_MARKET, contact.getId());

        // Flag the bar event as ready and advance to the contact stage.
        mem.set(K_M3_READY_BAR, true);
        mem.set(K_M3_STAGE, STAGE_CONTACT_READY);

        // Mark the contact location as important and ping intel.
        try {
            if (contact.getPrimaryEntity() != null) {
                Misc.makeImportant(contact.getPrimaryEntity(), IMPORTANT_REASON_CONTACT);
            }
        } catch (Throwable ignored) {
        }

        ensureRecontactIntel();

        try {
            Global.getSector().getCampaignUI().addMessage(
                    WHText.f("m3.controller.recontact_ready_at", contact.getName()),
                    Color.CYAN);
        } catch (Throwable ignored) {
        }

        WHDevLogger.info(WHStrangeM3Controller.class,
                "[M3] Contact bar event prepared at marketId=" + contact.getId() + " (" + contact.getName() + ").");
    }

    private void bootstrapObjective(MemoryAPI mem) {
        // Without the started flag, fall back to the contact stage.
        if (!mem.getBoolean(K_M3_STARTED)) {
            mem.set(K_M3_STAGE, STAGE_CONTACT_READY);
            return;
        }

        // Fixed objective; the same id is also used for the debrief and for finding the commander.
        final String objectiveMarketId = "wh_magec_tt_ftt_station_market";

        // Fixed objective location: Magec Tri-Tachyon Field Test Station.
        MarketAPI target = getMarket(objectiveMarketId);
        // FAILED has no case in advance, so a missing station ends the mission here with no retry.
        if (target == null || target.getPrimaryEntity() == null) {
            WHDevLogger.error(WHStrangeM3Controller.class,
                    "[M3] Magec Field Test Station market not found. id=" + objectiveMarketId, null);
            mem.set(K_M3_STAGE, STAGE_FAILED);
            return;
        }

        // Cleanup / advance.
        clearRecontactMarker(mem);
        mem.unset(K_M3_READY_BAR);
        mem.set(K_M3_DEBRIEF_MARKET, objectiveMarketId);
        mem.set(K_M3_OBJ_MARKET, objectiveMarketId);

        try {
            Misc.makeImportant(target.getPrimaryEntity(), IMPORTANT_REASON_OBJECTIVE);
        } catch (Throwable ignored) {
        }

        ensureObjectiveIntel(mem);

        // The stage is set before marking the commander. If the commander cannot be resolved yet,
        // updateActiveObjective retries on each later frame.
        mem.set(K_M3_STAGE, STAGE_OBJECTIVE_ACTIVE);
        ensureCommanderMarkedImportant(mem);

        try {
            Global.getSector().getCampaignUI().addMessage(
                    WHText.get("m3.controller.new_lead"),
                    Misc.getHighlightColor());
        } catch (Throwable ignored) {
        }

        WHDevLogger.info(WHStrangeM3Controller.class, "[M3] Objective bootstrapped at Magec Field Test Station.");
    }

    /**
     * The live flag guards against adding intel twice. The purge before adding removes any stale
     * objective intel first. On failure the flag is unset and the error logged.
     */
    private void ensureObjectiveIntel(MemoryAPI mem) {
        if (!mem.getBoolean(K_M3_INTEL_LIVE)) {
            purgeObjectiveIntel();
            try {
                Global.getSector().getIntelManager().addIntel(new WHStrangeM3ObjectiveIntel());
                mem.set(K_M3_INTEL_LIVE, true);
            } catch (Throwable t) {
                WHDevLogger.error(WHStrangeM3Controller.class, "[M3] Failed to add WHStrangeM3ObjectiveIntel.", t);
                mem.unset(K_M3_INTEL_LIVE);
            }
        }
    }

    private void completeMission(MemoryAPI mem) {
        // The stage is set first, so completion is not entered again even if a later step throws
        // into advance's catch.
        mem.set(K_M3_STAGE, STAGE_COMPLETE);
        clearCommanderMarkedImportant(mem);
        clearRecontactMarker(mem);

        // Remove important marker from objective.
        try {
            MarketAPI target = getMarket("wh_magec_tt_ftt_station_market");
            if (target != null && target.getPrimaryEntity() != null) {
                Misc.makeUnimportant(target.getPrimaryEntity(), IMPORTANT_REASON_OBJECTIVE);
            }
        } catch (Throwable ignored) {
        }

        mem.unset(K_M3_READY_BAR);
        mem.unset(K_M3_INTEL_LIVE);
        purgeObjectiveIntel();

        try {
            Global.getSector().getCampaignUI().addMessage(
                    WHText.get("m3.controller.complete"),
                    Color.CYAN);
        } catch (Throwable ignored) {
        }

        WHDevLogger.info(WHStrangeM3Controller.class, "[M3] Marked complete.");
    }

    private void ensureRecontactIntel() {
        try {
            IntelManagerAPI im = Global.getSector().getIntelManager();
            // Any existing instance returns early, so this method adds at most one recontact
            // intel.
            for (IntelInfoPlugin intel : im.getIntel(WHStrangeM3Intel.class)) {
                if (intel instanceof WHStrangeM3Intel)
                    return;
            }
            im.addIntel(new WHStrangeM3Intel());
        } catch (Throwable t) {
            WHDevLogger.warn(WHStrangeM3Controller.class, "[M3] Failed to ensure recontact intel: " + t.getMessage());
        }
    }

    private void purgeObjectiveIntel() {
        try {
            IntelManagerAPI im = Global.getSector().getIntelManager();
            // Each removal is guarded on its own, so one failure does not stop the rest from being
            // removed.
            for (IntelInfoPlugin intel : im.getIntel(WHStrangeM3ObjectiveIntel.class)) {
                try {
                    im.removeIntel(intel);
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Static so that the static queueRecontact can call it. With no stored id, getMarket returns
     * null and nothing happens.
     */
    private static void clearRecontactMarker(MemoryAPI mem) {
        if (mem == null)
            return;
        try {
            MarketAPI contact = getMarket(mem.getString(K_M3_CONTACT_MARKET));
            if (contact != null && contact.getPrimaryEntity() != null) {
                Misc.makeUnimportant(contact.getPrimaryEntity(), IMPORTANT_REASON_CONTACT);
            }
        } catch (Throwable ignored) {
        }
    }

    private void ensureCommanderMarkedImportant(MemoryAPI mem) {
        if (mem == null)
            return;
        // The flag is set only after a successful mark. A missing market or commander returns
        // without it, so the next frame tries again.
        if (mem.getBoolean(K_M3_CMD_MARKED))
            return;

        try {
            final String marketId = "wh_magec_tt_ftt_station_market";
            MarketAPI market = getMarket(marketId);
            if (market == null) {
                // Not available yet; retried on a later frame.
                return;
            }

            PersonAPI commander = resolveCommander(market);
            if (commander == null) {
                // Not available yet; retried on a later frame.
                return;
            }

            Misc.makeImportant(commander, IMPORTANT_REASON_CMD);
            mem.set(K_M3_CMD_MARKED, true);

            WHDevLogger.info(WHStrangeM3Controller.class, "[M3] Marked station commander as mission important.");
        } catch (Throwable t) {
            WHDevLogger.error(WHStrangeM3Controller.class, "[M3] ensureCommanderMarkedImportant() error", t);
        }
    }

    private void clearCommanderMarkedImportant(MemoryAPI mem) {
        if (mem == null)
            return;
        // The flag is unset even when the commander cannot be resolved, so a failed clear is not
        // retried.
        if (!mem.getBoolean(K_M3_CMD_MARKED))
            return;

        try {
            MarketAPI market = getMarket("wh_magec_tt_ftt_station_market");
            PersonAPI commander = (market != null) ? resolveCommander(market) : null;
            if (commander != null) {
                Misc.makeUnimportant(commander, IMPORTANT_REASON_CMD);
            }
        } catch (Throwable ignored) {
        }

        mem.unset(K_M3_CMD_MARKED);
        WHDevLogger.info(WHStrangeM3Controller.class, "[M3] Cleared station commander mission important marker.");
    }

    /**
     * Resolution order: market admin; then the saved M2 scientist id, looked up first among the
     * market's people and then among important people; then a recreated M2 scientist. Each step's
     * exceptions are swallowed, and the result can still be null.
     */
    private PersonAPI resolveCommander(MarketAPI market) {
        if (market == null)
            return null;

        // 1) Market admin.
        PersonAPI commander = null;
        try {
            commander = market.getAdmin();
        } catch (Throwable ignored) {
        }
        if (commander != null)
            return commander;

        // 2) Saved M2 scientist id, from market people or important people.
        try {
            String pid = WHStrangeCharactersStore.getSavedPersonId("wh_m2_scientist");
            if (pid != null) {
                for (PersonAPI p : market.getPeopleCopy()) {
                    if (p != null && pid.equals(p.getId())) {
                        return p;
                    }
                }
                if (Global.getSector().getImportantPeople() != null) {
                    commander = Global.getSector().getImportantPeople().getPerson(pid);
                    if (commander != null)
                        return commander;
                }
            }
        } catch (Throwable ignored) {
        }

        // 3) Recreate the M2 scientist as last resort.
        try {
            commander = WHStrangeCharactersStore.getOrRecreateM2Scientist();
        } catch (Throwable ignored) {
        }
        return commander;
    }

    private MarketAPI pickNearestMarketToPlayer() {
        CampaignFleetAPI player = Global.getSector().getPlayerFleet();
        if (player == null)
            return null;

        // Prefers the fleet's hyperspace location and falls back to its own location only if the
        // first is unavailable or throws.
        Vector2f playerHyp = null;
        try {
            playerHyp = player.getLocationInHyperspace();
        } catch (Throwable ignored) {
        }
        if (playerHyp == null) {
            try {
                playerHyp = player.getLocation();
            } catch (Throwable ignored) {
            }
        }
        if (playerHyp == null)
            return null;

        EconomyAPI economy = Global.getSector().getEconomy();
        if (economy == null)
            return null;

        // Linear scan over all markets. The strict less-than keeps the first market on a tie:
        // distances 500, 300, 300 pick the second market.
        MarketAPI best = null;
        float bestDist = Float.MAX_VALUE;

        for (MarketAPI market : economy.getMarketsCopy()) {
            if (!isUsableContactMarket(market))
                continue;
            SectorEntityToken primary = market.getPrimaryEntity();
            if (primary == null)
                continue;

            Vector2f loc = null;
            try {
                loc = primary.getLocationInHyperspace();
            } catch (Throwable ignored) {
            }
            if (loc == null)
                continue;

            float dist = Misc.getDistance(playerHyp, loc);
            if (dist < bestDist) {
                bestDist = dist;
                best = market;
            }
        }

        return best;
    }

    /**
     * Usable means non-null, not hidden and having a primary entity; no other property is checked.
     */
    private boolean isUsableContactMarket(MarketAPI market) {
        if (market == null)
            return false;
        if (market.isHidden())
            return false;
        if (market.getPrimaryEntity() == null)
            return false;
        return true;
    }

    private static MarketAPI getMarket(String marketId) {
        // A null or empty id returns null without touching the economy, and any exception from the
        // lookup also yields null.
        if (marketId == null || marketId.length() <= 0)
            return null;
        try {
            return Global.getSector().getEconomy().getMarket(marketId);
        } catch (Throwable t) {
            return null;
        }
    }
}
