// Stand-in for the engine API: the abyss of a vanilla-sized sector: a region around its lower-left corner
// and everything beyond its edges, fading in over 2000 units.
package com.fs.starfarer.api.impl.campaign.terrain;

import com.fs.starfarer.api.campaign.SectorEntityToken;

import org.lwjgl.util.vector.Vector2f;

public class HyperspaceAbyssPluginImpl implements HyperspaceAbyssPlugin {
    private static final float WIDTH = 164000f;
    private static final float HEIGHT = 104000f;
    private static final float CORNER_WIDTH = 100000f;
    private static final float CORNER_HEIGHT = 50000f;
    private static final float FADE = 2000f;

    @Override
    public float getAbyssalDepth(Vector2f loc, boolean uncapped) {
        float nx = Math.max(0f, (loc.x + WIDTH / 2f) / CORNER_WIDTH);
        float ny = Math.max(0f, (loc.y + HEIGHT / 2f) / CORNER_HEIGHT);
        float corner = (float) (Math.sqrt(nx) + Math.sqrt(ny));
        float depth = corner < 1f ? Math.min(1f, (1f - corner) / 0.05f) : 0f;
        float beyond = Math.max(Math.max(-WIDTH / 2f - loc.x, loc.x - WIDTH / 2f),
                Math.max(-HEIGHT / 2f - loc.y, loc.y - HEIGHT / 2f));
        if (beyond > 0f) depth = Math.max(depth, beyond / FADE);
        return uncapped ? depth : Math.min(1f, depth);
    }

    @Override
    public float getAbyssalDepth(SectorEntityToken entity) {
        if (entity.getContainingLocation() == null || !entity.getContainingLocation().isHyperspace()) return 0f;
        return getAbyssalDepth(entity.getLocation(), false);
    }

    @Override
    public boolean isInAbyss(Vector2f loc) {
        return getAbyssalDepth(loc, false) > 0f;
    }

    @Override
    public void advance(float amount) {
    }
}
