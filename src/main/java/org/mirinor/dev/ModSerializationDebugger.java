/*
 * Logs, once per run and only in dev mode, the class name and the jar or folder it was loaded from
 * for every registered intel plugin, sector script and campaign event listener. advance collects
 * all lines into a list and then writes them to the logger. describe finds each object's origin
 * through its class's code source. hasRun both guards the single pass and drives isDone, so the
 * script reports finished right after the dump.
 */
package org.mirinor.dev;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignEventListener;
import com.fs.starfarer.api.campaign.comm.IntelInfoPlugin;

import java.net.URL;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ModSerializationDebugger implements EveryFrameScript {

    private boolean hasRun = false;

    @Override
    public void advance(float amount) {
        if (hasRun || Global.getSector() == null) return;

        if (!Global.getSettings().isDevMode()) return;

        // Set only once the sector exists and dev mode is on; until then the script stays active
        // and retries every unpaused frame.
        hasRun = true;

        List<String> output = new ArrayList<>();
        output.add("=== [ModSerializationDebugger] ===");
        output.add("Time: " + new Date());

        output.add("\n--- Intel Plugins ---");
        for (IntelInfoPlugin intel : Global.getSector().getIntelManager().getIntel()) {
            output.add(describe(intel));
        }

        output.add("\n--- EveryFrameScripts ---");
        for (EveryFrameScript script : Global.getSector().getScripts()) {
            output.add(describe(script));
        }

        output.add("\n--- CampaignEventListeners ---");
        for (CampaignEventListener listener : Global.getSector().getListenerManager().getListeners(CampaignEventListener.class)) {
            output.add(describe(listener));
        }

        for (String line : output) {
            Global.getLogger(this.getClass()).info(line);
        }
    }

    private String describe(Object obj) {
        if (obj == null) return "null";
        Class<?> clazz = obj.getClass();

        String className = clazz.getName();
        // Stays "unknown" when the class has no code source, or when the lookup or the URI
        // conversion throws.
        String source = "unknown";

        try {
            CodeSource cs = clazz.getProtectionDomain().getCodeSource();
            if (cs != null) {
                URL location = cs.getLocation();
                source = location.toURI().getPath(); // Should give JAR or folder
            }
        } catch (Exception ignored) {}

        return className + " → " + source;
    }


    @Override
    public boolean isDone() {
        return hasRun;
    }

    @Override
    public boolean runWhilePaused() {
        return false;
    }
}
