// Stand-in engine: makes fleets, ships, people, markets, memories, jump points and orbits.
package standin;

import com.fs.starfarer.api.FactoryAPI;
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
import com.fs.starfarer.api.util.Misc;

public class FactoryImpl implements FactoryAPI {
    @Override
    /** A fleet with no ships, led by a commander of its faction. */
    public CampaignFleetAPI createEmptyFleet(String factionId, String name, boolean aiMode) {
        FleetImpl fleet = new FleetImpl("fleet_" + Misc.genUID(), name, factionId, aiMode);
        PersonImpl commander = new PersonImpl(Misc.genUID());
        commander.setFaction(factionId);
        fleet.setCommander(commander);
        return fleet;
    }

    /**
     * The type is ignored here, so a fighter-wing type still gives a ship member, unlike the game.
     */
    @Override
    public FleetMemberAPI createFleetMember(FleetMemberType type, String variantId) {
        return new FleetMemberImpl(Ships.variant(variantId));
    }

    @Override
    public FleetMemberAPI createFleetMember(FleetMemberType type, ShipVariantAPI variant) {
        // The type is ignored here as well.
        return new FleetMemberImpl(variant);
    }

    @Override
    public PersonAPI createPerson() {
        return new PersonImpl(Misc.genUID());
    }

    @Override
    public MarketAPI createMarket(String id, String name, int size) {
        return new MarketImpl(id, name, size);
    }

    @Override
    public MemoryAPI createMemory() {
        return new MemoryImpl();
    }

    @Override
    public JumpPointAPI createJumpPoint(String id, String name) {
        return new JumpPointImpl(id, name);
    }

    @Override
    public OrbitAPI createCircularOrbit(SectorEntityToken focus, float angle, float orbitRadius, float orbitDays) {
        return new Orbit(focus, angle, orbitRadius, orbitDays);
    }
}
