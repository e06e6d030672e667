// Stand-in for the engine API: kinds of damage.
package com.fs.starfarer.api.combat;

public enum DamageType {
    KINETIC, ENERGY
}
