/*
 * Checks the developer console's wh commands in a game started without the content add-on. Help
 * omits the content-only commands, and each of those commands answers with the same refusal. A
 * command outside that group gets past the gate and reports that no sector is loaded.
 */
package org.mirinor.dev;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mirinor.TestGame;

import standin.ConsoleCommands;
import standin.Out;

class WHCommandWithoutContentTest {
    @TempDir
    Path common;

    /** The console's own run of a command, without a sector (the launcher refuses it before a game). */
    private static List<String> console(String line) throws IOException {
        ConsoleCommands.run(line);
        return Out.take();
    }

    @Test
    void helpLeavesOutAndGateRefusesTheContentCommands() throws Exception {
        TestGame.start(common);
        List<String> help = console("wh help");
        // The second-to-last help line must be the asscheck entry, so this pins where the listing
        // ends and not only that the entry exists.
        assertTrue(help.get(help.size() - 2).startsWith("  wh asscheck"));
        assertTrue(help.stream().noneMatch(line -> line.contains("wh m2") || line.contains("wh quantum")));
        for (String command : List.of("wh strange status", "wh tpvoid", "wh m2 start", "wh station on", "wh quantum void")) {
            assertEquals(List.of("This command requires Wide Horizons - Content."), console(command));
        }
        // No newgame was run, so this command fails for lack of a sector; the content commands
        // above were refused first, so their gate is checked before the sector.
        assertEquals(List.of("No sector loaded."), console("wh tags core"));
    }
}
