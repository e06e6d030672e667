/*
 * Rebuilds a missing calibration probe in hyperspace near the player's hyperspace position, but
 * only while the sector memory flag asking for calibration is set. Before creating anything, it
 * reuses a live probe of the right type already stored under the expected id.
 */
package org.mirinor.campaign.missions.strange;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CustomCampaignEntityAPI;
import com.fs.starfarer.api.campaign.CustomEntitySpecAPI;
import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;

import org.lwjgl.util.vector.Vector2f;

/** Recreates a missing M2 calibration probe in hyperspace next to the given token's hyperspace location. */
public final class WHCalibrationProbeRecovery {
    private static final String NEED_CALIBRATION = "$wh_m2_needCalibration";
    private static final String ID_PREFIX = "wh_bpr_compat_m2_calibration_";
    private static final float FLEET_CLEARANCE = 750f;

    private WHCalibrationProbeRecovery() {}

    /** Returns the original/recovered probe, or null only when recovery cannot proceed safely. */
    public static SectorEntityToken afterSearch(SectorEntityToken existing, String type, SectorEntityToken playerToken) {
        // An existing probe is returned unchanged, and without a player token there is nothing to
        // place the probe against, so the existing value (null here) is returned.
        if (existing != null || playerToken == null) return existing;
        SectorAPI sector = Global.getSector();
        if (sector == null || !sector.getMemoryWithoutUpdate().getBoolean(NEED_CALIBRATION)) return null;

        LocationAPI hyper = sector.getHyperspace();
        Vector2f loc = playerToken.getLocationInHyperspace();
        // A missing or non-finite position would place the entity at an invalid point, so recovery
        // is abandoned.
        if (hyper == null || loc == null || !Float.isFinite(loc.x) || !Float.isFinite(loc.y)) return null;

        boolean voidProbe = "void".equals(type);
        String specId = voidProbe ? "wh_void_probe" : "wh_pulse_probe";
        CustomEntitySpecAPI spec = Global.getSettings().getCustomEntitySpec(specId);
        if (spec == null) return null;

        String baseId = ID_PREFIX + (voidProbe ? "void" : "pulse");
        String id = baseId;
        int n = 2;
        SectorEntityToken candidate;
        // Walks the ids base, base_2, base_3 and so on until one is free or holds a live probe of
        // the same spec. An expired or mismatched entity at an id only moves the search on to the
        // next suffix.
        while ((candidate = hyper.getEntityById(id)) != null) {
            if (!candidate.isExpired() && specId.equals(candidate.getCustomEntityType())) return candidate;
            id = baseId + "_" + n++;
        }

        CustomCampaignEntityAPI created = hyper.addCustomEntity(id, spec.getDefaultName(), specId, "neutral");
        if (created != null) {
            // The offset always points toward x = 0. For example, x = 1200 puts the probe at 450,
            // and x = -300 puts it at 450.
            float dx = loc.x > 0f ? -FLEET_CLEARANCE : FLEET_CLEARANCE;
            created.setLocation(loc.x + dx, loc.y);
            created.setDiscoverable(false);
        }
        return created;
    }
}
