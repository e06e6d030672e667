// Stand-in for the engine API: the engine's own ruins theme, a plain pass that tags the systems it picks.
package com.fs.starfarer.api.impl.campaign.procgen.themes;

import standin.TagThemeGenerator;

public class RuinsThemeGenerator extends TagThemeGenerator {
    public RuinsThemeGenerator() {
        super("ruins", 1000, "theme_ruins");
    }
}
