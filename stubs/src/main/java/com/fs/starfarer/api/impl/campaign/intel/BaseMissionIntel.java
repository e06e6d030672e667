// Stand-in for the engine API: a mission with a duration in days; it ends once the days are up.
package com.fs.starfarer.api.impl.campaign.intel;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.ui.SectorMapAPI;

import java.util.Set;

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
    public Set<String> getIntelTags(SectorMapAPI map) {
        Set<String> tags = super.getIntelTags(map);
        tags.add("Missions");
        return tags;
    }

    @Override
    protected void advanceImpl(float amount) {
        elapsedDays += Global.getSector().getClock().convertToDays(amount);
        if (elapsedDays >= duration) endAfterDelay();
    }
}
