// Stand-in engine: cargo: stacks of commodities, weapons and special items, and credits.
package standin;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.CargoStackAPI;
import com.fs.starfarer.api.campaign.SpecialItemData;
import com.fs.starfarer.api.campaign.SpecialItemPlugin;
import com.fs.starfarer.api.campaign.SpecialItemSpecAPI;
import com.fs.starfarer.api.campaign.impl.items.BaseSpecialItemPlugin;
import com.fs.starfarer.api.util.MutableValue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class CargoImpl implements CargoAPI {
    /** Space and fuel room each ship of the owning fleet adds. */
    public static final float CAPACITY_PER_SHIP = 100f;

    private final List<Stack> stacks = new ArrayList<>();
    private final MutableValue credits = new MutableValue(0f);
    private final FleetDataImpl fleetData;

    public CargoImpl(FleetDataImpl fleetData) {
        this.fleetData = fleetData;
    }

    private static final class Stack implements CargoStackAPI {
        final CargoItemType type;
        final Object data;
        float size;
        private SpecialItemPlugin plugin;

        Stack(CargoItemType type, Object data) {
            this.type = type;
            this.data = data;
        }

        @Override
        public CargoItemType getType() {
            return type;
        }

        @Override
        public Object getData() {
            return data;
        }

        @Override
        public float getSize() {
            return size;
        }

        @Override
        public boolean isSpecialStack() {
            return type == CargoItemType.SPECIAL;
        }

        @Override
        public SpecialItemData getSpecialDataIfSpecial() {
            return isSpecialStack() ? (SpecialItemData) data : null;
        }

        @Override
        public SpecialItemSpecAPI getSpecialItemSpecIfSpecial() {
            return isSpecialStack() ? Global.getSettings().getSpecialItemSpec(((SpecialItemData) data).getId()) : null;
        }

        @Override
        public SpecialItemPlugin getPlugin() {
            SpecialItemSpecAPI spec = getSpecialItemSpecIfSpecial();
            if (plugin == null && spec != null) {
                String type = SettingsImpl.get().specRow("data/campaign/special_items.csv", spec.getId())
                        .optString("plugin");
                plugin = type.isEmpty() ? new BaseSpecialItemPlugin() : (SpecialItemPlugin) SettingsImpl.newInstance(type);
                plugin.init(this);
            }
            return plugin;
        }

        @Override
        public boolean isNull() {
            return type == CargoItemType.NULL || size <= 0f;
        }

        @Override
        public String toString() {
            String what = data instanceof SpecialItemData special ? special.getId() : String.valueOf(data);
            return Math.round(size) + " " + what;
        }
    }

    /** Only the items of special_items.csv exist. */
    @Override
    public void addItems(CargoItemType type, Object data, float quantity) {
        if (type == CargoItemType.SPECIAL) {
            String id = ((SpecialItemData) data).getId();
            try {
                if (SettingsImpl.get().getMergedSpreadsheet("id", "data/campaign/special_items.csv").stream()
                        .noneMatch(row -> row.optString("id").equals(id))) {
                    throw new IllegalArgumentException("No special item " + id);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        for (Stack stack : stacks) {
            if (stack.type == type && Objects.equals(stack.data, data)) {
                stack.size += quantity;
                return;
            }
        }
        Stack stack = new Stack(type, data);
        stack.size = quantity;
        stacks.add(stack);
    }

    /** False, and nothing taken, when there is not that much. */
    @Override
    public boolean removeItems(CargoItemType type, Object data, float quantity) {
        for (Stack stack : stacks) {
            if (stack.type == type && Objects.equals(stack.data, data) && stack.size >= quantity) {
                stack.size -= quantity;
                if (stack.size <= 0f) stacks.remove(stack);
                return true;
            }
        }
        return false;
    }

    @Override
    public float getQuantity(CargoItemType type, Object data) {
        float total = 0f;
        for (Stack stack : stacks) {
            if (stack.type == type && Objects.equals(stack.data, data)) total += stack.size;
        }
        return total;
    }

    @Override
    public void addCommodity(String commodityId, float quantity) {
        addItems(CargoItemType.RESOURCES, commodityId, quantity);
    }

    @Override
    public float getCommodityQuantity(String commodityId) {
        return getQuantity(CargoItemType.RESOURCES, commodityId);
    }

    @Override
    public void addCrew(int quantity) {
        addCommodity("crew", quantity);
    }

    @Override
    public void addFuel(float quantity) {
        addCommodity("fuel", quantity);
    }

    @Override
    public void addSupplies(float quantity) {
        addCommodity("supplies", quantity);
    }

    @Override
    public void addWeapons(String weaponId, int count) {
        addItems(CargoItemType.WEAPONS, weaponId, count);
    }

    @Override
    public void addSpecial(SpecialItemData data, float quantity) {
        addItems(CargoItemType.SPECIAL, data, quantity);
    }

    @Override
    public float getFuel() {
        return getCommodityQuantity("fuel");
    }

    /**
     * Both fuel room and cargo space are 100 per fleet member here, whatever the hull, and without
     * a fleet they have no limit. In the game, each ship's hull gives its own cargo and fuel
     * capacity.
     */
    @Override
    public float getMaxFuel() {
        return fleetData == null ? Float.MAX_VALUE : fleetData.getMembersListCopy().size() * CAPACITY_PER_SHIP;
    }

    @Override
    public float getMaxCapacity() {
        return fleetData == null ? Float.MAX_VALUE : fleetData.getMembersListCopy().size() * CAPACITY_PER_SHIP;
    }

    /** Everything but fuel and crew takes space. */
    @Override
    public float getSpaceUsed() {
        float used = 0f;
        for (Stack stack : stacks) {
            if (!"fuel".equals(stack.data) && !"crew".equals(stack.data)) used += stack.size;
        }
        return used;
    }

    @Override
    public List<CargoStackAPI> getStacksCopy() {
        return new ArrayList<>(stacks);
    }

    @Override
    public void clear() {
        stacks.clear();
    }

    @Override
    public MutableValue getCredits() {
        return credits;
    }

    @Override
    public String toString() {
        return Math.round(credits.get()) + " credits, " + stacks;
    }
}
