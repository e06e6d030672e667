// Stand-in for the engine API: an open interaction dialog.
package com.fs.starfarer.api.campaign;

public interface InteractionDialogAPI {
    SectorEntityToken getInteractionTarget();

    InteractionDialogPlugin getPlugin();

    void setPlugin(InteractionDialogPlugin plugin);

    TextPanelAPI getTextPanel();

    OptionPanelAPI getOptionPanel();

    VisualPanelAPI getVisualPanel();

    String getPromptText();

    void setPromptText(String text);

    void setOptionOnEscape(String text, Object optionData);

    void dismiss();
}
