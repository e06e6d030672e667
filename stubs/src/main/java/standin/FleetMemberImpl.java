// Stand-in engine: one ship of a fleet: its fit, captain, stats, readiness, hull and buffs.
package standin;

import com.fs.starfarer.api.campaign.BuffManagerAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.MutableStat;
import com.fs.starfarer.api.combat.ShipHullSpecAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.combat.StatBonus;
import com.fs.starfarer.api.fleet.FleetDataAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberStatusAPI;
import com.fs.starfarer.api.fleet.MutableShipStatsAPI;
import com.fs.starfarer.api.fleet.RepairTrackerAPI;
import com.fs.starfarer.api.util.DynamicStatsAPI;
import com.fs.starfarer.api.util.Misc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class FleetMemberImpl implements FleetMemberAPI {
    /** Readiness one deployment costs. */
    public static final float CR_PER_DEPLOYMENT = 0.1f;
    public static final float SUPPLIES_PER_MONTH = 5f;

    private final String id = Misc.genUID();
    private String shipName;
    private PersonAPI captain;
    private ShipVariantAPI variant;
    private final Stats stats = new Stats();
    private final Buffs buffs = new Buffs();
    private final Repair repair = new Repair();
    private final Status status = new Status();
    private boolean mothballed;
    FleetDataImpl fleetData;

    public FleetMemberImpl(ShipVariantAPI variant) {
        this.variant = variant;
        shipName = "ISS " + variant.getHullSpec().getHullId();
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getShipName() {
        return shipName;
    }

    @Override
    public void setShipName(String name) {
        shipName = name;
    }

    @Override
    public PersonAPI getCaptain() {
        return captain;
    }

    @Override
    public void setCaptain(PersonAPI captain) {
        this.captain = captain;
    }

    @Override
    public ShipVariantAPI getVariant() {
        return variant;
    }

    @Override
    public void setVariant(ShipVariantAPI variant, boolean withRefit, boolean withStatsUpdate) {
        this.variant = variant;
    }

    @Override
    public ShipHullSpecAPI getHullSpec() {
        return variant.getHullSpec();
    }

    @Override
    public MutableShipStatsAPI getStats() {
        return stats;
    }

    @Override
    public BuffManagerAPI getBuffManager() {
        return buffs;
    }

    @Override
    public RepairTrackerAPI getRepairTracker() {
        return repair;
    }

    @Override
    public FleetMemberStatusAPI getStatus() {
        return status;
    }

    @Override
    public boolean isMothballed() {
        return mothballed;
    }

    @Override
    public boolean isFighterWing() {
        return false;
    }

    @Override
    public float getDeployCost() {
        return CR_PER_DEPLOYMENT;
    }

    @Override
    public FleetDataAPI getFleetData() {
        return fleetData;
    }

    @Override
    public String toString() {
        return shipName + " (" + getHullSpec().getHullId() + ", hull " + Math.round(status.hull * 100f) + "%, CR "
                + Math.round(repair.cr * 100f) + "%)";
    }

    private static final class Stats implements MutableShipStatsAPI {
        private final MutableStat suppliesPerMonth = new MutableStat(SUPPLIES_PER_MONTH);
        private final MutableStat suppliesToRecover = new MutableStat(SUPPLIES_PER_MONTH);
        private final StatBonus armor = new StatBonus();
        private final DynamicStats dynamic = new DynamicStats();

        @Override
        public MutableStat getSuppliesPerMonth() {
            return suppliesPerMonth;
        }

        @Override
        public MutableStat getSuppliesToRecover() {
            return suppliesToRecover;
        }

        @Override
        public StatBonus getArmorBonus() {
            return armor;
        }

        @Override
        public DynamicStatsAPI getDynamic() {
            return dynamic;
        }
    }

    /** Buffs by id; each advance applies those left and drops the expired. */
    private final class Buffs implements BuffManagerAPI {
        private final Map<String, Buff> byId = new LinkedHashMap<>();

        @Override
        public void addBuffOnlyUpdateStat(Buff buff) {
            byId.put(buff.getId(), buff);
            buff.apply(FleetMemberImpl.this);
        }

        @Override
        public Buff getBuff(String id) {
            return byId.get(id);
        }

        @Override
        public void removeBuff(String id) {
            byId.remove(id);
        }

        @Override
        public void advance(float days) {
            for (Buff buff : new ArrayList<>(byId.values())) {
                buff.advance(days);
                if (buff.isExpired()) byId.remove(buff.getId());
                else buff.apply(FleetMemberImpl.this);
            }
        }
    }

    private static final class Repair implements RepairTrackerAPI {
        private float cr = 0.7f;

        @Override
        public float getCR() {
            return cr;
        }

        @Override
        public void setCR(float cr) {
            this.cr = Math.max(0f, Math.min(1f, cr));
        }

        @Override
        public float getBaseCR() {
            return 0.7f;
        }

        @Override
        public void applyCREvent(float crChange, String description) {
            setCR(cr + crChange);
        }

        @Override
        public void applyCREvent(float crChange, String id, String description) {
            setCR(cr + crChange);
        }
    }

    private static final class Status implements FleetMemberStatusAPI {
        private float hull = 1f;

        @Override
        public float getHullFraction() {
            return hull;
        }

        @Override
        public void setHullFraction(float fraction) {
            hull = Math.max(0f, Math.min(1f, fraction));
        }

        @Override
        public void applyDamage(float hitStrength) {
            setHullFraction(hull - hitStrength / 1000f);
        }

        @Override
        public void repairFully() {
            hull = 1f;
        }

        @Override
        public void updateNumStatusesFromMember() {
        }
    }
}
