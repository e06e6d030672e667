/*
 * Keeps a steady stream of purple glow particles drifting inward around an anchor while the player
 * fleet shares its location. ensureRegistered starts one script per anchor, guarded by a memory
 * flag. Each frame advance resolves the anchor by id and checks its location against the player's.
 * If either is missing or they are apart, the script ends for good and clears the flag, so a later
 * ensureRegistered call can start a fresh one. Each mote spawns on a random ring 200–900 units
 * from the anchor, with its velocity aimed back toward the anchor.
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

public class WHVoidStarMotes implements EveryFrameScript {

    private static final String MEM_KEY = "$wh_void_motes_active";

    /**
     * These intervals are very short in days, so with the timer advanced every frame at most one
     * mote spawns per frame.
     */
    private static final float MIN_INTERVAL_DAYS = 0.01f;
    private static final float MAX_INTERVAL_DAYS = 0.03f;
    private static final Color MOTES_COLOR = new Color(90, 10, 140, 200);               // void purple
    private static final float OFFSET_MIN = 200f;
    private static final float OFFSET_MAX = 900f;
    private static final float VEL_MAX = 22f; 

    private final String anchorId;
    private final Random random = new Random();

    private final IntervalUtil spawnInterval = new IntervalUtil(MIN_INTERVAL_DAYS, MAX_INTERVAL_DAYS);
    private boolean shouldEnd = false;

    private WHVoidStarMotes(String anchorId) {
        this.anchorId = anchorId;
    }

    public static void ensureRegistered(SectorEntityToken anchor) {
        SectorAPI sector = Global.getSector();
        if (sector == null || anchor == null || anchor.getId() == null) return;

        MemoryAPI memory = anchor.getMemoryWithoutUpdate();
        // The anchor is already flagged, so no second script is added.
        if (memory.getBoolean(MEM_KEY)) return; 

        sector.addScript(new WHVoidStarMotes(anchor.getId()));
        // The flag is set right after the script is added, pairing each flag with exactly one
        // running script.
        memory.set(MEM_KEY, true);
        WHDevLogger.info(WHVoidStarMotes.class, "Void motes started for anchor: " + anchor.getId());
    }

    @Override
    public void advance(float amount) {
        SectorAPI sector = Global.getSector();
        // Checking shouldEnd first makes an ended script do nothing, even on a frame before isDone
        // is polled.
        if (shouldEnd || sector == null || sector.isPaused()) return;

        SectorEntityToken anchor = sector.getEntityById(anchorId);
        CampaignFleetAPI player = sector.getPlayerFleet();

        // Any one of these conditions ends the script; the player leaving the system is enough.
        if (anchor == null || !anchor.isInCurrentLocation() ||
            player == null || player.getContainingLocation() != anchor.getContainingLocation()) {

            shouldEnd = true;
            if (anchor != null) {
                // Unsetting the flag lets ensureRegistered create a new script when the player
                // comes back.
                anchor.getMemoryWithoutUpdate().unset(MEM_KEY);
                WHDevLogger.info(WHVoidStarMotes.class, "Void motes ended for anchor: " + anchorId);
            }
            return;
        }

        spawnInterval.advance(Misc.getDays(amount));
        if (spawnInterval.intervalElapsed()) spawnMote(anchor);
    }

    @Override public boolean isDone() { return shouldEnd; }
    @Override public boolean runWhilePaused() { return false; }

    private void spawnMote(SectorEntityToken from) {

        float angle = random.nextFloat() * 360f;
        // The spawn distance is uniform between OFFSET_MIN and OFFSET_MAX, so nextFloat 0.5 gives
        // 550.
        float r = OFFSET_MIN + random.nextFloat() * (OFFSET_MAX - OFFSET_MIN);
        Vector2f offset = Misc.getUnitVectorAtDegreeAngle(angle);
        offset.scale(r);
        Vector2f loc = new Vector2f(from.getLocation());
        loc.x += offset.x;
        loc.y += offset.y;
        // Anchor minus spawn point equals the negated offset; normalising it gives a unit vector
        // pointing inward, and the length check avoids normalising a zero vector.
        Vector2f toAnchor = Vector2f.sub(from.getLocation(), loc, null);
        if (toAnchor.length() > 0) toAnchor.normalise();

        Vector2f jitter = new Vector2f(
                (random.nextFloat() - 0.5f) * 0.6f,
                (random.nextFloat() - 0.5f) * 0.6f
        );

        // Each axis gets its own factor from 0.6 to 1.4 plus jitter of ±0.3, so the inward
        // direction bends slightly per mote.
        Vector2f vel = new Vector2f(
                toAnchor.x * (0.6f + random.nextFloat() * 0.8f) + jitter.x,
                toAnchor.y * (0.6f + random.nextFloat() * 0.8f) + jitter.y
        );
        // The overall speed factor is 1.0 to 3.2. For example, inward (1,0) with factor 1.0, no
        // jitter and nextFloat 0.5 gives (2.1, 0).
        vel.scale(1.0f + random.nextFloat() * 2.2f); 
        
        Color color = MOTES_COLOR;
        // Size ranges over 6–15 and lifetime over 2.2–4.4, both uniform.
        float size = 6f + random.nextFloat() * 9f;  
        float dur = 2.2f + random.nextFloat() * 2.2f; 
        float brightness = 0.55f;

        Misc.addGlowyParticle(from.getContainingLocation(), loc, vel, size, brightness, dur, color);
    }
}
