// Stand-in for the engine API: the engine's own derelict theme, a plain pass that tags the systems it picks.
package com.fs.starfarer.api.impl.campaign.procgen.themes;

import standin.TagThemeGenerator;

public class DerelictThemeGenerator extends TagThemeGenerator {
    public DerelictThemeGenerator() {
        super("derelict", 1000, "theme_derelict");
    }
}
