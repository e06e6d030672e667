// Stand-in for the engine API: a rule command of rules.csv, run as a condition or in a script.
package com.fs.starfarer.api.impl.campaign.rulecmd;

import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.util.Misc;

import java.util.List;
import java.util.Map;

public abstract class BaseCommandPlugin {
    /** True when the condition holds, or the script step did its work. */
    public abstract boolean execute(String ruleId, InteractionDialogAPI dialog, List<Misc.Token> params,
                                    Map<String, MemoryAPI> memoryMap);
}
