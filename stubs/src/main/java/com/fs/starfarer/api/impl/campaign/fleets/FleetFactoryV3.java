// Stand-in for the engine API: makes fleets of a faction: one ship for every 10 fleet points asked for.
package com.fs.starfarer.api.impl.campaign.fleets;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;

public class FleetFactoryV3 {
    public static final float POINTS_PER_SHIP = 10f;

    public static CampaignFleetAPI createEmptyFleet(String factionId, String fleetType, MarketAPI market) {
        return Global.getFactory().createEmptyFleet(factionId, fleetType, true);
    }

    public static CampaignFleetAPI createFleet(FleetParamsV3 params) {
        CampaignFleetAPI fleet = createEmptyFleet(params.factionId, params.fleetType, params.source);
        float points = params.combatPts + params.freighterPts + params.tankerPts + params.transportPts
                + params.linerPts + params.utilityPts;
        // The game's factory picks varied ships by faction doctrine and quality. This stub adds
        // one fixed-variant ship per ten points, with a minimum of one.
        int ships = Math.max(1, Math.round(points / POINTS_PER_SHIP));
        for (int i = 0; i < ships; i++) {
            FleetMemberAPI member = Global.getFactory().createFleetMember(FleetMemberType.SHIP,
                    params.factionId + "_standard");
            fleet.getFleetData().addFleetMember(member);
        }
        fleet.setCommander(Global.getFactory().createPerson());
        return fleet;
    }
}
