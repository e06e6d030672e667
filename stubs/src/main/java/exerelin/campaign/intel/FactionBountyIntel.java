// Stand-in for Nexerelin: a bounty a faction posts, ending after a number of days.
package exerelin.campaign.intel;

import com.fs.starfarer.api.impl.campaign.intel.TimedIntel;

public class FactionBountyIntel extends TimedIntel {
    public FactionBountyIntel() {
        super("Bounties");
    }

    public float getElapsedDays() {
        return elapsedDays;
    }

    public void setElapsedDays(float elapsedDays) {
        this.elapsedDays = elapsedDays;
    }
}
