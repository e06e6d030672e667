// Stand-in for the engine API: a ship's hull damage.
package com.fs.starfarer.api.fleet;

public interface FleetMemberStatusAPI {
    float getHullFraction();

    void setHullFraction(float fraction);

    void applyDamage(float hitStrength);

    void repairFully();

    void updateNumStatusesFromMember();
}
