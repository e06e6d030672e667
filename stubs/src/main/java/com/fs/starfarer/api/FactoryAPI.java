// Stand-in for the engine API: makes fleets, ships, people, markets and other engine objects.
package com.fs.starfarer.api;

import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.JumpPointAPI;
import com.fs.starfarer.api.campaign.OrbitAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;

public interface FactoryAPI {
    CampaignFleetAPI createEmptyFleet(String factionId, String name, boolean aiMode);

    FleetMemberAPI createFleetMember(FleetMemberType type, String variantId);

    FleetMemberAPI createFleetMember(FleetMemberType type, ShipVariantAPI variant);

    PersonAPI createPerson();

    MarketAPI createMarket(String id, String name, int size);

    MemoryAPI createMemory();

    JumpPointAPI createJumpPoint(String id, String name);

    OrbitAPI createCircularOrbit(SectorEntityToken focus, float angle, float orbitRadius, float orbitDays);
}
