/*
 * Before one shared new game, two generators are added to the engine's static generator list, and
 * each logs into runs what it saw when it ran. One test checks the theme tags of every system. The
 * other compares the log with the expected order and unused-fraction shares. runs is filled during
 * the static @BeforeAll and only read by the tests, so their order doesn't matter.
 */
package org.mirinor.campaign.procgen.themes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.impl.campaign.procgen.themes.BaseThemeGenerator;
import com.fs.starfarer.api.impl.campaign.procgen.themes.ThemeGenContext;
import com.fs.starfarer.api.impl.campaign.procgen.themes.ThemeGenerator;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mirinor.TestGame;

class SectorThemeGeneratorTest {

    @TempDir
    static Path common;

    /** What the two generators another mod could register saw when they ran. */
    private static final List<String> runs = new ArrayList<>();

    /** A generator of another mod, between the remnant and ruins themes. */
    static class Recorder extends BaseThemeGenerator {
        /**
         * Order 1150, weight 2; it logs its unused fraction and the sorted, distinct major themes
         * already assigned.
         */
        @Override
        public String getThemeId() {
            return "recorder";
        }

        @Override
        public int getOrder() {
            return 1150;
        }

        @Override
        public float getWeight() {
            return 2f;
        }

        @Override
        public void generateForSector(ThemeGenContext context, float allowedUnusedFraction) {
            runs.add("recorder " + allowedUnusedFraction + " " + context.majorThemes.values().stream().distinct().sorted().toList());
        }
    }

    /** Named as the generator that always runs first. */
    static class ass_MiscThemeGenerator extends Recorder {
        /**
         * Its order is 5000, yet the test expects it to run first, before the recorder.
         */
        @Override
        public int getOrder() {
            return 5000;
        }

        @Override
        public float getWeight() {
            return 1f;
        }

        @Override
        public void generateForSector(ThemeGenContext context, float allowedUnusedFraction) {
            // Logs its unused fraction and how many major themes were assigned before it; 0 is
            // expected.
            runs.add("ass " + allowedUnusedFraction + " " + context.majorThemes.size());
        }
    }

    @BeforeAll
    static void newGame() throws Exception {
        // The generators are added before the game starts, so the new game runs them with the
        // engine's own.
        List<ThemeGenerator> engine = com.fs.starfarer.api.impl.campaign.procgen.themes.SectorThemeGenerator.generators;
        engine.add(new Recorder());
        engine.add(new ass_MiscThemeGenerator());
        TestGame.run(TestGame.start(common), "newgame");
    }

    @Test
    void newGameGivesTheConstellationsTheirThemes() {
        // Counters in order: derelict, remnant main, remnant secondary, ruins, misc.
        int[] count = new int[5];
        for (StarSystemAPI system : Global.getSector().getStarSystems()) {
            int themes = 0;
            for (String tag : List.of("theme_derelict", "theme_remnant", "theme_ruins", "theme_misc")) {
                if (system.hasTag(tag)) themes++;
            }
            // A system may carry at most one of the four main theme tags.
            assertTrue(themes <= 1);
            if (system.hasTag("theme_derelict")) count[0]++;
            if (system.hasTag("theme_remnant_main")) {
                count[1]++;
                // Each main remnant system has exactly one state tag: destroyed, suppressed or
                // resurgent.
                assertEquals(1, system.getTags().stream().filter(t -> t.matches("theme_remnant_(destroyed|suppressed|resurgent)")).count());
            }
            if (system.hasTag("theme_remnant_secondary")) count[2]++;
            if (system.hasTag("theme_ruins")) count[3]++;
            if (system.hasTag("theme_misc")) count[4]++;
        }
        for (int n : count) assertTrue(n > 0);
    }

    @Test
    void generatorsRunInOrderWithCascadingShares() {
        // Weights 1 (ass), 1, 1, 2 (recorder), 1, 1: the first runs with its weight over all of them,
        // the recorder with its weight over its own and the two after it, the engine's core themes not at all.
        assertEquals(List.of("ass " + (1f / 7f) + " 0", "recorder 0.5 [derelict, remnant]"), runs);
    }
}
