// Stand-in for the engine API: the engine's own misc theme, a plain pass that tags the systems it picks.
package com.fs.starfarer.api.impl.campaign.procgen.themes;

import standin.TagThemeGenerator;

public class MiscellaneousThemeGenerator extends TagThemeGenerator {
    public MiscellaneousThemeGenerator() {
        super("misc", 2000, "theme_misc");
    }
}
