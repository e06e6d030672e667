// Stand-in for the engine API: a gravity well in hyperspace marking a planet of a system.
package com.fs.starfarer.api.campaign;

public interface NascentGravityWellAPI extends SectorEntityToken {
    SectorEntityToken getTarget();
}
