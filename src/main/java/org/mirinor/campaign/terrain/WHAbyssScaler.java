/*
 * Swaps the abyss plugin of the first hyperspace terrain backed by HyperspaceTerrainPlugin for a
 * WHScaledAbyssPlugin, and records the swap in sector memory so that later calls return early.
 */
package org.mirinor.campaign.terrain;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignTerrainAPI;
import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.impl.campaign.terrain.HyperspaceTerrainPlugin;

import org.mirinor.dev.WHDevLogger;
import org.mirinor.terrain.WHScaledAbyssPlugin;

/**
 * Replaces the hyperspace abyss plugin with a scaled version once per sector.
 */
public final class WHAbyssScaler {

    /**
     * Set only after a plugin was replaced, so if no matching terrain exists yet, a later call
     * tries again.
     */
    private static final String FLAG = "$wh_scaledAbyss_installed";

    private WHAbyssScaler() {}

    public static void install() {
        if (Global.getSector() == null) return;
        if (Global.getSector().getMemoryWithoutUpdate().getBoolean(FLAG)) return;

        LocationAPI hyper = Global.getSector().getHyperspace();
        if (hyper == null) return;

        for (CampaignTerrainAPI terrain : hyper.getTerrainCopy()) {
            // The pattern binding both filters and casts; other terrain types are passed over.
            if (!(terrain.getPlugin() instanceof HyperspaceTerrainPlugin hp)) continue;

            hp.setAbyssPlugin(new WHScaledAbyssPlugin());

            // The sector dimensions are read only for the log message.
            float w = Global.getSettings().getFloat("sectorWidth");
            float h = Global.getSettings().getFloat("sectorHeight");
            WHDevLogger.info(WHAbyssScaler.class,
                    "Installed WHScaledAbyssPlugin (sector: " + w + " x " + h + ").");

            Global.getSector().getMemoryWithoutUpdate().set(FLAG, true);
            // Only the first matching terrain is changed.
            break;
        }
    }
}
