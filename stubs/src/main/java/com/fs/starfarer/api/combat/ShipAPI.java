// Stand-in for the engine API: a ship in battle.
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.graphics.SpriteAPI;

import java.awt.Color;
import java.util.Map;

public interface ShipAPI extends CombatEntityAPI {
    enum HullSize {
        FRIGATE, DESTROYER, CRUISER, CAPITAL_SHIP
    }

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

    ShipAPI getParentStation();

    boolean isFighter();

    boolean isDrone();

    String getId();

    String getName();

    HullSize getHullSize();

    ShipVariantAPI getVariant();

    FleetMemberAPI getFleetMember();

    void setFleetMember(FleetMemberAPI member);

    float getCurrentCR();

    float getFluxLevel();

    FluxTrackerAPI getFluxTracker();

    ShieldAPI getShield();

    Map<String, Object> getCustomData();

    void setCustomData(String key, Object value);

    void addListener(Object listener);

    void setJitter(Object source, Color color, float intensity, int copies, float minRange, float range);

    void setJitterUnder(Object source, Color color, float intensity, int copies, float minRange, float range);
}
