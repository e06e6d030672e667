package org.mirinor.util;

import com.fs.starfarer.api.Global;

import org.mirinor.dev.WHDevLogger;

/**
 * Reads Nexerelin's mode flags. Every check is false when Nexerelin is not enabled.
 */
public class NEXConfigHelper {

    private static final String NEX_MOD_ID = "nexerelin";

    /**
     * @return true if Nexerelin is active
     */
    public static boolean isNexActive() {
        return Global.getSettings().getModManager().isModEnabled(NEX_MOD_ID);
    }

    /**
     * @return true if random sector mode is active AND nex is loaded
     */
    public static boolean isRandomSectorMode() {
        // The && short-circuit means sector memory is only read when Nexerelin is enabled.
        return isNexActive() && Global.getSector().getMemoryWithoutUpdate().getBoolean("$nex_randomSector");
    }

    /**
     * @return true if Corvus mode should be active
     */
    public static boolean isCorvusMode() {
        // This is not simply the negation of random mode. It is false when Nexerelin is off.
        return isNexActive() && !isRandomSectorMode();
    }

    /**
     * @return true if Nexerelin is active and the custom scenario flag is set in sector memory
     */
    public static boolean isNexStartScenario() {
        return isNexActive() && Global.getSector().getMemoryWithoutUpdate().getBoolean("$nex_customScenarioName");
    }

    /**
     * Will log current status for debug
     */
    public static void logStatus() {
        // Returning early keeps the three mode lines out of the log when Nexerelin is off.
        if (!isNexActive()) {
            WHDevLogger.info("[NEXConfigHelper] Nexerelin is NOT active.");
            return;
        }

        WHDevLogger.info("[NEXConfigHelper] Nexerelin is active.");
        WHDevLogger.info("[NEXConfigHelper]  - Random Mode: " + isRandomSectorMode());
        WHDevLogger.info("[NEXConfigHelper]  - Corvus Mode: " + isCorvusMode());
        WHDevLogger.info("[NEXConfigHelper]  - Start Scenario: " + isNexStartScenario());
    }
}
