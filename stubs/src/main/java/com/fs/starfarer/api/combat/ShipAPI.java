// Stand-in for the engine API: a ship in battle.
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.graphics.SpriteAPI;

public interface ShipAPI extends CombatEntityAPI {
    ShipHullSpecAPI getHullSpec();

    float getMaxSpeed();

    float getMaxTurnRate();

    SpriteAPI getSpriteAPI();

    float getAlphaMult();

    float getExtraAlphaMult();

    float getExtraAlphaMult2();

    boolean isAlive();

    boolean isHulk();

    boolean isPiece();

    boolean isPhased();

    boolean isStationModule();
}
