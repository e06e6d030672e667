// Stand-in for the engine API: a row of special_items.csv.
package com.fs.starfarer.api.campaign;

public interface SpecialItemSpecAPI {
    String getId();

    String getName();

    float getBasePrice();

    String getIconName();
}
