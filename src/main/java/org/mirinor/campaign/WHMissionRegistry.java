/*
 * Gates the strange mission chain, schedules when its first mission may be offered and registers
 * the campaign plugin and mission scripts with the sector. registerAll always registers the
 * plugin. Only when the chain is enabled does it schedule the offer on a new game and add each of
 * the three mission scripts not already running. The schedule and the chain's progress flags live
 * in sector memory, where canOfferStrangeM1 reads them.
 */
package org.mirinor.campaign;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignClockAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;

import java.util.Calendar;
import java.util.Random;

import org.mirinor.campaign.missions.strange.WHStrangeM1CrewDeliveryScript;
import org.mirinor.campaign.missions.strange.WHStrangeM2Controller;
import org.mirinor.campaign.missions.strange.WHStrangeM3Controller;
import org.mirinor.dev.WHDevLogger;
import org.mirinor.util.NEXConfigHelper;
import org.mirinor.util.WHSectorHelper;

/**
 * Central registry for all Wide Horizons missions + unified campaign plugin
 */
public class WHMissionRegistry {

    private static final String M1_OFFER_TIMESTAMP = "$wh_m1_offerTimestamp";

    public static boolean isStrangeChainEnabled() {
        return Global.getSector() != null
                && WHSectorHelper.isContentEnabled()
                && !NEXConfigHelper.isRandomSectorMode();
    }

    /**
     * False once the encounter is completed or a cube delivery is pending; otherwise the stored
     * offer time decides, or, for sectors with no stored time, the first-spread flag.
     */
    public static boolean canOfferStrangeM1() {
        if (!isStrangeChainEnabled()) return false;
        SectorAPI sector = Global.getSector();
        MemoryAPI memory = sector.getMemoryWithoutUpdate();
        if (memory.getBoolean("$wh_strangeEncounter_completed")) return false;
        if (memory.getBoolean("$wh_m1_cubeDeliveryPending")) return false;

        if (memory.contains(M1_OFFER_TIMESTAMP)) {
            return sector.getClock().getTimestamp() >= memory.getLong(M1_OFFER_TIMESTAMP);
        }
        return memory.getBoolean("$wh_strangeHyperspace_firstSpread");
    }

    private static void scheduleStrangeM1(SectorAPI sector) {
        MemoryAPI memory = sector.getMemoryWithoutUpdate();
        // An existing timestamp is kept, so repeated calls never move the offer day.
        if (memory.contains(M1_OFFER_TIMESTAMP)) return;

        // Seeded from the sector so the offer day is stable for a given sector
        String seed = sector.getSeedString();
        // Without a non-empty seed string the delay falls back to an unseeded random source.
        Random random;
        if (seed != null && !seed.isEmpty()) random = new Random(seed.hashCode() ^ 0x57484d31L);
        else random = new Random();

        // nextInt(60) returns 0 to 59, so the delay is 1 to 60 days; a draw of 0 gives 1 day.
        int delayDays = 1 + random.nextInt(60);
        CampaignClockAPI clock = sector.getClock();
        // Days are added to a clock created at the current timestamp, not to the sector clock, so
        // only the stored offer time moves.
        CampaignClockAPI offerTime = clock.createClock(clock.getTimestamp());
        offerTime.getCal().add(Calendar.DAY_OF_YEAR, delayDays);

        memory.set(M1_OFFER_TIMESTAMP, offerTime.getTimestamp());
    }

    /**
     * Matches by identity; returns true when the script is already present or was added, false
     * when no sector is loaded or any step throws.
     */
    public static boolean ensureIntelScriptRegistered(EveryFrameScript intel) {
        try {
            SectorAPI sector = Global.getSector();
            if (sector == null) return false;
            for (EveryFrameScript script : sector.getScripts()) {
                if (script == intel) return true;
            }
            sector.addScript(intel);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Registers campaign plugin and strange-system hooks
     */
    public static void registerAll(boolean newGame) {
        SectorAPI sector = Global.getSector();
        if (sector == null) return;

        // The plugin is transient, so it is registered on every call rather than carried in the
        // save.
        sector.registerPlugin(new WHUnifiedCampaignPlugin());
        WHDevLogger.info(WHMissionRegistry.class, "Registered WHUnifiedCampaignPlugin");

        if (!isStrangeChainEnabled()) return;
        if (newGame) scheduleStrangeM1(sector);

        boolean hasM1Delivery = false;
        boolean hasM2 = false;
        boolean hasM3 = false;
        try {
            // Scripts already present, as in a loaded save, are detected by type so a running
            // controller is not added again.
            for (EveryFrameScript s : sector.getScripts()) {
                if (s instanceof WHStrangeM1CrewDeliveryScript) {
                    hasM1Delivery = true;
                }
                if (s instanceof WHStrangeM2Controller) {
                    hasM2 = true;
                }
                if (s instanceof WHStrangeM3Controller) {
                    hasM3 = true;
                }
            }
        } catch (Throwable ignored) {
        }
        if (!hasM1Delivery) {
            sector.addScript(new WHStrangeM1CrewDeliveryScript());
            WHDevLogger.info(WHMissionRegistry.class, "Added WHStrangeM1CrewDeliveryScript");
        }
        if (!hasM2) {
            sector.addScript(new WHStrangeM2Controller());
            WHDevLogger.info(WHMissionRegistry.class, "Added WHStrangeM2Controller");
        }
        if (!hasM3) {
            sector.addScript(new WHStrangeM3Controller());
            WHDevLogger.info(WHMissionRegistry.class, "Added WHStrangeM3Controller");
        }
    }
}
