// Stand-in for Nexerelin: a bounty a faction posts, ending after a number of days.
package exerelin.campaign.intel;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.ui.SectorMapAPI;
import com.fs.starfarer.api.impl.campaign.intel.BaseIntelPlugin;

import java.util.Set;

public class FactionBountyIntel extends BaseIntelPlugin {
    protected float duration;
    protected float elapsedDays;

    public float getElapsedDays() {
        return elapsedDays;
    }

    public void setElapsedDays(float elapsedDays) {
        this.elapsedDays = elapsedDays;
    }

    @Override
    public Set<String> getIntelTags(SectorMapAPI map) {
        Set<String> tags = super.getIntelTags(map);
        tags.add("Bounties");
        return tags;
    }

    @Override
    protected void advanceImpl(float amount) {
        elapsedDays += Global.getSector().getClock().convertToDays(amount);
        if (elapsedDays >= duration) endAfterDelay();
    }
}
