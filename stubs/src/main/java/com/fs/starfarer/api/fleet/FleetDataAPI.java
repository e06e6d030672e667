// Stand-in for the engine API: the ships and officers of a fleet.
package com.fs.starfarer.api.fleet;

import com.fs.starfarer.api.characters.OfficerDataAPI;
import com.fs.starfarer.api.characters.PersonAPI;

import java.util.List;

public interface FleetDataAPI {
    List<FleetMemberAPI> getMembersListCopy();

    void addFleetMember(FleetMemberAPI member);

    List<OfficerDataAPI> getOfficersCopy();

    void addOfficer(PersonAPI person);

    void removeOfficer(PersonAPI person);

    float getBurnLevel();

    void setSyncNeeded();
}
