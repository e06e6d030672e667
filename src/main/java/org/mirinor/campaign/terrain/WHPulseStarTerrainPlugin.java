/*
 * Drives a campaign terrain that makes a star emit periodic pulses while the player fleet is in
 * the star's location. advance() counts time and waits out a random grace delay after entry. It
 * then starts a pulse after each random interval, applies a one-time CR loss to a nearby fleet
 * early in each pulse, and sets multipliers on the player's sensor and detected range. render()
 * draws the halo, rays, expanding ring and particles from the same time and waveProgress fields.
 * Message latches live in the entity's memory and expire after lifetimes converted by toDays.
 * Leaving the location or loading a save resets the pulse state.
 */
package org.mirinor.campaign.terrain;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignEngineLayers;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.combat.ViewportAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.api.impl.campaign.terrain.BaseTerrain;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

import org.lwjgl.util.vector.Vector2f;
import org.mirinor.dev.WHDevLogger;
import org.mirinor.util.WHText;
import org.mirinor.world.effects.WHSystemWideSoundEffect;

public class WHPulseStarTerrainPlugin extends BaseTerrain {
    private static final String SENSOR_MOD_ID = "wh_pulse_star_sensor";
    /**
     * Memory flag that holds back the eruption and sensor-disruption messages while it is set, so
     * pulses close together do not repeat them.
     */
    private static final String MSG_LATCH_KEY = "$wh_pulse_msg_latch"; // msg, 6 sek
    /**
     * Separate latch for the radiation-hit message, with a shorter lifetime than the message
     * latch.
     */
    private static final String HIT_LATCH_KEY = "$wh_pulse_hit_latch"; // msg, 3 sek

    private static final float MSG_LATCH_TTL = 6f;  // sekundy
    private static final float HIT_LATCH_TTL = 3f; // sekundy

    /**
     * A fleet inside this distance when a pulse begins loses CR; the sensor penalty uses the
     * larger 3200 radius set inside advance.
     */
    private static final float EFFECT_HIT_RADIUS = 2000f;

    private transient SpriteAPI base;
    private transient SpriteAPI rays;
    private transient SpriteAPI wave;

    /**
     * Total seconds advanced, used only to drive the render animations.
     */
    private float time = 0f;
    /**
     * Seconds counted toward waveInterval; it keeps running during the grace delay and is zeroed
     * only on leaving, on load, or when a pulse starts.
     */
    private float waveTimer = 0f;
    /**
     * Zero until the player enters, which keeps the pulse-start check closed; after entry it holds
     * a value in [20, 60).
     */
    private float waveInterval = 0f;
    /**
     * -1 means no pulse is active; otherwise it is the seconds since the pulse began, and the
     * pulse ends once it passes 3.
     */
    private float waveProgress = -1f;

    /**
     * Set after the CR hit so that a pulse applies it at most once.
     */
    private boolean damageApplied = false;
	private boolean enteredSystem = false;
	private float entryDelay = 0f;

	private static class BurstParticle {
		Vector2f offset;
		float timeAlive, lifetime, sizeStart, sizeEnd, angle;
		Color color;
		BurstParticle(Vector2f offset, float lifetime, float sizeStart, float sizeEnd, float angle, Color color) {
			this.offset = offset; this.lifetime = lifetime;
			this.sizeStart = sizeStart; this.sizeEnd = sizeEnd;
			this.angle = angle; this.color = color; this.timeAlive = 0f;
		}
	}
	/**
	 * Transient, so it is null after loading; advance and readResolve both recreate it.
	 */
	private transient List<BurstParticle> particles = new ArrayList<BurstParticle>();

    /**
     * render calls this every frame, so a missing sprite is looked up again and logged on each
     * call.
     */
    private void loadSprites() {
        if (base == null)  base  = Global.getSettings().getSprite("fx", "star_black_halo_02");
        if (rays == null)  rays  = Global.getSettings().getSprite("fx", "star_black_overlay_rays");
        if (wave == null)  wave  = Global.getSettings().getSprite("fx", "star_black_wavefront_ring");

        if (base == null || rays == null || wave == null) {
            WHDevLogger.error(WHPulseStarTerrainPlugin.class, "Pulse Star sprite(s) missing: base=" + base + ", rays=" + rays + ", wave=" + wave);
        }
    }

	// System-wide burst: sound effect plus eruption message
	private void emitCustomBurst(Vector2f center, SectorEntityToken starEntity) {
		// A failure in the sound effect is only logged, so the eruption message below still runs.
		try {
			WHSystemWideSoundEffect effect = new WHSystemWideSoundEffect(starEntity);
			effect.trigger();
			Global.getSector().addScript(effect);
		} catch (Exception e) {
			WHDevLogger.error(WHPulseStarTerrainPlugin.class,
							  "Error initializing system-wide sound effect: " + e.getMessage());
		}
		// Skipped while the latch from an earlier pulse is still live; otherwise it shows the
		// message and sets the latch for MSG_LATCH_TTL seconds of campaign time.
		if (!entity.getMemoryWithoutUpdate().getBoolean(MSG_LATCH_KEY)) {
			Global.getSector().getCampaignUI().addMessage(
				WHText.get("darkstar.pulse.eruption"),
				Misc.getHighlightColor()
			);
			entity.getMemoryWithoutUpdate().set(MSG_LATCH_KEY, true, toDays(MSG_LATCH_TTL));
		}
	}

	@Override
    public void advance(float amount) {

        if (particles == null) {
            particles = new ArrayList<BurstParticle>();
            WHDevLogger.warn(WHPulseStarTerrainPlugin.class, "particles list was null, reinitializing.");
        }
        time += amount;
        waveTimer += amount;

        final CampaignFleetAPI player = Global.getSector().getPlayerFleet();
        // Both timers have already been advanced by this point, so waveTimer keeps counting even
        // when nothing else runs this frame.
        if (player == null || this.entity == null) return;

        final float SENSOR_RADIUS = 3200f;
        final float SENSOR_BASE_MULT = 0.85f;
        final float SENSOR_PULSE_MULT = 0.50f;
        final float DETECT_BASE_MULT = 1.15f;
        final float DETECT_PULSE_MULT = 1.50f;

        // Entered the system
        if (!enteredSystem && player.getContainingLocation() == this.entity.getContainingLocation()) {
            enteredSystem = true;
            entryDelay = 10f + (float) Math.random() * 20f; // 10–30 s grace
			// Setting a positive interval is what allows pulses to start. Because waveTimer runs
			// through the grace delay, entering at timer 0 with a 15 s delay and a 30 s interval
			// gives the first pulse 30 s after entry.
			waveInterval = 20f + (float) Math.random() * 40f;
            WHDevLogger.info(WHPulseStarTerrainPlugin.class,
							 "Entered system, delaying first pulse by " + entryDelay + " seconds");
        }

        // On leaving, all pulse state and both latches are cleared and the range modifiers are
        // removed, so the next entry starts a fresh delay.
        if (enteredSystem && (player.getContainingLocation() != this.entity.getContainingLocation())) {
            enteredSystem = false;
            waveProgress = -1f; waveTimer = 0f; entryDelay = 0f; damageApplied = false;
            entity.getMemoryWithoutUpdate().unset(MSG_LATCH_KEY);
            entity.getMemoryWithoutUpdate().unset(HIT_LATCH_KEY);
            player.getStats().getSensorRangeMod().unmodify(SENSOR_MOD_ID);
            player.getStats().getDetectedRangeMod().unmodify(SENSOR_MOD_ID);
            WHDevLogger.info(WHPulseStarTerrainPlugin.class, "Left system, resetting pulse state");
            return;
        }

        // Removing the modifiers on each grace frame keeps the player free of any sensor penalty
        // until the delay has run out.
        if (entryDelay > 0f) {
            entryDelay -= amount;
            player.getStats().getSensorRangeMod().unmodify(SENSOR_MOD_ID);
            player.getStats().getDetectedRangeMod().unmodify(SENSOR_MOD_ID);
            return;
        }

        // Reached when the player has never entered this location. The shared modifier may belong
        // to a star in the player's location, so it is left alone here.
        if (player.getContainingLocation() != this.entity.getContainingLocation()) {
            return;
        }

        // --- Update particles ---
        Iterator<BurstParticle> iter = particles.iterator();
        while (iter.hasNext()) {
            BurstParticle p = iter.next();
            p.timeAlive += amount;
            // A particle is dropped once its age exceeds its lifetime, which keeps the progress
            // used in render within 0..1.
            if (p.timeAlive > p.lifetime) iter.remove();
        }

        // One distance is used for both the CR hit radius and the sensor radius in this frame.
        final float dist = Misc.getDistance(entity, player);
        final boolean inSensorRange = dist < SENSOR_RADIUS;

		// Start a new pulse when timer expires
		if (waveInterval > 0f && waveTimer >= waveInterval && waveProgress < 0f) {
			waveTimer = 0f;
			waveInterval = 20f + (float) Math.random() * 40f; // next pulse interval
			waveProgress = 0f;
			// The latch is read before emitCustomBurst sets it, so when it was clear both the
			// eruption and the sensor message appear for the same pulse.
			boolean showSensorMsg = !entity.getMemoryWithoutUpdate().getBoolean(MSG_LATCH_KEY);
			emitCustomBurst(entity.getLocation(), entity); // play sound once

			// Show sensor disruption message only once per pulse window
			if (showSensorMsg) {
				Global.getSector().getCampaignUI().addMessage(
					WHText.get("darkstar.pulse.sensor_disrupt"),
					Misc.getNegativeHighlightColor()
				);
				entity.getMemoryWithoutUpdate().set(MSG_LATCH_KEY, true, toDays(MSG_LATCH_TTL));
			}
		}

		// Advance existing wave
		if (waveProgress >= 0f) {
			waveProgress += amount;

			// The hit lands on a frame that starts in the first 0.1 s of a wave, however long the
			// frame, and damageApplied limits it to once per wave. A fleet must be within 2000 units
			// when the wave starts, and each member then loses 0.02 CR.
			if (waveProgress - amount < 0.1f && dist < EFFECT_HIT_RADIUS && !damageApplied) {
				List<FleetMemberAPI> members = player.getFleetData().getMembersListCopy();
				for (FleetMemberAPI m : members) {
					m.getRepairTracker().applyCREvent(-0.02f, WHText.get("darkstar.pulse.radiation_reason"));
				}
				// The CR loss applies on every pulse in range, but its message is held back while
				// HIT_LATCH_KEY is live.
				if (!entity.getMemoryWithoutUpdate().getBoolean(HIT_LATCH_KEY)) {
					Global.getSector().getCampaignUI().addMessage(
						WHText.get("darkstar.pulse.radiation_hit"),
						Misc.getNegativeHighlightColor()
					);
					entity.getMemoryWithoutUpdate().set(HIT_LATCH_KEY, true, toDays(HIT_LATCH_TTL));
				}
				damageApplied = true;
			}

			// Ending the pulse also clears damageApplied, so the next pulse can hit again.
			if (waveProgress > 3f) {
				waveProgress = -1f;
				damageApplied = false;
			}
		}

        // --- Dynamic sensor penalty ---
        final boolean pulseActive = (waveProgress >= 0f && waveProgress <= 3f);
        // Inside 3200 units the sensor range is scaled by 0.85 and the detected range by 1.15, or
        // by 0.5 and 1.5 during a pulse. Both use SENSOR_MOD_ID, the id every unmodify call
        // removes.
        if (inSensorRange) {
            float sensorMult   = pulseActive ? SENSOR_PULSE_MULT   : SENSOR_BASE_MULT;
            float detectedMult = pulseActive ? DETECT_PULSE_MULT   : DETECT_BASE_MULT;
            player.getStats().getSensorRangeMod().modifyMult(SENSOR_MOD_ID, sensorMult);
            player.getStats().getDetectedRangeMod().modifyMult(SENSOR_MOD_ID, detectedMult);
        } else {
            player.getStats().getSensorRangeMod().unmodify(SENSOR_MOD_ID);
            player.getStats().getDetectedRangeMod().unmodify(SENSOR_MOD_ID);
        }
    }

    @Override
    public void render(CampaignEngineLayers layer, ViewportAPI viewport) {
        // Only ABOVE is drawn, matching getActiveLayers.
        if (layer != CampaignEngineLayers.ABOVE) return;
        loadSprites();
        if (base == null || rays == null || wave == null) return;

        final Vector2f loc = this.entity.getLocation();
        final float alphaMult = viewport.getAlphaMult();

        float baseSize = 2048f;

        // Baza gwiazdy (pulsuje subtelnie)
        {
            // Scale swings between 0.97 and 1.03, a full cycle about every 5.7 seconds.
            float scale = 1f + 0.03f * (float) Math.sin(time * 1.1f);

            // rotation
            float rot = (time * 5f) % 360f;

            base.setAlphaMult(0.8f * alphaMult);
            base.setColor(new Color(80, 0, 40)); // ciemnobordowy
            base.setAdditiveBlend();
            base.setAngle(rot);
            base.setSize(baseSize * scale, baseSize * scale);
            base.renderAtCenter(loc.x, loc.y);

            // Angle and blend are put back after drawing so the next draw of this sprite starts
            // from defaults.
            base.setAngle(0f);
            base.setNormalBlend();

            // Promienie 
            rays.setAlphaMult(0.5f + 0.2f * (float) Math.sin(time * 2.0f));
            rays.setColor(new Color(100, 0, 50));
            rays.setAdditiveBlend();
            rays.setAngle(rot); 
            rays.setSize(baseSize, baseSize);
            rays.renderAtCenter(loc.x, loc.y);

            rays.setAngle(0f);
            rays.setNormalBlend();
        }

        // nagłe pulsy
        if (waveProgress >= 0f) {
            // Alpha falls linearly from about 1 to 0 over the 3-second pulse, with a small flicker
            // of plus or minus 10 percent.
            float normalized = waveProgress / 3f; // 0..1
            float waveAlpha = (1f - normalized) *
                (0.9f + 0.1f * (float) Math.sin(waveProgress * 60f + time * 30f));

            // The ring grows linearly from 2048 × 1.2 ≈ 2458 units at the start to 2048 × 6.6 ≈
            // 13517 units at 3 seconds.
            float baseWaveSize = baseSize * (1.2f + waveProgress * 1.8f);

            // irregularity: silent micro distortions
            float wobble = 1f + 0.015f * (float) Math.sin(waveProgress * 80f + time * 20f);
            float waveSize = baseWaveSize * wobble;

            // whole wave rotation
            float waveAngle = (time * 360f) % 360f;

            wave.setAlphaMult(0.4f * waveAlpha * alphaMult);
            wave.setAdditiveBlend();
            wave.setAngle(waveAngle);
            wave.setSize(waveSize, waveSize);
            wave.renderAtCenter(loc.x, loc.y);

            wave.setAngle(0f);
            wave.setNormalBlend();
        }

        // particles
        for (BurstParticle p : particles) {
            // Size interpolates linearly from sizeStart to sizeEnd while alpha fades from 1 to 0
            // over the particle's lifetime; position is the star location plus the particle's
            // offset.
            float progress = p.timeAlive / p.lifetime;
            float size  = p.sizeStart + (p.sizeEnd - p.sizeStart) * progress;
            float alpha = 1f - progress;
            Vector2f pos = Vector2f.add(loc, p.offset, null);

            wave.setAdditiveBlend();
            wave.setAlphaMult(alpha * alphaMult);
            wave.setAngle(p.angle);
            wave.setColor(p.color);
            wave.setSize(size, size);
            wave.renderAtCenter(pos.x, pos.y);

            wave.setAngle(0f);
            wave.setNormalBlend();
        }
    }

    @Override public EnumSet<CampaignEngineLayers> getActiveLayers() { return EnumSet.of(CampaignEngineLayers.ABOVE); }
    /**
     * A render range this large keeps the star and its ring drawn even when the view is far from
     * the entity.
     */
    @Override public float getRenderRange() { return 999999f; }
    @Override public boolean isTooltipExpandable() { return false; }
    @Override public String getTerrainName() { return null; }

    /**
     * Converts real seconds to campaign days for memory expiry; with campaignSecondsPerDay at 10,
     * the 6-second latch lasts 0.6 days. A setting lookup failure falls back to a divisor of 10.
     */
    private static float toDays(float seconds) {
        try {
            float secPerDay = Global.getSettings().getFloat("campaignSecondsPerDay");
            return seconds / secPerDay;
        } catch (Throwable t) {
            return seconds / 10f;
        }
    }

    // reset pulse state after loading a save
    protected Object readResolve() {
        loadSprites();
        enteredSystem = false;
        waveProgress  = -1f;
        waveTimer     = 0f;
        entryDelay    = 0f;
        damageApplied = false;
        if (particles == null) particles = new ArrayList<BurstParticle>();
        if (entity != null) {
            entity.getMemoryWithoutUpdate().unset(MSG_LATCH_KEY);
            entity.getMemoryWithoutUpdate().unset(HIT_LATCH_KEY);
        }
        return this;
    }
}
