// Stand-in for the engine API: a ship's flux.
package com.fs.starfarer.api.combat;

public interface FluxTrackerAPI {
    boolean isOverloadedOrVenting();
}
