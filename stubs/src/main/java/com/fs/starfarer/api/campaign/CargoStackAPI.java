// Stand-in for the engine API: one kind of item in a cargo and its quantity.
package com.fs.starfarer.api.campaign;

public interface CargoStackAPI {
    CargoAPI.CargoItemType getType();

    Object getData();

    float getSize();

    boolean isSpecialStack();

    SpecialItemData getSpecialDataIfSpecial();

    SpecialItemSpecAPI getSpecialItemSpecIfSpecial();

    /** The plugin of a special item's row of special_items.csv; null for other stacks. */
    SpecialItemPlugin getPlugin();

    boolean isNull();
}
