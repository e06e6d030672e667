// Stand-in for the engine API: told when the player discovers an entity.
package com.fs.starfarer.api.campaign.listeners;

import com.fs.starfarer.api.campaign.SectorEntityToken;

public interface DiscoverEntityListener {
    void reportEntityDiscovered(SectorEntityToken entity);
}
