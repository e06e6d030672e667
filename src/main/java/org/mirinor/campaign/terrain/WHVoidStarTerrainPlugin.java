/*
 * Halves the player fleet's sensor range while the player is within 2500 units of the host entity
 * in the same location, and draws a slowly pulsing two-sprite halo over that entity. advance adds
 * frame time to the time value that render uses for the pulse. It also toggles the sensor
 * multiplier through the sensorEffectActive flag, so the multiplier is added when the player
 * enters range and removed on exit or when the player changes location. readResolve reloads the
 * transient sprites after loading and strips any saved multiplier, so the next advance reapplies
 * it if the player is still inside.
 */
package org.mirinor.campaign.terrain;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignEngineLayers;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.combat.ViewportAPI;
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.api.impl.campaign.terrain.BaseTerrain;
import com.fs.starfarer.api.util.Misc;

import java.util.EnumSet;

import org.lwjgl.util.vector.Vector2f;
import org.mirinor.util.WHText;

/**
 * A simplified terrain plugin for the Void Star that disrupts sensors and visually dominates its system.
 */
public class WHVoidStarTerrainPlugin extends BaseTerrain {

    /**
     * Id of the sensor multiplier, so that unmodify removes only this plugin's change.
     */
    private static final String SENSOR_MOD_ID = "wh_void_star";
    /**
     * Entity memory flag that blocks a repeat of the entry message while it is set.
     */
    private static final String MSG_LATCH_KEY = "$wh_void_msg_latch";
    /**
     * Lifetime of the message flag in seconds; toDays converts it to campaign days before it is
     * stored.
     */
    private static final float MSG_LATCH_TTL = 8f;
    private static final float EFFECT_RADIUS = 2500f;

    /**
     * Sprites are transient and not saved, so loadSprites refills them lazily from render and from
     * readResolve.
     */
    private transient SpriteAPI shadow;
    private transient SpriteAPI halo;
    private float time = 0f;
    /**
     * Tracks whether the multiplier is currently on the player fleet, so it is never applied or
     * cleared twice.
     */
    private boolean sensorEffectActive = false;

    /**
     * Fetches each sprite only while it is missing and logs if either is still null, so render can
     * skip drawing.
     */
    private void loadSprites() {
        if (shadow == null) {
            shadow = Global.getSettings().getSprite("fx", "star_black_halo_01_shadow");
        }
        if (halo == null) {
            halo = Global.getSettings().getSprite("fx", "star_black_halo_01");
        }

        if (shadow == null || halo == null) {
            Global.getLogger(getClass()).error("Void Star sprite(s) missing: shadow=" + shadow + ", halo=" + halo);
        }
    }

    @Override
    public void advance(float amount) {
        if (entity == null) return;

        time += amount;

        CampaignFleetAPI player = Global.getSector().getPlayerFleet();
        if (player == null) return;
        LocationAPI myLoc = entity.getContainingLocation();
        LocationAPI playerLoc = player.getContainingLocation();
        // The distance check below is only meaningful within one location, so a change of
        // location, or a missing one, drops the effect.
        if (myLoc == null || playerLoc == null || myLoc != playerLoc) {
            if (sensorEffectActive) {
                clearSensorEffect(player);
            }
            return;
        }

        float dist = Misc.getDistance(entity, player);
        // The comparison is strict, so a player at exactly 2500 units counts as outside.
        boolean inside = dist < EFFECT_RADIUS;

        if (inside && !sensorEffectActive) {
            sensorEffectActive = true;
            player.getStats().getSensorRangeMod().modifyMult(SENSOR_MOD_ID, 0.5f);

            // The message is posted only while the flag is absent; the flag expires after about
            // eight seconds' worth of days, or is cleared on exit.
            if (!entity.getMemoryWithoutUpdate().getBoolean(MSG_LATCH_KEY)) {
                Global.getSector().getCampaignUI().addMessage(WHText.get("darkstar.void.sensor_disrupt"));
                entity.getMemoryWithoutUpdate().set(MSG_LATCH_KEY, true, toDays(MSG_LATCH_TTL));
            }
        } else if (!inside && sensorEffectActive) {
            clearSensorEffect(player);
        }
    }

    /**
     * Clears the multiplier and the message flag together, so the next entry posts the message
     * again.
     */
    private void clearSensorEffect(CampaignFleetAPI player) {
        sensorEffectActive = false;
        player.getStats().getSensorRangeMod().unmodify(SENSOR_MOD_ID);
        entity.getMemoryWithoutUpdate().unset(MSG_LATCH_KEY);
    }

    @Override
    public void render(CampaignEngineLayers layer, ViewportAPI viewport) {
        if (layer != CampaignEngineLayers.ABOVE) return;

        loadSprites();
        if (shadow == null || halo == null) return;

        Vector2f loc = entity.getLocation();
        float alphaMult = viewport.getAlphaMult(); // Fade with campaign UI

        // Scale swings between 0.95 and 1.05 over about 12.6 seconds; for example, at time π the
        // sine is 1, so both sprites are drawn 2048 × 1.05 = 2150.4 wide.
        float scale = 1.0f + 0.05f * (float) Math.sin(time * 0.5f);
        float baseSize = 2048f;

        // --- Dark Matter Layer (Normal Blend) ---
        // This draws the dark, smoky matter. It is always rendered first.
        shadow.setAlphaMult(0.6f * alphaMult);
        shadow.setNormalBlend();
        shadow.setSize(baseSize * scale, baseSize * scale);
        shadow.renderAtCenter(loc.x, loc.y);

        // --- Additive Halo/Glow Layer ---
        // This adds the bright, glowing shadow effect. It is always rendered on top of the dark matter.
        halo.setAlphaMult(0.8f * alphaMult);
        halo.setAdditiveBlend();
        halo.setSize(baseSize * scale, baseSize * scale);
        halo.renderAtCenter(loc.x, loc.y);

        // IMPORTANT: Reset blend mode to default after all rendering is complete.
        // This prevents any conflicts with subsequent render calls.
        halo.setNormalBlend();
    }

    /**
     * For example, at 10 seconds per day, 8 seconds becomes 0.8 days; if reading the setting
     * throws, 10 seconds per day is assumed.
     */
    private static float toDays(float seconds) {
        try {
            float secPerDay = Global.getSettings().getFloat("campaignSecondsPerDay");
            return seconds / secPerDay;
        } catch (Throwable t) {
            return seconds / 10f;
        }
    }

    /**
     * Runs on deserialization and sets the flag and the stat back to "off" together.
     */
    protected Object readResolve() {
        loadSprites();
        CampaignFleetAPI player = Global.getSector() != null ? Global.getSector().getPlayerFleet() : null;
        if (player != null) {
            player.getStats().getSensorRangeMod().unmodify(SENSOR_MOD_ID);
        }
        sensorEffectActive = false;
        return this;
    }

    @Override
    public EnumSet<CampaignEngineLayers> getActiveLayers() {
        return EnumSet.of(CampaignEngineLayers.ABOVE);
    }

    @Override
    public float getRenderRange() {
        // A very large render range, so the halo is drawn from any camera distance.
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
