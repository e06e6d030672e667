// Stand-in for the engine API: runs every rule of rules.csv that matches a trigger.
package com.fs.starfarer.api.impl.campaign.rulecmd;

import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;

import java.util.Map;

public class FireAll {
    public static boolean fire(String ruleId, InteractionDialogAPI dialog, Map<String, MemoryAPI> memoryMap,
                               String trigger) {
        return standin.Rules.fire(dialog, memoryMap, trigger, true);
    }
}
