// Stand-in for the engine API: makes names for star systems and constellations from the syllables of
// the procgen tables (procgen.json).
package com.fs.starfarer.api.impl.campaign.procgen;

import com.fs.starfarer.api.Global;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import standin.Content;

public class MarkovNames {
    private static List<String> syllables;

    public static void loadIfNeeded() {
        if (syllables != null) return;
        syllables = new ArrayList<>();
        for (Object syllable : Content.procgen().getJSONArray("syllables")) syllables.add(syllable.toString());
    }

    /** Two or three syllables, capitalised, that no star system of the sector has. */
    public static String makeName(Random random) {
        loadIfNeeded();
        String name = "";
        for (int attempt = 0; attempt < 50 && (name.isEmpty() || !isFree(name)); attempt++) {
            StringBuilder built = new StringBuilder();
            for (int i = 2 + random.nextInt(2); i > 0; i--) built.append(syllables.get(random.nextInt(syllables.size())));
            name = Character.toUpperCase(built.charAt(0)) + built.substring(1);
        }
        for (int n = 2; !isFree(name); n++) name = name.replaceAll(" \\d+$", "") + " " + n;
        return name;
    }

    private static boolean isFree(String name) {
        return Global.getSector().getStarSystem(name) == null;
    }
}
