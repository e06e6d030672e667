package org.mirinor.dev;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mirinor.TestGame;

import standin.Launcher;

class WHCommandWithoutContentTest {
    @TempDir
    Path common;

    @Test
    void helpLeavesOutAndGateRefusesTheContentCommands() throws Exception {
        Launcher launcher = TestGame.start(common);
        List<String> help = TestGame.run(launcher, "wh help");
        assertTrue(help.get(help.size() - 2).startsWith("  wh asscheck"));
        assertTrue(help.stream().noneMatch(line -> line.contains("wh m2") || line.contains("wh quantum")));
        for (String command : List.of("wh strange status", "wh tpvoid", "wh m2 start", "wh station on", "wh quantum void")) {
            assertEquals(List.of("This command requires Wide Horizons - Content."), TestGame.run(launcher, command));
        }
        assertEquals(List.of("No sector loaded."), TestGame.run(launcher, "wh tags core"));
    }
}
