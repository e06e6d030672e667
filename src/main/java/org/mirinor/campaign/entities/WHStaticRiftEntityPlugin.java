/*
 * Draws a campaign entity as a shimmering, jittering sprite and pings the player fleet when it is
 * near. advance accumulates elapsed time and a ping timer only while the entity is in the player's
 * current location. render feeds elapsed into sine waves that set the size, offset, angle and
 * alpha of up to four passes of one shared sprite. The sprite is transient and rebuilt from the
 * entity spec by readResolve, which init calls and render retries whenever the sprite is null.
 */
package org.mirinor.campaign.entities;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignEngineLayers;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CustomEntitySpecAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.combat.ViewportAPI;
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.api.impl.campaign.BaseCustomEntityPlugin;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;

import org.lwjgl.util.vector.Vector2f;

/**
 * Visual plugin for the static rift entity.
 */

public class WHStaticRiftEntityPlugin extends BaseCustomEntityPlugin {

    /**
     * Not saved with the entity; readResolve, the Java deserialization hook, reloads it after a
     * load.
     */
    private transient SpriteAPI sprite;

    /**
     * Drives every animation wave and the impulse flash, so the animation freezes while the player
     * is in another location.
     */
    private float elapsed = 0f;
    private float pingTimer = 0f;

    private static final float PING_INTERVAL = 6f;
    private static final float PING_RANGE = 900f;

    public void init(SectorEntityToken entity, Object pluginParams) {
        super.init(entity, pluginParams);

        entity.setDetectionRangeDetailsOverrideMult(0.65f);

        readResolve();
    }

    /**
     * If the spec or its sprite name is missing, sprite stays null and render draws nothing.
     */
    private Object readResolve() {
        if (entity != null && entity.getCustomEntitySpec() != null) {
            String spriteName = entity.getCustomEntitySpec().getSpriteName();
            if (spriteName != null) {
                sprite = Global.getSettings().getSprite(spriteName);
            }
        }
        return this;
    }


    public void advance(float amount) {
        if (entity == null || !entity.isInCurrentLocation()) return;

        elapsed += amount;
        pingTimer += amount;

        CampaignFleetAPI playerFleet = Global.getSector().getPlayerFleet();
        if (playerFleet == null) {
            return;
        }

        // The timer resets even when the player is out of range, so a fleet entering range can
        // wait up to six seconds for its first ping. Resetting to zero rather than subtracting
        // means a long gap yields one ping, not a burst.
        if (pingTimer >= PING_INTERVAL) {
            pingTimer = 0f;

            float distance = Misc.getDistance(playerFleet, entity);

            if (distance <= PING_RANGE) {
                Global.getSector().addPing(entity, "wh_pulse_anomaly_ping", new Color(80, 200, 255, 255));
            }
        }
    }

    public float getRenderRange() {
        // Example: an entity of radius 100 renders out to 800, the same as the null fallback.
        if (entity == null) return 800f;
        return entity.getRadius() + 700f;
    }

    public void render(CampaignEngineLayers layer, ViewportAPI viewport) {
        if (entity == null) return;

        if (sprite == null) readResolve();
        if (sprite == null) return;

        float alphaMult = viewport.getAlphaMult();
        if (alphaMult <= 0f) return;

        CustomEntitySpecAPI spec = entity.getCustomEntitySpec();
        if (spec == null) return;

        Vector2f loc = entity.getLocation();

        float baseW = spec.getSpriteWidth();
        float baseH = spec.getSpriteHeight();

        // slowPulse swings between 0.975 and 1.025; fastFlicker and edgePulse are rescaled from
        // -1..1 into 0..1 so they can scale alpha.
        float slowPulse = 1f + 0.025f * (float) Math.sin(elapsed * 1.15f);
        float fastFlicker = 0.5f + 0.5f * (float) Math.sin(elapsed * 8.5f);
        float edgePulse = 0.5f + 0.5f * (float) Math.sin(elapsed * 2.3f + 1.7f);

        // The two waves sum to at most ±3.0 on x and ±2.7 on y. The third layer swaps the axes to
        // move in a different direction.
        float jitterX = (float) Math.sin(elapsed * 4.1f) * 2.2f
                + (float) Math.sin(elapsed * 9.7f) * 0.8f;

        float jitterY = (float) Math.cos(elapsed * 3.6f) * 2.0f
                + (float) Math.sin(elapsed * 7.4f) * 0.7f;

        float shearX = 1f + 0.018f * (float) Math.sin(elapsed * 2.9f);
        float shearY = 1f + 0.022f * (float) Math.cos(elapsed * 2.4f);

        // Base normal-blended structural layer.
        renderLayer(
                loc.x,
                loc.y,
                baseW * slowPulse,
                baseH * slowPulse,
                0.78f * alphaMult,
                0f,
                false
        );

        // Additive displacement layer.
        renderLayer(
                loc.x + jitterX,
                loc.y - jitterY,
                baseW * 1.035f * shearX,
                baseH * 0.985f * shearY,
                (0.22f + 0.10f * edgePulse) * alphaMult,
                0.7f * (float) Math.sin(elapsed * 1.8f),
                true
        );

        // Fast electric instability.
        renderLayer(
                loc.x - jitterY,
                loc.y + jitterX,
                baseW * 0.975f * shearY,
                baseH * 1.045f * shearX,
                (0.16f + 0.08f * fastFlicker) * alphaMult,
                -0.9f * (float) Math.sin(elapsed * 2.1f),
                true
        );

        float flash = getImpulseFlash();
        if (flash > 0f) {
            // At peak flash the halo is 1.14 times base size at 0.35 alpha; it shrinks to 1.08 as
            // the flash fades.
            renderLayer(
                    loc.x,
                    loc.y,
                    baseW * (1.08f + flash * 0.06f),
                    baseH * (1.08f + flash * 0.06f),
                    flash * 0.35f * alphaMult,
                    0f,
                    true
            );
        }
    }

    /**
     * Fires once every 5.75 seconds as a linear fade from 1 to 0 over 0.45 seconds. Example:
     * elapsed 6.0 gives cycle 0.25, x ≈ 0.556, result ≈ 0.444.
     */
    private float getImpulseFlash() {
        float cycle = elapsed % 5.75f;
        if (cycle > 0.45f) return 0f;

        float x = cycle / 0.45f;
        return 1f - x;
    }

    /**
     * All layers share one sprite, so blend mode, size, angle and alpha must be set on every call,
     * or one layer's settings would leak into the next.
     */
    private void renderLayer(float x, float y, float w, float h, float alpha, float angle, boolean additive) {
        if (alpha <= 0f) return;

        if (additive) {
            sprite.setAdditiveBlend();
        } else {
            sprite.setNormalBlend();
        }

        sprite.setSize(w, h);
        sprite.setAngle(angle);
        sprite.setAlphaMult(alpha);
        sprite.renderAtCenter(x, y);
    }
}
