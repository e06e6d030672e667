/*
 * Shows a courier message and, during `init` itself, grants the cube and completes the mission
 * through the same static script call the bar dialog's take option uses. It then prints success or
 * failure text. There is no retry path: in either case the only option is an acknowledgement that
 * dismisses the dialog. Its memory map is filled from the dialog in `init` and returned as is.
 */
package org.mirinor.campaign.missions.strange;

import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.InteractionDialogPlugin;
import com.fs.starfarer.api.campaign.OptionPanelAPI;
import com.fs.starfarer.api.campaign.TextPanelAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.combat.EngagementResultAPI;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import org.mirinor.dev.WHDevLogger;
import org.mirinor.util.WHDialogMemUtil;
import org.mirinor.util.WHText;

/**
 * Small courier confirmation after leaving the bar without taking the cube.
 */
public class WHStrangeM1CubeDeliveryDialogPlugin implements InteractionDialogPlugin {

    private InteractionDialogAPI dialog;
    /**
     * Populated once in `init` and returned directly by `getMemoryMap`; unlike the bar dialog, it
     * defers to no other plugin.
     */
    private final Map<String, MemoryAPI> memoryMap = new HashMap<>();

    private enum Opt {
        OK
    }

    @Override
    public void init(InteractionDialogAPI dialog) {
        this.dialog = dialog;
        WHDialogMemUtil.populate(dialog, memoryMap);
        dialog.setPromptText(WHText.get("m1.delivery.prompt"));

        TextPanelAPI text = dialog.getTextPanel();
        OptionPanelAPI options = dialog.getOptionPanel();
        Color hl = Misc.getHighlightColor();
        String priorityLabel = WHText.get("m1.delivery.priority_label");

        text.addPara(WHText.get("m1.delivery.intro"));
        text.addPara(WHText.get("m1.delivery.courier"));
        text.addPara(WHText.get("m1.delivery.logged_as"), hl, priorityLabel);

        // The grant runs on every call to `init`, before any player input. It is placed after the
        // intro paragraphs so that the result text follows them.
        boolean granted = grantCubeAndComplete();
        if (granted) {
            String highlightOne = WHText.get("m1.delivery.success_hl_1");
            String highlightTwo = WHText.get("m1.delivery.success_hl_2");
            // The success paragraph highlights two separate substrings, both in the same highlight
            // colour.
            text.addPara(WHText.get("m1.delivery.success"), hl, highlightOne, highlightTwo);
        } else {
            text.addPara(WHText.get("m1.delivery.failure"), Misc.getNegativeHighlightColor());
        }

        options.clearOptions();
        options.addOption(WHText.get("common.understood"), Opt.OK);
    }

    /**
     * Logs only on success. The returned flag decides which paragraph `init` prints.
     */
    private boolean grantCubeAndComplete() {
        if (!WHStrangeM1CrewDeliveryScript.grantCubeAndComplete(WHText.get("m1.delivery.cargo_message"), WHStrangeM1CubeDeliveryDialogPlugin.class)) {
            return false;
        }
        WHDevLogger.info(WHStrangeM1CubeDeliveryDialogPlugin.class, "M1 complete. Cube granted through delayed delivery.");
        return true;
    }

    @Override
    public void optionSelected(String optionText, Object optionData) {
        // `dialog` is set only in `init`, so the null check covers a selection arriving before
        // initialisation.
        if (optionData == Opt.OK && dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void advance(float amount) {}

    @Override
    public void backFromEngagement(EngagementResultAPI battleResult) {}

    @Override
    public Object getContext() { return null; }

    @Override
    public Map<String, MemoryAPI> getMemoryMap() { return memoryMap; }

    @Override
    public void optionMousedOver(String optionText, Object optionData) {}
}
