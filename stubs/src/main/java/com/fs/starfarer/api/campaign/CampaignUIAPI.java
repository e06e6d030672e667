// Stand-in for the engine API: the campaign screen: messages and dialogs.
package com.fs.starfarer.api.campaign;

import java.awt.Color;

public interface CampaignUIAPI {
    void addMessage(String text, Color color);

    void addMessage(String text);

    boolean showInteractionDialog(InteractionDialogPlugin plugin, SectorEntityToken interactionTarget);

    boolean isShowingDialog();

    boolean isShowingMenu();

    Object getCurrentCoreTab();

    InteractionDialogAPI getCurrentInteractionDialog();
}
