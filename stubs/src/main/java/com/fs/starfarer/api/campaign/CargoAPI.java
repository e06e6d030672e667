// Stand-in for the engine API: a fleet's or market's cargo.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.util.MutableValue;

import java.util.List;

public interface CargoAPI {
    enum CargoItemType {
        RESOURCES, WEAPONS, FIGHTER_CHIP, SPECIAL, NULL
    }

    void addCommodity(String commodityId, float quantity);

    float getCommodityQuantity(String commodityId);

    void addCrew(int quantity);

    void addFuel(float quantity);

    void addSupplies(float quantity);

    void addWeapons(String weaponId, int count);

    void addSpecial(SpecialItemData data, float quantity);

    void addItems(CargoItemType type, Object data, float quantity);

    boolean removeItems(CargoItemType type, Object data, float quantity);

    float getQuantity(CargoItemType type, Object data);

    float getFuel();

    float getMaxFuel();

    float getMaxCapacity();

    float getSpaceUsed();

    List<CargoStackAPI> getStacksCopy();

    void clear();

    MutableValue getCredits();
}
