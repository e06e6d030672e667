/*
 * Slowly rotates an entity and draws a glow sprite over it. The glow's alpha pulses faster and its
 * position jitters more as the edge of the player fleet gets closer, and a ping fires every five
 * seconds for a nearby player. advance turns the entity and measures center and edge distances.
 * advanceGlow turns the edge distance into glowLevel, forceOn and locOffset, and render only reads
 * those three fields. The transient glow sprite is reloaded by readResolve when it is missing.
 */
package org.mirinor.campaign.entities;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignEngineLayers;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CustomEntitySpecAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.combat.ViewportAPI;
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.api.impl.campaign.BaseCustomEntityPlugin;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;

import org.lazywizard.lazylib.MathUtils;
import org.lwjgl.util.vector.Vector2f;

/**
 * Rotating void anomaly entity with a proximity-driven glow and periodic ping.
 */

public class WHVoidAnomalyEntityPlugin extends BaseCustomEntityPlugin {

    private transient SpriteAPI glow;

    private static final float MEDIUM_RANGE = 900f;
    private static final float CLOSE_RANGE = 260f;

    private static final float PING_INTERVAL = 5f;
    private static final Color PING_COLOR = new Color(255, 115, 225, 255);

    /**
     * Glow alpha from 0 to 1. Within range it cycles between 0.2 and 1; beyond medium range it is
     * 0.
     */
    private float glowLevel = 0f;
    private float update = 0f;
    /**
     * True while glowLevel is rising, false while it falls.
     */
    private boolean forceOn = false;
    /**
     * Added to both x and y, so the jitter runs along a diagonal.
     */
    private float locOffset = 0f;

    @Override
    public void init(SectorEntityToken entity, Object pluginParams) {
        super.init(entity, pluginParams);

        entity.setDetectionRangeDetailsOverrideMult(0.75f);

        readResolve();
    }

    private Object readResolve() {
        glow = Global.getSettings().getSprite("campaignEntities", "wh_void_gate_anomaly_glow");
        return this;
    }

    @Override
    public void advance(float amount) {
        if (entity == null || !entity.isInCurrentLocation()) return;

        update += amount;

        // Slow rotation.
        entity.setFacing(entity.getFacing() - 2.5f * amount);

        SectorAPI sector = Global.getSector();
        CampaignFleetAPI player = sector != null ? sector.getPlayerFleet() : null;

        // With no player fleet the distance is infinite, so advanceGlow takes the far branch and
        // clears the glow, and no ping is sent.
        float distance = player != null
                ? Misc.getDistance(player, entity)
                : Float.POSITIVE_INFINITY;

        // Gap between the two circles. Example: centers 400 apart, entity radius 100, fleet radius
        // 40 gives 260, which is exactly close range.
        float edgeDistance = player != null
                ? distance - entity.getRadius() - player.getRadius()
                : distance;

        advanceGlow(edgeDistance, amount);

        if (update >= PING_INTERVAL) {
            update = 0f;

            // Uses center distance with 100 of slack (1000 total), unlike the glow, which uses
            // edge distance.
            if (player != null && distance <= MEDIUM_RANGE + 100f) {
                sector.addPing(
                        entity,
                        "wh_void_anomaly_ping",
                        PING_COLOR
                );
            }
        }
    }

    /**
     * Close range pulses at 3 per second (0.2 to 1 in about 0.27 s); medium range pulses at 0.75
     * (about 1.07 s). Beyond medium range everything resets and returns.
     */
    private void advanceGlow(float distance, float amount) {
        float changeMult;

        if (distance <= CLOSE_RANGE) {
            changeMult = 3f;
            locOffset = MathUtils.getRandomNumberInRange(-2f, 2f);
        } else if (distance <= MEDIUM_RANGE) {
            changeMult = 0.75f;
            locOffset = MathUtils.getRandomNumberInRange(-0.5f, 0.5f);

            // glowLevel only drops to 0.1 or below after the far branch zeroed it, so this starts
            // the rise on entry from far away.
            if (glowLevel <= 0.1f) {
                forceOn = true;
            }
        } else {
            glowLevel = 0f;
            locOffset = 0f;
            forceOn = false;
            return;
        }

        if (forceOn) {
            glowLevel += amount * changeMult;
            if (glowLevel >= 1f) {
                glowLevel = 1f;
                forceOn = false;
            }
        } else {
            glowLevel -= amount * changeMult;
            // Clamps at 0.2 and flips direction, so the glow never fully fades inside range.
            // Entering close range straight from 0 lands here on the first frame.
            if (glowLevel <= 0.2f) {
                glowLevel = 0.2f;
                forceOn = true;
            }
        }
    }

    @Override
    public void render(CampaignEngineLayers layer, ViewportAPI viewport) {
        float alphaMult = viewport.getAlphaMult();
        if (alphaMult <= 0f) return;

        if (entity == null) return;

        if (glow == null) readResolve();
        if (glow == null) return;

        CustomEntitySpecAPI spec = entity.getCustomEntitySpec();
        if (spec == null) return;

        float w = spec.getSpriteWidth();
        float h = spec.getSpriteHeight();

        Vector2f loc = entity.getLocation();
        float angle = entity.getFacing() - 90f;

        glow.setNormalBlend();
        glow.setAngle(angle);
        glow.setSize(w, h);
        // glowLevel and the viewport fade multiply, so a zero glowLevel hides the sprite entirely.
        glow.setAlphaMult(glowLevel * alphaMult);

        // Small random offset makes the glow jitter.
        glow.renderAtCenter(
                loc.getX() + locOffset,
                loc.getY() + locOffset
        );
    }
}
