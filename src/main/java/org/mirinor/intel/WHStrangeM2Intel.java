/*
 * Tracks the mission-two handoff to a science fleet identified by id, with an optional deadline
 * timestamp. Nothing is cached: the fleet and the calibration probe are found by scanning every
 * location each time they are needed. Each advance reads global memory and ends the entry if the
 * results were retrieved, mission three has started, the stage is "FAILED", the fleet is gone
 * after its despawn was requested, or the deadline passed while the stage is "M2E_MEET_SCIENCE".
 * The map marker follows the calibration probe while calibration is needed and the fleet
 * otherwise. When the entry ends, notifyEnded removes the importance markers from both.
 */
package org.mirinor.intel;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.comm.IntelInfoPlugin;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.impl.campaign.intel.BaseIntelPlugin;
import com.fs.starfarer.api.ui.SectorMapAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;
import java.util.Set;

import org.mirinor.campaign.WHMissionRegistry;
import org.mirinor.util.WHText;

/**
 * Shared intel for the STRANGE mission-2 handoff to the science fleet.
 * Faction-specific subclasses extend it.
 */
public class WHStrangeM2Intel extends BaseIntelPlugin {

    /**
     * Only the id is stored; resolveFleet finds the fleet again on each use, so a fleet that
     * leaves the sector simply resolves to null.
     */
    private final String fleetId;
    /**
     * A value of zero or less means no deadline: getDaysLeft returns -1, no days line is drawn and
     * timeUp is never true.
     */
    private final long deadlineTs;

    // M2 memory keys
    private static final String G_STAGE = "$wh_m2_stage";

    // M3 memory key
    private static final String G_M3_STAGE = "$wh_m3_stage";

    /**
     * While this global flag is true, getMapLocation prefers the probe named under the next key.
     */
    private static final String G_NEED_CALIBRATION_FLAG = "$wh_m2_needCalibration";
    private static final String K_CALIB_PROBE_ID = "$wh_m2_calibrationProbeId";

    private static final String G_RESULTS_RETRIEVED = "$wh_m2_resultsRetrieved";
    private static final String K_SCI_DESPAWN_REQ = "$wh_m2_scienceDespawnRequested";

    /**
     * Reason keys passed to Misc.makeUnimportant in notifyEnded for the fleet and the probe.
     */
    private static final String MK_SCI_IMPORTANT = "wh_m2_science_meet";
    private static final String MK_PROBE_IMPORTANT = "wh_m2_probe_marker";

    /**
     * Saved with the intel; registration is retried until the registry returns true.
     */
    private boolean scriptRegistered = false;

    public WHStrangeM2Intel(String fleetId, long deadlineTs) {
        this.fleetId = fleetId;
        this.deadlineTs = deadlineTs;
    }

    protected Object readResolve() {
        ensureScriptRegistered();
        return this;
    }

    @Override
    public void reportMadeVisibleToPlayer() {
        ensureScriptRegistered();
    }

    private void ensureScriptRegistered() {
        if (scriptRegistered)
            return;
        scriptRegistered = WHMissionRegistry.ensureIntelScriptRegistered(this);
    }

    @Override
    public String getName() {
        return WHText.get("m2.intel.title");
    }

    @Override
    public String getSmallDescriptionTitle() {
        return WHText.get("m2.intel.small_title");
    }

    @Override
    public void createIntelInfo(TooltipMakerAPI info, IntelInfoPlugin.ListInfoMode mode) {
        info.addPara(getName(), 0f);
        // The days line appears only when a deadline exists; after the deadline it still shows,
        // with zero days.
        float daysLeft = getDaysLeft();
        if (daysLeft >= 0f) {
            addDays(info, WHText.get("m2.intel.days_remaining"), daysLeft);
        }
    }

    @Override
    public void createSmallDescription(TooltipMakerAPI info, float width, float height) {
        Color h = Misc.getHighlightColor();

        String tt = WHText.get("term.tritachyon");
        String filaments = WHText.get("term.strange_filaments");
        String decoder = WHText.get("term.strange_decoder");
        info.addPara(WHText.get("m2.intel.description"), 0f, h, tt, filaments,
                decoder);

        float daysLeft = getDaysLeft();
        if (daysLeft >= 0f)
            addDays(info, WHText.get("m2.intel.days_remaining"), daysLeft);
    }

    @Override
    public Set<String> getIntelTags(SectorMapAPI map) {
        Set<String> tags = super.getIntelTags(map);
        tags.add("Important");
        tags.add("Accepted");
        tags.add("Missions");
        tags.add("tritachyon");
        return tags;
    }

    @Override
    public String getIcon() {
        return Global.getSector().getFaction("tritachyon").getCrest();
    }

    /**
     * While calibration is needed, point the map marker at the calibration
     * probe. Otherwise, show the science fleet.
     */
    @Override
    public SectorEntityToken getMapLocation(SectorMapAPI map) {
        // Any failure while reading memory or resolving the probe is swallowed, and the fleet is
        // used instead.
        try {
            MemoryAPI g = Global.getSector().getMemoryWithoutUpdate();
            boolean needCal = g.getBoolean(G_NEED_CALIBRATION_FLAG);
            if (needCal) {
                String pid = g.getString(K_CALIB_PROBE_ID);
                // A stale or empty probe id resolves to null, so the marker falls back to the
                // fleet rather than disappearing.
                SectorEntityToken p = resolveEntityById(pid);
                if (p != null)
                    return p;
            }
        } catch (Throwable t) {
        }

        // Null if the fleet no longer exists, which leaves the entry without a map location.
        return resolveFleet();
    }

    @Override
    public boolean isImportant() {
        return true;
    }

    @Override
    public boolean hasSmallDescription() {
        return true;
    }

    @Override
    public String getCommMessageSound() {
        return "ui_channel_intel_assessment";
    }

    @Override
    public void advanceImpl(float amount) {
        ensureScriptRegistered();

        if (isEnded() || isEnding())
            return;

        // Unlike the reads below, this call is not wrapped in try, so a failure here propagates
        // out of advanceImpl.
        MemoryAPI g = Global.getSector().getMemoryWithoutUpdate();

        String stage = null;
        try {
            stage = g.getString(G_STAGE);
        } catch (Throwable ignore) {
        }

        boolean resultsRetrieved = false;
        boolean despawnRequested = false;
        try {
            resultsRetrieved = g.getBoolean(G_RESULTS_RETRIEVED);
            despawnRequested = g.getBoolean(K_SCI_DESPAWN_REQ);
        } catch (Throwable ignore) {
        }

        CampaignFleetAPI f = resolveFleet();
        // A fleet that cannot be found counts as gone, as does one that is dead or already
        // despawning.
        boolean fleetGone = (f == null || !f.isAlive() || f.isDespawning());

        long now = Global.getSector().getClock().getTimestamp();
        // The comparison is inclusive: with deadlineTs 1000 and a clock of 1000, the time is
        // already up.
        boolean timeUp = (deadlineTs > 0L && now >= deadlineTs);

        boolean failed = "FAILED".equals(stage);

        // Starting M3 also counts as completing M2.
        String m3Stage = null;
        try {
            m3Stage = Global.getSector().getMemoryWithoutUpdate().getString(G_M3_STAGE);
        } catch (Throwable ignore) {
        }
        boolean completed = resultsRetrieved || hasM3Started(m3Stage);

        // M2 completes when ANY of the following happens:
        // - Results are retrieved or M3 has started.
        // - Mission fails in-world.
        // - Science fleet is gone after its despawn was requested.
        // - Science deadline expires while still meeting the science fleet.
        if (completed || failed
                || (despawnRequested && fleetGone)
                || (timeUp && "M2E_MEET_SCIENCE".equals(stage))) {
            // The deadline alone does not end the entry; past it, the entry stays open unless the
            // stage is "M2E_MEET_SCIENCE" or another condition holds.
            endAfterDelay(0f);
        }
    }

    /**
     * Only these five mission-three stages count as started; null or any other value returns
     * false.
     */
    private static boolean hasM3Started(String stage) {
        if (stage == null)
            return false;
        switch (stage) {
            case "RECONTACT_READY":
            case "CONTACT_READY":
            case "BOOTSTRAP":
            case "OBJECTIVE_ACTIVE":
            case "COMPLETE":
                return true;
        }
        return false;
    }

    @Override
    public void notifyEnded() {
        // Each unmark runs in its own try, so a failure on the fleet does not stop the probe
        // cleanup or the call to super.notifyEnded.
        CampaignFleetAPI f = resolveFleet();
        if (f != null) {
            try {
                Misc.makeUnimportant(f, MK_SCI_IMPORTANT);
            } catch (Throwable ignore) {
            }
        }

        try {
            String pid = Global.getSector().getMemoryWithoutUpdate().getString(K_CALIB_PROBE_ID);
            SectorEntityToken p = resolveEntityById(pid);
            if (p != null) {
                try {
                    Misc.makeUnimportant(p, MK_PROBE_IMPORTANT);
                } catch (Throwable ignore) {
                }
            }
        } catch (Throwable ignore) {
        }

        super.notifyEnded();
    }

    /**
     * Scans every fleet in every location and returns the first with a matching id; this runs on
     * each advance and on each map query.
     */
    private CampaignFleetAPI resolveFleet() {
        if (fleetId == null)
            return null;
        for (LocationAPI loc : Global.getSector().getAllLocations()) {
            for (CampaignFleetAPI f : loc.getFleets()) {
                if (fleetId.equals(f.getId()))
                    return f;
            }
        }
        return null;
    }

    /**
     * Returns null for a null or empty id; errors during the scan are swallowed and also give
     * null.
     */
    private SectorEntityToken resolveEntityById(String id) {
        if (id == null || id.isEmpty())
            return null;
        try {
            for (LocationAPI loc : Global.getSector().getAllLocations()) {
                for (SectorEntityToken e : loc.getAllEntities()) {
                    if (id.equals(e.getId()))
                        return e;
                }
            }
        } catch (Throwable t) {
        }
        return null;
    }

    private float getDaysLeft() {
        if (deadlineTs <= 0L)
            return -1f;
        // The elapsed days are negative while the deadline lies ahead: a deadline 3.5 days away
        // gives -3.5, which is negated to 3.5 days left.
        float elapsed = Global.getSector().getClock().getElapsedDaysSince(deadlineTs);
        float left = -elapsed;
        // Past the deadline the elapsed days are positive, so the negated value is clamped to zero
        // rather than shown as negative.
        if (left < 0f)
            left = 0f;
        return left;
    }
}
