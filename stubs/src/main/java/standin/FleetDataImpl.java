// Stand-in engine: the ships and officers of a fleet.
package standin;

import com.fs.starfarer.api.characters.OfficerDataAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.fleet.FleetDataAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;

import java.util.ArrayList;
import java.util.List;

public class FleetDataImpl implements FleetDataAPI {
    /** Burn level of a fleet with no modifiers. */
    public static final float BASE_BURN = 9f;

    private final List<FleetMemberAPI> members = new ArrayList<>();
    private final List<PersonAPI> officers = new ArrayList<>();
    private final FleetImpl fleet;

    public FleetDataImpl(FleetImpl fleet) {
        this.fleet = fleet;
    }

    @Override
    public List<FleetMemberAPI> getMembersListCopy() {
        return new ArrayList<>(members);
    }

    @Override
    public void addFleetMember(FleetMemberAPI member) {
        members.add(member);
        if (member instanceof FleetMemberImpl impl) impl.fleetData = this;
    }

    /** The member leaves the fleet, as a ship lost in battle does. */
    public void removeFleetMember(FleetMemberAPI member) {
        members.remove(member);
    }

    @Override
    public List<OfficerDataAPI> getOfficersCopy() {
        List<OfficerDataAPI> out = new ArrayList<>();
        for (PersonAPI officer : officers) out.add(() -> officer);
        return out;
    }

    @Override
    public void addOfficer(PersonAPI person) {
        if (!officers.contains(person)) officers.add(person);
    }

    @Override
    public void removeOfficer(PersonAPI person) {
        officers.remove(person);
    }

    /** The base burn with the fleet's burn modifiers. */
    @Override
    public float getBurnLevel() {
        return fleet.getStats().getFleetwideMaxBurnMod().computeEffective(BASE_BURN);
    }

    @Override
    public void setSyncNeeded() {
    }
}
