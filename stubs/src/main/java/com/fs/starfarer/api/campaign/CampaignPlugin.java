// Stand-in for the engine API: a plugin that picks dialogs and other behaviour for the campaign.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.PluginPick;

public interface CampaignPlugin {
    enum PickPriority {
        LOWEST, MOD_GENERAL, MOD_SET, MOD_SPECIFIC, HIGHEST
    }

    String getId();

    boolean isTransient();

    PluginPick<InteractionDialogPlugin> pickInteractionDialogPlugin(SectorEntityToken interactionTarget);

    PluginPick<InteractionDialogPlugin> pickInteractionDialogPlugin(Object param, SectorEntityToken interactionTarget);
}
