/*
 * Spawns drifting glow particles around an anchor entity while the player fleet shares its
 * location. ensureRegistered is the only way to create this script, and it sets a memory flag on
 * the anchor so each anchor has at most one instance. advance ends the script and clears that flag
 * once the anchor is gone or out of the current location, or the player leaves its location; after
 * that, a new ensureRegistered call can start it again.
 */
package org.mirinor.world.effects;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.util.IntervalUtil;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;
import java.util.Random;

import org.lwjgl.util.vector.Vector2f;
import org.mirinor.dev.WHDevLogger;

public class WHPulseStarMotes implements EveryFrameScript {
    private static final String MEM_KEY = "$wh_motes_active";
    private static final float MIN_INTERVAL_DAYS = 0.012f;
    private static final float MAX_INTERVAL_DAYS = 0.035f;
    private static final Color MOTES_COLOR = new Color(80, 0, 40, 180);

    private final String anchorId;
    private final Random random = new Random();
    /**
     * Fires every 0.012 to 0.035 days, which is roughly 28 to 83 motes per in-game day.
     */
    private final IntervalUtil spawnInterval = new IntervalUtil(MIN_INTERVAL_DAYS, MAX_INTERVAL_DAYS);
    private boolean shouldEnd = false;

    private WHPulseStarMotes(String anchorId) {
        this.anchorId = anchorId;
    }

    public static void ensureRegistered(SectorEntityToken anchor) {
        SectorAPI sector = Global.getSector();
        if (sector == null || anchor == null || anchor.getId() == null) return;
        MemoryAPI memory = anchor.getMemoryWithoutUpdate();
        if (memory.getBoolean(MEM_KEY)) return;

        sector.addScript(new WHPulseStarMotes(anchor.getId()));
        memory.set(MEM_KEY, true);
        WHDevLogger.info(WHPulseStarMotes.class, "Motes started for anchor: " + anchor.getId());
    }

    @Override
    public void advance(float amount) {
        SectorAPI sector = Global.getSector();
        if (shouldEnd || sector == null || sector.isPaused()) return;

        SectorEntityToken anchor = sector.getEntityById(anchorId);
        CampaignFleetAPI player = sector.getPlayerFleet();
        if (anchor == null ||
            !anchor.isInCurrentLocation() ||
            player == null ||
            player.getContainingLocation() != anchor.getContainingLocation()) {

            // Ending is permanent for this instance; isDone then reports true, so the sector drops
            // the script.
            shouldEnd = true;
            if (anchor != null) {
                anchor.getMemoryWithoutUpdate().unset(MEM_KEY);
                WHDevLogger.info(WHPulseStarMotes.class, "Motes ended for anchor: " + anchorId);
            }
            return;
        }

        spawnInterval.advance(Misc.getDays(amount));
        if (spawnInterval.intervalElapsed()) {
            spawnMote(anchor);
        }
    }

    @Override
    public boolean isDone() {
        return shouldEnd;
    }

    private void spawnMote(SectorEntityToken from) {
        // Each mote lives 3.5 to 5 and is 8 to 18 in size, at a fixed brightness and colour.
        final float dur = 3.5f + 1.5f * random.nextFloat();
        final float size = 8f + random.nextFloat() * 10f;
        final float brightness = 0.35f;
        final Color color = MOTES_COLOR;
        // The spawn point lies within 1.4 times the anchor radius. The speed is 0.6 to 2.2 plus
        // the anchor's own velocity, which add writes back into vel, so motes keep pace with the
        // anchor.
        final Vector2f loc = Misc.getPointWithinRadius(from.getLocation(), from.getRadius() * 1.4f);
        final Vector2f vel = Misc.getUnitVectorAtDegreeAngle(random.nextFloat() * 360f);
        vel.scale(0.6f + random.nextFloat() * 1.6f);
        Vector2f.add(vel, from.getVelocity(), vel);

        Misc.addGlowyParticle(from.getContainingLocation(), loc, vel, size, brightness, dur, color);
    }

    @Override
    public boolean runWhilePaused() {
        return false;
    }
}
