// Stand-in for the engine API: base of abyss plugins; subclasses give the depth at a point.
package com.fs.starfarer.api.impl.campaign.terrain;

import com.fs.starfarer.api.campaign.SectorEntityToken;

public abstract class BaseHyperspaceAbyssPlugin implements HyperspaceAbyssPlugin {
    /** The depth where the entity is; none outside hyperspace. */
    @Override
    public float getAbyssalDepth(SectorEntityToken entity) {
        if (entity.getContainingLocation() == null || !entity.getContainingLocation().isHyperspace()) return 0f;
        return getAbyssalDepth(entity.getLocation(), false);
    }

    @Override
    public void advance(float amount) {
    }
}
