/*
 * Handles the dialog rule commands for the third strange-mission debrief and for a containment
 * option shown by the field test station commander, choosing the action by the first rule token.
 * The debrief steps only run when the strange chain is enabled, sector memory marks the debrief as
 * available, and the person being talked to is that commander. Receiving the decoder puts it in
 * the player's cargo once, then records the debrief as complete in sector memory. The containment
 * steps replace the dialog options with ids like "wh_strange_containment_confirm" and
 * "wh_strange_containment_back", which lead the player on to the next step.
 */
package org.mirinor.rulecmd;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.CargoStackAPI;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.OptionPanelAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.SpecialItemData;
import com.fs.starfarer.api.campaign.TextPanelAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.impl.campaign.ids.Ranks;
import com.fs.starfarer.api.impl.campaign.rulecmd.BaseCommandPlugin;
import com.fs.starfarer.api.util.Misc;

import java.util.List;
import java.util.Map;

import org.mirinor.campaign.WHMissionRegistry;
import org.mirinor.campaign.missions.strange.WHStrangeM2Flow;
import org.mirinor.campaign.missions.strange.WHStrangeM3Controller;
import org.mirinor.campaign.terrain.WHStrangeHyperspace;
import org.mirinor.dev.WHDevLogger;
import org.mirinor.util.WHSectorHelper;
import org.mirinor.util.WHText;

/**
 * Rule hooks for the third strange mission debrief, which hands the final decoder
 * to the player, and for a hidden option at the field test station commander that
 * activates the experimental hyperspace containment.
 */
public class WHStrangeM3Cmd extends BaseCommandPlugin {

    /**
     * Returning false tells the rule engine the command did not apply, so unknown commands,
     * missing parameters and failed gates all make the rule fail rather than run.
     */
    @Override
    public boolean execute(String ruleId, InteractionDialogAPI dialog, List<Misc.Token> params, Map<String, MemoryAPI> memoryMap) {
        if (params == null || params.isEmpty()) {
            return false;
        }
        // The first token names the action and is resolved against the memory map, so it may come
        // from a variable as well as a literal.
        String command = params.get(0).getString(memoryMap);
        if (command == null) {
            return false;
        }
        // Any exception or error thrown by a handler is logged and turned into false, so a broken
        // step fails this rule instead of ending the dialog.
        try {
            switch (command) {
                case "WHM3CanDebrief": return canDebrief(dialog, memoryMap);
                // The text steps check the gate again before writing, so even if the rule files
                // reach one out of turn, no text appears unless the debrief conditions still hold.
                case "WHM3DebriefStart": return canDebrief(dialog, memoryMap) && doStart(dialog);
                case "WHM3DebriefLore1": return canDebrief(dialog, memoryMap) && doLore1(dialog);
                case "WHM3DebriefLore2": return canDebrief(dialog, memoryMap) && doLore2(dialog);
                // The decoder handoff does its own gating through getDebriefMemory, because it
                // needs the memory object that the gate returns.
                case "WHM3ReceiveDecoder": return doReceiveDecoder(dialog, memoryMap);
                case "WHM3Exit": return exitDialog(dialog);
                case "WHCanOfferContainmentDebug": return canOfferContainmentOption(dialog, memoryMap);
                case "WHContainmentDebugAsk": return doContainmentAsk(dialog);
                case "WHContainmentDebugConfirm": return doContainmentConfirm(dialog);
                case "WHContainmentDebugBack": return doContainmentBack(dialog);
                default: return false;
            }
        } catch (Throwable t) {
            WHDevLogger.error(WHStrangeM3Cmd.class, "execute failed: " + t, t);
            return false;
        }
    }

    /**
     * Returns the sector-wide memory only if every debrief condition passes, otherwise null. This
     * lets callers use it both as the gate and as the store they write mission state into.
     */
    private MemoryAPI getDebriefMemory(InteractionDialogAPI dialog, Map<String, MemoryAPI> memoryMap) {
        SectorAPI sector = Global.getSector();
        if (dialog == null || sector == null || !WHMissionRegistry.isStrangeChainEnabled()) return null;
        MemoryAPI memory = sector.getMemoryWithoutUpdate();
        if (!WHStrangeM3Controller.isDebriefAvailable(memory)) return null;
        if (!isFieldTestStationCommander(getActivePerson(dialog, memoryMap))) return null;
        return memory;
    }

    private boolean canDebrief(InteractionDialogAPI dialog, Map<String, MemoryAPI> memoryMap) {
        return getDebriefMemory(dialog, memoryMap) != null;
    }

    private boolean canOfferContainmentOption(InteractionDialogAPI dialog, Map<String, MemoryAPI> memoryMap) {
        // Only offered when talking to the commander of the field test station.
        if (dialog == null || Global.getSector() == null) return false;
        return isFieldTestStationCommander(getActivePerson(dialog, memoryMap));
    }

    /**
     * Both the market id and the post must match exactly, so any other person at the same station,
     * or a commander elsewhere, fails this check.
     */
    private boolean isFieldTestStationCommander(PersonAPI person) {
        if (person == null || person.getMarket() == null) return false;
        if (!"wh_magec_tt_ftt_station_market".equals(person.getMarket().getId())) return false;
        String post = person.getPostId();
        return post != null && Ranks.POST_STATION_COMMANDER.equals(post);
    }

    private boolean doStart(InteractionDialogAPI dialog) {
        TextPanelAPI text = dialog.getTextPanel();
        text.addPara(WHText.get("m3.cmd.start.tech_corridor"));
        text.addPara(WHText.get("m3.cmd.start.briefing_room"));
        text.addPara(WHText.get("m3.cmd.start.decoder_cleared"), Misc.getHighlightColor());
        return true;
    }

    private boolean doLore1(InteractionDialogAPI dialog) {
        TextPanelAPI text = dialog.getTextPanel();
        // The two probe labels come from the second mission's text keys, so the names shown here
        // match what the player saw there.
        String voidLabel = WHText.get("m2.probe.type.void");
        String pulseLabel = WHText.get("m2.probe.type.pulse");
        text.addPara(WHText.get("m3.cmd.lore1.resonance_key"), Misc.getHighlightColor());
        // The signal families paragraph takes the void and pulse labels as format arguments, and
        // both are drawn in the highlight colour.
        text.addPara(WHText.get("m3.cmd.lore1.signal_families"), Misc.getHighlightColor(), new String[] { voidLabel, pulseLabel });
        text.addPara(WHText.get("m3.cmd.lore1.void_sinks"));
        text.addPara(WHText.get("m3.cmd.lore1.pulse_emitters"));
        return true;
    }

    private boolean doLore2(InteractionDialogAPI dialog) {
        TextPanelAPI text = dialog.getTextPanel();
        text.addPara(WHText.get("m3.cmd.lore2.normal_systems"));
        text.addPara(WHText.get("m3.cmd.lore2.pockets"), Misc.getHighlightColor());
        text.addPara(WHText.get("m3.cmd.lore2.boundary"));
        text.addPara(WHText.get("m3.cmd.lore2.danger"));
        text.addPara(WHText.get("m3.cmd.lore2.prevent_goal"), Misc.getHighlightColor());
        text.addPara(WHText.get("m3.cmd.lore2.decoder_reference"));
        text.addPara(WHText.get("m3.cmd.lore2.counter_pattern"));
        return true;
    }

    /**
     * If the decoder is not yet marked delivered, it tries to add it to cargo. A failed add shows
     * an error and returns true without recording completion, so a later choice can try again. A
     * successful add, or an earlier delivery, goes on to the telemetry line and records
     * completion.
     */
    private boolean doReceiveDecoder(InteractionDialogAPI dialog, Map<String, MemoryAPI> memoryMap) {
        MemoryAPI mem = getDebriefMemory(dialog, memoryMap);
        if (mem == null) return false;
        TextPanelAPI text = dialog.getTextPanel();
        if (!WHStrangeM3Controller.isFinalDecoderDelivered(mem)) {
            String decoderId = WHStrangeM2Flow.getFinalDecoderId(mem);
            boolean delivered = addFinalDecoderToCargo(decoderId);
            if (!delivered) {
                text.addPara(WHText.get("m3.cmd.receive.transfer_failed"), Misc.getNegativeHighlightColor());
                text.addPara(WHText.get("m3.cmd.receive.clean_transfer"));
                return true;
            }
            text.addPara(WHText.get("m3.cmd.receive.courier"));
            text.addPara(WHText.get("m3.cmd.receive.finished_unit"), Misc.getHighlightColor());
        } else {
            text.addPara(WHText.get("m3.cmd.receive.already_done"));
        }
        text.addPara(WHText.get("m3.cmd.receive.telemetry"), Misc.getHighlightColor());
        WHStrangeM3Controller.recordDebriefCompletion(mem);
        return true;
    }

    /**
     * Returns true if the player ends up holding the item. An id already in cargo counts as
     * success without adding a second copy, so repeated handoffs give only one decoder.
     */
    private boolean addFinalDecoderToCargo(String decoderId) {
        // A null or empty id means there is nothing to hand over, so the caller takes the
        // failed-transfer branch.
        if (decoderId == null || decoderId.length() <= 0) return false;
        CampaignFleetAPI player = Global.getSector().getPlayerFleet();
        if (player == null || player.getCargo() == null) return false;
        CargoAPI cargo = player.getCargo();
        if (hasSpecial(cargo, decoderId)) return true;
        try {
            // The item is built with null extra data and a quantity of 1. An exception thrown
            // while adding is logged and reported as a failed delivery.
            cargo.addSpecial(new SpecialItemData(decoderId, null), 1f);
            return true;
        } catch (Throwable t) {
            WHDevLogger.warn(WHStrangeM3Cmd.class, "Could not add final decoder " + decoderId + ": " + t.getMessage());
            return false;
        }
    }

    /**
     * Scans a copy of the stacks for a special stack whose id matches and whose size is at least
     * 1. An empty cargo or a null id gives false.
     */
    private boolean hasSpecial(CargoAPI cargo, String id) {
        if (cargo == null || id == null) return false;
        for (CargoStackAPI stack : cargo.getStacksCopy()) {
            if (!stack.isSpecialStack()) continue;
            com.fs.starfarer.api.campaign.SpecialItemData data = stack.getSpecialDataIfSpecial();
            if (data != null && id.equals(data.getId()) && stack.getSize() >= 1f) return true;
        }
        return false;
    }

    /**
     * Has three outcomes, each of which clears the options. If containment is already active, or
     * strange hyperspace is disabled, only a back option remains. Otherwise the player gets a
     * deploy option and a not-yet option.
     */
    private boolean doContainmentAsk(InteractionDialogAPI dialog) {
        TextPanelAPI text = dialog.getTextPanel();
        OptionPanelAPI options = dialog.getOptionPanel();
        text.addPara(WHText.get("m3.cmd.containment.ask_player"));
        if (WHStrangeHyperspace.isExperimentalContainmentActive()) {
            text.addPara(WHText.get("m3.cmd.containment.already_active"), Misc.getHighlightColor());
            text.addPara(WHText.get("m3.cmd.containment.already_holding"));
            text.addPara(WHText.get("m3.cmd.containment.existing_remains"));
            options.clearOptions();
            options.addOption(WHText.get("common.back"), "wh_strange_containment_back");
            return true;
        }
        // This branch runs only when containment is not active, so a world that has containment
        // active reports that first, even if spreading is disabled.
        if (!WHSectorHelper.isStrangeHyperspaceEnabled()) {
            text.addPara(WHText.get("m3.cmd.containment.no_propagation"), Misc.getHighlightColor());
            text.addPara(WHText.get("m3.cmd.containment.no_need"));
            options.clearOptions();
            options.addOption(WHText.get("common.back"), "wh_strange_containment_back");
            return true;
        }
        text.addPara(WHText.get("m3.cmd.containment.can_stop"), Misc.getHighlightColor());
        text.addPara(WHText.get("m3.cmd.containment.nano_field"));
        text.addPara(WHText.get("m3.cmd.containment.experimental"), Misc.getHighlightColor());
        text.addPara(WHText.get("m3.cmd.containment.stop_only"));
        text.addPara(WHText.get("m3.cmd.containment.authorize"));
        options.clearOptions();
        options.addOption(WHText.get("m3.cmd.containment.option.deploy"), "wh_strange_containment_confirm");
        options.addOption(WHText.get("m3.cmd.containment.option.not_yet"), "wh_strange_containment_back");
        return true;
    }

    /**
     * Turns on containment without checking it first, because the ask step only shows the deploy
     * option after it has checked both active state and enabled state.
     */
    private boolean doContainmentConfirm(InteractionDialogAPI dialog) {
        TextPanelAPI text = dialog.getTextPanel();
        OptionPanelAPI options = dialog.getOptionPanel();
        WHStrangeHyperspace.activateExperimentalContainment();
        text.addPara(WHText.get("m3.cmd.containment.deploy_order"));
        text.addPara(WHText.get("m3.cmd.containment.deployed"), Misc.getHighlightColor());
        text.addPara(WHText.get("m3.cmd.containment.stop_spread"));
        options.clearOptions();
        options.addOption(WHText.get("common.back"), "wh_strange_containment_back");
        return true;
    }

    /**
     * Puts back the two starting options, asking about containment and leaving, so the player can
     * open the containment talk again after backing out.
     */
    private boolean doContainmentBack(InteractionDialogAPI dialog) {
        OptionPanelAPI options = dialog.getOptionPanel();
        options.clearOptions();
        options.addOption(WHText.get("m3.cmd.containment.option.ask"), "wh_strange_containment");
        options.addOption(WHText.get("m3.cmd.containment.option.exit"), "wh_strange_debug_exit");
        return true;
    }

    /**
     * Exceptions from dismiss are swallowed and true is returned either way, so the exit rule
     * always counts as having run.
     */
    private boolean exitDialog(InteractionDialogAPI dialog) {
        try { dialog.dismiss(); } catch (Throwable ignored) {}
        return true;
    }

    /**
     * Looks first at the active person of the interaction target, then at a PersonAPI stored under
     * "$person" in local memory. Errors in either lookup are ignored, and null is returned if
     * neither finds a person.
     */
    private PersonAPI getActivePerson(InteractionDialogAPI dialog, Map<String, MemoryAPI> memoryMap) {
        PersonAPI person = null;
        try {
            if (dialog.getInteractionTarget() != null) person = dialog.getInteractionTarget().getActivePerson();
        } catch (Throwable ignored) {}
        if (person == null && memoryMap != null) {
            try {
                MemoryAPI local = memoryMap.get("local");
                if (local != null && local.contains("$person")) {
                    Object obj = local.get("$person");
                    if (obj instanceof PersonAPI) person = (PersonAPI) obj;
                }
            } catch (Throwable ignored) {}
        }
        return person;
    }

}
