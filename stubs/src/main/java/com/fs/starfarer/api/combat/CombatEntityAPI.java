// Stand-in for the engine API: anything in a battle.
package com.fs.starfarer.api.combat;

import org.lwjgl.util.vector.Vector2f;

public interface CombatEntityAPI {
    Vector2f getLocation();

    Vector2f getVelocity();

    float getFacing();

    float getAngularVelocity();

    float getCollisionRadius();

    int getOwner();
}
