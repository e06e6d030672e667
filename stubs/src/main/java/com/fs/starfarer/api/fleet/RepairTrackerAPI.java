// Stand-in for the engine API: a ship's combat readiness.
package com.fs.starfarer.api.fleet;

public interface RepairTrackerAPI {
    float getCR();

    void setCR(float cr);

    float getBaseCR();

    void applyCREvent(float crChange, String description);

    void applyCREvent(float crChange, String id, String description);
}
