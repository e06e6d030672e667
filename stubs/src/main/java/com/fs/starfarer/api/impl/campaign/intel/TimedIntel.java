// Stand-in engine: intel that lasts a number of days and then ends; missions and bounties build on it.
package com.fs.starfarer.api.impl.campaign.intel;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.ui.SectorMapAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;

import java.util.Set;

public abstract class TimedIntel extends BaseIntelPlugin {
    private final String tag;
    protected float duration;
    protected float elapsedDays;

    /** The tag names the intel screen's list it shows in. */
    protected TimedIntel(String tag) {
        this.tag = tag;
    }

    public float getDuration() {
        return duration;
    }

    public void setDuration(float duration) {
        this.duration = duration;
    }

    @Override
    public Set<String> getIntelTags(SectorMapAPI map) {
        Set<String> tags = super.getIntelTags(map);
        tags.add(tag);
        return tags;
    }

    @Override
    public void createIntelInfo(TooltipMakerAPI info, ListInfoMode mode) {
        super.createIntelInfo(info, mode);
        addDays(info, "left", duration - elapsedDays);
    }

    @Override
    protected void advanceImpl(float amount) {
        elapsedDays += Global.getSector().getClock().convertToDays(amount);
        if (elapsedDays >= duration) endAfterDelay();
    }
}
