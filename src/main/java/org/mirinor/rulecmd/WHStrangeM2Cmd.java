/*
 * Rule command that replaces the current dialog plugin with the Tri-Tachyon agent bar dialog for
 * STRANGE M2 ("start_dialog") or M3 ("start_dialog_m3"). The steps run in the same order as the M1
 * starter: take the existing plugin, wrap it, install the wrapper, then init it. Nothing happens
 * while the STRANGE chain is disabled.
 */
package org.mirinor.rulecmd;

import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.InteractionDialogPlugin;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.impl.campaign.rulecmd.BaseCommandPlugin;
import com.fs.starfarer.api.util.Misc;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.mirinor.campaign.WHMissionRegistry;
import org.mirinor.campaign.missions.strange.WHStrangeM2TTAgentBarDialogPlugin;
import org.mirinor.campaign.missions.strange.WHStrangeM3TTAgentBarDialogPlugin;

public class WHStrangeM2Cmd extends BaseCommandPlugin {
    @Override
    public boolean execute(String ruleId, InteractionDialogAPI dialog, List<Misc.Token> params, Map<String, MemoryAPI> memoryMap) {
        if (!WHMissionRegistry.isStrangeChainEnabled()) return false;
        // Lower-casing with the root locale makes the command name case-insensitive. An empty
        // parameter list gives "", which matches no command and returns false.
        String cmd = params.isEmpty() ? "" : params.get(0).getString(memoryMap).toLowerCase(Locale.ROOT);
        if ("start_dialog".equals(cmd)) {
            if (dialog == null) return false;
            // The plugin being replaced is handed to the new one rather than discarded.
            InteractionDialogPlugin original = dialog.getPlugin();
            WHStrangeM2TTAgentBarDialogPlugin plugin = new WHStrangeM2TTAgentBarDialogPlugin(original);
            dialog.setPlugin(plugin);
            plugin.init(dialog);
            return true;
        }
        if ("start_dialog_m3".equals(cmd)) {
            if (dialog == null) return false;
            InteractionDialogPlugin original = dialog.getPlugin();
            WHStrangeM3TTAgentBarDialogPlugin plugin = new WHStrangeM3TTAgentBarDialogPlugin(original);
            dialog.setPlugin(plugin);
            plugin.init(dialog);
            return true;
        }
        // Unrecognized command names leave the dialog untouched and fail the rule.
        return false;
    }
}
