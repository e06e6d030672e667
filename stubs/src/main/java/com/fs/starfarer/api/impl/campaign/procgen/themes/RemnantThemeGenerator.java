// Stand-in for the engine API: the engine's own remnant theme, a plain pass that tags the systems it picks.
package com.fs.starfarer.api.impl.campaign.procgen.themes;

import standin.TagThemeGenerator;

public class RemnantThemeGenerator extends TagThemeGenerator {
    public RemnantThemeGenerator() {
        super("remnant", 1000, "theme_remnant");
    }
}
