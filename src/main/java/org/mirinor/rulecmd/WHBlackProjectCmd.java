/*
 * Rule command that drives the Black Project mission dialog at the station whose primary entity id
 * is uaf_new_auroria. The first parameter selects a step. The Can* steps only answer true/false as
 * rule conditions, while the other steps print localized text and move the mission intel forward.
 * The command holds no state: each step looks up the active WHBlackProjectMissionIntel again and
 * gates on its stage checks. Any error inside a step is logged and reported to the rules as false.
 */
package org.mirinor.rulecmd;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.OptionPanelAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.SpecialItemData;
import com.fs.starfarer.api.campaign.TextPanelAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.impl.campaign.rulecmd.BaseCommandPlugin;
import com.fs.starfarer.api.util.Misc;

import java.util.List;
import java.util.Map;

import org.mirinor.dev.WHDevLogger;
import org.mirinor.intel.WHBlackProjectMissionIntel;
import org.mirinor.util.WHText;

public class WHBlackProjectCmd extends BaseCommandPlugin {
    @Override
    public boolean execute(String ruleId, InteractionDialogAPI dialog, List<Misc.Token> params, Map<String, MemoryAPI> memoryMap) {
        // With no command name there is nothing to dispatch, so the rule condition fails.
        if (params == null || params.isEmpty()) {
            return false;
        }
        // The token is resolved against the memory map, so it may be a literal or a variable
        // reference.
        String cmd = params.get(0).getString(memoryMap);
        if (cmd == null) return false;
        try {
            if ("WHBPCanDeliver".equals(cmd)) return canDeliver(dialog, memoryMap);
            if ("WHBPDeliverStart".equals(cmd)) return doDeliverStart(dialog);
            if ("WHBPLore1".equals(cmd)) return doLore1(dialog);
            if ("WHBPLore2".equals(cmd)) return doLore2(dialog);
            if ("WHBPLore3".equals(cmd)) return doLore3(dialog);
            if ("WHBPExit".equals(cmd)) return exitDialog(dialog);
            if ("WHBPCanReport".equals(cmd)) return canReport(dialog, memoryMap);
            if ("WHBPReport".equals(cmd)) return doReport(dialog);
            if ("WHBPCanRetry".equals(cmd)) return offerOrRetry(dialog, memoryMap, false);
            if ("WHBPRetry".equals(cmd)) return offerOrRetry(dialog, memoryMap, true);
        } catch (Throwable t) {
            // Errors are kept from reaching the rules engine; the failed step simply counts as
            // false.
            WHDevLogger.error(WHBlackProjectCmd.class, "execute failed: " + t, t);
            return false;
        }
        // An unknown command name also yields false.
        return false;
    }

    /**
     * All checks must pass: a dialog exists, the intel is in its report-to-commander stage, the
     * speaker's market is at the station, and the player fleet holds at least one flight recorder.
     */
    private boolean canDeliver(InteractionDialogAPI dialog, Map<String, MemoryAPI> memoryMap) {
        if (dialog == null) return false;
        WHBlackProjectMissionIntel intel = WHBlackProjectMissionIntel.findActiveIntel();
        if (intel == null || !intel.isReportToCommanderStage()) return false;
        if (!isAtAuroria(dialog, memoryMap)) return false;
        return hasRecorder(getPlayerCargo(), flightRecorder());
    }

    /**
     * Unlike delivery, reporting needs no cargo item, only the intel's permission and the right
     * station.
     */
    private boolean canReport(InteractionDialogAPI dialog, Map<String, MemoryAPI> memoryMap) {
        if (dialog == null) return false;
        WHBlackProjectMissionIntel intel = WHBlackProjectMissionIntel.findActiveIntel();
        if (intel == null || !intel.canReportFindings()) return false;
        return isAtAuroria(dialog, memoryMap);
    }

    private boolean isAtAuroria(InteractionDialogAPI dialog, Map<String, MemoryAPI> memoryMap) {
        PersonAPI person = getActivePerson(dialog, memoryMap);
        return isAtAuroria(person);
    }

    /**
     * Any missing link (no person, no market, no primary entity) gives false rather than an error.
     */
    private boolean isAtAuroria(PersonAPI person) {
        MarketAPI m = person != null ? person.getMarket() : null;
        SectorEntityToken p = m != null ? m.getPrimaryEntity() : null;
        return p != null && "uaf_new_auroria".equals(p.getId());
    }

    /**
     * With accept false this only answers whether a retry can be offered. With accept true it
     * performs the retry and returns whether the intel actually moved into its investigate stage.
     * In both cases the speaker must hold the stationCommander post.
     */
    private boolean offerOrRetry(InteractionDialogAPI dialog, Map<String, MemoryAPI> memoryMap, boolean accept) {
        if (dialog == null) return false;
        WHBlackProjectMissionIntel intel = WHBlackProjectMissionIntel.findActiveIntel();
        if (intel == null || !intel.canRetryInvestigation()) return false;
        PersonAPI person = getActivePerson(dialog, memoryMap);
        if (person == null || !"stationCommander".equals(person.getPostId())) return false;
        if (!isAtAuroria(person)) return false;
        if (!accept) return true;
        intel.retryInvestigation();
        return intel.isInvestigateStage();
    }

    private boolean doDeliverStart(InteractionDialogAPI dialog) {
        WHBlackProjectMissionIntel intel = WHBlackProjectMissionIntel.findActiveIntel();
        if (dialog == null || intel == null || !intel.isReportToCommanderStage()) return false;
        CargoAPI cargo = getPlayerCargo();
        SpecialItemData recorder = flightRecorder();
        if (!hasRecorder(cargo, recorder)) return false;
        // Exactly one recorder is removed, after the check above guarantees at least one is
        // present. A null cargo fails that check, so the removal is never reached without cargo.
        cargo.removeItems(CargoAPI.CargoItemType.SPECIAL, recorder, 1f);
        TextPanelAPI text = dialog.getTextPanel();
        String p1 = WHText.get("bp.cmd.deliver.start");
        text.addPara(p1);
        // The highlight string is the whole paragraph, so the entire line is shown in the
        // highlight color.
        text.highlightInLastPara(Misc.getHighlightColor(), new String[]{p1});
        return true;
    }

    private boolean doLore1(InteractionDialogAPI dialog) {
        if (dialog == null) return false;
        TextPanelAPI text = dialog.getTextPanel();
        String staticTerm = WHText.get("term.static");
        String blackStar = WHText.get("term.black_star");
        text.addPara(WHText.get("bp.cmd.lore1.expecting"));
        text.addPara(WHText.get("bp.cmd.lore1.frames"), Misc.getHighlightColor(), new String[]{staticTerm, blackStar});
        return true;
    }

    private boolean doLore2(InteractionDialogAPI dialog) {
        if (dialog == null) return false;
        TextPanelAPI text = dialog.getTextPanel();
        String investigationOrder = WHText.get("term.investigation_order");
        text.addPara(WHText.get("bp.cmd.lore2.priority"), Misc.getHighlightColor(), new String[]{investigationOrder});
        return true;
    }

    private boolean doLore3(InteractionDialogAPI dialog) {
        WHBlackProjectMissionIntel intel = WHBlackProjectMissionIntel.findActiveIntel();
        if (dialog == null || intel == null) return false;
        TextPanelAPI text = dialog.getTextPanel();
        String uaf = WHText.get("term.uaf");
        // The day count shown is the literal 180.
        String days = String.valueOf(180);
        text.addPara(WHText.get("bp.cmd.lore3.return"), Misc.getHighlightColor(), new String[]{uaf, days});
        String hostile = WHText.get("term.hostile");
        String echo = WHText.get("term.echo");
        text.addPara(WHText.get("bp.cmd.lore3.resistance"), Misc.getHighlightColor(), new String[]{hostile, echo});
        // This is the only lore step that changes mission state, which is why it alone requires an
        // active intel.
        intel.beginInvestigationPhase();
        return true;
    }

    private boolean doReport(InteractionDialogAPI dialog) {
        WHBlackProjectMissionIntel intel = WHBlackProjectMissionIntel.findActiveIntel();
        if (dialog == null || intel == null || !intel.canReportFindings()) return false;
        TextPanelAPI text = dialog.getTextPanel();
        text.addPara(WHText.get("bp.cmd.report.transfer"));
        String staticDerivative = WHText.get("term.static_derivative");
        text.addPara(WHText.get("bp.cmd.report.verdict"), Misc.getHighlightColor(), new String[]{staticDerivative});
        // Success is recorded before the options are rebuilt, so a failure while rebuilding only
        // logs a warning and the step still returns true.
        intel.markSuccess();
        try {
            OptionPanelAPI options = dialog.getOptionPanel();
            if (options != null) {
                options.clearOptions();
                // After the report, the single remaining option is the cut-comm-link choice with
                // id wh_bp_exit.
                options.addOption(WHText.get("common.cut_comm_link"), "wh_bp_exit");
            }
        } catch (Throwable t) {
            WHDevLogger.warn(WHBlackProjectCmd.class, "Failed to rebuild Black Project report options: " + t);
        }
        return true;
    }

    /**
     * Returns false only when dismissing throws. A null dialog counts as a successful exit.
     */
    private boolean exitDialog(InteractionDialogAPI dialog) {
        try {
            if (dialog != null) {
                dialog.dismiss();
            }
        } catch (Throwable t) {
            WHDevLogger.warn(WHBlackProjectCmd.class, "exitDialog failed: " + t);
            return false;
        }
        return true;
    }

    /**
     * The interaction target's active person is tried first, then a PersonAPI stored under $person
     * in local memory. The dialog must be non-null, and every caller checks that before calling
     * this.
     */
    private PersonAPI getActivePerson(InteractionDialogAPI dialog, Map<String, MemoryAPI> memoryMap) {
        PersonAPI person = null;
        SectorEntityToken e = dialog.getInteractionTarget();
        if (e != null) person = e.getActivePerson();
        if (person == null && memoryMap != null) {
            MemoryAPI local = memoryMap.get("local");
            if (local != null && local.contains("$person")) {
                Object o = local.get("$person");
                if (o instanceof PersonAPI) person = (PersonAPI) o;
            }
        }
        return person;
    }

    /**
     * Returns null when there is no sector or player fleet. hasRecorder accepts that null and
     * reports false.
     */
    private CargoAPI getPlayerCargo() {
        SectorAPI sector = Global.getSector();
        CampaignFleetAPI fleet = sector != null ? sector.getPlayerFleet() : null;
        return fleet != null ? fleet.getCargo() : null;
    }

    private SpecialItemData flightRecorder() {
        // A fresh item descriptor is built for each call; cargo matches it by the item id with
        // null data.
        return new SpecialItemData("wh_uaf_flight_recorder", null);
    }

    private boolean hasRecorder(CargoAPI cargo, SpecialItemData recorder) {
        return cargo != null && cargo.getQuantity(CargoAPI.CargoItemType.SPECIAL, recorder) >= 1f;
    }
}
