// Stand-in for the engine API: a hull type.
package com.fs.starfarer.api.combat;

public interface ShipHullSpecAPI {
    String getHullId();

    String getBaseHullId();

    float getArmorRating();
}
