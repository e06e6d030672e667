// Stand-in for the engine API: one kind of item in a cargo and its quantity.
package com.fs.starfarer.api.campaign;

public interface CargoStackAPI {
    CargoAPI.CargoItemType getType();

    Object getData();

    float getSize();

    boolean isSpecialStack();

    SpecialItemData getSpecialDataIfSpecial();
}
