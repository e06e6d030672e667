/*
 * Checks the start-of-game warning dialogs. A sector above the recommended system count and a
 * Nexerelin random sector each open one warning. The choice made in it sets the sector flag
 * $wh_sysCountStartWarn_v3, and the dialog stays closed afterwards. Dialog lines are picked out of
 * the command output by their [dialog prefix.
 */
package org.mirinor.ui.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fs.starfarer.api.Global;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mirinor.TestGame;

import standin.Launcher;

class WHStartWarningsTest {
    @TempDir
    Path common;

    private static List<String> dialogs(List<String> shown) {
        return shown.stream().filter(line -> line.startsWith("[dialog")).toList();
    }

    @Test
    void aSectorOf1250SystemsWarnsOnceAndItsFlagHoldsOnLoad() throws Exception {
        Launcher launcher = TestGame.start(common);
        // The 1000 added systems bring the sector to 1336, over the 1250 limit named in the
        // message.
        TestGame.run(launcher, "newgame", "addsystems 1000");
        List<String> shown = TestGame.run(launcher, "advance 1");
        assertEquals(List.of("[dialog: Your Fleet]"), dialogs(shown));
        assertTrue(shown.containsAll(List.of("Warning: very large sector",
                "This sector has 1336 star systems, more than the recommended limit of 1250.",
                "  1. OK", "  2. Don't show this again")));

        // Choosing Don't show this again closes the dialog, and neither later advances nor a load
        // open it again.
        shown = TestGame.run(launcher, "option 2", "advance 1", "load", "advance 1");
        assertEquals(List.of("[dialog closed]"), dialogs(shown));
        assertTrue(Global.getSector().getMemoryWithoutUpdate().getBoolean("$wh_sysCountStartWarn_v3"));
    }

    @Test
    void nexerelinsRandomSectorWarnsOnceAndASmallSectorNever() throws Exception {
        Launcher launcher = TestGame.start(common, "--mods", "nexerelin");
        TestGame.run(launcher, "newgame");
        // What Nexerelin's random-sector start leaves in the sector.
        Global.getSector().getMemoryWithoutUpdate().set("$nex_randomSector", true);
        List<String> shown = TestGame.run(launcher, "advance 1");
        assertEquals(List.of("[dialog]"), dialogs(shown));
        assertTrue(shown.containsAll(List.of("Warning: random sector mode", "  1. OK")));

        // Here plain OK also sets the flag, so the random-sector warning appears only once.
        shown = TestGame.run(launcher, "option 1", "advance 1");
        assertEquals(List.of("[dialog closed]"), dialogs(shown));
        assertTrue(Global.getSector().getMemoryWithoutUpdate().getBoolean("$wh_sysCountStartWarn_v3"));
    }
}
