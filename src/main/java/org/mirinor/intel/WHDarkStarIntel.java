/*
 * Keeps a map intel entry tied to one probe entity and the star it belongs to. The constructor
 * stores both ids and reads the probe type from the probe's memory once. The token fields are
 * transient, so getStar and getProbe look the entities up again by id when they are null. The
 * static activateNearbyProbeIntel scans hyperspace for tagged probes of one type near a point. For
 * each match it posts the intel object stored in that probe's memory and sets a flag so the entry
 * is not posted again. The display methods turn the probe type into one of three signal keys that
 * select the name, description and icon.
 */
package org.mirinor.intel;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.comm.IntelInfoPlugin;
import com.fs.starfarer.api.impl.campaign.intel.BaseIntelPlugin;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.SectorMapAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;
import java.util.HashSet;
import java.util.Set;

import org.lwjgl.util.vector.Vector2f;
import org.mirinor.dev.WHDevLogger;
import org.mirinor.util.WHText;

/**
 * Intel entry for a dark star probe. Tracks a specific probe entity and
 * displays intel once the player is close enough to receive the signal.
 */
public class WHDarkStarIntel extends BaseIntelPlugin {

    private static final String PROBE_TAG = "wh_dark_probe";
    private static final String MEM_KEY_PROBE_TYPE = "$wh_dark_star_type";
    /**
     * Flag set on the probe once its intel has been posted, so activateNearbyProbeIntel does not
     * post it again.
     */
    private static final String MEM_KEY_PROBE_INTEL_SHOWN = "$wh_dark_probe_intel_shown";
    /**
     * Probe memory slot that holds the WHDarkStarIntel instance to post; activateNearbyProbeIntel
     * only reads it.
     */
    private static final String MEM_KEY_PROBE_INTEL_OBJ = "$wh_dark_intel";

    /**
     * Only the ids are kept across saves; the transient tokens below are null after loading until
     * the getters look them up again.
     */
    protected String starId;
    protected transient SectorEntityToken star;
    protected transient SectorEntityToken probe;

    protected String probeId;
    /**
     * Read once in the constructor and never refreshed, so a later change to the probe's memory
     * does not change the name or icon.
     */
    protected String probeType; // "void" or "pulse"
    protected boolean triggered = false;

    /**
     * Both tokens must be non-null because getId is called on each; a probe with no type in memory
     * leaves probeType null, which displays as unknown.
     */
    public WHDarkStarIntel(SectorEntityToken star, SectorEntityToken probe) {
        this.star = star;
        this.starId = star.getId();
        this.probe = probe;
        this.probeId = probe.getId();
        this.probeType = probe.getMemoryWithoutUpdate().getString(MEM_KEY_PROBE_TYPE);
    }

    /**
     * Fills the transient field by id on first use after loading; returns null if the entity no
     * longer exists in the sector.
     */
    private SectorEntityToken getStar() {
        if (star == null && starId != null) {
            star = Global.getSector().getEntityById(starId);
        }
        return star;
    }

    private SectorEntityToken getProbe() {
        if (probe == null && probeId != null) {
            probe = Global.getSector().getEntityById(probeId);
        }
        return probe;
    }

    public void setTriggered() {
        triggered = true;
    }

    /**
     * Activates intel for probes of the expected type that are within range of
     * the given location.
     */
    public static void activateNearbyProbeIntel(Vector2f terrainLoc, String expectedType, Class<?> source) {
        // Only probes in hyperspace carrying the probe tag are considered; probes inside star
        // systems are never found here.
        for (SectorEntityToken candidate : Global.getSector().getHyperspace().getEntitiesWithTag(PROBE_TAG)) {
            String type = candidate.getMemoryWithoutUpdate().getString(MEM_KEY_PROBE_TYPE);
            // A probe whose memory has no type gives null, which never equals expectedType, so
            // that probe is skipped; expectedType itself must not be null.
            if (!expectedType.equals(type)) {
                continue;
            }
            float probeDist = Misc.getDistance(candidate.getLocation(), terrainLoc);
            // The cutoff is exclusive: a probe exactly 1800 units away is skipped, while one
            // 1799.9 units away goes on to the next check.
            if (probeDist >= 1800f) {
                continue;
            }
            if (!candidate.getMemoryWithoutUpdate().getBoolean(MEM_KEY_PROBE_INTEL_SHOWN)) {
                Object intelObj = candidate.getMemoryWithoutUpdate().get(MEM_KEY_PROBE_INTEL_OBJ);
                // If the memory slot is empty or holds another type, nothing is posted and the
                // shown flag stays unset, so a later call tries that probe again.
                if (intelObj instanceof WHDarkStarIntel intel) {
                    Global.getSector().getIntelManager().addIntel(intel, true);
                    intel.setTriggered();
                    candidate.getMemoryWithoutUpdate().set(MEM_KEY_PROBE_INTEL_SHOWN, true);
                    WHDevLogger.info(source, "Activated Intel for probe: " + candidate.getId());
                }
            }
        }
    }

    @Override
    public String getName() {
        return WHText.get("dark.intel.name." + getSignalType());
    }

    /**
     * Keeps text keys and sprites to a fixed set, for example "pulse" stays "pulse" while null or
     * "beacon" becomes "unknown" and selects "dark.intel.name.unknown".
     */
    private String getSignalType() {
        // Consider only known types; fallback to unknown
        String probeType = this.probeType;
        if (probeType == null)
            return "unknown";
        switch (probeType) {
            case "void":
            case "pulse":
                break;
            default:
                probeType = "unknown";
                break;
        }
        return probeType;
    }

    @Override
    public SectorEntityToken getMapLocation(SectorMapAPI map) {
        // Null when the probe entity cannot be found, in which case the entry has no map location.
        return getProbe();
    }

    @Override
    public String getSmallDescriptionTitle() {
        return getName();
    }

    @Override
    public Set<String> getIntelTags(SectorMapAPI map) {
        Set<String> tags = new HashSet<>();
        tags.add("Exploration");
        return tags;
    }

    @Override
    public String getSortString() {
        return WHText.get("dark.intel.sort");
    }

    @Override
    public String getIcon() {
        String sprite;
        // Each known signal type has its own intel sprite; unknown types share the generic dark
        // signal sprite.
        switch (getSignalType()) {
            case "void":
                sprite = "remote_void_signal";
                break;
            case "pulse":
                sprite = "remote_pulse_signal";
                break;
            default:
                sprite = "wh_dark_signal";
                break;
        }
        return Global.getSettings().getSpriteName("intel", sprite);
    }

    @Override
    public FactionAPI getFactionForUIColors() {
        // Borrows the remnant faction's colors for this entry's UI.
        return Global.getSector().getFaction("remnant");
    }

    @Override
    public void createIntelInfo(TooltipMakerAPI info, IntelInfoPlugin.ListInfoMode mode) {
        // getProbe() is called first so the probe field is filled before it is read directly; a
        // probe outside any star system (here, in hyperspace) shows the hyperspace label.
        String systemName = getProbe() != null && probe.getStarSystem() != null
                ? probe.getStarSystem().getNameWithLowercaseTypeShort()
                : WHText.get("dark.intel.location.hyperspace");

        Color hl = Misc.getHighlightColor();
        info.addPara(WHText.get("dark.intel.info"), 0f, hl, systemName);
    }

    @Override
    public void createSmallDescription(TooltipMakerAPI info, float width, float height) {
        float pad = 10f;
        info.addPara(WHText.get("dark.intel.desc." + getSignalType()), pad);

        // Status section
        info.addSectionHeading(WHText.get("dark.intel.status.heading"), Misc.getGrayColor(), Misc.getDarkHighlightColor(),
                Alignment.MID, 20f);
        // Status text is fixed: it does not depend on the probe type or on triggered.
        info.addPara(WHText.get("dark.intel.analysis_soon"), Misc.getHighlightColor(), pad);

        // WIP notice
        info.addPara(WHText.get("dark.intel.wip"), Misc.getNegativeHighlightColor(), pad);
    }

    @Override
    public boolean hasSmallDescription() {
        return true;
    }

    @Override
    public boolean isHidden() {
        return false;
    }

}
