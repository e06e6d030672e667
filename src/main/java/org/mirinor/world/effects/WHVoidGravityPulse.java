/*
 * Spawns a harmless, short expanding flash centred on an anchor entity at random intervals of 0.6
 * to 1.2 campaign days, but only while the player fleet is in the anchor's location.
 * ensureRegistered adds at most one script per anchor, using a flag the constructor writes into
 * the anchor's memory. Each frame the anchor is looked up again by id; if it no longer exists the
 * script marks itself done. The timer only advances while the player is present, so time spent
 * elsewhere does not count towards the next pulse.
 */
package org.mirinor.world.effects;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.impl.campaign.ExplosionEntityPlugin;
import com.fs.starfarer.api.util.IntervalUtil;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;
import java.util.Random;

import org.lwjgl.util.vector.Vector2f;
import org.mirinor.dev.WHDevLogger;

public class WHVoidGravityPulse implements EveryFrameScript {

    /**
     * Memory flag on the anchor. The constructor sets it and ensureRegistered checks it to refuse
     * a second registration.
     */
    private static final String MEM_KEY = "$wh_void_pulse_active";

    private static final Color PULSE_COLOR = new Color(40, 60, 120, 180); 
    private static final float MIN_DAYS = 0.6f;
    private static final float MAX_DAYS = 1.2f;            
    private final String anchorId;
    /**
     * Fires after a random span between MIN_DAYS and MAX_DAYS, measured in campaign days.
     */
    private final IntervalUtil timer = new IntervalUtil(MIN_DAYS, MAX_DAYS);
    private final Random random = new Random();

    private boolean done = false;
    /**
     * Keeps markDone from unsetting the anchor's flag more than once.
     */
    private boolean memCleared = false;

    // Private constructor; marks the anchor so the script is not registered twice
    private WHVoidGravityPulse(SectorEntityToken anchor) {
        // Only the id is kept, and getAnchor resolves it each frame, so the script holds no token
        // reference between frames.
        this.anchorId = anchor.getId();
        anchor.getMemoryWithoutUpdate().set(MEM_KEY, true);
        WHDevLogger.info(WHVoidGravityPulse.class, "Registered WHVoidGravityPulse for anchorId=" + anchorId);
    }

    // Ensures that the script is registered only once per anchor
    public static void ensureRegistered(SectorEntityToken anchor) {
        // A null anchor or id, or an anchor already flagged, returns without adding anything.
        if (anchor == null || anchor.getId() == null) return;
        if (anchor.getMemoryWithoutUpdate().getBoolean(MEM_KEY)) return;
        if (Global.getSector() == null) return;

        Global.getSector().addScript(new WHVoidGravityPulse(anchor));
    }

    private SectorEntityToken getAnchor() {
        return Global.getSector() != null ? Global.getSector().getEntityById(anchorId) : null;
    }

    @Override
    public void advance(float amount) {
        if (Global.getSector() == null || Global.getSector().isPaused()) return;

        SectorEntityToken anchor = getAnchor();
        // The anchor can't be found, so there is no memory to clear; isDone then reports true and
        // the script is dropped.
        if (anchor == null) { 
            markDone(null); 
            return; 
        }

        // Returns before the timer advances, so no progress is made while the player is in another
        // location.
        if (Global.getSector().getPlayerFleet() == null ||
            Global.getSector().getPlayerFleet().getContainingLocation() != anchor.getContainingLocation()) {
            return; 
        }

        // Misc.getDays turns the frame's seconds into campaign days, the unit the timer bounds
        // use.
        timer.advance(Misc.getDays(amount));
        if (!timer.intervalElapsed()) return;

        spawnPulse(anchor);
    }

    private void spawnPulse(SectorEntityToken anchor) {
        LocationAPI where = anchor.getContainingLocation();
        Vector2f loc = new Vector2f(anchor.getLocation());

        // For example, nextFloat 0.5 gives 3200 + 0.5 × 2200 = 4300.
        float radius = 3200f + random.nextFloat() * 2200f; // 3200–5400
        float duration = 1.2f; // quick flash

        ExplosionEntityPlugin.ExplosionParams params = new ExplosionEntityPlugin.ExplosionParams(PULSE_COLOR, where, loc, radius, duration);
        // The explosion is visual only and deals no damage to fleets.
        params.damage = ExplosionEntityPlugin.ExplosionFleetDamage.NONE;

        SectorEntityToken pulse = where.addCustomEntity(
                Misc.genUID(),
                "Void Gravity Pulse",
                "explosion",
                "neutral",
                params
        );

        // Places the entity at the position copied at spawn time, so it stays put even if the
        // anchor later moves.
        pulse.setLocation(loc.x, loc.y);

        WHDevLogger.info(
            WHVoidGravityPulse.class,
            "Spawned VoidPulse at (" + loc.x + "," + loc.y + "), r=" + radius + ", t=" + duration
        );
    }

    /**
     * Ends the script. Memory is cleared only when an anchor is passed, and at most once.
     */
    private void markDone(SectorEntityToken anchor) {
        done = true;
        if (!memCleared && anchor != null) {
            anchor.getMemoryWithoutUpdate().unset(MEM_KEY);
            memCleared = true;
        }
    }

    @Override
    public boolean isDone() {
        return done;
    }

    @Override
    public boolean runWhilePaused() {
        return false;
    }
}
