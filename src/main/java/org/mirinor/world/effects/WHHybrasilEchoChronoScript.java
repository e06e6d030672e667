/*
 * Applies a changing set of stat modifiers to the player fleet while it is inside one star system.
 * Each frame, advance finds the system and uses wasInSystem to detect entry and exit. It counts
 * down to the next shift between randomly chosen ChronoState entries, then reapplies four
 * short-lived stat mods, which grow stronger as the fleet nears the star. Leaving the system, or
 * the system not being found, removes the mods by their shared MOD_ID keys, and entry and shift
 * messages share one cooldown.
 */
package org.mirinor.world.effects;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;
import java.util.List;
import java.util.Random;

import org.lwjgl.util.vector.Vector2f;
import org.mirinor.dev.WHDevLogger;
import org.mirinor.util.WHText;

public class WHHybrasilEchoChronoScript implements EveryFrameScript {
    /**
     * Prefix for the four temporary mod keys; applyCurrentEffects and clearEffects must build the
     * same four suffixed keys, or leaving the system would leave mods in place until they expire
     * on their own.
     */
    private static final String MOD_ID = "wh_hybrasil_echo_chrono";
    private static final float MIN_SHIFT_DAYS = 2.5f;
    private static final float MAX_SHIFT_DAYS = 5.75f;
    private static final float MESSAGE_COOLDOWN_DAYS = 0.2f;
    /**
     * These two distances bound the star intensity ramp: intensity is 0 at 6200 or more, 1 at 3500
     * or less, and linear in between.
     */
    private static final float NEAR_STAR_RANGE = 6200f;
    private static final float EXTREME_STAR_RANGE = 3500f;
    /**
     * With a fixed seed, every new instance produces the same sequence of states, shift durations
     * and slip angles.
     */
    private static final long DEFAULT_SEED = 18938341794664268L;

    /**
     * Each entry holds two text keys, then movement multiplier, flat max-burn change, sensor
     * multiplier, detected-range multiplier and message colour; the first entry, for example, cuts
     * movement to 0.72x and burn by 2 while raising detected range to 1.25x. List order matters
     * because applyCurrentEffects checks index 4 to force the velocity slip.
     */
    private static final List<ChronoState> STATES = List.of(
        new ChronoState("hybrasil.echo.stat.drag", "hybrasil.echo.shift.drag", 0.72f, -2f, 0.85f, 1.25f, new Color(170, 205, 255, 255)),
        new ChronoState("hybrasil.echo.stat.surge", "hybrasil.echo.shift.surge", 1.28f, 1.5f, 0.70f, 1.45f, new Color(190, 120, 255, 255)),
        new ChronoState("hybrasil.echo.stat.shear", "hybrasil.echo.shift.shear", 0.95f, 0f, 0.60f, 1.65f, new Color(150, 170, 255, 255)),
        new ChronoState("hybrasil.echo.stat.stillframe", "hybrasil.echo.shift.stillframe", 0.55f, -3f, 1.15f, 1.15f, new Color(120, 185, 255, 255)),
        new ChronoState("hybrasil.echo.stat.timeskip", "hybrasil.echo.shift.timeskip", 1.10f, 0.5f, 0.80f, 1.35f, new Color(210, 150, 255, 255))
    );

    private final String systemId;
    private final Random random;
    private float untilNextShiftDays = 0.25f;
    private float messageCooldownDays = 0f;
    private int currentState = 0;
    /**
     * Remembers whether the previous frame was inside the system, so entry setup and exit cleanup
     * each run once per visit.
     */
    private boolean wasInSystem = false;

    public WHHybrasilEchoChronoScript(String systemId) {
        this.systemId = systemId;
        this.random = new Random(DEFAULT_SEED);
    }

    @Override
    public boolean isDone() {
        return false;
    }

    @Override
    public boolean runWhilePaused() {
        return false;
    }

    @Override
    public void advance(float amount) {
        SectorAPI sector = Global.getSector();
        if (sector == null) return;

        CampaignFleetAPI player = sector.getPlayerFleet();
        if (player == null) return;

        StarSystemAPI system = findSystem(sector);
        if (system == null) {
            clearEffects(player);
            return;
        }

        // Frame time is converted to in-game days for the shift timer and message cooldown, and a
        // negative value is clamped to zero so the timers never run backwards.
        float days = sector.getClock().convertToDays(amount);
        if (days < 0f) days = 0f;

        if (messageCooldownDays > 0f) messageCooldownDays -= days;

        if (player.getContainingLocation() != system) {
            if (wasInSystem) {
                clearEffects(player);
                wasInSystem = false;
            }
            return;
        }

        // On entry a fresh state and duration replace whatever was left from an earlier visit, so
        // the initial 0.25 countdown is overwritten before it is ever decremented.
        if (!wasInSystem) {
            wasInSystem = true;
            currentState = pickState();
            untilNextShiftDays = pickShiftDuration();
            showMessage(WHText.get("hybrasil.echo.enter"), Misc.getHighlightColor());
        }

        untilNextShiftDays -= days;
        if (untilNextShiftDays <= 0f) {
            currentState = pickState();
            untilNextShiftDays = pickShiftDuration();
            showStateMessage(currentState);
        }

        // This must be reached every frame inside the system, because each mod lasts only 0.12 and
        // fades soon after reapplication stops.
        applyCurrentEffects(player, system);
    }

    /**
     * Tries a direct id lookup first, then scans all systems for a matching optional unique id or
     * the wh_hybrasil_echo tag; the tag check returns the first tagged system it meets, even when
     * that system's id differs.
     */
    private StarSystemAPI findSystem(SectorAPI sector) {
        StarSystemAPI system = sector.getStarSystem(systemId);
        if (system != null) return system;

        for (StarSystemAPI candidate : sector.getStarSystems()) {
            if (candidate == null) continue;
            if (systemId.equals(candidate.getOptionalUniqueId())) return candidate;
            if (candidate.hasTag("wh_hybrasil_echo")) return candidate;
        }
        return null;
    }

    private int pickState() {
        int last = currentState;
        int picked = random.nextInt(STATES.size());
        // A repeated pick is moved forward by 1 to size-1 steps, so the result always differs from
        // the previous state; for example, last 2, picked 2 and nextInt returning 1 give (2+1+1)%5
        // = 4.
        if (picked == last) picked = (picked + 1 + random.nextInt(STATES.size() - 1)) % STATES.size();
        return picked;
    }

    private float pickShiftDuration() {
        return MIN_SHIFT_DAYS + random.nextFloat() * (MAX_SHIFT_DAYS - MIN_SHIFT_DAYS);
    }

    private void applyCurrentEffects(CampaignFleetAPI player, StarSystemAPI system) {
        ChronoState state = getState(currentState);

        float movementMult = state.movementMult();
        float sensorMult = state.sensorMult();
        float detectedMult = state.detectedMult();
        String desc = WHText.get(state.statTextKey());

        // Example: at distance 4850 the intensity is 0.5, so the drag state's 0.72 movement
        // becomes 0.72*0.91 = 0.655, its 0.85 sensor becomes 0.85*0.85 = 0.7225, and its 1.25
        // detected range becomes 1.25*1.225 = 1.53.
        float starIntensity = getStarIntensity(player, system);
        if (starIntensity > 0f) {
            movementMult *= 1f - (0.18f * starIntensity);
            sensorMult *= 1f - (0.30f * starIntensity);
            detectedMult *= 1f + (0.45f * starIntensity);
        }

        player.getStats().addTemporaryModMult(0.12f, MOD_ID + "_move", desc, movementMult, player.getStats().getMovementSpeedMod());
        // Max burn gets only the state's flat change; distance to the star does not alter it.
        player.getStats().addTemporaryModFlat(0.12f, MOD_ID + "_burn", desc, state.maxBurnFlat(), player.getStats().getFleetwideMaxBurnMod());
        player.getStats().addTemporaryModMult(0.12f, MOD_ID + "_sensor", desc, sensorMult, player.getStats().getSensorRangeMod());
        player.getStats().addTemporaryModMult(0.12f, MOD_ID + "_detected", desc, detectedMult, player.getStats().getDetectedRangeMod());

        // The slip runs every frame in the timeskip state, and in any state within about 4175
        // units of the star, where intensity exceeds 0.75.
        if (currentState == 4 || starIntensity > 0.75f) {
            applySmallVelocitySlip(player, starIntensity);
        }
    }

    private float getStarIntensity(CampaignFleetAPI player, StarSystemAPI system) {
        if (system.getStar() == null) return 0f;

        float dist = Misc.getDistance(player.getLocation(), system.getStar().getLocation());
        if (dist >= NEAR_STAR_RANGE) return 0f;
        if (dist <= EXTREME_STAR_RANGE) return 1f;

        return 1f - ((dist - EXTREME_STAR_RANGE) / (NEAR_STAR_RANGE - EXTREME_STAR_RANGE));
    }

    private void applySmallVelocitySlip(CampaignFleetAPI player, float starIntensity) {
        Vector2f vel = player.getVelocity();
        if (vel == null) return;

        // Each call nudges the velocity by 5 units at intensity 0, rising to 23 at intensity 1, in
        // a new random direction each time.
        float slip = 5f + 18f * starIntensity;
        float angle = random.nextFloat() * 360f;
        Vector2f dir = Misc.getUnitVectorAtDegreeAngle(angle);
        vel.x += dir.x * slip;
        vel.y += dir.y * slip;
    }

    private void clearEffects(CampaignFleetAPI player) {
        // Any throwable raised during removal is logged and swallowed, so advance still returns
        // normally.
        try {
            player.getStats().removeTemporaryMod(MOD_ID + "_move");
            player.getStats().removeTemporaryMod(MOD_ID + "_burn");
            player.getStats().removeTemporaryMod(MOD_ID + "_sensor");
            player.getStats().removeTemporaryMod(MOD_ID + "_detected");
        } catch (Throwable t) {
            WHDevLogger.warn(WHHybrasilEchoChronoScript.class, "Failed to clear Hybrasil Echo chrono effects: " + t.getMessage());
        }
    }

    private static ChronoState getState(int index) {
        // An out-of-range index falls back to the last entry instead of throwing.
        if (index < 0 || index >= STATES.size()) return STATES.get(STATES.size() - 1);
        return STATES.get(index);
    }

    private void showStateMessage(int index) {
        ChronoState state = getState(index);
        showMessage(WHText.get(state.shiftTextKey()), state.messageColor());
    }

    private void showMessage(String text, Color color) {
        if (text == null || text.trim().length() == 0) return;
        // A message that arrives during the 0.2-day cooldown is dropped, not queued.
        if (messageCooldownDays > 0f) return;
        if (Global.getSector() == null || Global.getSector().getCampaignUI() == null) return;

        Global.getSector().getCampaignUI().addMessage(text, color);
        messageCooldownDays = MESSAGE_COOLDOWN_DAYS;
    }

    private record ChronoState(String statTextKey, String shiftTextKey, float movementMult, float maxBurnFlat, float sensorMult, float detectedMult, Color messageColor) {
    }
}
