// Stand-in for the engine API: a bounty on a person, ending once its days are up.
package com.fs.starfarer.api.impl.campaign.intel;

public class PersonBountyIntel extends TimedIntel {
    public PersonBountyIntel() {
        super("Bounties");
    }
}
