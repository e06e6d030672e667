// Stand-in for the engine API: what the theme generators share: the new constellations and which
// theme claimed each.
package com.fs.starfarer.api.impl.campaign.procgen.themes;

import com.fs.starfarer.api.impl.campaign.procgen.Constellation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ThemeGenContext {
    public List<Constellation> constellations = new ArrayList<>();
    public Map<Constellation, String> majorThemes = new LinkedHashMap<>();
}
