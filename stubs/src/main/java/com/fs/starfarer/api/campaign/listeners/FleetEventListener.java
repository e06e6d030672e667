// Stand-in for the engine API: the type of a fleet's event listeners.
package com.fs.starfarer.api.campaign.listeners;

public interface FleetEventListener {
}
