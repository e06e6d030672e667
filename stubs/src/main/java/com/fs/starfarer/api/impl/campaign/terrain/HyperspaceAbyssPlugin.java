// Stand-in for the engine API: how deep a point of hyperspace lies in the abyss (0 outside, 1 deep).
package com.fs.starfarer.api.impl.campaign.terrain;

import com.fs.starfarer.api.campaign.SectorEntityToken;

import org.lwjgl.util.vector.Vector2f;

public interface HyperspaceAbyssPlugin {
    float getAbyssalDepth(Vector2f loc, boolean uncapped);

    float getAbyssalDepth(SectorEntityToken entity);

    boolean isInAbyss(Vector2f loc);

    void advance(float amount);
}
