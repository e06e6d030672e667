/*
 * Gives a void star's hyperspace terrain ambient music and periodic pings; it draws nothing
 * itself. advance runs only while the player fleet is in hyperspace. On its first such call it
 * moves terrain left at the origin onto its linked star and records the position in hyperspace
 * memory. Distance to the player then decides whether custom music starts and whether the ping
 * timer counts down. Each ping plays a sound, posts a campaign message and activates nearby probe
 * intel.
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

public class WHVoidStarHyperspaceTerrainPlugin extends BaseTerrain{

    private static final String MUSIC_TRACK = "wh_black_stars_ambient_01";
    private static final String PING_SOUND = "wh_dark_ping";
    /**
     * The star id taken from the entity id is appended to this prefix to form the memory key.
     */
    private static final String MEM_KEY_TERRAIN_POS_PREFIX = "$wh_terrain_void_";

    /**
     * The first ping comes after 25 to 85 units of advance time spent in ping range.
     */
    private float pingTimer = 25f + (float)Math.random() * 60f;
    /**
     * Set once registration has run, on the first advance in hyperspace.
     */
    private boolean initialized = false;
    /**
     * Range state from the previous frame, so music starts only on entry into range.
     */
    private boolean wasInMusicRange = false;

    private static final float MUSIC_RANGE = 10000f;
    private static final float PING_RANGE = 5000f;
    private static final String ENTITY_ID_PREFIX = "wh_void_star_";

    @Override
    public void advance(float amount) {
        if (entity == null || Global.getSector() == null || Global.getSector().getPlayerFleet() == null)
            return;

        boolean inHyperspace = Global.getSector().getPlayerFleet().getContainingLocation() == Global.getSector().getHyperspace();
        if (!inHyperspace)
            return;

        if (!initialized) {
            registerTerrainPosition();
        }

        Vector2f playerLoc = Global.getSector().getPlayerFleet().getLocation();
        Vector2f terrainLoc = entity.getLocation();
        float dist = Misc.getDistance(playerLoc, terrainLoc);

        boolean inMusicRange = dist < MUSIC_RANGE;
        boolean inPingRange = dist < PING_RANGE;

        updateMusic(inMusicRange);
        if (inPingRange)
            updatePing(amount, terrainLoc);
    }

    private void registerTerrainPosition() {
        // terrain left at the origin is moved onto the star its id refers to
        Vector2f loc = entity.getLocation();
        if (loc.x == 0f && loc.y == 0f) {
            String id = entity.getId();
            // The star id is the entity id with the prefix removed.
            String linkedStarId = id.replace(ENTITY_ID_PREFIX, "");
            SectorEntityToken star = Global.getSector().getEntityById(linkedStarId);
            if (star != null) {
                entity.setLocation(star.getLocation().x, star.getLocation().y);
                WHDevLogger.info(getClass(), "Corrected terrain position to star: " + linkedStarId);
            } else {
                WHDevLogger.warn(getClass(), "Could not find linked star for terrain: " + id);
            }
        }

        String starId = entity.getId().replace(ENTITY_ID_PREFIX, "");
        // Stores a new vector, so later moves of the entity leave the recorded position unchanged.
        Global.getSector().getHyperspace().getMemoryWithoutUpdate()
                .set(MEM_KEY_TERRAIN_POS_PREFIX + starId, new Vector2f(entity.getLocation()));
        WHDevLogger.info(getClass(), "Registered terrain position for starId=" + starId);
        initialized = true;
    }

    private void updateMusic(boolean inMusicRange) {
        // Fires only on the frame the player crosses into range, and only if the track isn't
        // already playing; leaving range does not stop it.
        if (inMusicRange && !wasInMusicRange) {
            String currentTrack = Global.getSoundPlayer().getCurrentMusicId();
            if (!MUSIC_TRACK.equals(currentTrack)) {
                Global.getSoundPlayer().playCustomMusic(1, 1, MUSIC_TRACK, false);
                WHDevLogger.info(getClass(), "Started custom music: " + MUSIC_TRACK);
            }
        }
        wasInMusicRange = inMusicRange;
    }

    private void updatePing(float amount, Vector2f terrainLoc) {
        // The timer only runs while the player is in ping range, since advance calls this method
        // only then.
        pingTimer -= amount;
        if (pingTimer <= 0f) {
            try {
                Global.getSoundPlayer().playSound(PING_SOUND, 1f, 1f, terrainLoc, new Vector2f());
                Global.getSector().getCampaignUI().addMessage(WHText.get("darkstar.hyper.void_ping"),
                        Misc.getHighlightColor());
                WHDarkStarIntel.activateNearbyProbeIntel(terrainLoc, "void", getClass());
            } catch (Exception e) {
                WHDevLogger.error(getClass(), "Error during ping/Intel activation", e);
            }
            // Later pings come every 40 to 120 units of in-range time.
            pingTimer = 40f + (float)Math.random() * 80f;
        }
    }

    @Override
    public EnumSet<CampaignEngineLayers> getActiveLayers() {
        // Declares one layer even though render draws nothing.
        return EnumSet.of(CampaignEngineLayers.TERRAIN_1);
    }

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

    @Override
    public void render(CampaignEngineLayers layer, ViewportAPI viewport) {
    }
}
