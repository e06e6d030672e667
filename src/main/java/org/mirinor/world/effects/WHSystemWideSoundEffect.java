/*
 * Plays one of two explosion sounds once, at a volume that falls off with the player's distance
 * from a source entity. Nothing happens until trigger is called. After that, advance waits for the
 * player to be in the source's location and for a short delay to pass. It plays the sound only
 * within a tenth of the estimated system radius, and isDone turns true once the sound has played.
 */
package org.mirinor.world.effects;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.util.Misc;

import org.apache.log4j.Logger;
import org.lwjgl.util.vector.Vector2f;
import org.mirinor.dev.WHDevLogger;

public class WHSystemWideSoundEffect implements EveryFrameScript {
    private static final Logger log = Global.getLogger(WHSystemWideSoundEffect.class);

    /**
     * Only the id is kept, and the entity is looked up again on each use, so getSource can return
     * null once the entity is gone.
     */
    private final String sourceId;
    private boolean triggered = false;
    private boolean soundPlayed = false;

    private float elapsed = 0f;
    /**
     * Compared against raw amount, which is not converted to days, and the time only accumulates
     * while the player shares the source's location.
     */
    private final float soundDelay = 0.1f;

    public WHSystemWideSoundEffect(SectorEntityToken source) {
        this.sourceId = source.getId();
        WHDevLogger.info("[WHSystemWideSoundEffect] Initialized with source: " + getEntityInfo(getSource()));
    }

    private SectorEntityToken getSource() {
        return Global.getSector().getEntityById(sourceId);
    }

    public void trigger() {
        triggered = true;
        WHDevLogger.info("[WHSystemWideSoundEffect] Triggered sound for source: " + getEntityInfo(getSource()));
    }

    // Distance of the farthest entity from the system center, plus a margin
    private float estimateSystemRadius(StarSystemAPI system) {
        float maxDist = 0f;
        Vector2f center = system.getCenter().getLocation();
        for (SectorEntityToken entity : system.getAllEntities()) {
            float dist = Misc.getDistance(center, entity.getLocation());
            if (dist > maxDist) maxDist = dist;
        }
        return maxDist + 5000f;
    }

    @Override
    public void advance(float amount) {
        if (!triggered || soundPlayed || Global.getSector().isPaused()) return;

        SectorEntityToken source = getSource();
        if (Global.getSector().getPlayerFleet() == null || source == null) return;

        if (Global.getSector().getPlayerFleet().getContainingLocation() != source.getContainingLocation()) return;

        // Delay triggering the sound by a small margin
        elapsed += amount;
        if (elapsed < soundDelay) return;

        Vector2f playerLoc = Global.getSector().getPlayerFleet().getLocation();
        Vector2f sourceLoc = source.getLocation();

        float distance = Misc.getDistance(playerLoc, sourceLoc);
        // Example: if the farthest entity is at 20000, the estimate is 25000, and the hearing
        // radius becomes 2500.
        float systemMaxRadius = estimateSystemRadius(source.getStarSystem()) * 0.1f;

        WHDevLogger.info("[WHSystemWideSoundEffect] player=" + formatVec(playerLoc) +
                           ", source=" + formatVec(sourceLoc) +
                           ", distance=" + distance +
                           ", systemMaxRadius=" + systemMaxRadius);

        // When out of range the method returns without setting soundPlayed, so it retries each
        // frame and plays later if the player comes within range.
        if (distance > systemMaxRadius) {
            WHDevLogger.info("[WHSystemWideSoundEffect] Player too far to hear explosion → skipping sound");
            return;
        }

        // With a 2500 radius, a player at 1000 hears volume 0.6; at 2450 the raw 0.02 is raised to
        // the 0.05 floor.
        float volumeMultiplier = 1f - (distance / systemMaxRadius);
        volumeMultiplier = Math.max(0.05f, Math.min(volumeMultiplier, 1.0f));

        // Pick one of the two explosion sounds at random
        String soundId = Math.random() < 0.5 ? "wh_explosion_wave_01" : "wh_explosion_wave_02";
        WHDevLogger.info("[WHSystemWideSoundEffect] Playing sound '" + soundId + "' at volume=" + volumeMultiplier);
        // Pitch stays at 1, and distance reaches the sound only through the computed volume.
        Global.getSoundPlayer().playUISound(soundId, 1f, volumeMultiplier);

        // Set only after playing; this makes isDone true and ends the script.
        soundPlayed = true;
    }

    @Override
    public boolean isDone() {
        return soundPlayed;
    }

    @Override
    public boolean runWhilePaused() {
        return false;
    }

    private String getEntityInfo(SectorEntityToken token) {
        if (token == null) return "null";
        return token.getId() + " @ " + formatVec(token.getLocation());
    }

    private String formatVec(Vector2f v) {
        return "[" + (int) v.x + ", " + (int) v.y + "]";
    }
}
