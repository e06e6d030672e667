// Stand-in engine: fleet-wide stats; temporary modifiers drop off when their days are up.
package standin;

import com.fs.starfarer.api.combat.MutableStat;
import com.fs.starfarer.api.combat.StatBonus;
import com.fs.starfarer.api.fleet.MutableFleetStatsAPI;
import com.fs.starfarer.api.util.DynamicStatsAPI;

import java.util.HashMap;
import java.util.Map;

public class FleetStats implements MutableFleetStatsAPI {
    /** Sensor range and the range at which others detect the fleet, with no modifiers. */
    public static final float BASE_SENSOR_RANGE = 2000f;
    public static final float BASE_DETECTED_RANGE = 1000f;

    private final MutableStat fuelUseHyperMult = new MutableStat(1f);
    private final MutableStat fuelUseNormalMult = new MutableStat(1f);
    private final StatBonus maxBurn = new StatBonus();
    private final StatBonus sensorProfile = new StatBonus();
    private final StatBonus sensorRange = new StatBonus();
    private final StatBonus sensorStrength = new StatBonus();
    private final StatBonus detectedRange = new StatBonus();
    private final StatBonus movementSpeed = new StatBonus();
    private final DynamicStats dynamic = new DynamicStats();
    private final Map<String, Temporary> temporary = new HashMap<>();

    private static final class Temporary {
        final StatBonus stat;
        float daysLeft;

        Temporary(StatBonus stat, float daysLeft) {
            this.stat = stat;
            this.daysLeft = daysLeft;
        }
    }

    @Override
    public MutableStat getFuelUseHyperMult() {
        return fuelUseHyperMult;
    }

    @Override
    public MutableStat getFuelUseNormalMult() {
        return fuelUseNormalMult;
    }

    @Override
    public StatBonus getFleetwideMaxBurnMod() {
        return maxBurn;
    }

    @Override
    public StatBonus getSensorProfileMod() {
        return sensorProfile;
    }

    @Override
    public StatBonus getSensorRangeMod() {
        return sensorRange;
    }

    @Override
    public StatBonus getSensorStrengthMod() {
        return sensorStrength;
    }

    @Override
    public StatBonus getDetectedRangeMod() {
        return detectedRange;
    }

    @Override
    public StatBonus getMovementSpeedMod() {
        return movementSpeed;
    }

    @Override
    public DynamicStatsAPI getDynamic() {
        return dynamic;
    }

    @Override
    public void addTemporaryModFlat(float days, String source, String desc, float value, StatBonus stat) {
        stat.modifyFlat(source, value, desc);
        temporary.put(source, new Temporary(stat, days));
    }

    @Override
    public void addTemporaryModMult(float days, String source, String desc, float value, StatBonus stat) {
        stat.modifyMult(source, value, desc);
        temporary.put(source, new Temporary(stat, days));
    }

    @Override
    public void removeTemporaryMod(String source) {
        Temporary mod = temporary.remove(source);
        if (mod != null) mod.stat.unmodify(source);
    }

    @Override
    public void advance(float days) {
        temporary.entrySet().removeIf(entry -> {
            entry.getValue().daysLeft -= days;
            if (entry.getValue().daysLeft > 0f) return false;
            entry.getValue().stat.unmodify(entry.getKey());
            return true;
        });
    }
}
