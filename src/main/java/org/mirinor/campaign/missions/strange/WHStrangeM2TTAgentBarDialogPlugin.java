/*
 * Runs a bar conversation with an agent inside an existing dialog. init takes the dialog's panels,
 * saves its prompt, shows the recreated agent's portrait if it can, prints an intro naming the
 * target market, then offers a menu. Each question option prints its answer, is hidden once asked,
 * and leaves a single Back option that rebuilds the menu. The analyze option prints scan text and
 * asks WHStrangeM2Flow to finish the meeting and start the next step. Leaving hands the dialog,
 * the saved prompt and the wrapped plugin to WHDialogMemUtil.
 */
package org.mirinor.campaign.missions.strange;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.InteractionDialogPlugin;
import com.fs.starfarer.api.campaign.OptionPanelAPI;
import com.fs.starfarer.api.campaign.TextPanelAPI;
import com.fs.starfarer.api.campaign.VisualPanelAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.EngagementResultAPI;
import com.fs.starfarer.api.impl.campaign.ids.Ranks;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import org.mirinor.dev.WHDevLogger;
import org.mirinor.util.WHDialogMemUtil;
import org.mirinor.util.WHText;

public class WHStrangeM2TTAgentBarDialogPlugin implements InteractionDialogPlugin {

    /**
     * Values used as option data; optionSelected ignores any option whose data is not one of
     * these.
     */
    private enum Opt {
        WHO, WHY, ANALYZE, LATER, BACK
    }

    private InteractionDialogAPI dialog;
    private TextPanelAPI text;
    private OptionPanelAPI options;
    private VisualPanelAPI visual;

    /**
     * Prompt as it was before init replaced it, passed on when the player leaves.
     */
    private String originalPromptText;
    /**
     * Plugin handed in by the one-argument constructor; it stays null with the no-argument
     * constructor, and getMemoryMap then always returns the local map.
     */
    private InteractionDialogPlugin originalPlugin;

    /**
     * Filled by WHDialogMemUtil.populate in init, and returned by getMemoryMap only when the
     * wrapped plugin gives no map.
     */
    private final Map<String, MemoryAPI> memoryMap = new HashMap<>();

    /**
     * Once set, showMainOptions stops offering the matching question; these flags live only as
     * long as this plugin instance.
     */
    private boolean askedWho = false;
    private boolean askedWhy = false;

    public WHStrangeM2TTAgentBarDialogPlugin(InteractionDialogPlugin originalPlugin) {
        this.originalPlugin = originalPlugin;
    }

    public WHStrangeM2TTAgentBarDialogPlugin() {
    }

    @Override
    public void init(InteractionDialogAPI dialog) {
        this.dialog = dialog;
        this.text = dialog.getTextPanel();
        this.options = dialog.getOptionPanel();
        this.visual = dialog.getVisualPanel();

        // Read before setPromptText below overwrites it.
        originalPromptText = dialog.getPromptText();
        WHDialogMemUtil.populate(dialog, memoryMap);

        options.clearOptions();
        text.clear();
        dialog.setPromptText(WHText.get("m2.agent.prompt"));

        PersonAPI agent = null;
        // Any failure is logged and leaves agent null, so the intro text still appears, just
        // without a portrait.
        try {
            MemoryAPI sectorMem = Global.getSector().getMemoryWithoutUpdate();
            // The agent pick is ensured in sector memory before recreate is called.
            WHStrangeCharactersStore.ensureM2AgentPicked(sectorMem);
            agent = WHStrangeCharactersStore.recreate("wh_m2_agent", "tritachyon");
        } catch (Throwable t) {
            WHDevLogger.warn(WHStrangeM2TTAgentBarDialogPlugin.class, "Failed to recreate M2 agent: " + t.getMessage());
        }
        if (agent != null) {
            try {
                agent.setRankId(Ranks.AGENT);
                agent.setPostId(Ranks.POST_AGENT);
                visual.showPersonInfo(agent, true);
            } catch (Throwable ignored) {
            }
        }

        MarketAPI target = WHStrangeM2Flow.getTargetMarket();
        // A null target market falls back to a localized placeholder, so the facility line always
        // has a name to format.
        String marketName = (target != null) ? target.getName() : WHText.get("m2.agent.target_fallback");

        Color hl = Misc.getHighlightColor();
        String cube = WHText.get("term.strange_quantum_cube");

        text.setFontInsignia();
        text.addPara(WHText.get("m2.agent.intro.booth"));
        // hl colours the cube term inside this paragraph.
        text.addPara(WHText.get("m2.agent.intro.watchlist"), hl, cube);
        text.addPara(WHText.f("m2.agent.intro.facility", marketName));
        text.addPara(WHText.get("m2.agent.intro.secure_scan"), hl);

        showMainOptions();

        WHDevLogger.info(WHStrangeM2TTAgentBarDialogPlugin.class, "[M2] Bar-only Tri-Tachyon agent dialog opened.");
    }

    private void showMainOptions() {
        // The menu is rebuilt from scratch each time, so answered questions drop out while analyze
        // and later are always offered.
        options.clearOptions();
        if (!askedWho) options.addOption(WHText.get("m2.agent.option.who"), Opt.WHO);
        if (!askedWhy) options.addOption(WHText.get("m2.agent.option.why"), Opt.WHY);
        options.addOption(WHText.get("m2.agent.option.analyze"), Opt.ANALYZE);
        options.addOption(WHText.get("m2.agent.option.later"), Opt.LATER);
    }

    private void showBackOnly() {
        options.clearOptions();
        options.addOption(WHText.get("common.back"), Opt.BACK);
    }

    @Override
    public void optionSelected(String optionText, Object optionData) {
        if (!(optionData instanceof Opt)) return;
        Opt opt = (Opt) optionData;

        Color hl = Misc.getHighlightColor();

        switch (opt) {
            case WHO: {
                askedWho = true;
                text.addPara(WHText.get("m2.agent.who.answer1"));
                text.addPara(WHText.get("m2.agent.who.answer2"));
                showBackOnly();
                return;
            }
            case WHY: {
                askedWhy = true;
                String pattern = WHText.get("m2.agent.why.highlight");
                text.addPara(WHText.get("m2.agent.why.answer1"), hl, pattern);
                text.addPara(WHText.get("m2.agent.why.answer2"));
                showBackOnly();
                return;
            }
            case BACK: {
                showMainOptions();
                return;
            }
            case ANALYZE: {
                String signalOne = WHText.get("m2.agent.scan.signal_hl_1");
                String signalTwo = WHText.get("m2.agent.scan.signal_hl_2");
                String decoder = WHText.get("m2.agent.scan.decoder_hl");
                String researchFlotilla = WHText.get("term.research_flotilla");

                text.addPara(WHText.get("m2.agent.scan.start"));
                text.addPara(WHText.get("m2.agent.scan.drone"));
                text.addPara(WHText.get("m2.agent.scan.lattice"));
                text.addPara(WHText.get("m2.agent.scan.signal"), hl, signalOne, signalTwo);
                text.addPara(WHText.get("m2.agent.scan.decoder"), hl, decoder, researchFlotilla);

                // Returns whether the chain advanced. On true, only a leave option mapped to LATER
                // remains. On false, the failure line is shown and the full menu comes back, so
                // analyze can be tried again.
                boolean ok = WHStrangeM2Flow.completeBarMeetingAndStartM2E(dialog);
                if (ok) {
                    text.addPara(WHText.get("m2.agent.scan.success"));
                    options.clearOptions();
                    options.addOption(WHText.get("common.leave"), Opt.LATER);
                } else {
                    text.addPara(WHText.get("m2.agent.scan.failed"), Misc.getNegativeHighlightColor());
                    showMainOptions();
                }
                return;
            }
            case LATER:
                returnToBarOrDismiss();
                return;
        }
    }

    private void returnToBarOrDismiss() {
        WHDialogMemUtil.returnToBarOrDismiss(dialog, text, visual, originalPromptText, originalPlugin,
                WHStrangeM2TTAgentBarDialogPlugin.class);
    }

    @Override
    public void optionMousedOver(String optionText, Object optionData) {
    }

    @Override
    public void advance(float amount) {
    }

    /**
     * No-op: this dialog starts no battles of its own.
     */
    public void backFromEngagement(EngagementResultAPI battleResult) {
    }

    @Override
    public Object getContext() {
        return null;
    }

    @Override
    public Map<String, MemoryAPI> getMemoryMap() {
        // Prefers the wrapped plugin's map; a null result or any exception falls back to the map
        // populated in init.
        if (originalPlugin != null) {
            try {
                Map<String, MemoryAPI> m = originalPlugin.getMemoryMap();
                if (m != null) return m;
            } catch (Throwable ignored) {
            }
        }
        return memoryMap;
    }
}
