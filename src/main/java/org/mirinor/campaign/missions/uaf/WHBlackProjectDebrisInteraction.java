/*
 * Runs a one-time salvage dialog at a debris entity, keyed on the "$WH_debris_looted" memory flag
 * stored on that entity. init shows an image and either the intro text with a salvage option or an
 * already-salvaged notice. Choosing salvage leads to a confirm step. Confirming sets the flag,
 * renames the entity and drops its "salvageable" tag, fills the player's cargo, then calls
 * WHBlackProjectMissionIntel.startAfterDebris. The nested EveryFrameScript removes that same tag
 * once, on its first advance.
 */
package org.mirinor.campaign.missions.uaf;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.InteractionDialogPlugin;
import com.fs.starfarer.api.campaign.OptionPanelAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.SpecialItemData;
import com.fs.starfarer.api.campaign.TextPanelAPI;
import com.fs.starfarer.api.campaign.VisualPanelAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.combat.EngagementResultAPI;
import com.fs.starfarer.api.util.Misc;

import java.util.HashMap;
import java.util.Map;

import org.mirinor.dev.WHDevLogger;
import org.mirinor.intel.WHBlackProjectMissionIntel;
import org.mirinor.util.WHDialogMemUtil;
import org.mirinor.util.WHText;

public class WHBlackProjectDebrisInteraction implements InteractionDialogPlugin {

    /**
     * Cached in init and read by every later method, so the game must call init before
     * optionSelected.
     */
    private InteractionDialogAPI dialog;
    private SectorEntityToken entity;
    private TextPanelAPI text;
    private OptionPanelAPI opts;
    private VisualPanelAPI vis;

    /**
     * Returned by getMemoryMap; init hands it to WHDialogMemUtil.populate together with the
     * dialog.
     */
    private final Map<String, MemoryAPI> memoryMap = new HashMap<>();

    /**
     * Used as option data; optionSelected ignores option data of any other type.
     */
    private enum OptionId {SALVAGE_INTRO, SALVAGE_CONFIRM, LEAVE}

    @Override
    public void init(InteractionDialogAPI dialog) {
        this.dialog = dialog;
        this.entity = dialog.getInteractionTarget();
        this.text = dialog.getTextPanel();
        this.opts = dialog.getOptionPanel();
        this.vis = dialog.getVisualPanel();

        WHDialogMemUtil.populate(dialog, memoryMap);

        // Registers this instance as the plugin, so option clicks come back to optionSelected.
        dialog.setPlugin(this);

        // A failure to show the image is caught, so the text and options below are still built.
        try {
            vis.showImagePortion(
                    "illustrations",
                    "wh_black_project_debris",
                    640f, 400f,
                    0f, 0f, 480f, 300f
            );
        } catch (Throwable ignored) {
        }

        text.clear();
        opts.clearOptions();

        Global.getSoundPlayer().playUISound("ui_channel_intel_assessment", 1f, 1f);

        // The flag chooses the branch: unlooted gets the salvage option, looted only gets the
        // notice; both then get the leave option added below.
        if (!isDebrisLooted()) {
            text.addPara(WHText.get("bp.debris.intro.fleet"));

            text.addPara(WHText.get("bp.debris.intro.silent"));

            text.addPara(WHText.get("bp.debris.intro.signal"));

            text.addPara(WHText.get("bp.debris.intro.flagship"));

            text.addPara(WHText.get("bp.debris.intro.lingers"));
            text.highlightInLastPara(Misc.getHighlightColor(), 
                WHText.get("bp.debris.hl.salvage"), WHText.get("bp.debris.hl.way_home"));

            opts.addOption(WHText.get("bp.debris.option.salvage"), OptionId.SALVAGE_INTRO);
        } else {
            text.addPara(WHText.get("bp.debris.already_salvaged"));
            text.highlightInLastPara(Misc.getNegativeHighlightColor(), 
                WHText.get("bp.debris.hl.salvaged"), WHText.get("bp.debris.hl.scraps"));
        }

        opts.addOption(WHText.get("common.leave"), OptionId.LEAVE);
    }

    @Override
    public void optionSelected(String optionText, Object optionData) {
        if (!(optionData instanceof OptionId)) return;
        OptionId opt = (OptionId) optionData;

        switch (opt) {
            // Replaces the options with proceed and cancel; cancel carries LEAVE, so it closes the
            // dialog rather than returning to the intro.
            case SALVAGE_INTRO:
                Global.getSoundPlayer().playUISound("ui_intel_major_posted", 1.0f, 1.0f);

                text.addPara(WHText.get("bp.debris.salvage.prepare"));

                opts.clearOptions();
                opts.addOption(WHText.get("bp.debris.option.proceed"), OptionId.SALVAGE_CONFIRM);
                opts.addOption(WHText.get("bp.debris.option.cancel"), OptionId.LEAVE);
                break;

            // The options are reduced to leave even when performSalvageAndStartIntel returned
            // early and handed out nothing.
            case SALVAGE_CONFIRM:
                performSalvageAndStartIntel();

                opts.clearOptions();
                opts.addOption(WHText.get("common.leave"), OptionId.LEAVE);
                break;

            case LEAVE:
                Global.getSoundPlayer().playUISound("ui_button_pressed", 1.0f, 1.0f);
                dialog.dismiss();
                break;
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

    /**
     * Grants the salvage once per entity, then starts the mission intel.
     */
    private void performSalvageAndStartIntel() {
        WHDevLogger.info(WHBlackProjectDebrisInteraction.class, "Processing SALVAGE_CONFIRM for: " + (entity != null ? entity.getId() : "null"));
        // Rechecks the flag here so a second confirm on an already looted entity gives nothing.
        if (entity == null || isDebrisLooted()) return;

        SectorAPI sector = Global.getSector();
        CampaignFleetAPI player = (sector != null) ? sector.getPlayerFleet() : null;
        CargoAPI cargo = (player != null) ? player.getCargo() : null;
        // With no cargo it returns before setting the flag, so the entity stays unlooted and can
        // be salvaged on a later visit.
        if (cargo == null) return;

        // The flag is set before any cargo changes; isDebrisLooted reads it on later openings of
        // this dialog.
        entity.getMemoryWithoutUpdate().set("$WH_debris_looted", true);

        // Renaming and tag removal each sit in their own catch, so a failure in either does not
        // stop the grant.
        try {
            entity.setName("Scavenged Wreckage");
        } catch (Throwable ignored) {
        }
        try {
            entity.removeTag("salvageable");
        } catch (Throwable ignored) {
        }

        text.addPara(WHText.get("bp.debris.salvage.tech"));

        text.addPara(WHText.get("bp.debris.salvage.transferred"));
        text.highlightInLastPara(Misc.getPositiveHighlightColor(), WHText.get("bp.debris.hl.transferred"));

        // Fixed amounts: 100 fuel, 150 supplies and 50 crew.
        cargo.addFuel(100f);
        cargo.addSupplies(150f);
        cargo.addCrew(50);

        // Each weapon and special item is added inside its own catch, so one failing id does not
        // block the others.
        try {
            cargo.addWeapons("uaf_cyrexa_triple", 2);
        } catch (Throwable ignored) {
        }
        try {
            cargo.addWeapons("uaf_hikone_quad", 2);
        } catch (Throwable ignored) {
        }
        try {
            cargo.addWeapons("uaf_fw_amssmx_class_iv", 2);
        } catch (Throwable ignored) {
        }

        try {
            cargo.addItems(CargoAPI.CargoItemType.SPECIAL, new SpecialItemData("uaf_keycard_orange", null), 1f);
        } catch (Throwable ignored) {
        }
        try {
            cargo.addItems(CargoAPI.CargoItemType.SPECIAL, new SpecialItemData("wh_hyper_quantum_cube", null), 1f);
        } catch (Throwable ignored) {
        }

        // Unlike the items above, this add has no catch. The recorder text, the intel start and
        // the sound below only run once it returns.
        cargo.addItems(CargoAPI.CargoItemType.SPECIAL, new SpecialItemData("wh_uaf_flight_recorder", null), 1f);
        text.addPara(WHText.get("bp.debris.salvage.recorder"));
        text.highlightInLastPara(Misc.getHighlightColor(), WHText.get("bp.debris.hl.flight_recorder"));

        WHBlackProjectMissionIntel.startAfterDebris(entity);

        Global.getSoundPlayer().playUISound("ui_cargo_special_ultratech_drop", 1f, 1f);
    }

    private boolean isDebrisLooted() {
        // A null entity counts as not looted.
        return entity != null && entity.getMemoryWithoutUpdate().getBoolean("$WH_debris_looted");
    }

    /**
     * One-shot per-frame script that removes the "salvageable" tag from the entity passed in.
     */
    public static class RemoveSalvageableTagLater implements EveryFrameScript {
        private final SectorEntityToken entity;
        private boolean done = false;

        public RemoveSalvageableTagLater(SectorEntityToken entity) {
            this.entity = entity;
        }

        @Override
        public void advance(float amount) {
            if (!done) {
                try {
                    entity.removeTag("salvageable");
                } catch (Throwable ignored) {
                }
                // Set even when removal throws, so removal is attempted exactly once and isDone
                // then ends the script.
                done = true;
            }
        }

        @Override
        public boolean isDone() {
            return done;
        }

        @Override
        public boolean runWhilePaused() {
            // Advances only while the game is unpaused.
            return false;
        }
    }
}
