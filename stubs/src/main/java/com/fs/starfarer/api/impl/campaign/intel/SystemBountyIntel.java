// Stand-in for the engine API: a bounty in a system, ending once its days are up.
package com.fs.starfarer.api.impl.campaign.intel;

public class SystemBountyIntel extends TimedIntel {
    public SystemBountyIntel() {
        super("Bounties");
    }
}
