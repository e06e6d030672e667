// Stand-in for the engine API: a mission with a duration in days; it ends once the days are up.
package com.fs.starfarer.api.impl.campaign.intel;

import com.fs.starfarer.api.Global;

public class BaseMissionIntel extends BaseIntelPlugin {
    protected float duration;
    protected float elapsedDays;

    public float getDuration() {
        return duration;
    }

    public void setDuration(float duration) {
        this.duration = duration;
    }

    @Override
    protected void advanceImpl(float amount) {
        elapsedDays += Global.getSector().getClock().convertToDays(amount);
        if (elapsedDays >= duration) endAfterDelay();
    }
}
