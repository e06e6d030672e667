// Stand-in for the engine API: one ship of a fleet.
package com.fs.starfarer.api.fleet;

import com.fs.starfarer.api.campaign.BuffManagerAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.ShipHullSpecAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;

public interface FleetMemberAPI {
    String getId();

    String getShipName();

    void setShipName(String name);

    PersonAPI getCaptain();

    void setCaptain(PersonAPI captain);

    ShipVariantAPI getVariant();

    void setVariant(ShipVariantAPI variant, boolean withRefit, boolean withStatsUpdate);

    ShipHullSpecAPI getHullSpec();

    MutableShipStatsAPI getStats();

    BuffManagerAPI getBuffManager();

    RepairTrackerAPI getRepairTracker();

    FleetMemberStatusAPI getStatus();

    boolean isMothballed();

    boolean isFighterWing();

    float getDeployCost();

    FleetDataAPI getFleetData();
}
