package org.mirinor.eidolon;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BaseEveryFrameCombatPlugin;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;
import com.fs.starfarer.api.input.InputEventAPI;
import com.fs.starfarer.api.loading.VariantSource;

import java.awt.Color;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Visual-only jitter aura for Eidolon ships.
 *  - Slow, pulsing purple aura on marked ships ("under + over")
 *  - Optional aura on fighters/drones (disabled by default)
 */
public class WHEidolonShipAuraFX extends BaseEveryFrameCombatPlugin {

    private CombatEngineAPI engine;

    /**
     * Ships that have already had the first-sight kick. Cleared on init so each combat starts
     * empty. Entries are never removed during a battle.
     */
    private final Set<ShipAPI> seen = new HashSet<>();

    /* ================= Configuration ================= */

    private static final boolean APPLY_TO_FIGHTERS = false; // set true if you want fighters to get the aura

    /* ================= Base / subtle aura ================= */

    private static final float PULSE_PERIOD_S = 2.2f;

    // Color: deep violet
    private static final Color JITTER_COLOR = new Color(80, 40, 160, 220);

    // Intensities for the pulse, shared by setJitterUnder and setJitter
    private static final float INTENSITY_BASE = 0.45f;  // always-present tint
    private static final float INTENSITY_PULSE = 0.35f; // added by pulse (0..0.35 ~ 0.45..0.8 peak)

    // Number of ghost layers
    private static final int COPIES = 7;

    private static final float MIN_RANGE = 5f;
    private static final float RANGE = 27f;

    private static final boolean UNDER_AND_OVER = true;

    /* ================= Lifecycle ================= */

    @Override
    public void init(CombatEngineAPI engine) {
        this.engine = engine;
        seen.clear();
    }

    @Override
    public void advance(float amount, List<InputEventAPI> events) {
        if (engine == null || engine.isPaused()) return;

        for (ShipAPI s : engine.getShips()) {
            if (s == null || s.isHulk() || s.isPiece()) continue;
            if (!isMarkedMirror(s)) continue;
            // This runs before the fighter filter, so marked fighters and drones still get a fleet
            // member even when they get no aura.
            ensureFleetMemberBridge(s);

            if (!APPLY_TO_FIGHTERS && (s.isFighter() || s.isDrone())) continue;

            /* -------- Subtle standard pulse (JITTER) -------- */

            Float t = (Float) s.getCustomData().get("wh_eid_t");
            // The phase is kept per ship in custom data and starts at 0 the first time the ship is
            // processed.
            t = (t == null ? 0f : t + amount);
            // Subtracting keeps the leftover, so the pulse does not snap back to zero at each
            // wrap.
            if (t > PULSE_PERIOD_S) t -= PULSE_PERIOD_S;

            // smooth 0..1 and back
            float pulse = (float) Math.sin(Math.PI * (t / PULSE_PERIOD_S));
            // The sine is negative only if t is still above the period after one subtraction,
            // which happens when a single frame is longer than the period.
            if (pulse < 0f) pulse = 0f;

            // The result ranges from 0.45 to 0.80. For example, t = 1.1 gives sin(pi/2) = 1, so
            // 0.45 + 0.35 = 0.80.
            float intensity = INTENSITY_BASE + pulse * INTENSITY_PULSE;

            // While the first-sight kick is still running, it fades out over the regular pulse
            float range = RANGE;
            Float kick = (Float) s.getCustomData().get("wh_eid_kick");
            if (kick != null && kick > 0f) {
                intensity = Math.max(intensity, kick);
                range = RANGE * 1.15f;
                s.setCustomData("wh_eid_kick", kick - amount);
            }

            // Under-aura
            s.setJitterUnder(this, JITTER_COLOR, intensity, COPIES, MIN_RANGE, range);

            if (UNDER_AND_OVER) {
                // Over-aura, same values
                s.setJitter(this, JITTER_COLOR, intensity, COPIES, MIN_RANGE, range);
            }

            // store next time
            s.setCustomData("wh_eid_t", t);

            // One-time stronger kick the first time the ship is seen
            if (seen.add(s)) {
                // This is issued after the regular aura calls with the same source, and only on
                // the frame the ship first enters the seen set. The range is 27 * 1.15 = 31.05.
                float kickLife = 1.0f;
                s.setCustomData("wh_eid_kick", kickLife);
                s.setJitter(this, JITTER_COLOR, kickLife, COPIES, MIN_RANGE, RANGE * 1.15f);
                s.setJitterUnder(this, JITTER_COLOR, kickLife, COPIES, MIN_RANGE, RANGE * 1.15f);
            }
        }
    }

    /* ================= Helpers ================= */

    private boolean isMarkedMirror(ShipAPI ship) {
        // Station modules inherit the mark from their parent station.
        if (isDirectMirror(ship)) return true;

        // If this is a station module, treat it as mirror if its parent is one.
        return ship.isStationModule() && isDirectMirror(ship.getParentStation());
    }

    /**
     * The ship counts as marked if either the custom-data flag or the variant tag is present.
     */
    static boolean isDirectMirror(ShipAPI ship) {
        if (ship == null) return false;

        // Flag set in the ship's custom data.
        Object flag = ship.getCustomData().get("$wh_eidolonAura");
        if (Boolean.TRUE.equals(flag)) return true;

        return ship.getVariant() != null && ship.getVariant().hasTag("wh_eidolonAura");
    }

    private void ensureFleetMemberBridge(ShipAPI ship) {
        if (ship == null || engine == null) return;

        // If this lookup throws, the code falls through and builds a synthetic member.
        try {
            if (ship.getFleetMember() != null) return;
        } catch (Throwable t) {
            // Continue with synthetic fallback.
        }

        ShipVariantAPI variant = ship.getVariant();
        if (variant == null) return;

        try {
            // The member is cached per ship id in engine custom data so later frames reuse it
            // instead of creating a new one.
            String fmKey = "$wh_eidolon_synthetic_member_" + ship.getId();
            Object existing = engine.getCustomData().get(fmKey);
            if (existing instanceof FleetMemberAPI member) {
                ship.setFleetMember(member);
                return;
            }

            // The clone keeps setSource and addTag from changing the ship's own variant.
            ShipVariantAPI memberVariant = variant.clone();
            try {
                memberVariant.setSource(VariantSource.REFIT);
            } catch (Throwable ignored) {
                // Not critical; create member with existing variant source.
            }
            try {
                // The tag lets the member's variant be recognised as marked through the same
                // variant-tag check.
                memberVariant.addTag("wh_eidolonAura");
            } catch (Throwable ignored) {
                // Optional best-effort.
            }

            FleetMemberAPI member = Global.getFactory().createFleetMember(FleetMemberType.SHIP, memberVariant);
            try {
                if (ship.getName() != null) member.setShipName(ship.getName());
            } catch (Throwable ignored) {
                // Best-effort.
            }
            // init actual condition and recovery status
            try {
                member.getStatus().repairFully();
                member.getStatus().updateNumStatusesFromMember();
            } catch (Throwable ignored) { }

            // keep base CR readable, though combat state comes from the engine ship instance
            try {
                // CR is floored at 0.01, so a ship at 0 CR gives its member 0.01.
                member.getRepairTracker().setCR(Math.max(0.01f, ship.getCurrentCR()));
            } catch (Throwable ignored) { }

            ship.setFleetMember(member);
            // The member is cached only after everything above completes. If an earlier step
            // throws, nothing is stored and the next frame tries again.
            engine.getCustomData().put(fmKey, member);
        } catch (Throwable ignored) {
            // Best-effort adapter; keep aura running even if bridging partially fails.
        }
    }
}
