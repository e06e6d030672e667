// Stand-in for the engine API: a planet or star.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.loading.PlanetSpecAPI;

public interface PlanetAPI extends SectorEntityToken {
    String getTypeId();

    boolean isStar();

    boolean isGasGiant();

    boolean isBlackHole();

    PlanetSpecAPI getSpec();

    void applySpecChanges();
}
