// Stand-in engine: what the host shows the player: printed, and kept for the tests to read.
package standin;

import java.util.ArrayList;
import java.util.List;

public final class Out {
    private static final List<String> lines = new ArrayList<>();

    private Out() {
    }

    public static void print(String line) {
        lines.add(line);
        System.out.println(line);
    }

    /** Everything shown since the last call. */
    public static List<String> take() {
        List<String> taken = new ArrayList<>(lines);
        lines.clear();
        return taken;
    }
}
