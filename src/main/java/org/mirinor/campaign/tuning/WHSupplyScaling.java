/*
 * Keeps the supplies-per-month stat of each player fleet member multiplied by the compensation
 * factor from WHSectorHelper, and removes that effect when compensation is inactive or a member
 * leaves the fleet. Compensation counts as active only when the factor is below 1 minus EPSILON.
 * The factor reaches each member as a SupplyMaintenanceBuff, which writes a multiplier keyed by
 * MOD_STAT_ID. Static state is shared by all calls: the identity set of members touched, the last
 * fleet object, and the last active flag and multiplier. If the fleet object changes, all of that
 * state is reset and buffs are stripped before anything is reapplied. Maintainer is an every-frame
 * script that calls applyToPlayerFleetIfReady about once per second of unpaused time.
 */
package org.mirinor.campaign.tuning;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.BuffManagerAPI;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.combat.MutableStat;
import com.fs.starfarer.api.fleet.FleetMemberAPI;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.mirinor.dev.WHDevLogger;
import org.mirinor.util.WHSectorHelper;
import org.mirinor.util.WHText;

/**
 * Scales supply maintenance of the player fleet's members by a compensation multiplier.
 *
 * <p>Compensation is applied through a per-member buff.
 */
public final class WHSupplyScaling {

    /**
     * The buff writes under this id and removeBuffAndModifier unmodifies under the same id, so the
     * two must stay equal.
     */
    private static final String MOD_STAT_ID = "wh_supply_scaling";
    /**
     * Each member holds at most one buff under this id, because lookup, replacement and removal
     * all go through it.
     */
    private static final String BUFF_ID = "wh_supply_scaling_buff";
    /**
     * Tolerance for every multiplier comparison. For example, a factor of 0.9995 is not below
     * 0.999, so it counts as inactive.
     */
    private static final float EPSILON = 0.001f;

    /**
     * Tracks, by object identity and not equals(), every member that was given the buff. Members
     * who later leave the fleet can then be found and stripped.
     */
    private static final Set<FleetMemberAPI> modifiedMembers =
            Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Results of the previous call. A different fleet object triggers a reset, and the flag and
     * multiplier only decide when cleanup runs and when a log line is written.
     */
    private static CampaignFleetAPI lastPlayerFleet = null;
    private static boolean lastActive = false;
    private static float lastAppliedMult = 1f;

    private WHSupplyScaling() {}

    /**
     * A buff that multiplies supplies-per-month by {@code multiplier}.
     */
    public static final class SupplyMaintenanceBuff implements BuffManagerAPI.Buff {

        /**
         * Fixed for the life of the buff. When the factor changes, the buff is replaced instead of
         * changed.
         */
        private final float multiplier;
        private final String modifierText;

        public SupplyMaintenanceBuff(float multiplier, String modifierText) {
            this.multiplier = multiplier;
            this.modifierText = modifierText;
        }

        public float getMultiplier() {
            return multiplier;
        }

        /**
         * The multiplier is keyed by MOD_STAT_ID, so applying it again overwrites the earlier
         * value and does not stack.
         */
        @Override
        public void apply(FleetMemberAPI member) {
            if (member == null || member.getStats() == null) return;
            MutableStat supplyStat = member.getStats().getSuppliesPerMonth();
            if (supplyStat == null) return;

            supplyStat.modifyMult(MOD_STAT_ID, multiplier, modifierText);
        }

        @Override
        public void advance(float days) {
            // Stateless
        }

        /**
         * The buff never expires by itself. Only removeBuffAndModifier takes it off.
         */
        @Override
        public boolean isExpired() {
            return false;
        }

        @Override
        public String getId() {
            return BUFF_ID;
        }
    }

    /**
     * Applies (or removes) supply maintenance compensation.
     */
    public static void applyToPlayerFleetIfReady() {
        if (Global.getSector() == null) return;
        CampaignFleetAPI fleet = Global.getSector().getPlayerFleet();
        if (fleet == null || fleet.getFleetData() == null) return;

        // Compares references. Any different fleet object clears all tracked members and the
        // stored flags before work continues.
        if (fleet != lastPlayerFleet) {
            resetForFleet(fleet);
        }

        float mult = WHSectorHelper.getSupplyUsageCompensationMult();
        // For example, a factor of 0.8 is active, while 1.0 or 0.9995 is not.
        boolean active = mult < 1f - EPSILON;

        if (!active) {
            // Cleanup runs when switching from active to inactive, or while tracked members
            // remain. Later inactive calls skip it.
            if (lastActive || !modifiedMembers.isEmpty()) {
                clearTrackedMembers();
                // Also strips members of the current fleet that are not in the set, which
                // clearTrackedMembers would not reach.
                clearCurrentFleetMembers(fleet);
                WHDevLogger.info(WHSupplyScaling.class, "[WHSupplyScaling] Supply-maintenance compensation inactive.");
            }
            lastActive = false;
            lastAppliedMult = 1f;
            return;
        }

        applyToCurrentMembers(fleet, mult);

        // Logs only when compensation turns on or the factor moves by EPSILON or more, not on
        // every call.
        if (!lastActive || Math.abs(mult - lastAppliedMult) >= EPSILON) {
            WHDevLogger.info(WHSupplyScaling.class,
                    "[WHSupplyScaling] Applied supply-maintenance multiplier=" + mult
                            + " (logisticsScale=" + WHSectorHelper.getLogisticsLinearScale() + ")");
        }

        lastActive = true;
        lastAppliedMult = mult;
    }

    /**
     * Strips members of the previous fleet first, then members of the new fleet, so no leftover
     * modifier survives the switch.
     */
    private static void resetForFleet(CampaignFleetAPI newFleet) {
        clearTrackedMembers();
        lastPlayerFleet = newFleet;
        lastActive = false;
        lastAppliedMult = 1f;
        clearCurrentFleetMembers(newFleet);
    }

    private static void applyToCurrentMembers(CampaignFleetAPI fleet, float mult) {
        // Departed members are stripped before the current ones are buffed, so the set ends up
        // holding only present members.
        List<FleetMemberAPI> members = fleet.getFleetData().getMembersListCopy();
        clearDepartedMembers(members);

        String modifier = WHText.get("supply_scaling.modifier");

        for (FleetMemberAPI member : members) {
            ensureSupplyBuff(member, mult, modifier);
        }
    }

    private static void clearDepartedMembers(List<FleetMemberAPI> currentMembers) {
        // Uses identity semantics like modifiedMembers, so membership is tested by reference and
        // each lookup is constant-time.
        Set<FleetMemberAPI> currentSet = Collections.newSetFromMap(new IdentityHashMap<>());
        currentSet.addAll(currentMembers);

        Iterator<FleetMemberAPI> it = modifiedMembers.iterator();
        while (it.hasNext()) {
            FleetMemberAPI member = it.next();
            if (!currentSet.contains(member)) {
                removeBuffAndModifier(member);
                it.remove();
            }
        }
    }

    /**
     * Replaces the buff unless the existing one is a SupplyMaintenanceBuff whose factor is within
     * EPSILON of the new one. For example, an old factor of 0.8 and a new one of 0.75 differ by
     * 0.05, so the buff is replaced. A buff that is still current is only applied again if the
     * stat modifier is missing or differs. Members without stats or a buff manager are skipped and
     * never tracked.
     */
    private static void ensureSupplyBuff(FleetMemberAPI member, float mult, String modifierText) {
        if (member == null || member.getStats() == null || member.getBuffManager() == null) {
            return;
        }

        BuffManagerAPI buffManager = member.getBuffManager();
        BuffManagerAPI.Buff existing = buffManager.getBuff(BUFF_ID);

        boolean needsUpdate = true;
        if (existing instanceof SupplyMaintenanceBuff sb) {
            needsUpdate = Math.abs(sb.getMultiplier() - mult) >= EPSILON;
        }

        if (needsUpdate) {
            removeBuffAndModifier(member); // cleans any old/stale state
            buffManager.addBuffOnlyUpdateStat(new SupplyMaintenanceBuff(mult, modifierText));
        } else {
            // Buff is current; reapply it if the stat modifier is missing or stale.
            MutableStat supplyStat = member.getStats().getSuppliesPerMonth();
            MutableStat.StatMod mod = supplyStat.getMultStatMod(MOD_STAT_ID);
            if (mod == null || Math.abs(mod.getValue() - mult) >= EPSILON) {
                existing.apply(member);
            }
        }

        // Adding a member already in the set has no effect.
        modifiedMembers.add(member);
    }

    /**
     * Clears after the loop ends, because removing inside a for-each over the set would throw
     * ConcurrentModificationException.
     */
    private static void clearTrackedMembers() {
        for (FleetMemberAPI member : modifiedMembers) {
            removeBuffAndModifier(member);
        }
        modifiedMembers.clear();
    }

    private static void clearCurrentFleetMembers(CampaignFleetAPI fleet) {
        if (fleet == null || fleet.getFleetData() == null) return;

        for (FleetMemberAPI member : fleet.getFleetData().getMembersListCopy()) {
            removeBuffAndModifier(member);
        }
    }

    /**
     * Each step checks for null on its own. Only this file's buff id and stat id are removed, and
     * other modifiers are left alone.
     */
    private static void removeBuffAndModifier(FleetMemberAPI member) {
        if (member == null) return;

        BuffManagerAPI buffManager = member.getBuffManager();
        if (buffManager != null && buffManager.getBuff(BUFF_ID) != null) {
            buffManager.removeBuff(BUFF_ID);
        }

        if (member.getStats() == null) return;
        MutableStat supplyStat = member.getStats().getSuppliesPerMonth();
        if (supplyStat == null) return;

        if (supplyStat.getMultStatMod(MOD_STAT_ID) != null) {
            supplyStat.unmodify(MOD_STAT_ID);
        }
    }

    /**
     * Never finishes and does not run while the game is paused.
     */
    public static class Maintainer implements EveryFrameScript {
        private float timer = 0f;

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
            // Applies about once per accumulated second. Time beyond the second is dropped when
            // the timer resets.
            timer += amount;
            if (timer < 1.0f) return;
            timer = 0f;

            // Nothing to apply and nothing left to clean up.
            if (!WHSectorHelper.isSupplyScalingEnabled() && !WHSupplyScaling.lastActive
                    && WHSupplyScaling.modifiedMembers.isEmpty()) {
                return;
            }

            applyToPlayerFleetIfReady();
        }
    }
}
