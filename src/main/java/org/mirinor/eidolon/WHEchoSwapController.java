/*
 * Combat plugin that lets non-player ships passing WHEidolonShipAuraFX.isDirectMirror swap places
 * now and then with a player-side ship. Each frame, advance ages a per-ship cooldown kept in ship
 * custom data. When the shared random interval elapses, each ready echo is checked for flux,
 * target, range and a random roll, and then doSwap exchanges positions and velocities with visual
 * and sound effects. After a swap, the echo's cooldown is reset and the target gets an immunity
 * time mark that target selection honours. init must run first, because engine starts null and
 * advance does nothing until then.
 */
package org.mirinor.eidolon;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BaseEveryFrameCombatPlugin;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.input.InputEventAPI;
import com.fs.starfarer.api.util.IntervalUtil;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dark.shaders.distortion.DistortionShader;
import org.dark.shaders.distortion.WaveDistortion;
import org.lwjgl.util.vector.Vector2f;

public class WHEchoSwapController extends BaseEveryFrameCombatPlugin {

    private CombatEngineAPI engine;

    private static final boolean APPLY_TO_FIGHTERS = false;
    /**
     * A swap needs the echo-target distance to lie between MIN_RANGE and MAX_RANGE; SEPARATION is
     * added to each ship's collision radius when it is placed.
     */
    private static final float MIN_RANGE = 250f;
    private static final float MAX_RANGE = 2700f;
    private static final float MAX_FLUX = 0.80f;
    private static final float SEPARATION = 60f;
    private static final float COOLDOWN_S = 30f;

    /**
     * A check fires every 1.2 to 3.4 seconds, and a ready echo then swaps with 18% chance, which
     * averages about one swap per 5.6 checks once the cooldown has run out.
     */
    private static final float CHECK_MIN_S = 1.2f;
    private static final float CHECK_MAX_S = 3.4f;
    private static final float FIRE_CHANCE = 0.18f;

    private static final Color FX_COLOR = new Color(160, 120, 255, 255);

    private enum TargetMode {
        FLAGSHIP,   // player's flagship only
        ANY_RANDOM, // random eligible player ship
        ANY_LARGE   // eligible cruiser/capital if available, else random
    }

    private static final TargetMode TARGET_MODE = TargetMode.ANY_RANDOM;
    private static final boolean ALLOW_TARGET_FIGHTERS = false;
    private static final ShipAPI.HullSize MIN_TARGET_SIZE = ShipAPI.HullSize.FRIGATE;
    private static final float TARGET_IMMUNITY_S = 8f;

    /**
     * One interval is shared by all echoes, so every echo is evaluated on the same frame.
     */
    private final IntervalUtil tick = new IntervalUtil(CHECK_MIN_S, CHECK_MAX_S);

    private static final String CD_COOLDOWN = "$wh_es_cd";        // echo's own cooldown
    private static final String CD_IMMUNTIL = "$wh_es_im_until";  // target immunity time mark


    @Override
    public void init(CombatEngineAPI engine) {
        this.engine = engine;
    }

    @Override
    public void advance(float amount, List<InputEventAPI> events) {
        if (engine == null || engine.isPaused()) return;

        tick.advance(amount);
        boolean doCheck = tick.intervalElapsed();

        for (ShipAPI echo : engine.getShips()) {
            if (!isEchoCandidate(echo)) continue;

            // The cooldown is reduced by frame time on every frame, not only on check frames, and
            // is clamped at zero; a missing entry counts as ready.
            Float cd = (Float) echo.getCustomData().get(CD_COOLDOWN);
            if (cd == null) cd = 0f;
            cd = Math.max(0f, cd - amount);
            echo.setCustomData(CD_COOLDOWN, cd);

            if (!doCheck || cd > 0f) continue;

            if (echo.getFluxTracker().isOverloadedOrVenting()) continue;
            if (echo.getFluxLevel() > MAX_FLUX) continue;

            ShipAPI target = pickPlayerTarget(echo);
            if (target == null) continue;

            float d = Misc.getDistance(echo.getLocation(), target.getLocation());
            if (d < MIN_RANGE || d > MAX_RANGE) continue;

            if (Math.random() >= FIRE_CHANCE) continue;

            // Execute swap (echo <-> target)
            doSwap(echo, target);

            // Reset cooldowns and set immunity on this target
            echo.setCustomData(CD_COOLDOWN, COOLDOWN_S);
            // Immunity is stored as absolute combat time: a swap at 40 s makes the target
            // ineligible until 48 s.
            float tNow = engine.getTotalElapsedTime(false);
            target.setCustomData(CD_IMMUNTIL, tNow + TARGET_IMMUNITY_S);
        }
    }

    private boolean isEchoCandidate(ShipAPI s) {
        if (s == null) return false;
        if (!s.isAlive() || s.isPiece() || s.isHulk()) return false;
        // Fighters and drones are decided by the flag alone, before the owner and mirror checks.
        if (s.isFighter() || s.isDrone()) return APPLY_TO_FIGHTERS;
        if (s.getOwner() == 0) return false;                // not a player ship
        return WHEidolonShipAuraFX.isDirectMirror(s);
    }

    private ShipAPI pickPlayerTarget(ShipAPI echo) {
        if (TARGET_MODE == TargetMode.FLAGSHIP) {
            ShipAPI player = engine.getPlayerShip();
            if (!isEligiblePlayerTarget(player)) return null;
            return player;
        }

        // Gather eligible player ships once
        List<ShipAPI> candidates = new ArrayList<>();
        for (ShipAPI s : engine.getShips()) {
            if (isEligiblePlayerTarget(s)) candidates.add(s);
        }
        // No eligible player ship means no swap for this echo on this check.
        if (candidates.isEmpty()) return null;

        if (TARGET_MODE == TargetMode.ANY_LARGE) {
            // Prefer the nearest cruiser/capital; else random
            ShipAPI bestLarge = null;
            float bestDist = Float.MAX_VALUE;
            for (ShipAPI s : candidates) {
                if (s.getHullSize() == ShipAPI.HullSize.CAPITAL_SHIP || s.getHullSize() == ShipAPI.HullSize.CRUISER) {
                    float d = Misc.getDistance(s.getLocation(), echo.getLocation());
                    if (d < bestDist) { bestDist = d; bestLarge = s; }
                }
            }
            if (bestLarge != null) return bestLarge;
        }
        // ANY_RANDOM (or fallback)
        Collections.shuffle(candidates);
        return candidates.get(0);
    }

    private boolean isEligiblePlayerTarget(ShipAPI s) {
        if (s == null) return false;
        if (!s.isAlive() || s.isPiece() || s.isHulk()) return false;
        if (s.getOwner() != 0) return false;                 // must be player side
        if (s.isFighter() || s.isDrone()) return ALLOW_TARGET_FIGHTERS;

        // min hull size filter
        ShipAPI.HullSize hs = s.getHullSize();
        // Sizes ranked below MIN_TARGET_SIZE are rejected. Unranked sizes score 0, so with FRIGATE
        // (rank 1) as the minimum they never pass, while a destroyer gives 2 - 1 = 1 and passes.
        if (compareHullSize(hs, MIN_TARGET_SIZE) < 0) return false;

        // respect target-specific immunity mark
        Object until = s.getCustomData().get(CD_IMMUNTIL);
        // Only a Float mark is honoured; ships that were never swapped have no mark and stay
        // eligible.
        if (until instanceof Float) {
            float tNow = engine.getTotalElapsedTime(false);
            if (tNow < (Float) until) return false;
        }
        return true;
    }

    // Simple size compare without Enum.compareTo
    private int compareHullSize(ShipAPI.HullSize a, ShipAPI.HullSize b) {
        return sizeRank(a) - sizeRank(b);
    }
    private int sizeRank(ShipAPI.HullSize h) {
        if (h == null) return 0;
        switch (h) {
            case FRIGATE:     return 1;
            case DESTROYER:   return 2;
            case CRUISER:     return 3;
            case CAPITAL_SHIP:return 4;
            default:          return 0;
        }
    }

    private void doSwap(ShipAPI a, ShipAPI b) {
        // The originals are copied because the swap writes straight into the vectors returned by
        // getLocation and getVelocity, and b's new spot must use a's old one.
        Vector2f locA = new Vector2f(a.getLocation());
        Vector2f locB = new Vector2f(b.getLocation());
        Vector2f velA = new Vector2f(a.getVelocity());
        Vector2f velB = new Vector2f(b.getVelocity());

        Vector2f dir = Vector2f.sub(locB, locA, new Vector2f());
        // Nearly coincident ships fall back to the +x direction, so a near-zero vector is never
        // normalised.
        if (dir.lengthSquared() < 1f) dir.set(1f, 0f);
        else dir.normalise();

        float sepA = a.getCollisionRadius() + SEPARATION;
        float sepB = b.getCollisionRadius() + SEPARATION;

        burstFX(locA);
        burstFX(locB);

        // Each ship lands beyond the other's old spot, pushed outward along the line between them.
        // For example, A at (0,0) with radius 100 and B at (1000,0) with radius 50 end at (1160,0)
        // and (-110,0).
        a.getLocation().set(locB.x + dir.x * sepA, locB.y + dir.y * sepA);
        b.getLocation().set(locA.x - dir.x * sepB, locA.y - dir.y * sepB);
        a.getVelocity().set(velB);
        b.getVelocity().set(velA);

        postFX(a);
        postFX(b);
    }

    private void burstFX(Vector2f at) {
        // Distortion and sound sit in catch-all blocks, so a failure in either never stops the
        // particle or the swap.
        try {
            WaveDistortion w = new WaveDistortion(new Vector2f(at), new Vector2f());
            w.setSize(220f);
            w.setIntensity(30f);
            w.setLifetime(0.8f);
            w.flip(true);                // inward suck
            w.fadeOutIntensity(0.8f);
            w.fadeOutSize(0.8f);
            DistortionShader.addDistortion(w);
        } catch (Throwable ignored) {}

        engine.addHitParticle(new Vector2f(at), new Vector2f(), 180f, 0.6f, 0.35f, FX_COLOR);

        try {
            Global.getSoundPlayer().playSound("system_phase_teleporter", 1f, 1f, at, new Vector2f());
        } catch (Throwable ignored) {}
    }

    private void postFX(ShipAPI s) {
        Color c = new Color(FX_COLOR.getRed(), FX_COLOR.getGreen(), FX_COLOR.getBlue(), 200);
        // The jitter is applied both under and over the hull with the same colour at alpha 200.
        s.setJitterUnder(this, c, 1.0f, 8, 5f, 25f);
        s.setJitter(this, c, 1.0f, 8, 5f, 25f);
    }
}
