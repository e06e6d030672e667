/*
 * Runs the dialog for a station whose power can be restored by using up a key item or by pressing
 * three breakers in a hidden order; once powered, it can calibrate a linked static rift. All state
 * is kept in the interaction target's memory: the power flag, puzzle stage and solved flag, and
 * the rift id read back to check calibration. optionSelected routes typed OptionId values to
 * screen methods, each of which clears and rebuilds the options. Both power paths end in
 * restorePower, which asks WHStaticRiftManager to open the rift and then shows the powered menu.
 * init must run first, because it captures the dialog, panels and memory that every other method
 * uses.
 */
package org.mirinor.campaign.interactions;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.CargoStackAPI;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.InteractionDialogPlugin;
import com.fs.starfarer.api.campaign.OptionPanelAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.SpecialItemData;
import com.fs.starfarer.api.campaign.TextPanelAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.combat.EngagementResultAPI;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import org.mirinor.campaign.rifts.WHStaticRiftManager;
import org.mirinor.util.WHText;

/**
 * Dark station interface for restoring the station's power.
 */

public class WHDarkStationInteractionDialogPlugin implements InteractionDialogPlugin {

    // Memory keys used by this interaction.
    private static final String MEM_PUZZLE_STAGE = "$wh_darkstation_pz_stage";
    /**
     * Set once the last breaker is pressed; nothing here unsets it.
     */
    private static final String MEM_PUZZLE_SOLVED = "$wh_darkstation_pz_solved";

    /**
     * Matched against special-item ids in the player's cargo and shown in the missing-item text.
     */
    private static final String REQUIRED_SPECIAL_ITEM_ID = "wh_dark_station_key";

    // Breakers to press in order (1=A, 2=B, 3=C).
    private static final int[] PUZZLE_SEQUENCE = {2, 3, 1};

    /**
     * Highlight colors for the terms substituted into addPara text.
     */
    private static final Color HL_OK = new Color(80, 255, 120, 255);
    private static final Color HL_WARN = new Color(240, 200, 90, 255);
    private static final Color HL_BAD = new Color(255, 100, 100, 255);
    private static final Color HL_INFO = new Color(140, 170, 255, 255);

    private InteractionDialogAPI dialog;
    private TextPanelAPI text;
    private OptionPanelAPI options;
    /**
     * The target entity's memory, which holds the power, puzzle and rift state read by every
     * screen.
     */
    private MemoryAPI mem;

    /**
     * Stable IDs for option routing.
     *
     * Option labels are localized and can change from language to language.
     * Options use these typed IDs in optionData, so label changes
     * cannot break dialog behavior.
     */
    private enum OptionId {
        /**
         * PUZZLE_BACK and INIT both lead back to showIntro.
         */
        INIT, CONTINUE, SYNC_RIFT, POWER_WITH_ITEM, POWER_PUZZLE, PUZZLE_A, PUZZLE_B, PUZZLE_C, PUZZLE_BACK, EXIT
    }

    /**
     * Filled once in init and handed out unchanged by getMemoryMap.
     */
    private final Map<String, MemoryAPI> memoryMap = new HashMap<String, MemoryAPI>();

    public void init(InteractionDialogAPI dialog) {
        this.dialog = dialog;
        this.text = dialog.getTextPanel();
        this.options = dialog.getOptionPanel();

        SectorEntityToken entity = dialog.getInteractionTarget();
        // Assumes the dialog has an interaction target; a null target would fail here.
        this.mem = entity.getMemoryWithoutUpdate();
        // Must follow the dialog assignment, because populateMemoryMap reads the target through
        // dialog.
        populateMemoryMap();

        // Escape always leaves.
        dialog.setOptionOnEscape(WHText.get("dark.station.option.leave"), OptionId.EXIT);

        showIntro();
    }

    private void showIntro() {
        // Reset visible options before each dialog state transition.
        options.clearOptions();

        // Clearing stops text from piling up when Back returns here.
        text.clear();

        // Intro text
        String powerOff = WHText.get("term.station_power_off");
        text.addPara(WHText.get("dark.station.intro.off"), HL_INFO, new String[]{powerOff});

        // Show the correct menu for the actual station state
        boolean powerOn = mem.getBoolean("$wh_darkstation_power_on");
        if (powerOn) {
            String powerStable = WHText.get("term.power_stable");
            text.addPara(WHText.get("dark.station.intro.powered"), HL_OK, new String[]{powerStable});
            showMainMenuPowered();
        } else {
            text.addPara(WHText.get("dark.station.intro.unpowered"));
            showMainMenuUnpowered();
        }
    }

    private void showMainMenuUnpowered() {
        options.clearOptions();

        // Offer both restoration paths.
        options.addOption(WHText.get("dark.station.option.power_item"), OptionId.POWER_WITH_ITEM);
        options.addOption(WHText.get("dark.station.option.power_puzzle"), OptionId.POWER_PUZZLE);
        options.addOption(WHText.get("dark.station.option.leave"), OptionId.EXIT);

        // Requires a special-item key.
        SpecialItemData item = findPowerItem(getPlayerCargo());
        // The item option stays listed but disabled, with a tooltip, so the player can see the
        // other path exists.
        if (item == null) {
            options.setEnabled(OptionId.POWER_WITH_ITEM, false);
            options.setTooltip(OptionId.POWER_WITH_ITEM, WHText.f("dark.station.tooltip.requires_item", "wh_dark_station_key"));
            text.addPara(
                    WHText.get("dark.station.missing_item"),
                    HL_WARN,
                    new String[]{REQUIRED_SPECIAL_ITEM_ID}
            );
        }
    }

    /**
     * Does not clear text, so after restorePower its lines appear below the power-restored
     * message.
     */
    private void showMainMenuPowered() {
        options.clearOptions();

        // Powered stations
        text.addPara(WHText.get("dark.station.powered.interface"));

        // Persistent rift linkage
        if (isStationRiftCalibrated()) {
            String staticRift = WHText.get("term.static_rift");
            text.addPara(WHText.get("dark.station.rift.status.calibrated"), HL_OK, new String[]{staticRift});
        } else {
            text.addPara(WHText.get("dark.station.rift.status.uncalibrated"), HL_WARN);
        }

        options.addOption(WHText.get("dark.station.option.access"), OptionId.CONTINUE);
        options.addOption(WHText.get("dark.station.option.leave"), OptionId.EXIT);
    }

    private void showStationAccess() {
        options.clearOptions();
        text.clear();

        // Lore card shown after the station is powered.
        String projectName = WHText.get("term.project_static_lens");
        String staticRift = WHText.get("term.static_rift");

        text.addPara(WHText.get("dark.station.access.header"), HL_INFO, new String[]{projectName});
        text.addPara(WHText.get("dark.station.access.log.1"));
        text.addPara(WHText.get("dark.station.access.log.2"));

        // The sync option is offered only while the rift is uncalibrated, so a calibrated station
        // shows just Back and Leave.
        if (isStationRiftCalibrated()) {
            text.addPara(WHText.get("dark.station.access.calibrated"), HL_OK, new String[]{staticRift});
        } else {
            text.addPara(WHText.get("dark.station.access.uncalibrated"), HL_WARN, new String[]{staticRift});
            options.addOption(WHText.get("dark.station.option.sync_rift"), OptionId.SYNC_RIFT);
        }

        options.addOption(WHText.get("dark.station.option.back"), OptionId.INIT);
        options.addOption(WHText.get("dark.station.option.leave"), OptionId.EXIT);
    }

    private void synchronizeStaticRift() {
        options.clearOptions();

        // Calibrates or resolves the persistent rift linked to this station.
        SectorEntityToken station = getStation();
        // Whatever rift the manager returns is judged only by canTransitThroughRift before its
        // label is shown.
        SectorEntityToken rift = WHStaticRiftManager.calibrateStaticRiftForStation(station);

        if (!WHStaticRiftManager.canTransitThroughRift(rift)) {
            text.addPara(WHText.get("dark.station.sync.failed"), HL_BAD);

            // On failure Back returns to the access screen (CONTINUE) rather than the intro, so
            // the player can retry the sync at once.
            options.addOption(WHText.get("dark.station.option.back"), OptionId.CONTINUE);
            options.addOption(WHText.get("dark.station.option.leave"), OptionId.EXIT);
            return;
        }

        // Label of the rift's linked destination.
        String staticRift = WHText.get("term.static_rift");
        String destination = WHStaticRiftManager.getLinkLabel(rift);

        // An empty link label is replaced with a generic unknown-destination term.
        if (destination.isEmpty()) {
            destination = WHText.get("term.unknown_destination");
        }

        text.addPara(WHText.get("dark.station.sync.begin"), HL_INFO);
        text.addPara(WHText.get("dark.station.sync.success"), HL_OK, new String[]{staticRift, destination});
        text.addPara(WHText.get("dark.station.sync.warning"), HL_WARN);

        options.addOption(WHText.get("dark.station.option.back"), OptionId.INIT);
        options.addOption(WHText.get("dark.station.option.leave"), OptionId.EXIT);
    }

    /**
     * Stage 0 shows the instructions. Later stages show progress as stage+1 of the sequence
     * length; for example, stage 1 reads 2 of 3.
     */
    private void startPuzzle() {
        options.clearOptions();
        text.clear();

        // Three breakers are presented in display order, but solved in PUZZLE_SEQUENCE order.
        int stage = getPuzzleStage();
        boolean solved = mem.getBoolean(MEM_PUZZLE_SOLVED);

        if (!solved && stage == 0) {
            text.addPara(WHText.get("dark.station.puzzle.start"), HL_INFO, new String[]{"A", "B", "C"});
            text.addPara(WHText.get("dark.station.puzzle.warning"));
        } else if (!solved) {
            String current = String.valueOf(stage + 1);
            String total = String.valueOf(PUZZLE_SEQUENCE.length);
            text.addPara(WHText.get("dark.station.puzzle.progress"), HL_INFO, new String[]{current, total});
        } else {
            text.addPara(WHText.get("dark.station.puzzle.completed"));
        }

        options.addOption(WHText.get("dark.station.option.breaker_a"), OptionId.PUZZLE_A);
        options.addOption(WHText.get("dark.station.option.breaker_b"), OptionId.PUZZLE_B);
        options.addOption(WHText.get("dark.station.option.breaker_c"), OptionId.PUZZLE_C);
        options.addOption(WHText.get("dark.station.option.back"), OptionId.PUZZLE_BACK);

        // Once solved, the breakers stay visible but cannot be pressed.
        if (solved) {
            options.setEnabled(OptionId.PUZZLE_A, false);
            options.setEnabled(OptionId.PUZZLE_B, false);
            options.setEnabled(OptionId.PUZZLE_C, false);
        }
    }

    /**
     * The sequence {2, 3, 1} means B, then C, then A. Pressing B at stage 0 moves to stage 1, C
     * moves to stage 2, and A makes nextStage 3, equal to the length, which solves it. Any wrong
     * press at any stage drops back to 0.
     */
    private void handlePuzzlePress(int pressed) {
        // pressed: 1=A, 2=B, 3=C
        int stage = getPuzzleStage();
        boolean solved = mem.getBoolean(MEM_PUZZLE_SOLVED);
        if (solved) {
            text.addPara(WHText.get("dark.station.puzzle.already_done"), HL_OK);
            return;
        }

        // Recover invalid stage state without soft-locking the puzzle.
        if (stage < 0 || stage >= PUZZLE_SEQUENCE.length) {
            setPuzzleStage(0);
            stage = 0;
        }

        if (pressed != PUZZLE_SEQUENCE[stage]) {
            // Wrong order resets progress.
            setPuzzleStage(0);
            // startPuzzle clears the text, so the result message is added after it to stay on
            // screen.
            startPuzzle();
            text.addPara(WHText.get("dark.station.puzzle.step_bad"), HL_BAD);
            return;
        }

        int nextStage = stage + 1;
        if (nextStage < PUZZLE_SEQUENCE.length) {
            setPuzzleStage(nextStage);
            startPuzzle();
            text.addPara(WHText.get("dark.station.puzzle.step_ok"), HL_INFO);
            return;
        }

        // Completing the final breaker powers the station.
        mem.set(MEM_PUZZLE_SOLVED, true);
        // The stage key is removed after solving; getPuzzleStage then reads 0.
        mem.unset(MEM_PUZZLE_STAGE);

        restorePower("dark.station.puzzle.accepted");
    }

    /**
     * Returns null when there is no sector or player fleet; findPowerItem treats that as having no
     * key.
     */
    private CargoAPI getPlayerCargo() {
        SectorAPI sector = Global.getSector();
        CampaignFleetAPI player = sector != null ? sector.getPlayerFleet() : null;
        return player != null ? player.getCargo() : null;
    }

    /**
     * Returns the first non-empty special stack whose id matches. It iterates a copy of the
     * stacks, not the cargo itself.
     */
    private SpecialItemData findPowerItem(CargoAPI cargo) {
        if (cargo == null) return null;

        for (CargoStackAPI stack : cargo.getStacksCopy()) {
            if (!stack.isSpecialStack()) continue;
            if (stack.getSize() < 1) continue;

            SpecialItemData sid = stack.getSpecialDataIfSpecial();
            if (sid == null) continue;

            if (REQUIRED_SPECIAL_ITEM_ID.equals(sid.getId())) {
                return sid;
            }
        }
        return null;
    }

    private void powerWithItem() {
        // Stops a second key from being spent on a station that already has power.
        if (mem.getBoolean("$wh_darkstation_power_on")) return;

        CargoAPI cargo = getPlayerCargo();
        SpecialItemData item = findPowerItem(cargo);

        // A null cargo always yields a null item, so the short-circuit keeps removeItems from
        // being called on null. A failed removal is reported the same way as a missing key.
        if (item == null || !cargo.removeItems(CargoAPI.CargoItemType.SPECIAL, item, 1)) {
            text.addPara(WHText.get("dark.station.item.lack"), HL_BAD);
            showMainMenuUnpowered();
            return;
        }

        restorePower("dark.station.item.powered");
    }

    /**
     * The power flag is set before the rift is opened, so the station counts as powered even if
     * the rift fails and the warning text is shown.
     */
    private void restorePower(String messageKey) {
        // Called by item use or by final puzzle input.
        mem.set("$wh_darkstation_power_on", true);

        SectorEntityToken rift = WHStaticRiftManager.openStaticRiftForStation(getStation());
        text.addPara(WHText.get(messageKey), HL_OK, new String[]{WHText.get("term.power_restored")});
        addStaticRiftOpenedText(rift);

        // Back to the powered main menu.
        showMainMenuPowered();
    }

    private void addStaticRiftOpenedText(SectorEntityToken rift) {
        if (rift == null) {
            text.addPara(WHText.get("dark.station.rift.failed"), HL_WARN);
            return;
        }

        String staticRift = WHText.get("term.static_rift");
        text.addPara(WHText.get("dark.station.rift.opened"), HL_INFO, new String[]{staticRift});
    }

    /**
     * Calibrated only when memory holds a non-empty rift id that resolves to an entity the manager
     * says can be transited.
     */
    private boolean isStationRiftCalibrated() {
        if (getStation() == null) return false;

        String riftId = mem.getString("$wh_static_rift_id");
        SectorAPI sector = Global.getSector();
        return riftId != null && !riftId.isEmpty()
                && sector != null
                && WHStaticRiftManager.canTransitThroughRift(sector.getEntityById(riftId));
    }

    private SectorEntityToken getStation() {
        return dialog == null ? null : dialog.getInteractionTarget();
    }

    private int getPuzzleStage() {
        // A missing key means stage 0. The int stored by setPuzzleStage is read back as a float
        // and truncated.
        if (!mem.contains(MEM_PUZZLE_STAGE)) return 0;
        return (int) mem.getFloat(MEM_PUZZLE_STAGE);
    }

    private void setPuzzleStage(int v) {
        mem.set(MEM_PUZZLE_STAGE, v);
    }

    @Override
    public void optionSelected(String optionText, Object optionData) {
        // Options whose data is not an OptionId are ignored.
        if (!(optionData instanceof OptionId)) return;

        OptionId option = (OptionId) optionData;
        switch (option) {
            case CONTINUE: {
                showStationAccess();
                return;
            }
            case SYNC_RIFT: {
                synchronizeStaticRift();
                return;
            }
            case POWER_WITH_ITEM: {
                powerWithItem();
                return;
            }
            case POWER_PUZZLE: {
                startPuzzle();
                return;
            }
            case PUZZLE_A: {
                handlePuzzlePress(1);
                return;
            }
            case PUZZLE_B: {
                handlePuzzlePress(2);
                return;
            }
            case PUZZLE_C: {
                handlePuzzlePress(3);
                return;
            }
            case PUZZLE_BACK:
            case INIT: {
                showIntro();
                return;
            }
            case EXIT: {
                dialog.dismiss();
                return;
            }
        }
    }

    @Override
    public void optionMousedOver(String optionText, Object optionData) {
    }

    @Override
    public void advance(float amount) {
    }

    @Override
    public void backFromEngagement(EngagementResultAPI battleResult) {
    }

    @Override
    public Object getContext() {
        return null;
    }

    @Override
    public Map<String, MemoryAPI> getMemoryMap() {
        return memoryMap;
    }

    // Fills the dialog's memory map with global, player, entity, faction and market memory.
    private void populateMemoryMap() {
        memoryMap.clear();

        if (Global.getSector() != null) {
            // Each lookup sits in its own try, so one failure only leaves out its entry and the
            // rest are still filled.
            try {
                memoryMap.put("global", Global.getSector().getMemory());
            } catch (Throwable ignored) {
            }
            try {
                memoryMap.put("player", Global.getSector().getCharacterData().getMemory());
            } catch (Throwable ignored) {
            }
        }

        SectorEntityToken target = dialog != null ? dialog.getInteractionTarget() : null;

        if (target != null) {
            try {
                final MemoryAPI ent = target.getMemory();
                if (ent != null) {
                    memoryMap.put("entity", ent);
                    // The entity memory is also stored as local.
                    memoryMap.put("local", ent);
                }
            } catch (Throwable ignored) {
            }

            try {
                if (target.getFaction() != null) {
                    memoryMap.put("faction", target.getFaction().getMemory());
                }
            } catch (Throwable ignored) {
            }

            try {
                if (target.getMarket() != null) {
                    memoryMap.put("market", target.getMarket().getMemory());
                }
            } catch (Throwable ignored) {
            }

            // Returning here skips the fallback below, which applies only when there is no target.
            return;
        }

        // With no target, entity and local both point at global memory, so those lookups still
        // find a map.
        if (Global.getSector() != null) {
            MemoryAPI g = Global.getSector().getMemory();
            memoryMap.put("entity", g);
            memoryMap.put("local", g);
        }
    }
}
