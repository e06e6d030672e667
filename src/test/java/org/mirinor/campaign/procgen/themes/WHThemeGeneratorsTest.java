/*
 * Starts a plain new game, runs the whdiag_runtime command and parses its report lines. figures
 * turns a "name=value | name=value" line into an ordered map. The test checks that remnant beacon
 * validation finds no faults, that the Nexus count equals the medium plus high main systems, that
 * every salvage and exotic category is present, and that inactive gates exist.
 */
package org.mirinor.campaign.procgen.themes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mirinor.TestGame;

import standin.Launcher;

class WHThemeGeneratorsTest {
    @TempDir
    Path common;

    /** The name=value figures of the line that starts with the label. */
    private static Map<String, Integer> figures(List<String> out, String label) {
        String line = out.stream().filter(l -> l.startsWith(label)).findFirst().orElseThrow();
        Map<String, Integer> values = new LinkedHashMap<>();
        for (String part : line.substring(label.length()).split(" \\| ")) {
            String[] pair = part.split("=");
            values.put(pair[0], Integer.parseInt(pair[1]));
        }
        return values;
    }

    @Test
    void runtimeDiagnosticsFindEveryThemesEntitiesWithoutTheContentAddOn() throws Exception {
        Launcher launcher = TestGame.start(common);
        TestGame.run(launcher, "newgame");
        List<String> out = TestGame.run(launcher, "whdiag_runtime");

        assertTrue(out.contains("Remnant beacon validation: missing=0 | extra=0 | invalidTags=0"
                + " | tagMemoryMismatch=0 | typeCountsMatch=yes"));
        Map<String, Integer> main = figures(out, "Remnant main systems: ");
        // The Nexus stations are expected to match the main remnant systems of medium and high
        // level together.
        int stations = main.get("medium") + main.get("high");
        assertTrue(stations > 0);
        assertTrue(out.contains("Remnant Nexus (stations): " + stations));

        Map<String, Integer> salvage = figures(out, "Salvageables: ");
        // Merges three report lines into one map in insertion order. The key list then checks
        // names and order at once; a repeated key would shorten it.
        salvage.putAll(figures(out, "Domain: "));
        salvage.putAll(figures(out, "Exotics: "));
        assertEquals(List.of("researchStations", "miningStations", "supplyCaches", "otherCaches", "probes",
                "surveyShips", "hypershunts", "cryosleepers"), List.copyOf(salvage.keySet()));
        assertTrue(salvage.values().stream().allMatch(n -> n > 0));
        // The pattern allows only a positive count with no leading zero.
        assertTrue(out.stream().anyMatch(l -> l.matches("Inactive gates: [1-9]\\d*")));
    }
}
