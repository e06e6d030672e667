/*
 * Applies a strange hyperspace terrain's hazards to one fleet each frame while the fleet is inside
 * that terrain's effect cells. advance runs only when this effect is the active one for its
 * terrain, the fleet is alive, the game is unpaused, the fleet is inside the bound terrain's area
 * and cell, and no player dialog is open. It then runs storm strikes that drain CR and/or damage
 * hull, and either random teleports (PULSE) or random max-burn swings (VOID). rebindTerrain can
 * swap the bound terrain, and cleanupAndFinish removes the stat modifiers and memory keys and
 * marks the script done. The gap between strikes is kept as a timed key in the fleet's memory
 * rather than in this object.
 */
package org.mirinor.campaign.terrain;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.impl.campaign.abilities.EmergencyBurnAbility;
import com.fs.starfarer.api.util.IntervalUtil;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.api.util.WeightedRandomPicker;

import java.awt.Color;
import java.util.List;

import org.lwjgl.util.vector.Vector2f;
import org.mirinor.util.WHText;

public class WHStrangeTerrainEffect implements EveryFrameScript {

    private final CampaignFleetAPI fleet;
    /**
     * Not final because rebindTerrain replaces it, and every containment check and teleport target
     * uses the current binding.
     */
    private WHStrangeTerrainPlugin terrainPlugin;
    private final WHStrangeTerrainDamageType damageType;
    private final WHStrangeTerrainType terrainType;

    private boolean isDone = false;

    private static final String VOID_SOUND_ID = "wh_strange_void_damage";
    private static final String PULSE_SOUND_ID = "wh_strange_pulse_damage";
    private static final String DEBUFF_SOUND_LOOP_ID = "wh_emp_debuff_loop";

    // Void Storm effect configuration
    private static final float SPEED_CHANGE_INTERVAL_SECONDS = 10f;
    private static final float SPEED_BONUS_MULT = 1.5f;
    private static final float SPEED_MALUS_MULT = 0.5f;
    /**
     * Min and max are both 10 s, so a new burn multiplier is rolled every 10 seconds of unpaused
     * time spent inside the terrain.
     */
    private final IntervalUtil speedChangeInterval;

    // Pulse Storm teleport effect configuration
    private static final float TELEPORT_CHECK_INTERVAL_SECONDS = 10f;
    /**
     * This chance is rolled once per elapsed check, so with no cooldown the expected wait between
     * teleports is 10 / 0.25 = 40 seconds.
     */
    private static final float TELEPORT_CHANCE_ON_CHECK = 0.25f;
    private static final float TELEPORT_COOLDOWN_SECONDS = 60f;
    private final IntervalUtil teleportCheckInterval;
    /**
     * Counted in seconds and decremented by the raw frame amount, so after a teleport the next one
     * waits for a check about 60 s later.
     */
    private float teleportCooldown;

    // CR hits
    public static final String WH_STORM_STRIKE_TIMEOUT_KEY = "$wh_stormStrikeTimeout";
    /**
     * Used as a memory expiry, so strikes come a random 0.4 to 0.6 days apart.
     */
    public static final float WH_STORM_MIN_TIMEOUT = 0.4f;
    public static final float WH_STORM_MAX_TIMEOUT = 0.6f;
    /**
     * Share of the fleet's total recovery-supplies value spent per strike, further scaled by a
     * random 0.5 to 1.0, which gives 15% to 30%.
     */
    public static final float WH_STORM_DAMAGE_FRACTION = 0.3f;
    /**
     * The floor is applied before the extended-mode and resistance multipliers, and the 0.95 cap
     * after them.
     */
    public static final float WH_STORM_MIN_STRIKE_DAMAGE = 0.05f;
    public static final float WH_STORM_MAX_STRIKE_DAMAGE = 0.95f;

    // Only deal damage if burn >= 5
    private static final float MIN_BURN_LEVEL_FOR_DAMAGE = 5f;

    // Sensor debuff configuration
    private static final String SENSOR_RANGE_DEBUFF_ID = "wh_strange_sensor_range_debuff";
    private static final String SENSOR_PROFILE_DEBUFF_ID = "wh_strange_sensor_profile_debuff";
    private static final String SENSOR_DEBUFF_COOLDOWN_KEY = "$wh_sensor_debuff_cooldown";
    private static final float SENSOR_DEBUFF_DURATION_SECONDS = 240f; // 4 minutes
    private static final float SENSOR_RANGE_DEBUFF_MULT = 0.5f;    // 50% reduction
    private static final float SENSOR_PROFILE_INCREASE_MULT = 1.5f; // 50% increase

    /**
     * Chosen in the constructor: VOID gets the void sound, and any other type gets the pulse
     * sound.
     */
    private final String soundId;

    public WHStrangeTerrainEffect(CampaignFleetAPI fleet, WHStrangeTerrainPlugin terrainPlugin,
            WHStrangeTerrainType terrainType) {
        // Callers that do not pass a damage type get both CR loss and hull damage.
        this(fleet, terrainPlugin, WHStrangeTerrainDamageType.HULL_AND_CR, terrainType);
    }

    public WHStrangeTerrainEffect(CampaignFleetAPI fleet, WHStrangeTerrainPlugin terrainPlugin,
            WHStrangeTerrainDamageType damageType, WHStrangeTerrainType terrainType) {
        this.fleet = fleet;
        this.terrainPlugin = terrainPlugin;
        this.damageType = damageType;
        this.terrainType = terrainType;
        this.teleportCheckInterval = new IntervalUtil(TELEPORT_CHECK_INTERVAL_SECONDS,
                TELEPORT_CHECK_INTERVAL_SECONDS);
        this.speedChangeInterval = new IntervalUtil(SPEED_CHANGE_INTERVAL_SECONDS, SPEED_CHANGE_INTERVAL_SECONDS);
        this.teleportCooldown = 0f;
        if (terrainType == WHStrangeTerrainType.VOID) {
            this.soundId = VOID_SOUND_ID;
        } else {
            this.soundId = PULSE_SOUND_ID;
        }
    }

    @Override
    public boolean isDone() {
        return isDone;
    }

    @Override
    public boolean runWhilePaused() {
        return false;
    }

    boolean isFor(WHStrangeTerrainType type) {
        return terrainType == type;
    }

    void rebindTerrain(WHStrangeTerrainPlugin terrain) {
        this.terrainPlugin = terrain;
    }

    @Override
    public void advance(float amount) {
        // An effect that is not active for its terrain returns here, before the liveness check, so
        // it does no cleanup either.
        if (isDone || !WHStrangeHyperspace.isActiveFleetEffect(this, terrainPlugin)) {
            return;
        }

        if (fleet == null || !fleet.isAlive()) {
            cleanupAndFinish();
            return;
        }

        // On a zero-length or paused frame nothing advances: no strike, interval or cooldown
        // moves.
        if (amount <= 0 || Global.getSector() == null || Global.getSector().isPaused()) {
            return;
        }

        if (!isFleetCurrentlyInsideThisTerrainFx()) {
            return;
        }
        // wait until dialog/CR-prompt is gone
        if (fleet.isPlayerFleet() && Global.getSector().getCampaignUI().isShowingDialog()) {
            return;
        }

        // Convert amount to days
        float days = Global.getSector().getClock().convertToDays(amount);

        // Handle CR/Hull damage
        applyStormStrikes(fleet, days);

        // The cooldown may go below zero, and only the test <= 0 matters.
        if (teleportCooldown > 0f) {
            teleportCooldown -= amount;
        }

        // Handle pulse storm teleport
        if (terrainType == WHStrangeTerrainType.PULSE) {
            teleportCheckInterval.advance(amount);
            if (teleportCheckInterval.intervalElapsed() && teleportCooldown <= 0f
                    && Misc.random.nextFloat() < TELEPORT_CHANCE_ON_CHECK) {
                Vector2f newLocation = terrainPlugin.getRandomStrangeTileLocation();
                // If no location is found, the cooldown is not set, so the next elapsed check may
                // try again.
                if (newLocation != null) {
                    fleet.setLocation(newLocation.x, newLocation.y);
                    Global.getSector().getCampaignUI().addMessage(
                            WHText.get("strange.terrain.effect.teleported"));
                    teleportCooldown = TELEPORT_COOLDOWN_SECONDS;
                }
            }
        }
        // Handle void storm speed change
        else if (terrainType == WHStrangeTerrainType.VOID) {
            speedChangeInterval.advance(amount);
            if (speedChangeInterval.intervalElapsed()) {
                String unstableText = WHText.get("strange.terrain.effect.void_unstable");
                // Both branches use the same modifier id, so each roll replaces the last one. At
                // most one multiplier (1.5x or 0.5x) stands, and it lasts until cleanupAndFinish
                // removes it.
                if (Misc.random.nextBoolean()) {
                    fleet.getStats().getFleetwideMaxBurnMod().modifyMult("strange_void_effect", SPEED_BONUS_MULT, unstableText);
                } else {
                    fleet.getStats().getFleetwideMaxBurnMod().modifyMult("strange_void_effect", SPEED_MALUS_MULT, unstableText);
                }
            }

        }
    }

    /**
     * Check if fleet is currently in the specific terrain plugin's FX area
     */
    private boolean isFleetCurrentlyInsideThisTerrainFx() {
        // The fleet must share the terrain entity's location and then pass both the radius-aware
        // containsPoint test and the FX-cell test.
        if (fleet == null || terrainPlugin == null || terrainPlugin.getEntity() == null) {
            return false;
        }

        if (fleet.getContainingLocation() == null
                || terrainPlugin.getEntity().getContainingLocation() == null
                || fleet.getContainingLocation() != terrainPlugin.getEntity().getContainingLocation()) {
            return false;
        }

        return terrainPlugin.containsPoint(fleet.getLocation(), fleet.getRadius())
                && terrainPlugin.isFleetInFxCell(fleet);
    }

    /**
     * Setting isDone makes isDone() report true and turns later advance calls into no-ops.
     */
    void cleanupAndFinish() {
        if (fleet != null) {
            fleet.getStats().getFleetwideMaxBurnMod().unmodify("strange_void_effect");
            fleet.getStats().getSensorRangeMod().unmodify(SENSOR_RANGE_DEBUFF_ID);
            fleet.getStats().getSensorProfileMod().unmodify(SENSOR_PROFILE_DEBUFF_ID);
            if (fleet.getMemoryWithoutUpdate() != null) {
                fleet.getMemoryWithoutUpdate().unset("$wh_strange_active_effect");
                fleet.getMemoryWithoutUpdate().unset(SENSOR_DEBUFF_COOLDOWN_KEY);
            }
        }
        this.isDone = true;
    }

    protected void applyStormStrikes(CampaignFleetAPI fleet, float days) {
        if (fleet == null) return;
        if (days <= 0 || Global.getSector().isPaused()) return;

        float currBurn = 0f;
        // Any throwable leaves burn at 0, which falls below the threshold and skips the strike.
        try {
            currBurn = fleet.getCurrBurnLevel();
        } catch (Throwable t) {
            // fallback to 0 if implementation doesn't expose burn level in this context
        }
        if (currBurn < MIN_BURN_LEVEL_FOR_DAMAGE) return;

        // Use a memory key on the fleet's memory as a random strike timeout.
        MemoryAPI mem = fleet.getMemoryWithoutUpdate();
        // While the key is present, no strike happens; the key expires on its own after the random
        // timeout.
        if (mem.contains(WH_STORM_STRIKE_TIMEOUT_KEY)) {
            return;
        }
        // For example, a random value of 0.5 gives 0.4 + 0.2 × 0.5 = 0.5 days. The key is set
        // before the member and value checks, so a fleet with nothing to strike still waits out
        // the timeout.
        mem.set(WH_STORM_STRIKE_TIMEOUT_KEY, true, (float) (WH_STORM_MIN_TIMEOUT + (WH_STORM_MAX_TIMEOUT - WH_STORM_MIN_TIMEOUT) * Math.random()));

        // gather fleet members
        List<FleetMemberAPI> members = fleet.getFleetData().getMembersListCopy();
        if (members.isEmpty()) return;

        // total CR-ish value as "supplies to recover"
        float totalValue = 0f;
        for (FleetMemberAPI member : members) {
            totalValue += member.getStats().getSuppliesToRecover().getModifiedValue();
        }
        if (totalValue <= 0f) return;

        // how much "value" to kill this tick
        float strikeValue = totalValue * WH_STORM_DAMAGE_FRACTION * (0.5f + (float) Math.random() * 0.5f);

        final float ebCostThresholdMult = 4f;
        // pick which ship is affected
        WeightedRandomPicker<FleetMemberAPI> picker = new WeightedRandomPicker<>();
        WeightedRandomPicker<FleetMemberAPI> preferNotTo = new WeightedRandomPicker<>();
        // Mothballed ships weigh 0.1. Ships whose CR is below four times their emergency-burn cost
        // go to a fallback picker, which is used only when no other ship qualifies.
        for (FleetMemberAPI member : members) {
            float w = 1f;
            if (member.isMothballed()) {
                w *= 0.1f;
            }

            float ebCost = EmergencyBurnAbility.getCRCost(member, fleet);
            if (ebCost * ebCostThresholdMult > member.getRepairTracker().getCR()) {
                preferNotTo.add(member, w);
            } else {
                picker.add(member, w);
            }
        }
        if (picker.isEmpty()) {
            picker.addAll(preferNotTo);
        }

        FleetMemberAPI member = picker.pick();
        if (member == null) return;

        // compute damage
        float crPerDep = member.getDeployCost();
        float suppliesPerDep = member.getStats().getSuppliesToRecover().getModifiedValue();
        if (suppliesPerDep <= 0) return;
        if (crPerDep <= 0) return;

        // Converts the supplies value to CR via the ship's deploy cost. Example: deploy cost 0.15,
        // strikeValue 21 and 10 supplies per deployment give 0.315.
        float strikeDamage = crPerDep * strikeValue / suppliesPerDep;

        if (strikeDamage < WH_STORM_MIN_STRIKE_DAMAGE) {
            strikeDamage = WH_STORM_MIN_STRIKE_DAMAGE;
        }

        if (Misc.isExtended()) {
            float extEnvironmentalDamageMult = Global.getSettings().getFloat("ext_environmentalDamageMult");
            strikeDamage *= extEnvironmentalDamageMult;
        }

        float resistance = member.getStats().getDynamic().getValue("corona_resistance");
        strikeDamage *= resistance;

        if (strikeDamage > WH_STORM_MAX_STRIKE_DAMAGE) {
            strikeDamage = WH_STORM_MAX_STRIKE_DAMAGE;
        }

        // We get rid of supplies value, so to convert those back to CR
        // but cap it to current CR
        float currCR = member.getRepairTracker().getBaseCR();
        float crDamage = Math.min(currCR, strikeDamage);
        // if the ship has enough CR, keep some left for an emergency burn
        float ebCost = EmergencyBurnAbility.getCRCost(member, fleet);
        // Ships with at least four times their emergency-burn cost keep 1.5 times that cost.
        // Example: CR 0.7 and cost 0.05 give 0.7 ≥ 0.2, so the loss is at most 0.625.
        if (currCR >= ebCost * ebCostThresholdMult) {
            crDamage = Math.min(currCR - ebCost * 1.5f, crDamage);
        }

        String crLossReason = terrainType == WHStrangeTerrainType.VOID ? "wh_void_storm_strike" : "wh_pulse_storm_strike";
        String crLossMessage = terrainType == WHStrangeTerrainType.VOID ?
                WHText.get("strange.terrain.effect.void_storm_strike") :
                WHText.get("strange.terrain.effect.pulse_storm_strike");

        // apply damage - only if configured to do so
        if (crDamage > 0 && (damageType == WHStrangeTerrainDamageType.CR || damageType == WHStrangeTerrainDamageType.HULL_AND_CR)) {
            member.getRepairTracker().applyCREvent(-crDamage, crLossReason, crLossMessage);
        }

        // Hull damage scales effective armor by strikeDamage / deploy cost, not by crDamage, so
        // the burn reserve does not lower it. Example: 0.315 / 0.15 gives 2.1 × armor.
        float hitStrength = member.getStats().getArmorBonus().computeEffective(member.getHullSpec().getArmorRating());

        hitStrength *= strikeDamage / crPerDep;

        if (hitStrength > 0 && (damageType == WHStrangeTerrainDamageType.HULL || damageType == WHStrangeTerrainDamageType.HULL_AND_CR)) {
            member.getStatus().applyDamage(hitStrength);
            // Hull is floored at 1%, so a strike alone never reduces hull below that.
            if (member.getStatus().getHullFraction() < 0.01f) {
                member.getStatus().setHullFraction(0.01f);
            }
        }

        // The sound plays for every strike that gets this far, whatever the damage type.
        Global.getSoundPlayer().playSound(soundId, 1f, 1f, fleet.getLocation(), fleet.getVelocity());

        // player messages
        if (fleet.isPlayerFleet()) {
            Color c = Misc.getNegativeHighlightColor(); // suffers damage
            String messageId = "strange.terrain.effect.damage_suffers";
            // The suffers or avoids message depends only on hitStrength, so a CR-only effect still
            // reports "suffers" when hitStrength is positive.
            if (hitStrength <= 0) {
                c = Misc.getTextColor(); // avoids damage
                messageId = "strange.terrain.effect.damage_avoids";
            }
            String terrainName = terrainType == WHStrangeTerrainType.VOID ? WHText.get("strange.terrain.type.void_lower") : WHText.get("strange.terrain.type.pulse_lower");
            Global.getSector().getCampaignUI().addMessage(
                    WHText.f(messageId, member.getShipName(), terrainName), c);
        }
    }
}
