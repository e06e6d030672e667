// Stand-in engine: runs a list of every-frame scripts and drops those that are done.
package standin;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;

import java.util.ArrayList;
import java.util.List;

public final class Scripts {
    private Scripts() {
    }

    public static void run(List<EveryFrameScript> scripts, float amount) {
        boolean paused = Global.getSector().isPaused();
        for (EveryFrameScript script : new ArrayList<>(scripts)) {
            if (script.isDone()) {
                scripts.remove(script);
                continue;
            }
            if (paused && !script.runWhilePaused()) continue;
            script.advance(amount);
            if (script.isDone()) scripts.remove(script);
        }
    }
}
