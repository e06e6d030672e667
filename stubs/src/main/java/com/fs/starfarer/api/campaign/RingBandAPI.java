// Stand-in for the engine API: a band of dust, ice or rock drawn around a focus.
package com.fs.starfarer.api.campaign;

public interface RingBandAPI extends SectorEntityToken {
    float getBandWidthInEngine();

    float getMiddleRadius();

    SectorEntityToken getFocus();
}
