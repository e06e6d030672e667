// Stand-in for the engine API: a shot.
package com.fs.starfarer.api.combat;

public interface DamagingProjectileAPI {
    ShipAPI getSource();
}
