// Stand-in for the engine API: the new-game loading screen a sector generator reports to.
package com.fs.starfarer.api.campaign;

public interface SectorGenProgress {
    /** Shows the text with the bar at the given fraction (0..1). */
    void render(String text, float progress);
}
