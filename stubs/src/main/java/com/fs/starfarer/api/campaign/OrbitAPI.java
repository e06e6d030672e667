// Stand-in for the engine API: how an entity moves around its focus.
package com.fs.starfarer.api.campaign;

public interface OrbitAPI {
    SectorEntityToken getFocus();

    void advance(float days);
}
