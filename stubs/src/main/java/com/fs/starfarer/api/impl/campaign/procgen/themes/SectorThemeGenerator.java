// Stand-in for the engine API: the theme generators the engine runs after a new sector is made;
// other mods add theirs to the list.
package com.fs.starfarer.api.impl.campaign.procgen.themes;

import java.util.ArrayList;
import java.util.List;

public class SectorThemeGenerator {
    public static List<ThemeGenerator> generators = new ArrayList<>(List.of(new DerelictThemeGenerator(),
            new RemnantThemeGenerator(), new RuinsThemeGenerator(), new MiscellaneousThemeGenerator()));
}
