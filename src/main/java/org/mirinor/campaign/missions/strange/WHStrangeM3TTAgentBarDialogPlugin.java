/*
 * Runs the bar conversation in which the player meets the contact again, can ask two optional
 * questions, and can accept the lead that moves mission M3 to its BOOTSTRAP stage. init checks
 * global sector memory for the contact-ready stage, the ready flag and the right market before
 * showing any intro, and acceptLead runs the same check again before writing the new stage.
 * optionSelected routes each choice: questions print their answers and offer only Back, Back
 * rebuilds the main menu, and Leave hands the dialog back through WHDialogMemUtil along with the
 * prompt text and plugin that were active at the start.
 */
package org.mirinor.campaign.missions.strange;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.InteractionDialogPlugin;
import com.fs.starfarer.api.campaign.OptionPanelAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.TextPanelAPI;
import com.fs.starfarer.api.campaign.VisualPanelAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.EngagementResultAPI;
import com.fs.starfarer.api.util.Misc;

import java.util.HashMap;
import java.util.Map;

import org.mirinor.dev.WHDevLogger;
import org.mirinor.util.WHDialogMemUtil;
import org.mirinor.util.WHText;

/**
 * M3 recontact bar flow. The player returns to the M2 bar contact and can
 * accept the Magec lead, which moves M3 to its bootstrap stage.
 */
public class WHStrangeM3TTAgentBarDialogPlugin implements InteractionDialogPlugin {

    /**
     * Each option passes one of these values as its data, so optionSelected can switch on the
     * choice instead of on the shown text.
     */
    private enum Opt { ASK_RESULTS, ASK_MAGEC, AGREE, BACK, LEAVE }

    private InteractionDialogAPI dialog;
    private TextPanelAPI text;
    private OptionPanelAPI options;
    private VisualPanelAPI visual;
    /**
     * Captured in init before the prompt is replaced, and passed on when the player leaves.
     */
    private String originalPromptText;
    /**
     * Stays null when the no-argument constructor is used, and getMemoryMap then falls back to the
     * local map.
     */
    private InteractionDialogPlugin originalPlugin;
    private final Map<String, MemoryAPI> memoryMap = new HashMap<>();
    /**
     * Each flag hides its question from the main menu once asked, so showMainOptions offers fewer
     * choices as the talk goes on.
     */
    private boolean askedResults = false;
    private boolean askedMagec = false;

    public WHStrangeM3TTAgentBarDialogPlugin() {
    }

    public WHStrangeM3TTAgentBarDialogPlugin(InteractionDialogPlugin originalPlugin) {
        this.originalPlugin = originalPlugin;
    }

    @Override
    public void init(InteractionDialogAPI dialog) {
        this.dialog = dialog;
        this.text = dialog.getTextPanel();
        this.options = dialog.getOptionPanel();
        this.visual = dialog.getVisualPanel();
        // Must be read before setPromptText below overwrites it.
        this.originalPromptText = dialog.getPromptText();
        WHDialogMemUtil.populate(dialog, memoryMap);

        options.clearOptions();
        text.clear();
        dialog.setPromptText(WHText.get("m3.bar.prompt"));
        // The portrait is shown before validation, so it also appears beside the "no contact" or
        // "wrong market" message.
        showAgentVisual();

        // On failure validateContact has already printed the reason and left only a Leave option,
        // so the intro and main options are skipped.
        if (!validateContact(getCampaignMemory())) return;

        text.setFontInsignia();
        text.addPara(WHText.get("m3.bar.intro.booth"));
        text.addPara(WHText.get("m3.bar.intro.results"), Misc.getHighlightColor());
        text.addPara(WHText.get("m3.bar.intro.escalate"));
        text.addPara(WHText.get("m3.bar.intro.report"), Misc.getHighlightColor());
        showMainOptions();
        WHDevLogger.info(WHStrangeM3TTAgentBarDialogPlugin.class, "[M3] Recontact bar dialog opened.");
    }

    private MemoryAPI getCampaignMemory() {
        SectorAPI sector = Global.getSector();
        return sector != null ? sector.getMemoryWithoutUpdate() : null;
    }

    /**
     * Passes only when the M3 stage is exactly "CONTACT_READY", the bar-agent ready flag is true,
     * and the current market's id equals the stored contact market id; a null memory, target,
     * market or stored id all fail.
     */
    private boolean validateContact(MemoryAPI memory) {
        if (memory == null
                || !"CONTACT_READY".equals(memory.getString("$wh_m3_stage"))
                || !memory.getBoolean("$wh_m3_ready_barAgent")) {
            showUnavailable("m3.bar.no_contact");
            return false;
        }

        String contactId = memory.getString("$wh_m3_contact_marketId");
        SectorEntityToken target = dialog.getInteractionTarget();
        MarketAPI market = target != null ? target.getMarket() : null;
        if (contactId != null && market != null && contactId.equals(market.getId())) return true;

        showUnavailable("m3.bar.wrong_market");
        return false;
    }

    /**
     * Replaces every option with Leave, so an unavailable contact can only be left.
     */
    private void showUnavailable(String messageKey) {
        text.addPara(WHText.get(messageKey));
        options.clearOptions();
        options.addOption(WHText.get("m3.bar.back_to_bar"), Opt.LEAVE);
    }

    /**
     * Any error while picking or rebuilding the agent is swallowed, so a missing portrait never
     * stops the dialog from opening.
     */
    private void showAgentVisual() {
        try {
            WHStrangeCharactersStore.ensureM2AgentPicked(Global.getSector().getMemoryWithoutUpdate());
            PersonAPI agent = WHStrangeCharactersStore.getOrRecreateM2Agent();
            if (agent != null) {
                visual.setVisualFade(0.25f, 0.25f);
                visual.showPersonInfo(agent, true);
            }
        } catch (Throwable ignored) {
        }
    }

    private void showMainOptions() {
        options.clearOptions();
        if (!askedResults) options.addOption(WHText.get("m3.bar.option.ask_results"), Opt.ASK_RESULTS);
        if (!askedMagec) options.addOption(WHText.get("m3.bar.option.ask_magec"), Opt.ASK_MAGEC);
        options.addOption(WHText.get("m3.bar.option.agree"), Opt.AGREE);
        options.addOption(WHText.get("m3.bar.back_to_bar"), Opt.LEAVE);
    }

    private void showBackOnly() {
        options.clearOptions();
        options.addOption(WHText.get("common.back"), Opt.BACK);
    }

    @Override
    public void optionSelected(String optionText, Object optionData) {
        // Option data that is not an Opt value is ignored.
        if (!(optionData instanceof Opt)) return;
        switch ((Opt) optionData) {
            case ASK_RESULTS:
                askedResults = true;
                String voidLabel = WHText.get("m2.probe.type.void");
                String pulseLabel = WHText.get("m2.probe.type.pulse");
                text.addPara(WHText.get("m3.bar.results.answer1"));
                text.addPara(WHText.get("m3.bar.results.answer2"), Misc.getHighlightColor(), voidLabel, pulseLabel);
                text.addPara(WHText.get("m3.bar.results.answer3"));
                showBackOnly();
                break;
            case ASK_MAGEC:
                askedMagec = true;
                text.addPara(WHText.get("m3.bar.magec.answer1"));
                text.addPara(WHText.get("m3.bar.magec.answer2"));
                showBackOnly();
                break;
            case BACK:
                showMainOptions();
                break;
            case AGREE:
                acceptLead();
                break;
            case LEAVE:
                returnToBarOrDismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Validation runs again so that memory changed since init cannot start the mission by mistake;
     * afterwards the stage is BOOTSTRAP, so the same check would now fail.
     */
    private void acceptLead() {
        MemoryAPI mem = getCampaignMemory();
        if (!validateContact(mem)) return;

        mem.set("$wh_m3_started", true);
        mem.set("$wh_m3_stage", "BOOTSTRAP");
        mem.set("$wh_m3_debrief_marketId", "wh_magec_tt_ftt_station_market");
        // Clearing the ready flag stops this recontact from being offered again.
        mem.unset("$wh_m3_ready_barAgent");
        text.addPara(WHText.get("m3.bar.accept.route_packet"));
        text.addPara(WHText.get("m3.bar.accept.final"), Misc.getHighlightColor());
        WHDevLogger.info(WHStrangeM3TTAgentBarDialogPlugin.class, "[M3] Player accepted Magec lead. Stage=BOOTSTRAP.");
        options.clearOptions();
        options.addOption(WHText.get("common.leave"), Opt.LEAVE);
    }

    private void returnToBarOrDismiss() {
        WHDialogMemUtil.returnToBarOrDismiss(dialog, text, visual, originalPromptText, originalPlugin,
                WHStrangeM3TTAgentBarDialogPlugin.class);
    }

    @Override public void optionMousedOver(String optionText, Object optionData) {}
    @Override public void advance(float amount) {}
    @Override public void backFromEngagement(EngagementResultAPI result) {}
    @Override public Object getContext() { return null; }

    /**
     * The wrapped plugin's memory map is used when it exists and returns non-null; any error it
     * throws falls back to the map filled in init.
     */
    @Override
    public Map<String, MemoryAPI> getMemoryMap() {
        if (originalPlugin != null) {
            try {
                Map<String, MemoryAPI> originalMap = originalPlugin.getMemoryMap();
                if (originalMap != null) return originalMap;
            } catch (Throwable ignored) {
            }
        }
        return memoryMap;
    }
}
