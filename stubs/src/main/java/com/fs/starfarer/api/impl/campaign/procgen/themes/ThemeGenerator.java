// Stand-in for the engine API: a pass that gives constellations and star systems a theme.
package com.fs.starfarer.api.impl.campaign.procgen.themes;

import java.util.Random;

public interface ThemeGenerator {
    String getThemeId();

    /** Lower runs first. */
    int getOrder();

    float getWeight();

    void setRandom(Random random);

    /** Themes at most the given share of the constellations still free. */
    void generateForSector(ThemeGenContext context, float allowedUnusedFraction);
}
