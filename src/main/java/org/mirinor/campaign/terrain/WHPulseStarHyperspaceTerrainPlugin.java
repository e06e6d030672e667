/*
 * Acts as an invisible hyperspace terrain around a pulse star that drives custom music and
 * periodic ping events while the player fleet is nearby. Each advance call first registers the
 * terrain's position once in hyperspace memory, then, only while the player is in hyperspace,
 * measures the distance to decide music and pings. Music starts on crossing into 10000 units;
 * within 5000 units a countdown plays a ping sound, posts a message and activates nearby probe
 * intel through WHDarkStarIntel. Rendering draws nothing and the terrain name is null.
 */
package org.mirinor.campaign.terrain;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignEngineLayers;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.combat.ViewportAPI;
import com.fs.starfarer.api.impl.campaign.terrain.BaseTerrain;
import com.fs.starfarer.api.util.Misc;

import java.util.EnumSet;

import org.lwjgl.util.vector.Vector2f;
import org.mirinor.dev.WHDevLogger;
import org.mirinor.intel.WHDarkStarIntel;
import org.mirinor.util.WHText;

/**
 * Hyperspace terrain plugin for Pulse Stars.
 * Provides an invisible zone that manages contextual music and random ping sounds.
 */
public class WHPulseStarHyperspaceTerrainPlugin extends BaseTerrain {

    private static final String MUSIC_TRACK = "wh_black_stars_ambient_02";
    private static final String PING_SOUND = "wh_dark_ping";

    /**
     * The full key is this prefix plus the star id taken from the entity id.
     */
    private static final String MEM_KEY_TERRAIN_POS_PREFIX = "$wh_terrain_pulse_";
    /**
     * Terrain entity ids are this prefix followed by the linked star's id, so wh_pulse_star_X maps
     * to star X.
     */
    private static final String ENTITY_ID_PREFIX = "wh_pulse_star_";

    /**
     * The first countdown starts between 20 and 60 and only runs down while the player is in ping
     * range.
     */
    private float pingTimer = 20f + (float) Math.random() * 40f;
    private boolean initialized = false;
    private boolean wasInMusicRange = false; // Tracks whether the player was previously close enough

    private static final float MUSIC_RANGE = 10000f; // Range for custom music to start (hyperspace units)
    private static final float PING_RANGE = 5000f;   // Range for Intel activation and ambient sounds

    @Override
    public void advance(float amount) {
        if (entity == null || Global.getSector() == null || Global.getSector().getPlayerFleet() == null) return;

        // Registration runs before the hyperspace check, so it happens even when the player is
        // elsewhere.
        if (!initialized) {
            registerTerrainPosition();
        }

        boolean inHyperspace = Global.getSector().getPlayerFleet().getContainingLocation() == Global.getSector().getHyperspace();
        // Returning here skips updateMusic, so wasInMusicRange keeps its last value and
        // re-entering hyperspace already in range does not restart the track.
        if (!inHyperspace) return;

        Vector2f playerLoc = Global.getSector().getPlayerFleet().getLocation();
        Vector2f terrainLoc = entity.getLocation();
        float dist = Misc.getDistance(playerLoc, terrainLoc);

        boolean inMusicRange = dist < MUSIC_RANGE;
        boolean inPingRange = dist < PING_RANGE;

        updateMusic(inMusicRange);

        // Logic for ambient sounds and Intel activation
        if (inPingRange) {
            updatePing(amount, terrainLoc);
        }
    }

    private void registerTerrainPosition() {
        Vector2f loc = entity.getLocation();
        // A location of exactly (0, 0) counts as unset and is moved to the linked star; if that
        // star is not found the location stays at the origin.
        if (loc.x == 0 && loc.y == 0) {
            String id = entity.getId();
            String linkedStarId = id.replace(ENTITY_ID_PREFIX, "");
            SectorEntityToken star = Global.getSector().getEntityById(linkedStarId);
            if (star != null) {
                entity.setLocation(star.getLocation().x, star.getLocation().y);
                WHDevLogger.info(getClass(), "Corrected terrain location to star " + linkedStarId);
            }
        }

        String starId = entity.getId().replace(ENTITY_ID_PREFIX, "");
        // A new Vector2f copy is stored, so later moves of the entity do not change the saved
        // position.
        Global.getSector().getHyperspace().getMemoryWithoutUpdate()
                .set(MEM_KEY_TERRAIN_POS_PREFIX + starId, new Vector2f(entity.getLocation()));

        WHDevLogger.info(getClass(), "Registered terrain position for starId=" + starId);
        // Set even when the star lookup failed, so the correction is tried only once.
        initialized = true;
    }

    private void updateMusic(boolean inMusicRange) {
        // Only the transition from outside to inside starts music; staying in range does nothing
        // more.
        if (inMusicRange && !wasInMusicRange) {
            // Just entered the music range: start the specific track via music API
            // unless it is already playing.
            String currentTrack = Global.getSoundPlayer().getCurrentMusicId();
            if (!MUSIC_TRACK.equals(currentTrack)) {
                Global.getSoundPlayer().playCustomMusic(1, 1, MUSIC_TRACK, false);
                WHDevLogger.info(getClass(), "Started custom music: " + MUSIC_TRACK);
            }
        }
        wasInMusicRange = inMusicRange;
    }

    private void updatePing(float amount, Vector2f terrainLoc) {
        pingTimer -= amount;
        // Leftover time carries no credit: the timer is reset outright rather than added to.
        if (pingTimer <= 0f) {
            // 1. Play ambient sound effect and show a message at intervals
            try {
                // Any exception in the sound, message or intel calls is logged, and the timer
                // below is still reset.
                Global.getSoundPlayer().playSound(PING_SOUND, 1f, 1f, terrainLoc, new Vector2f());
                Global.getSector().getCampaignUI().addMessage(
                        WHText.get("darkstar.hyper.pulse_ping"),
                        Misc.getHighlightColor()
                );

                // 2. Activate nearby Dark Star probe Intel
                WHDarkStarIntel.activateNearbyProbeIntel(
                        terrainLoc, "pulse", getClass());
            } catch (Exception e) {
                WHDevLogger.error(getClass(), "Error during ping/Intel activation", e);
            }

            // Later intervals are random between 40 and 120.
            pingTimer = 40f + (float) Math.random() * 80f;
        }
    }

    @Override
    public EnumSet<CampaignEngineLayers> getActiveLayers() {
        return EnumSet.of(CampaignEngineLayers.TERRAIN_1);
    }

    @Override
    public void render(CampaignEngineLayers layer, ViewportAPI viewport) {}

    @Override
    public float getRenderRange() {
        return 999999f;
    }

    @Override
    public boolean isTooltipExpandable() {
        return false;
    }

    @Override
    public String getTerrainName() {
        return null;
    }
}
