/*
 * Lengthens time-limited mission and bounty intel by the mission time compensation multiplier, at
 * most once per intel instance. Maintainer calls applyToMissionsIfReady every tenth frame, even
 * while paused. That method walks the intel manager's list and passes each entry to
 * scaleIntelIfEligible, which filters by state, tags and earlier scaling, reads the total through
 * getDuration and writes the longer total through applyScaledDuration. Scaled instances are
 * recorded in an identity map kept in sector persistent data, and a set of older string keys is
 * also consulted. pruneScaledIntelBeforeSave drops map entries that the intel manager no longer
 * holds, and Nexerelin types are touched only inside NexCompat.
 */
package org.mirinor.campaign.tuning;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.comm.IntelInfoPlugin;
import com.fs.starfarer.api.campaign.comm.IntelManagerAPI;
import com.fs.starfarer.api.impl.campaign.intel.BaseIntelPlugin;
import com.fs.starfarer.api.impl.campaign.intel.BaseMissionIntel;
import com.fs.starfarer.api.impl.campaign.intel.PersonBountyIntel;
import com.fs.starfarer.api.impl.campaign.intel.SystemBountyIntel;

import exerelin.campaign.intel.FactionBountyIntel;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mirinor.util.WHSectorHelper;

/**
 * <p><strong>Purpose:</strong> Scale time-sensitive mission/bounty durations by the mission time
 * compensation multiplier.</p>
 *
 * <p><strong>Integration strategy:</strong></p>
 * <ul>
 *   <li>Extend the duration of active mission and bounty intel, at most once per intel instance</li>
 *   <li>Shift elapsed time of Nexerelin faction bounties when optional Nexerelin is enabled</li>
 * </ul>
 */
public final class WHMissionTimeScaling {

    /**
     * Persistent-data key of the older set of class-name-and-timestamp strings; this class only
     * reads it.
     */
    private static final String PD_SCALED_INTEL_KEYS = "wh_missionTimeScaling_scaledIntelKeys";
    /**
     * Persistent-data key of the identity map of intel instances that have already been scaled.
     */
    private static final String PD_SCALED_INTEL = "wh_missionTimeScaling_scaledIntel";

    /**
     * Static, so the stats line is logged once per game run.
     */
    private static boolean loggedPersistentStatsThisSession = false;

    /**
     * Any stored object other than an IdentityHashMap yields null; applyToMissionsIfReady then
     * replaces it with a fresh map.
     */
    private static Map<IntelInfoPlugin, Boolean> getScaledIntel(Map<String, Object> data) {
        Object o = data.get(PD_SCALED_INTEL);
        if (o instanceof IdentityHashMap) {
            @SuppressWarnings("unchecked")
            Map<IntelInfoPlugin, Boolean> m = (Map<IntelInfoPlugin, Boolean>) o;
            return m;
        }
        return null;
    }

    public static void pruneScaledIntelBeforeSave() {
        SectorAPI sector = Global.getSector();
        if (sector == null || sector.getIntelManager() == null) return;

        Map<String, Object> data = sector.getPersistentData();
        Map<IntelInfoPlugin, Boolean> scaledIntel = getScaledIntel(data);
        if (scaledIntel == null) return;

        IntelManagerAPI manager = sector.getIntelManager();

        // Remove stale plugins no longer known to the intel manager
        scaledIntel.keySet().removeIf(intel -> !manager.hasIntel(intel) && !manager.hasIntelQueued(intel));

        // Drop the tracking map entirely once it is empty
        if (scaledIntel.isEmpty()) {
            // A save with nothing scaled stores no map; the next apply creates a new one.
            data.remove(PD_SCALED_INTEL);
        }
    }

    /**
     * Key format used by the older string-based tracking of scaled intel.
     */
    private static String getPersistentKey(IntelInfoPlugin intel) {
        // Only a BaseIntelPlugin with a player-visible timestamp gets a key; a null key never
        // matches the legacy set.
        if (intel instanceof BaseIntelPlugin) {
            BaseIntelPlugin bip = (BaseIntelPlugin) intel;
            Long ts = bip.getPlayerVisibleTimestamp();
            if (ts != null) {
                return intel.getClass().getName() + ":" + ts;
            }
        }
        return null;
    }

    /**
     * A scaling log line appears only when the multiplier differs from this by more than 0.01,
     * which gives one line per change rather than one per intel.
     */
    private static float lastScaleLogged = 1f;

    private WHMissionTimeScaling() {
    }

    /**
     * Public entry point to apply the current scaling to existing missions/bounties.
     * Called periodically by Maintainer, and can be called manually if needed.
     */
    public static void applyToMissionsIfReady() {
        SectorAPI sector = Global.getSector();
        if (sector == null) return;

        boolean enabled = WHSectorHelper.isMissionTimeScalingEnabled();
        float mult = WHSectorHelper.getMissionTimeCompensationMult();

        if (!enabled) {
            // Disabling only stops further scaling; already scaled intel keeps its duration.
            lastScaleLogged = mult;
            return;
        }

        // Neutral multiplier: nothing to scale
        if (Math.abs(mult - 1.0f) < 0.01f) {
            // Recording the multiplier here means that a later scaling at this same value writes
            // no log line.
            lastScaleLogged = mult;
            return;
        }

        IntelManagerAPI manager = sector.getIntelManager();
        if (manager == null) return;

        List<IntelInfoPlugin> intelList = manager.getIntel();
        // An empty list returns before persistent data is touched, so no tracking map is created.
        if (intelList == null || intelList.isEmpty()) return;

        Map<String, Object> data = sector.getPersistentData();

        // Intel scaled under the older string-key tracking is still respected.
        Object oldKeys = data.get(PD_SCALED_INTEL_KEYS);
        // Set.of() is an immutable empty set, so legacy lookups simply fail when no old set
        // exists.
        Set<?> legacyScaled = oldKeys instanceof Set ? (Set<?>) oldKeys : Set.of();
        
        Map<IntelInfoPlugin, Boolean> scaledIntel = getScaledIntel(data);
        if (scaledIntel == null) {
            // Created lazily and stored in persistent data, so it is saved with the game.
            scaledIntel = new IdentityHashMap<>();
            data.put(PD_SCALED_INTEL, scaledIntel);
        }

        boolean nexEnabled = false;
        // Any failure while asking the mod manager is treated as Nexerelin being absent.
        try {
            nexEnabled = Global.getSettings() != null
                    && Global.getSettings().getModManager() != null
                    && Global.getSettings().getModManager().isModEnabled("nexerelin");
        } catch (Throwable t) {
            nexEnabled = false;
        }

        // Log persistent stats once per session
        if (!loggedPersistentStatsThisSession) {
            loggedPersistentStatsThisSession = true;
             Global.getLogger(WHMissionTimeScaling.class)
                .info("[WHMissionTimeScaling] Persistent stats: mult=" + mult
                    + ", intelCount=" + intelList.size()
                    + ", legacyScaledKeys=" + legacyScaled.size()
                    + ", scaledIntel=" + scaledIntel.size()
                    + ", nexEnabled=" + nexEnabled);
        }

        for (IntelInfoPlugin intel : intelList) {
            scaleIntelIfEligible(intel, mult, nexEnabled, legacyScaled, scaledIntel);
        }
    }

    /**
     * Core logic to scale a single intel item if it qualifies as a time-sensitive mission/bounty.
     */
    private static void scaleIntelIfEligible(IntelInfoPlugin intel, float mult, boolean nexEnabled, Set<?> legacyScaled, Map<IntelInfoPlugin, Boolean> scaledIntel) {
        if (intel == null) return;
        // The map compares keys by identity, so an instance is never rescaled, even after the
        // multiplier changes.
        if (scaledIntel.containsKey(intel)) return;
        if (intel.isEnding() || intel.isEnded()) return;

        // Skip intel already scaled under the legacy string keys to avoid double scaling.
        String legacyKey = getPersistentKey(intel);
        if (legacyKey != null && legacyScaled.contains(legacyKey)) return;

        // Tag filter
        Set<String> tags = intel.getIntelTags(null);
        boolean isMissionTag = tags != null && tags.contains("Missions");
        boolean isBountyTag = tags != null && tags.contains("Bounties");
        // Intel must carry a "Missions" or "Bounties" tag.
        if (!isMissionTag && !isBountyTag) return;

        Float duration = getDuration(intel, nexEnabled);
        // A null duration means a type this class cannot handle; non-finite or non-positive totals
        // are skipped as well.
        if (duration == null || !Float.isFinite(duration) || duration <= 0f) return;

        float originalTotal = duration;
        float newTotal = originalTotal * mult;

        // Only gains above 0.1 continue, so a multiplier at or below 1 never scales; for example,
        // 30 × 1.002 = 30.06 is skipped and not recorded, so it is tried again on the next pass.
        if (!Float.isFinite(newTotal) || newTotal <= originalTotal + 0.1f) return;

        boolean applied = applyScaledDuration(intel, originalTotal, newTotal, mult, nexEnabled);
        if (applied) {
            // Only successful writes are recorded, so unsupported intel is examined again on every
            // pass.
            scaledIntel.put(intel, Boolean.TRUE);
        }

        if (applied && Math.abs(mult - lastScaleLogged) > 0.01f) {
            lastScaleLogged = mult;
            Global.getLogger(WHMissionTimeScaling.class)
                    .info("[WHMissionTimeScaling] Scaled intel '" + intel.getClass().getSimpleName()
                            + "' total duration from " + originalTotal + " to " + newTotal
                            + " (scale=" + mult + ")");
        }
    }

    /**
     * The first matching type wins.
     */
    private static Float getDuration(IntelInfoPlugin intel, boolean nexEnabled) {
        if (intel instanceof BaseMissionIntel) return ((BaseMissionIntel) intel).getDuration();
        if (intel instanceof PersonBountyIntel) return ((PersonBountyIntel) intel).getDuration();
        if (intel instanceof SystemBountyIntel) return ((SystemBountyIntel) intel).getDuration();
        if (nexEnabled) return NexCompat.getDuration(intel);
        return null;
    }

    private static boolean applyScaledDuration(IntelInfoPlugin intel, float originalTotal, float newTotal, float mult, boolean nexEnabled) {
        if (intel instanceof BaseMissionIntel) {
            ((BaseMissionIntel) intel).setDuration(newTotal);
            return true;
        }
        if (intel instanceof PersonBountyIntel) {
            ((PersonBountyIntel) intel).setDuration(newTotal);
            return true;
        }
        if (intel instanceof SystemBountyIntel) {
            ((SystemBountyIntel) intel).setDuration(newTotal);
            return true;
        }
        // Nexerelin intel receives the original total and the multiplier, because its time is
        // extended by shifting elapsed days instead of setting a duration.
        if (nexEnabled) return NexCompat.applyScaledDuration(intel, originalTotal, mult);
        return false;
    }

    /**
     * Nexerelin dynamic bounties are optional at runtime; keep all direct references behind this nested class.
     */
    private static final class NexCompat {
        private static Float getDuration(IntelInfoPlugin intel) {
            if (intel instanceof FactionBountyIntel) {
                // Every faction bounty is treated as having a fixed 90-day total.
                return 90f;
            }
            return null;
        }

        private static boolean applyScaledDuration(IntelInfoPlugin intel, float originalTotal, float mult) {
            if (!(intel instanceof FactionBountyIntel)) return false;

            FactionBountyIntel fb = (FactionBountyIntel) intel;
            // For example, 90 days at multiplier 1.5 gives a shift of 45, so 10 elapsed days
            // becomes -35 and the bounty runs 45 days longer.
            float shift = originalTotal * (mult - 1f);
            if (shift <= 0f) return false;

            float elapsed = fb.getElapsedDays();
            fb.setElapsedDays(elapsed - shift);
            return true;
        }
    }

    public static class Maintainer implements EveryFrameScript {
        private int frameCounter = 0;

        @Override
        public boolean isDone() {
            return false;
        }

        @Override
        public boolean runWhilePaused() {
            return true;
        }

        @Override
        public void advance(float amount) {
            frameCounter++;
            // Counts calls rather than time, so the pass runs every tenth advance regardless of
            // frame length.
            if (frameCounter < 10) return;
            frameCounter = 0;
            applyToMissionsIfReady();
        }
    }
}
