/*
 * Turns the ship carrying this weapon into a forced, always-on 360° omni shield bubble. It also
 * attaches one listener that soaks enemy projectile and beam damage into a storage pool and sends
 * it back to attackers. The weapon plugin's advance runs each unpaused frame: it reapplies the
 * shield shape and colors, and it installs the listener once per ship, recording it in custom data
 * under LISTENER_KEY. The listener's modifyDamageTaken cuts each hit down to the part that does
 * not fit in storage, then records that amount as debt against the attacker. The listener's own
 * advance drains storage over time and, on each tick of 0.05s or more, returns stored damage as
 * energy damage with EMP to the in-range attacker that holds the largest debt, with arc and
 * particle effects.
 */
package org.mirinor.combat.weapons;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BeamAPI;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DamageAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.ShieldAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.combat.listeners.AdvanceableListener;
import com.fs.starfarer.api.combat.listeners.DamageTakenModifier;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import org.lwjgl.util.vector.Vector2f;
import org.mirinor.dev.WHDevLogger;

public class WHRenovatioMirrorShieldEffect implements EveryFrameWeaponEffectPlugin {

    // ===== Listener wiring =====
    private static final String LISTENER_KEY = "wh_renovatio_mirror_shield_listener";
    /**
     * A unique object compared with ==. It tags the returned damage so modifyDamageTaken skips it.
     */
    private static final Object RETURN_DAMAGE_PARAM = "wh_renovatio_mirror_return";

    // ===== Shield presentation (forced) =====
    private static final float FORCED_SHIELD_ARC = 360f;
    private static final float FORCED_SHIELD_RADIUS = 600f;
    private static final float FORCED_SHIELD_CENTER_X = 0f;
    private static final float FORCED_SHIELD_CENTER_Y = 5f;
    /**
     * These colors are also reused by the impact and return particles.
     */
    private static final Color SHIELD_INNER = new Color(60, 20, 120, 70);
    private static final Color SHIELD_RING = new Color(170, 110, 255, 140);

    // ===== Mechanics =====
    /** Maximum amount of damage the shield can hold in storage. Beyond this, excess passes through. */
    private static final float MAX_STORAGE = 30000f;
    /** How much of the stored damage is dissipated per second without being reflected. */
    private static final float STORAGE_DISSIPATION_PER_SEC = 600f;

    /**
     * Caps how fast stored damage is returned. A 0.05s tick allows at most 300.
     */
    private static final float REFLECT_PER_SEC = 6000f;
    /**
     * EMP added on top of returned damage. For example, 300 returned carries 45 EMP.
     */
    private static final float EMP_FRACTION = 0.15f;

    // Maximum range of the return arc and of attackers eligible for reflection.
    private static final float EMP_ARC_MAX_RANGE = 4000f;

    // Visual: EMP arc colors
    private static final Color ARC_FRINGE = new Color(140, 70, 255, 90);
    private static final Color ARC_CORE = new Color(230, 210, 255, 170);

    // ===== Internals =====
    private static final float REFLECTION_TICK_SECONDS = 0.05f;

    /**
     * The shield is forced again every frame, so anything that turns it off or reshapes it is
     * undone on the next frame.
     */
    @Override
    public void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon) {
        if (engine == null || engine.isPaused()) {
            return;
        }

        if (weapon == null) {
            return;
        }

        ShipAPI ship = weapon.getShip();
        if (ship == null || ship.isHulk()) {
            return;
        }

        // Force the shield shape, colors and on-state every frame.
        forceShieldVisualsAndOn(ship);

        // Because advance runs every frame, this check keeps one listener per ship, even when
        // several of these weapons sit on the same ship.
        Object existing = ship.getCustomData().get(LISTENER_KEY);
        if (existing instanceof MirrorShieldListener) {
            return;
        }

        MirrorShieldListener listener = new MirrorShieldListener(ship);
        ship.addListener(listener);
        ship.setCustomData(LISTENER_KEY, listener);
        WHDevLogger.info(WHRenovatioMirrorShieldEffect.class, "Renovatio Mirror Shield listener installed.");
    }

    private void forceShieldVisualsAndOn(ShipAPI ship) {
        ShieldAPI shield = ship.getShield();
        if (shield == null) {
            return;
        }

        // Omni shield, full arc, radius 600, offset (0,5)
        shield.setType(ShieldAPI.ShieldType.OMNI);
        // Sets both the base arc and the active arc, so the bubble is a full circle at once rather
        // than unfolding.
        shield.setArc(FORCED_SHIELD_ARC);
        shield.setActiveArc(FORCED_SHIELD_ARC);
        shield.setRadius(FORCED_SHIELD_RADIUS);
        shield.setCenter(FORCED_SHIELD_CENTER_X, FORCED_SHIELD_CENTER_Y);

        shield.setInnerColor(SHIELD_INNER);
        shield.setRingColor(SHIELD_RING);

        // Force ON.
        if (shield.isOff()) {
            shield.toggleOn();
            // Ensure the shield appears fully "up".
            shield.setActiveArc(FORCED_SHIELD_ARC);
        }
    }

    /**
     * Holds all per-ship mirror state. Damage events fill stored and the per-attacker debts, and
     * advance drains both.
     */
    private static class MirrorShieldListener implements DamageTakenModifier, AdvanceableListener {

        private final ShipAPI ship;
        /** Stored energy that has been absorbed but not yet reflected back. */
        private float stored = 0f;

        /** Per-attacker reflection "debt" so we can route returns back to the most-damaging enemy. */
        private final Map<ShipAPI, ReflectionDebt> debtByAttacker = new HashMap<>();

        /**
         * Collects frame time until at least REFLECTION_TICK_SECONDS has passed.
         */
        private float reflectAccumulator = 0f;

        MirrorShieldListener(ShipAPI ship) {
            this.ship = ship;
        }

        @Override
        public void advance(float amount) {
            CombatEngineAPI engine = Global.getCombatEngine();
            if (engine == null || engine.isPaused()) {
                return;
            }

            if (ship == null || ship.isHulk()) {
                return;
            }

            // Passive storage dissipation each frame.
            if (stored > 0) {
                // For example, at 60 frames per second this removes 10 per frame. Debts are not
                // reduced, so the total debt can be larger than stored.
                stored -= STORAGE_DISSIPATION_PER_SEC * amount;
                if (stored < 0) stored = 0;
            }

            reflectAccumulator += amount;
            if (reflectAccumulator < REFLECTION_TICK_SECONDS) {
                return;
            }

            // The whole elapsed time is used, so a longer tick allows a larger return.
            float tick = reflectAccumulator;
            reflectAccumulator = 0f;

            // The accumulator was already reset, so idle ticks do not save up return capacity.
            if (stored <= 0f || debtByAttacker.isEmpty()) {
                return;
            }

            // Returns null when every debtor is dead, out of play or out of range. Their debt
            // stays recorded until one can be chosen.
            ShipAPI attacker = pickBestAttacker(engine);
            if (attacker == null) {
                return;
            }

            ReflectionDebt debt = debtByAttacker.get(attacker);
            // For example, a tick of 0.05s allows 300. With stored at 200 and a debt of 500, 200
            // is returned.
            float maxThisTick = REFLECT_PER_SEC * tick;
            float amountToReturn = Math.min(maxThisTick, stored);
            amountToReturn = Math.min(amountToReturn, debt.damage);
            if (amountToReturn <= 0f) {
                return;
            }

            // Copies the point so later changes do not touch the stored impact. Without a recorded
            // impact, the ship's center is used.
            Vector2f from = new Vector2f(debt.lastImpact != null ? debt.lastImpact : ship.getLocation());
            Vector2f to = attacker.getLocation();
            if (to == null) {
                return;
            }

            // Drain reflective storage.
            stored -= amountToReturn;
            debt.damage -= amountToReturn;
            // Drops entries with only a tiny remainder, so exhausted attackers leave the map.
            if (debt.damage <= 0.01f) {
                debtByAttacker.remove(attacker);
            }

            reflectDamage(engine, attacker, from, to, amountToReturn);
        }

        private void reflectDamage(CombatEngineAPI engine, ShipAPI attacker, Vector2f from, Vector2f to, float amountToReturn) {
            // Deals the amount as energy damage plus EMP at the attacker's location, with this
            // ship as source. It then draws an arc and three particle pairs from the impact point
            // toward the attacker.
            float emp = amountToReturn * EMP_FRACTION;

            // Apply actual hull/armor damage back to the attacker.
            engine.applyDamage(
                    RETURN_DAMAGE_PARAM,
                    attacker,
                    to,
                    amountToReturn,
                    DamageType.ENERGY,
                    emp,
                    false,
                    false,
                    ship,
                    false
            );

            // Visual: EMP arc from the shield hit point to the attacker.
            engine.spawnEmpArc(
                    ship,
                    from,
                    ship,
                    attacker,
                    DamageType.ENERGY,
                    0f,
                    0f,
                    EMP_ARC_MAX_RANGE,
                    null,
                    10f,
                    ARC_FRINGE,
                    ARC_CORE
            );

            // Also spawn a short particle trail from the impact point toward the attacker.
            float dx = to.x - from.x;
            float dy = to.y - from.y;
            // Clamped to 1 to avoid division by zero. When both points match, the direction is
            // (0,0) and the particles only carry the ship's velocity.
            float len = (float) Math.sqrt(dx * dx + dy * dy);
            if (len < 1f) len = 1f;
            float nx = dx / len;
            float ny = dy / len;

            float speed = 1200f;
            // Adding the ship's velocity keeps the trail moving with the ship.
            Vector2f vel = new Vector2f(nx * speed, ny * speed);
            if (ship.getVelocity() != null) {
                vel.x += ship.getVelocity().x;
                vel.y += ship.getVelocity().y;
            }

            for (int i = 0; i < 3; i++) {
                // Places the particles 0, 10 and 20 units along the direction to the attacker.
                float off = 10f * i;
                Vector2f p = new Vector2f(from.x + nx * off, from.y + ny * off);
                engine.addNebulaParticle(p, vel, 18f, 1.6f, 0.10f, 0.25f, 0.35f, SHIELD_RING);
                engine.addSmoothParticle(p, vel, 40f, 0.25f, 0.20f, SHIELD_INNER);
            }
        }

        /**
         * Returns the id of the multiplier it added, or null when the hit is left alone. Only
         * enemy projectile and beam hits on this ship are absorbed.
         */
        @Override
        public String modifyDamageTaken(Object param, CombatEntityAPI target, DamageAPI damage, Vector2f point, boolean shieldHit) {
            if (target != ship) {
                return null;
            }

            if (ship == null || ship.isHulk()) {
                return null;
            }

            // Never intercept our own reflected damage.
            if (param == RETURN_DAMAGE_PARAM) {
                return null;
            }

            ShipAPI attacker = getAttackerShip(param);
            if (attacker == null) {
                return null;
            }

            // Hits from the same side pass through unchanged and build no debt.
            if (attacker.getOwner() == ship.getOwner()) {
                return null;
            }

            float incoming = damage.getDamage();
            if (incoming <= 0f) {
                return null;
            }

            CombatEngineAPI engine = Global.getCombatEngine();

            // How much storage space remains?
            float space = MAX_STORAGE - stored;
            // For example, with stored at 30000 there is no space, and the full hit lands.
            if (space <= 0f) {
                // Fully charged: let damage pass through unmodified.
                return null;
            }

            // Absorb as much as fits; any overflow leaks through multiplicatively.
            float absorbed = Math.min(incoming, space);
            float leak = incoming - absorbed;

            // Visual only when absorbing something.
            if (engine != null && absorbed > 0f && point != null) {
                engine.addHitParticle(point, ship.getVelocity(), 20f, 0.8f, 0.15f, SHIELD_RING);
                engine.addSmoothParticle(point, ship.getVelocity(), 60f, 0.25f, 0.25f, SHIELD_INNER);
            }

            // Scale damage to only the leaked portion; absorbed energy returns via reflection.
            String id = "wh_renovatio_mirror_absorb_" + ship.getId();
            // The id includes the ship id so each mirror ship has its own key. For example, a hit
            // of 1000 with 400 space absorbs 400 and lands at a multiplier of 0.6. A hit that fits
            // entirely gets a multiplier of 0 and does no damage.
            damage.getModifier().modifyMult(id, leak / incoming);

            // Add to storage and record reflection debt for the attacker.
            stored += absorbed;

            // Each attacker's debt builds up across hits, and the latest impact point becomes the
            // arc origin.
            ReflectionDebt debt = debtByAttacker.computeIfAbsent(attacker, a -> new ReflectionDebt());
            debt.damage += absorbed;
            if (point != null) {
                debt.lastImpact = new Vector2f(point);
            }

            return id;
        }

        /**
         * Picks the debtor with the largest debt that is alive, in play and within
         * EMP_ARC_MAX_RANGE of the ship. Because bestVal starts at 0, debts of zero or less are
         * never chosen. On equal debts, the first entry in HashMap order wins.
         */
        private ShipAPI pickBestAttacker(CombatEngineAPI engine) {
            ShipAPI best = null;
            float bestVal = 0f;

            float maxRangeSq = EMP_ARC_MAX_RANGE * EMP_ARC_MAX_RANGE;
            Vector2f myLoc = ship.getLocation();
            if (myLoc == null) {
                return null;
            }

            for (Map.Entry<ShipAPI, ReflectionDebt> e : debtByAttacker.entrySet()) {
                ShipAPI a = e.getKey();
                if (a == null || a.isHulk() || !engine.isEntityInPlay(a)) {
                    continue;
                }

                Vector2f loc = a.getLocation();
                if (loc == null) {
                    continue;
                }

                float val = e.getValue().damage;
                if (val > bestVal) {
                    float dx = loc.x - myLoc.x;
                    float dy = loc.y - myLoc.y;
                    if (dx * dx + dy * dy <= maxRangeSq) {
                        bestVal = val;
                        best = a;
                    }
                }
            }

            return best;
        }

        /**
         * Any other damage param gives null, so that damage is neither absorbed nor reflected.
         */
        private ShipAPI getAttackerShip(Object param) {
            if (param instanceof DamagingProjectileAPI proj) {
                return proj.getSource();
            }
            if (param instanceof BeamAPI beam) {
                return beam.getSource();
            }
            return null;
        }
    }

    /**
     * Damage absorbed from one attacker and not yet returned, plus the last point where that
     * attacker hit the ship.
     */
    private static final class ReflectionDebt {
        float damage;
        Vector2f lastImpact;
    }
}
