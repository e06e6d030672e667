// Stand-in for the engine API: a beam weapon's beam.
package com.fs.starfarer.api.combat;

public interface BeamAPI {
    ShipAPI getSource();
}
