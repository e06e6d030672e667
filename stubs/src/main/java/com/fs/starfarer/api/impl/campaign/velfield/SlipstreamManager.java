// Stand-in for the engine API: keeps slipstreams in hyperspace, adding them where there are none.
package com.fs.starfarer.api.impl.campaign.velfield;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignTerrainAPI;
import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.util.Misc;

public class SlipstreamManager implements EveryFrameScript {
    /** Slipstreams kept in hyperspace. */
    private static final int COUNT = 3;

    @Override
    public void advance(float amount) {
        LocationAPI hyper = Global.getSector().getHyperspace();
        int present = 0;
        for (CampaignTerrainAPI terrain : hyper.getTerrainCopy()) {
            if (terrain.getPlugin() instanceof SlipstreamTerrainPlugin2) present++;
        }
        float w = Global.getSettings().getFloat("sectorWidth") / 2f;
        float h = Global.getSettings().getFloat("sectorHeight") / 2f;
        // Fills hyperspace up to three slipstreams each frame with straight bands at random
        // places, whereas the game's manager lays out curved, segmented slipstreams.
        for (int i = present; i < COUNT; i++) {
            hyper.addTerrain("slipstream", new SlipstreamTerrainPlugin2.SlipstreamParams(
                    (Misc.random.nextFloat() * 2f - 1f) * w, (Misc.random.nextFloat() * 2f - 1f) * h,
                    (Misc.random.nextFloat() * 2f - 1f) * w, (Misc.random.nextFloat() * 2f - 1f) * h, 600f));
        }
    }

    @Override
    public boolean isDone() {
        return false;
    }

    @Override
    public boolean runWhilePaused() {
        return false;
    }
}
