// Stand-in for the engine API: what a fleet is told to do.
package com.fs.starfarer.api.campaign;

public enum FleetAssignment {
    DELIVER_CREW, FOLLOW, GO_TO_LOCATION, GO_TO_LOCATION_AND_DESPAWN, HOLD, INTERCEPT, ORBIT_PASSIVE,
    ORBIT_AGGRESSIVE, PATROL_SYSTEM
}
