/*
 * Draws a slowly turning glow whose opacity pulses faster as the player fleet gets closer, and
 * pings nearby players on a timer. advance spins the entity, passes the edge-to-edge distance to
 * advanceGlow, and sends pings; render draws the glowLevel and locOffset those steps leave behind.
 * The transient glow sprite is fetched by readResolve, which render also calls when the sprite is
 * null.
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
 * Entity plugin for the pulse anomaly. It pulses the entity's glow based on the player's distance,
 * pings every 5 seconds while the player is nearby, and sets the entity's detection range multiplier to 75%.
 */
public class WHPulseAnomalyEntityPlugin extends BaseCustomEntityPlugin {

	private transient SpriteAPI glow;

	private static final float MEDIUM_RANGE = 530f;
	private static final float CLOSE_RANGE = 210f;

	private static final float PING_INTERVAL = 5f;
	private static final Color PING_COLOR = new Color(255, 60, 225, 255);

	private float glowLevel = 0f;
	private float update = 0f;
	private boolean forceOn = false;

	private float locOffset = 0f;

	@Override
	public void init(SectorEntityToken entity, Object pluginParams) {
		super.init(entity, pluginParams);
		entity.setDetectionRangeDetailsOverrideMult(0.75f);
		readResolve();
	}

	private Object readResolve() {
		glow = Global.getSettings().getSprite("campaignEntities", "wh_pulse_gate_anomaly_glow");

		return this;
	}

	@Override
	public void advance(float amount) {
		if (entity == null || !entity.isInCurrentLocation()) return;

		update += amount;
		// Facing drops by 2.5 degrees per second of game time.
		entity.setFacing(entity.getFacing() - 2.5f * amount);

		SectorAPI sector = Global.getSector();
		CampaignFleetAPI player = sector != null ? sector.getPlayerFleet() : null;
		// With no player fleet the distance is infinite, so advanceGlow takes its out-of-range
		// branch and resets the glow.
		float distance = player != null ? Misc.getDistance(player, entity) : Float.POSITIVE_INFINITY;
		float edgeDistance = player != null ? distance - entity.getRadius() - player.getRadius() : distance;

		advanceGlow(edgeDistance, amount);

		// Ping the nearby player every PING_INTERVAL seconds
		if (update >= PING_INTERVAL) {
			// The timer resets to zero whether or not a ping is sent, and any overshoot past the
			// interval is dropped.
			update = 0f;
			// Uses centre-to-centre distance, unlike the edge distance that drives the glow.
			if (player != null && distance <= 630f) {
				sector.addPing(entity, "wh_pulse_anomaly_ping", PING_COLOR);
			}
		}
	}

	private void advanceGlow(float distance, float amount) {
		float changeMult;

		// Cycles glowLevel between 0.2 and 1 at changeMult per second; at close range a full rise
		// takes 0.8 / 3 ≈ 0.27 s, at medium range about 1.07 s.
		if (distance <= CLOSE_RANGE) {
			changeMult = 3.0f;
			locOffset = MathUtils.getRandomNumberInRange(-2f, 2f);
		} else if (distance <= MEDIUM_RANGE) {
			changeMult = 0.75f;
			locOffset = MathUtils.getRandomNumberInRange(-0.5f, 0.5f);

			// The cycle floor is 0.2, so this only fires when entering from out of range with
			// glowLevel 0, starting the rise from zero.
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
			if (glowLevel <= 0.2f) {
				glowLevel = 0.2f;
				forceOn = true;
			}
		}
	}

	@Override
	public void render(CampaignEngineLayers layer, ViewportAPI viewport) {
		float alphaMult = viewport.getAlphaMult();
		// The glowLevel is 0 beyond medium range, so the glow is then drawn fully transparent.
		if (alphaMult <= 0f || entity == null) return;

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
		glow.setAlphaMult(glowLevel * alphaMult);
		// The same offset is added to x and y, so the jitter moves along a diagonal.
		glow.renderAtCenter(loc.getX() + locOffset, loc.getY() + locOffset);
	}
}
