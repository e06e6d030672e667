/*
 * Carries the second strange mission from its optional bar meeting into the science-rendezvous
 * phase, keeping all progress as string keys in sector memory. prepareTargetMarketForBarEvent
 * picks and marks the nearest Tri-Tachyon market and stores its id. completeBarMeetingAndStartM2E
 * then gives the base decoder, finds or spawns a held science fleet in hyperspace, fixes a
 * deadline, adds intel once, and moves the stage to meeting the science fleet, which also unmarks
 * and forgets that market. Other helpers decide whether probe calibration is offered, map probe
 * entity types to calibration types and decoder item ids, and clear probe markers.
 */
package org.mirinor.campaign.missions.strange;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignClockAPI;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CampaignUIAPI;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.CargoStackAPI;
import com.fs.starfarer.api.campaign.FleetAssignment;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.SpecialItemData;
import com.fs.starfarer.api.campaign.econ.EconomyAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.impl.campaign.fleets.FleetFactoryV3;
import com.fs.starfarer.api.impl.campaign.fleets.FleetParamsV3;
import com.fs.starfarer.api.util.Misc;

import java.util.Calendar;
import java.util.List;
import java.util.Random;

import org.lwjgl.util.vector.Vector2f;
import org.mirinor.campaign.terrain.WHStrangeHyperspace;
import org.mirinor.dev.WHDevLogger;
import org.mirinor.intel.WHStrangeM2TriTachyonIntel;
import org.mirinor.util.WHText;

public final class WHStrangeM2Flow {

    // ==================================================
    // Stages
    // ==================================================

    public static final String STAGE_WAIT120 = "WAIT120";
    /**
     * The four M2E stage values are the ones that make completeBarMeetingAndStartM2E return early
     * without redoing any work.
     */
    public static final String STAGE_M2E_MEET_SCIENCE = "M2E_MEET_SCIENCE";
    public static final String STAGE_M2E_SCIENCE_CONTACTED = "M2E_SCIENCE_CONTACTED";
    public static final String STAGE_M2E_DECODER_ANALYSIS = "M2E_DECODER_ANALYSIS";
    public static final String STAGE_M2E_DECODER_ANALYZED = "M2E_DECODER_ANALYZED";

    // ==================================================
    // M2/M3 keys
    // ==================================================

    static final float ANALYSIS_DAYS = 4f;

    // Decoder items
    static final String ITEM_DECODER = "wh_strange_decoder";
    /**
     * Also the id returned by decoderIdForCalibration for a null or unrecognised calibration type.
     */
    static final String ITEM_DECODER_CAL = "wh_strange_decoder_calibrated";

    // M3 results delay
    static final String G_RESULTS_DELAY_ACTIVE = "$wh_m3_resultsDelayActive";
    static final String G_RESULTS_DELAY_START_TS = "$wh_m3_resultsDelayStartTs";
    static final String G_RESULTS_DELAY_DAYS = "$wh_m3_resultsDelayDays";
    /**
     * When this holds a non-empty id, getFinalDecoderId returns it before looking at the
     * calibration type; clearPendingDecoder removes it.
     */
    static final String G_PENDING_DECODER_ID = "$wh_m3_pendingDecoderId";

    // MISSION-LOCAL (bar target only; fine to be mission-local)
    private static final String K_READY_BAR = "$wh_m2_ready_barAgent";
    /**
     * Both keys are removed when the rendezvous stage is entered.
     */
    private static final String K_M2_CONTACT_INTEL_ADDED = "$wh_m2_contactIntelAdded";
    /**
     * Holds only the market id string; getTargetMarket resolves it through the economy on each
     * call.
     */
    private static final String K_TT_MARKET = "$wh_m2_targetTtMarketId";

    // OUTCOME
    static final String K_STAGE = "$wh_m2_stage";
    /**
     * Read by getFinalDecoderId and passed to decoderIdForCalibration when no pending decoder id
     * is set.
     */
    static final String G_DECODER_CALIBRATED = "$wh_m2_decoderCalibrated";
    static final String G_CALIBRATION_TYPE = "$wh_m2_calibrationType";

    // GLOBAL (cross-mission "need calibration" flag)
    static final String G_NEED_CALIBRATION_FLAG = "$wh_m2_needCalibration";

    // Probe calibration
    static final String K_CALIB_PROBE_ID = "$wh_m2_calibrationProbeId";
    /**
     * The first key is the importance marker id on a probe, the second a flag in the probe's own
     * memory; clearProbeMarker removes both.
     */
    static final String MK_PROBE_IMPORTANT = "wh_m2_probe_marker";
    static final String L_PROBE_CALIB_FLAG = "$wh_strange_probe_calibration";

    // M2E
    private static final float SCIENCE_TIMER_DAYS = 240f;
    /**
     * Stored as a campaign clock timestamp; an existing value is reused, so repeating the bar
     * completion never extends the 240-day window.
     */
    private static final String K_DEADLINE = "$wh_m2_deadlineTimestamp";
    /**
     * Looked up with findFleetById, which scans every location, so the fleet is found wherever it
     * has moved.
     */
    private static final String K_SCI_FLEET = "$wh_m2_scienceFleetId";
    /**
     * Set in the fleet's own memory at spawn time and read back by isScienceFleet.
     */
    private static final String K_SCIENCE_FLEET_MARKER = "$wh_tt_scienceFleet";

    /**
     * The same marker id must be used for makeImportant during preparation and makeUnimportant
     * during cleanup, or the marker stays on the market.
     */
    private static final String MK_TT_MARKET = "wh_m2_tt_agent_market";
    private static final String MK_SCIENCE = "wh_m2_science_meet";
    /**
     * These two and the decoder-given flag are all set to true together in enterScienceRendezvous.
     */
    private static final String K_M2_COMPLETED = "$wh_m2_completed";

    private static final String K_M2E_STARTED = "$wh_m2e_started";
    private static final String K_DECODER_GIVEN = "$wh_m2_decoderGiven";

    // Makes the M2E intel add idempotent
    private static final String K_SCI_INTEL_ADDED = "$wh_m2e_scienceIntelAdded";

    /**
     * Only static methods; no instances are made.
     */
    private WHStrangeM2Flow() {}

    // ==================================================
    // Marker check for the M2E science fleet
    // ==================================================

    public static boolean isScienceFleet(CampaignFleetAPI fleet) {
        // The fleet itself must be non-null; only its memory is null-checked.
        MemoryAPI mem = fleet.getMemoryWithoutUpdate();
        return mem != null && mem.getBoolean(K_SCIENCE_FLEET_MARKER);
    }

    // Probe calibration is available if M2E needs it, or if the player has any base decoder.
    public static boolean shouldOfferProbeCalibration(SectorAPI sector) {
        if (sector == null) return false;
        try {
            MemoryAPI mem = sector.getMemoryWithoutUpdate();
            // The global flag is checked first; if reading it throws, the check falls through to
            // the cargo test instead of failing.
            if (mem != null && mem.getBoolean(G_NEED_CALIBRATION_FLAG)) return true;
        } catch (RuntimeException ignored) {
        }

        try {
            CampaignFleetAPI pf = sector.getPlayerFleet();
            CargoAPI cargo = pf != null ? pf.getCargo() : null;
            // Only the base decoder counts; any positive quantity qualifies, and a missing fleet
            // or cargo gives 0 and so false.
            return getBaseDecoderQuantity(cargo) > 0f;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * A null cargo counts as zero; the lookup uses the base decoder id with null extra data.
     */
    static float getBaseDecoderQuantity(CargoAPI cargo) {
        if (cargo == null) return 0f;
        return cargo.getQuantity(
                CargoAPI.CargoItemType.SPECIAL,
                new SpecialItemData(ITEM_DECODER, null)
        );
    }

    /**
     * @return "pulse", "void", or null for generic calibration probes.
     */
    static String getCalibrationType(String entityType) {
        // Returning null means a generic probe, which decoderIdForCalibration turns into
        // ITEM_DECODER_CAL.
        if ("wh_pulse_probe".equals(entityType)) return "pulse";
        if ("wh_void_probe".equals(entityType)) return "void";
        return null;
    }

    /**
     * For example, "void" gives wh_strange_decoder_void, while null or any unknown string such as
     * "x" gives ITEM_DECODER_CAL.
     */
    static String decoderIdForCalibration(String calibrationType) {
        if (calibrationType == null) return ITEM_DECODER_CAL;
        switch (calibrationType) {
            case "pulse": return "wh_strange_decoder_pulse";
            case "void": return "wh_strange_decoder_void";
            case "hyper": return "wh_strange_decoder_hyper";
            default: return ITEM_DECODER_CAL;
        }
    }

    /**
     * mem must be non-null. An empty pending string counts as absent, so the id then comes from
     * the stored calibration type.
     */
    public static String getFinalDecoderId(MemoryAPI mem) {
        // A pending decoder id takes precedence
        String pending = mem.getString(G_PENDING_DECODER_ID);
        if (pending != null && !pending.isEmpty()) return pending;

        // fallback: based on current calibration type
        return decoderIdForCalibration(mem.getString(G_CALIBRATION_TYPE));
    }

    public static void clearPendingDecoder(MemoryAPI mem) {
        mem.unset(G_PENDING_DECODER_ID);
    }

    /**
     * Clears the cached probe, found by id in hyperspace, and the probe just used. The cached
     * lookup is skipped when both share an id, so one probe is not cleared twice; for cached "p1"
     * and used "p2", both are cleared. The cached id key is removed last in every case.
     */
    static void clearCalibrationProbe(SectorAPI sector, MemoryAPI mem, SectorEntityToken usedProbe) {
        String cachedProbeId = mem.getString(K_CALIB_PROBE_ID);
        if (cachedProbeId != null && !cachedProbeId.isEmpty()) {
            if (usedProbe == null || !cachedProbeId.equals(usedProbe.getId())) {
                try {
                    LocationAPI hyper = sector.getHyperspace();
                    if (hyper != null) clearProbeMarker(hyper.getEntityById(cachedProbeId));
                } catch (RuntimeException ignored) {}
            }
        }
        clearProbeMarker(usedProbe);
        mem.unset(K_CALIB_PROBE_ID);
    }

    private static void clearProbeMarker(SectorEntityToken probe) {
        if (probe == null) return;
        // Each step has its own catch so a failing unmark still lets the memory flag be removed.
        try { Misc.makeUnimportant(probe, MK_PROBE_IMPORTANT); } catch (Throwable ignored) {}
        try { probe.getMemoryWithoutUpdate().unset(L_PROBE_CALIB_FLAG); } catch (Throwable ignored) {}
    }

    // ==================================================
    // BAR: prepare target TT market (not started yet)
    // ==================================================

    public static boolean prepareTargetMarketForBarEvent() {
        SectorAPI sector = Global.getSector();
        if (sector == null) return false;

        MemoryAPI mem = sector.getMemoryWithoutUpdate();
        if (mem == null) return false;

        // A stored id that still resolves is reused; a new market is searched for and stored only
        // when none resolves.
        MarketAPI ttMarket = getTargetMarket(mem);

        if (ttMarket == null) {
            ttMarket = findBestTtMarket();
            if (ttMarket != null) {
                mem.set(K_TT_MARKET, ttMarket.getId());
            }
        }

        if (ttMarket == null) {
            WHDevLogger.warn(WHStrangeM2Flow.class,
                    "[M2] Could not prepare target market. No Tri-Tachyon market found."
            );
            return false;
        }

        // The marker is reapplied on every call, including when the stored market is reused.
        try {
            if (ttMarket.getPrimaryEntity() != null) {
                Misc.makeImportant(ttMarket.getPrimaryEntity(), MK_TT_MARKET);
            }
        } catch (Throwable ignored) {}

        WHDevLogger.info(WHStrangeM2Flow.class,
                "[M2] Target market prepared: " + ttMarket.getId()
        );

        return true;
    }

    /**
     * Public wrapper that resolves the stored target market id from sector memory, returning null
     * when the sector, its memory or the id is missing.
     */
    public static MarketAPI getTargetMarket() {
        SectorAPI sector = Global.getSector();
        if (sector == null) return null;

        MemoryAPI mem = sector.getMemoryWithoutUpdate();
        if (mem == null) return null;

        return getTargetMarket(mem);
    }

    // ==================================================
    // BAR: start M2E after optional bar event
    // ==================================================

    public static boolean completeBarMeetingAndStartM2E(InteractionDialogAPI dialog) {
        SectorAPI sector = Global.getSector();
        if (sector == null) return false;

        MemoryAPI mem = sector.getMemoryWithoutUpdate();
        if (mem == null) return false;

        // Returning true here makes the call idempotent once any M2E stage is set.
        String stage = mem.getString(K_STAGE);
        if (STAGE_M2E_MEET_SCIENCE.equals(stage)
                || STAGE_M2E_SCIENCE_CONTACTED.equals(stage)
                || STAGE_M2E_DECODER_ANALYSIS.equals(stage)
                || STAGE_M2E_DECODER_ANALYZED.equals(stage)) {

            WHDevLogger.info(WHStrangeM2Flow.class,
                    "[M2] Bar completion ignored. M2E is already active."
            );
            return true;
        }

        // The decoder is given before anything else; if that fails the method stops with no fleet
        // spawned and no stage change.
        boolean ok = ensureDecoderInCargo();

        if (!ok) {
            WHDevLogger.warn(WHStrangeM2Flow.class,
                    "[M2] Could not add Strange Decoder to player cargo."
            );
            return false;
        }

        // Reusing a fleet by stored id means a retried call after a later failure does not spawn a
        // second science fleet.
        CampaignFleetAPI scienceFleet = findFleetById(mem.getString(K_SCI_FLEET));

        if (scienceFleet == null) {
            scienceFleet = spawnScienceFleet(mem);
        }

        if (scienceFleet == null) {
            WHDevLogger.warn(WHStrangeM2Flow.class,
                    "[M2] Could not spawn M2E science fleet."
            );
            return false;
        }

        long deadline;

        if (mem.contains(K_DEADLINE)) {
            deadline = mem.getLong(K_DEADLINE);
        } else {
            deadline = createFutureTimestampDays(SCIENCE_TIMER_DAYS);
        }
        mem.set(K_DEADLINE, deadline);

        // Intel failure is only logged inside ensureScienceIntel and does not stop the stage
        // change.
        ensureScienceIntel(sector, mem, scienceFleet, deadline);

        // Flags and stage change come last, so any earlier false return leaves the stage unchanged
        // and the bar completion can be tried again.
        enterScienceRendezvous(mem);

        CampaignUIAPI ui = sector.getCampaignUI();
        if (ui != null) {
            ui.addMessage(
                    WHText.get("m2.flow.coordinates_received"),
                    Misc.getHighlightColor()
            );
        }

        WHDevLogger.info(
                WHStrangeM2Flow.class,
                "[M2] Completed. M2E started with science fleet id=" + scienceFleet.getId()
        );

        return true;
    }

    private static void ensureScienceIntel(
            SectorAPI sector,
            MemoryAPI mem,
            CampaignFleetAPI scienceFleet,
            long deadline
    ) {
        // Avoid duplicate intel every time bar is revisited
        if (!mem.getBoolean(K_SCI_INTEL_ADDED)) {
            // The added flag is set only after addIntel succeeds; a throw leaves it unset so the
            // next call tries again.
            try {
                sector.getIntelManager().addIntel(
                        new WHStrangeM2TriTachyonIntel(scienceFleet.getId(), deadline)
                );
                mem.set(K_SCI_INTEL_ADDED, true);
            } catch (Throwable t) {
                WHDevLogger.warn(WHStrangeM2Flow.class,
                        "[M2] Failed to add M2E intel: " + t.getMessage());
            }
        }
    }

    /**
     * Performs only stage/flag transitions and clears the target market marker.
     */
    private static void enterScienceRendezvous(MemoryAPI mem) {
        mem.set(K_M2_COMPLETED, true);
        mem.set(K_M2E_STARTED, true);
        mem.set(K_DECODER_GIVEN, true);
        mem.set(K_STAGE, STAGE_M2E_MEET_SCIENCE);

        mem.unset(K_READY_BAR);
        mem.unset(K_M2_CONTACT_INTEL_ADDED);

        // Unmarks the market and also removes K_TT_MARKET, so a later preparation picks a market
        // afresh.
        cleanupTargetMarketMarker(mem);
    }

    // ==================================================
    // Utilities
    // ==================================================

    private static MarketAPI getTargetMarket(MemoryAPI mem) {
        if (mem == null) return null;

        String id = mem.getString(K_TT_MARKET);
        // A null or empty id yields null without touching the economy.
        if (id == null || id.length() <= 0) return null;

        EconomyAPI economy = Global.getSector().getEconomy();
        if (economy == null) return null;

        return economy.getMarket(id);
    }

    /**
     * Selects the nearest Tri-Tachyon market in hyperspace to the player.
     *
     * Preferred order:
     *
     * 1. Tri-Tachyon, open market, and military access.
     * 2. Tri-Tachyon and open market.
     * 3. Any Tri-Tachyon market as fallback.
     *
     *
     * Distance is calculated using the player's current hyperspace location
     * against each market's primary entity location in hyperspace.
     */
    private static MarketAPI findBestTtMarket() {
        // One pass keeps three running minima, one per preference tier. For example, market A at
        // 500 with only an open market, B at 900 with an open market and a military base, and C at
        // 200 with neither: suitable is B, open is A, fallback is C, and B is returned. If the
        // player location is unknown, every distance is Float.MAX_VALUE, which never beats the
        // starting minimum, so null is returned.
        EconomyAPI economy = Global.getSector().getEconomy();
        if (economy == null) return null;

        Vector2f playerLocation = getPlayerHyperspaceLocation();

        MarketAPI bestSuitable = null;
        float bestSuitableDistance = Float.MAX_VALUE;

        MarketAPI bestOpenMarket = null;
        float bestOpenDistance = Float.MAX_VALUE;

        MarketAPI bestFallback = null;
        float bestFallbackDistance = Float.MAX_VALUE;

        for (MarketAPI market : economy.getMarketsCopy()) {
            if (market == null) continue;

            // Hidden markets, markets of other factions and markets without a primary entity are
            // skipped before any distance is computed.
            if (market.isHidden()) continue;
            if (!"tritachyon".equals(market.getFactionId())) continue;
            if (market.getPrimaryEntity() == null) continue;

            Vector2f marketLocation = getMarketHyperspaceLocation(market);
            if (marketLocation == null) continue;

            float distance = getDistanceSafe(playerLocation, marketLocation);

            boolean hasOpenMarket = market.hasSubmarket("open_market");

            // Suitable bar event requires the open market and military access.
            boolean hasMilitaryAccess =
                    market.hasIndustry("highcommand") ||
                            market.hasIndustry("militarybase");

            // Comparisons are strict, so among equal distances the first market seen keeps its
            // tier.
            if (hasOpenMarket && hasMilitaryAccess && distance < bestSuitableDistance) {
                bestSuitable = market;
                bestSuitableDistance = distance;
            }

            // Second choice: nearest Tri-Tachyon market with an open market.
            if (hasOpenMarket && distance < bestOpenDistance) {
                bestOpenMarket = market;
                bestOpenDistance = distance;
            }

            // Every remaining Tri-Tachyon market competes for the fallback tier, whatever its
            // submarkets or industries.
            if (distance < bestFallbackDistance) {
                bestFallback = market;
                bestFallbackDistance = distance;
            }
        }

        if (bestSuitable != null) {
            WHDevLogger.info(
                    WHStrangeM2Flow.class,
                    "[M2] Selected nearest suitable Tri-Tachyon military market: "
                            + bestSuitable.getId()
                            + " dist="
                            + (int) bestSuitableDistance
            );

            return bestSuitable;
        }

        if (bestOpenMarket != null) {
            WHDevLogger.info(
                    WHStrangeM2Flow.class,
                    "[M2] Selected nearest open Tri-Tachyon market: "
                            + bestOpenMarket.getId()
                            + " dist="
                            + (int) bestOpenDistance
            );

            return bestOpenMarket;
        }

        if (bestFallback != null) {
            WHDevLogger.info(
                    WHStrangeM2Flow.class,
                    "[M2] Selected nearest fallback Tri-Tachyon market: "
                            + bestFallback.getId()
                            + " dist="
                            + (int) bestFallbackDistance
            );

            return bestFallback;
        }

        return null;
    }

    /**
     * Prefers the hyperspace position and falls back to the in-location position; anything thrown
     * gives null.
     */
    private static Vector2f getPlayerHyperspaceLocation() {
        try {
            CampaignFleetAPI playerFleet = Global.getSector().getPlayerFleet();
            if (playerFleet == null) return null;

            Vector2f location = playerFleet.getLocationInHyperspace();
            if (location != null) return location;

            return playerFleet.getLocation();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Same order as for the player: hyperspace position first, then the entity's own location,
     * each attempt guarded separately.
     */
    private static Vector2f getMarketHyperspaceLocation(MarketAPI market) {
        if (market == null || market.getPrimaryEntity() == null) return null;

        try {
            Vector2f location = market.getPrimaryEntity().getLocationInHyperspace();
            if (location != null) return location;
        } catch (Throwable ignored) {
        }

        try {
            return market.getPrimaryEntity().getLocation();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Euclidean distance; a null point gives Float.MAX_VALUE so that candidate cannot win. For
     * (0,0) and (3,4) the result is 5.
     */
    private static float getDistanceSafe(Vector2f a, Vector2f b) {
        if (a == null || b == null) return Float.MAX_VALUE;

        float dx = a.x - b.x;
        float dy = a.y - b.y;

        return (float) Math.sqrt((dx * dx) + (dy * dy));
    }

    /**
     * Works when no market is stored; the key is unset in either case.
     */
    private static void cleanupTargetMarketMarker(MemoryAPI mem) {
        MarketAPI ttMarket = getTargetMarket(mem);
        if (ttMarket != null) {
            try {
                if (ttMarket.getPrimaryEntity() != null) {
                    Misc.makeUnimportant(ttMarket.getPrimaryEntity(), MK_TT_MARKET);
                }
            } catch (Throwable ignored) {}
        }
        mem.unset(K_TT_MARKET);
    }

    /**
     * Adds exactly one decoder only when no positive stack of it exists, so repeated calls do not
     * pile up copies.
     */
    private static boolean ensureDecoderInCargo() {
        CampaignFleetAPI playerFleet = Global.getSector().getPlayerFleet();
        if (playerFleet == null || playerFleet.getCargo() == null) return false;

        CargoAPI cargo = playerFleet.getCargo();
        if (hasSpecial(cargo, ITEM_DECODER)) return true;

        try {
            cargo.addSpecial(new SpecialItemData(ITEM_DECODER, null), 1f);
            return true;
        } catch (Throwable t) {
            WHDevLogger.warn(WHStrangeM2Flow.class, "[M2] Could not add decoder: " + t.getMessage());
            return false;
        }
    }

    private static boolean hasSpecial(CargoAPI cargo, String specialId) {
        if (cargo == null || specialId == null) return false;

        // Matches any special stack with this id regardless of its extra data, as long as its size
        // is above zero.
        for (CargoStackAPI stack : cargo.getStacksCopy()) {
            if (!stack.isSpecialStack()) continue;

            SpecialItemData data = stack.getSpecialDataIfSpecial();
            if (data != null && specialId.equals(data.getId()) && stack.getSize() > 0f) {
                return true;
            }
        }

        return false;
    }

    private static CampaignFleetAPI spawnScienceFleet(MemoryAPI mem) {
        LocationAPI hyper = Global.getSector().getHyperspace();
        if (hyper == null) return null;

        // The spawn point is found before the fleet is created.
        Vector2f spawn = findScienceSpawnPoint();

        FleetParamsV3 p = new FleetParamsV3(
                null,
                null,
                "tritachyon",
                1f,
                "patrolMedium",
                80f,
                0f,
                0f,
                0f,
                0f,
                0f,
                0f
        );

        CampaignFleetAPI fleet = FleetFactoryV3.createFleet(p);
        if (fleet == null) return null;

        fleet.setName("Tri-Tachyon Research Flotilla");
        fleet.setFaction("tritachyon", true);
        fleet.setNoAutoDespawn(true);
        fleet.setTransponderOn(true);

        fleet.clearAssignments();
        // A HOLD assignment targeting the fleet itself with a Float.MAX_VALUE duration keeps it at
        // its spawn point.
        fleet.addAssignment(
                FleetAssignment.HOLD,
                fleet,
                Float.MAX_VALUE,
                "holding near the Strange filaments"
        );

        MemoryAPI fm = fleet.getMemoryWithoutUpdate();
        fm.set("$noRepImpact", true);
        fm.set("$cfai_makeAllowDisengage", true);
        fm.set("$cfai_makeNonHostile", true);
        fm.set("$cfai_ignoreOtherFleets", true);
        fm.set("$cfai_ignoredByOtherFleets", true);

        // Marks the fleet as the M2E science fleet.
        fm.set(K_SCIENCE_FLEET_MARKER, true);

        // The fleet is added to hyperspace before its position is set.
        hyper.addEntity(fleet);
        fleet.setLocation(spawn.x, spawn.y);

        try {
            Misc.makeImportant(fleet, MK_SCIENCE);
        } catch (Throwable ignored) {}

        // The id is stored only after creation succeeds, so a null fleet leaves no stale id for
        // findFleetById.
        mem.set(K_SCI_FLEET, fleet.getId());

        WHDevLogger.info(WHStrangeM2Flow.class,
                "[M2E] Science fleet spawned at "
                        + (int) spawn.x + "," + (int) spawn.y
                        + " id=" + fleet.getId()
        );

        return fleet;
    }

    private static Vector2f findScienceSpawnPoint() {
        WHStrangeHyperspace mgr = null;

        try {
            // The strange terrain manager is looked up from persistent data; a missing or
            // wrong-typed entry skips to the player fallback.
            Object o = Global.getSector().getPersistentData().get("wh_strange_mgr");
            if (o instanceof WHStrangeHyperspace) mgr = (WHStrangeHyperspace) o;
        } catch (Throwable ignored) {}

        if (mgr != null) {
            List<Vector2f> tiles = mgr.getStrangeTileLocations();
            if (tiles != null && !tiles.isEmpty()) {
                Vector2f center = tiles.get(new Random().nextInt(tiles.size()));
                // Picks one random tile as centre and tries 48 points at radius 1100 to 2200 from
                // it, keeping the first at least 900 from every tile.
                Vector2f ok = findClearNearStrange(center, tiles, 900f, 1100f, 2200f, 48);
                if (ok != null) return ok;
            }
        }

        CampaignFleetAPI player = Global.getSector().getPlayerFleet();
        if (player != null) {
            // Fixed offset from the player's location in hyperspace. A player at (1000, 2000) there
            // gives (2800, 2900).
            Vector2f p = new Vector2f(player.getLocationInHyperspace());
            p.x += 1800f;
            p.y += 900f;

            WHDevLogger.warn(WHStrangeM2Flow.class, "[M2E] Using fallback science fleet spawn near player.");
            return p;
        }

        WHDevLogger.warn(WHStrangeM2Flow.class, "[M2E] Using fallback science fleet spawn at hyperspace origin.");
        return new Vector2f(0f, 0f);
    }

    private static Vector2f findClearNearStrange(
            Vector2f center,
            List<Vector2f> tiles,
            float minDistFromStrange,
            float rMin,
            float rMax,
            int attempts
    ) {
        // Squared distances avoid a square root per tile; 900 becomes 810000.
        float minDist2 = minDistFromStrange * minDistFromStrange;

        for (int i = 0; i < attempts; i++) {
            // Radius and angle in degrees are drawn uniformly and independently on each attempt;
            // null after all attempts lets the caller fall back.
            float r = randRange(rMin, rMax);
            float a = randRange(0f, 360f);
            Vector2f cand = polarAdd(center, r, a);

            if (isFarFromAllTiles(cand, tiles, minDist2)) return cand;
        }

        return null;
    }

    /**
     * Rejects a point as soon as any tile is closer than the limit; an empty list accepts every
     * point.
     */
    private static boolean isFarFromAllTiles(Vector2f pos, List<Vector2f> tiles, float minDist2) {
        for (Vector2f t : tiles) {
            float dx = pos.x - t.x;
            float dy = pos.y - t.y;
            if (dx * dx + dy * dy < minDist2) return false;
        }

        return true;
    }

    /**
     * Angle is in degrees from the positive x axis; centre (100,100), radius 1000 and angle 90
     * give about (100, 1100).
     */
    private static Vector2f polarAdd(Vector2f center, float radius, float angleDeg) {
        double rad = Math.toRadians(angleDeg);

        return new Vector2f(
                center.x + (float) Math.cos(rad) * radius,
                center.y + (float) Math.sin(rad) * radius
        );
    }

    private static float randRange(float min, float max) {
        // Math.random lies in [0, 1), so the result lies in [min, max).
        return min + (float) Math.random() * (max - min);
    }

    /**
     * Linear scan of every fleet in every location; a null or empty id, no match, or any throw
     * gives null.
     */
    private static CampaignFleetAPI findFleetById(String id) {
        if (id == null || id.length() <= 0) return null;

        try {
            for (LocationAPI loc : Global.getSector().getAllLocations()) {
                for (CampaignFleetAPI f : loc.getFleets()) {
                    if (id.equals(f.getId())) return f;
                }
            }
        } catch (Throwable ignored) {}

        return null;
    }

    /**
     * Adds whole days to a copy of the current clock through its calendar. 240f adds 240 days,
     * 4.5f rounds to 5, and a negative value adds none.
     */
    static long createFutureTimestampDays(float days) {
        CampaignClockAPI clock = Global.getSector().getClock();
        CampaignClockAPI future = clock.createClock(clock.getTimestamp());

        future.getCal().add(
                Calendar.DAY_OF_YEAR,
                Math.max(0, Math.round(days))
        );

        return future.getTimestamp();
    }
}
