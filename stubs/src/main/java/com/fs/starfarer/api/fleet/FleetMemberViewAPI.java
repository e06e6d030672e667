// Stand-in for the engine API: how a fleet member is drawn on the campaign map (never drawn here).
package com.fs.starfarer.api.fleet;

import java.awt.Color;

public interface FleetMemberViewAPI {
    FleetMemberAPI getMember();

    void setJitter(float in, float out, Color color, int copies, float range);

    void setJitterBrightness(float brightness);

    void setUseCircularJitter(boolean circular);
}
