/*
 * Rule command with two modes: a condition mode that answers the listed checks from
 * WHMissionRegistry, and an action mode that opens the STRANGE M1 cube bar dialog. The offer check
 * is repeated in action mode, so the dialog is not opened when M1 cannot be offered.
 */
package org.mirinor.rulecmd;

import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.impl.campaign.rulecmd.BaseCommandPlugin;
import com.fs.starfarer.api.util.Misc;

import java.util.List;
import java.util.Map;

import org.mirinor.campaign.WHMissionRegistry;
import org.mirinor.campaign.missions.strange.WHStrangeM1CubeBarDialogPlugin;

/**
 * With a parameter, answers the "chain_enabled" / "can_offer" checks.
 * Without one, replaces the dialog plugin with the STRANGE M1 bar dialog if it can be offered.
 */
public class WHStartBarEventDialog extends BaseCommandPlugin {

    @Override
    public boolean execute(String ruleId, InteractionDialogAPI dialog, List<Misc.Token> params, Map<String, MemoryAPI> memoryMap) {
        if (params != null && !params.isEmpty()) {
            switch (params.get(0).getString(memoryMap)) {
                case "chain_enabled":
                    return WHMissionRegistry.isStrangeChainEnabled();
                case "can_offer":
                    return WHMissionRegistry.canOfferStrangeM1();
            }
            // Any other parameter value is treated as a failed condition.
            return false;
        }
        if (dialog == null || !WHMissionRegistry.canOfferStrangeM1()) {
            return false;
        }
        // The new plugin receives the dialog's current plugin. It is installed before init so that
        // init runs with the dialog already pointing at it.
        WHStrangeM1CubeBarDialogPlugin plugin = new WHStrangeM1CubeBarDialogPlugin(dialog.getPlugin());
        dialog.setPlugin(plugin);
        plugin.init(dialog);
        return true;
    }
}
