// Stand-in for the engine API: one hit's damage, before modifiers.
package com.fs.starfarer.api.combat;

public interface DamageAPI {
    float getDamage();

    MutableStat getModifier();
}
