/*
 * Switches the sector between the vanilla slipstream manager and the WHSlipstreamManager shim,
 * depending on WHSectorHelper.isSlipstreamsDisabled(). When slipstreams are disabled,
 * registerIfNeeded removes vanilla manager scripts, strips slipstream terrain from hyperspace and
 * adds the shim once, tracked by a sector memory flag. When enabled, it removes shim scripts,
 * clears that flag and adds a vanilla manager if none is running. removeAllSlipstreamTerrains is
 * package-visible and also used by the shim.
 */
package org.mirinor.campaign.terrain;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignTerrainAPI;
import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.impl.campaign.velfield.SlipstreamManager;
import com.fs.starfarer.api.impl.campaign.velfield.SlipstreamTerrainPlugin2;

import org.apache.log4j.Logger;
import org.mirinor.util.WHSectorHelper;

public final class WHSlipstreamController {

    private static final Logger log = Global.getLogger(WHSlipstreamController.class);
    /**
     * Sector memory flag, set without expiry, that stops repeated calls from adding a second shim
     * while slipstreams stay disabled.
     */
    private static final String MEM_SHIM_ADDED = "$wh_slip_shim_added";

    private WHSlipstreamController() {}

    public static void registerIfNeeded() {
        SectorAPI sector = Global.getSector();
        // Without a sector nothing is changed, so callers may invoke this before the sector
        // exists.
        if (sector == null) return;

        boolean disabled = WHSectorHelper.isSlipstreamsDisabled();
        MemoryAPI mem = sector.getMemoryWithoutUpdate();

        if (disabled) {
            // 1) Remove vanilla manager
            sector.removeScriptsOfClass(SlipstreamManager.class);

            // 2) Remove any slipstream terrain already present in hyperspace
            int removedTerrains = removeAllSlipstreamTerrains();

            // 3) Add WH shim
            if (!mem.getBoolean(MEM_SHIM_ADDED)) {
                sector.addScript(new WHSlipstreamManager());
                mem.set(MEM_SHIM_ADDED, true);
            }

            log.info("Slipstreams DISABLED - managers removed, terrains=" + removedTerrains + " cleared, shim present.");

        } else {
            // Enabled: ensure vanilla manager exactly once; remove shim
            sector.removeScriptsOfClass(WHSlipstreamManager.class);
            // Clearing the flag lets a later switch back to disabled add the shim again.
            if (mem.getBoolean(MEM_SHIM_ADDED)) mem.unset(MEM_SHIM_ADDED);

            boolean hasManager = false;
            for (EveryFrameScript s : sector.getScripts()) {
                // The shim is itself a SlipstreamManager subclass, which is why shim scripts are
                // removed before this scan looks for an existing manager.
                if (s instanceof SlipstreamManager) { hasManager = true; break; }
            }
            if (!hasManager) {
                sector.addScript(new SlipstreamManager());
                log.info("Slipstreams ENABLED - manager ensured.");
            } else {
                log.info("Slipstreams ENABLED - existing manager kept.");
            }
        }
    }

    /**
     * Remove all slipstream terrains from hyperspace.
     * Safe no-op if hyperspace isn't available yet.
     */
    static int removeAllSlipstreamTerrains() {
        LocationAPI hyper = Global.getSector().getHyperspace();
        if (hyper == null) return 0;

        int removed = 0;
        for (CampaignTerrainAPI t : hyper.getTerrainCopy()) {
            Object p = (t != null) ? t.getPlugin() : null;
            if (p == null) continue;

            String cn = p.getClass().getName();
            // Terrain matches either by type or by a class name containing "SlipstreamTerrain", so
            // other plugin classes named that way are removed as well.
            boolean isSlip = (p instanceof SlipstreamTerrainPlugin2) || cn.contains("SlipstreamTerrain");
            if (isSlip) {
                try {
                    // A removal that throws is skipped without being counted, so the result counts
                    // only removals that went through.
                    hyper.removeEntity(t);
                    removed++;
                } catch (Throwable ignore) {
                    // swallow; best-effort cleanup
                }
            }
        }
        return removed;
    }
}
