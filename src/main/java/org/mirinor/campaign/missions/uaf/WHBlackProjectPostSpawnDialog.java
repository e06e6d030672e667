/*
 * Per-frame script that waits until the player fleet is in hyperspace, then opens the intro
 * dialog. The script waits at least 60 frames, skips frames while another dialog is open, and
 * stops for good after 3600 frames. The non-static inner dialog shares the addedShips, addedDebris
 * and done fields with the script. Its options call WHBlackProjectSpawnLogic to add support ships
 * or spawn a debris field. Each can succeed once, and the continue option closes the dialog and
 * ends the script.
 */
package org.mirinor.campaign.missions.uaf;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CampaignUIAPI;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.InteractionDialogPlugin;
import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.combat.EngagementResultAPI;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import org.mirinor.campaign.customstart.scripts.WHBlackProjectSpawnLogic;
import org.mirinor.dev.WHDevLogger;
import org.mirinor.util.WHDialogMemUtil;
import org.mirinor.util.WHText;

public class WHBlackProjectPostSpawnDialog implements EveryFrameScript {

    /**
     * Becomes true on timeout or when the dialog's "done" option runs; once true, advance returns
     * at once.
     */
    private boolean done = false;
    /**
     * Becomes true once the dialog has opened, so it is never shown twice.
     */
    private boolean shown = false;
    /**
     * Counts advance calls, not game time; paused frames count as well because runWhilePaused
     * returns true.
     */
    private int frames = 0;

    /**
     * Kept on the outer script so refreshOptions can hide an option once its action has succeeded.
     */
    private boolean addedShips = false;
    private boolean addedDebris = false;

    private static final int INTRO_DELAY_FRAMES = 60;
    private static final int INTRO_TIMEOUT_FRAMES = 60 * 60;

    @Override
    public void advance(float amount) {
        if (done) return;

        frames++;
        // Checked before shown, so the script ends after frame 3600 whether or not the dialog
        // appeared. A dialog that is already open keeps working, since its plugin only writes
        // these outer fields.
        if (frames > INTRO_TIMEOUT_FRAMES) {
            done = true;
            return;
        }

        if (shown) return;
        // For example, frames 1 to 59 return here and the first attempt to show happens on frame
        // 60.
        if (frames < INTRO_DELAY_FRAMES) return;

        SectorAPI sector = Global.getSector();
        if (sector == null) return;

        CampaignFleetAPI player = sector.getPlayerFleet();
        LocationAPI hyperspace = sector.getHyperspace();
        if (player == null || hyperspace == null) return;
        // Outside hyperspace nothing happens, and the check repeats each frame until the timeout.
        if (player.getContainingLocation() != hyperspace) return;

        CampaignUIAPI ui = sector.getCampaignUI();
        // Waits while another dialog is showing, so this intro never replaces one.
        if (ui == null || ui.isShowingDialog()) return;

        // shown takes the call's result; if the dialog did not open, the next frame tries again.
        shown = ui.showInteractionDialog(new PostSpawnDialog(), null);
        if (shown) {
            WHDevLogger.info(WHBlackProjectPostSpawnDialog.class, "Showing Black Project intro dialog");
            Global.getSoundPlayer().playUISound("ui_intel_major_posted", 1f, 1f);
        }
    }

    @Override
    public boolean isDone() {
        return done;
    }

    @Override
    public boolean runWhilePaused() {
        return true;
    }

    /**
     * Non-static so its option handling can read and set the outer script's flags.
     */
    private class PostSpawnDialog implements InteractionDialogPlugin {

        private final Map<String, MemoryAPI> memoryMap = new HashMap<>();
        private InteractionDialogAPI dialog;

        @Override
        public void init(InteractionDialogAPI dialog) {
            this.dialog = dialog;
            WHDialogMemUtil.populate(dialog, memoryMap);

            Global.getSoundPlayer().playCustomMusic(1, 1, "wh_black_project_intro", false);

            dialog.getVisualPanel().showImagePortion(
                "illustrations",
                "wh_black_project_intro",
                640f, 400f,
                0f, 0f, 480f, 300f
            );

            dialog.getTextPanel().addPara(WHText.get("bp.post.intro.emergency"), Color.white);

            dialog.getTextPanel().addPara(WHText.get("bp.post.intro.prototype"), Misc.getBasePlayerColor());

            dialog.getTextPanel().addPara(WHText.get("bp.post.intro.signals"));
            dialog.getTextPanel().highlightInLastPara(Misc.getHighlightColor(), 
                WHText.get("bp.post.hl.signals"), WHText.get("bp.post.hl.echoes"));

            dialog.getTextPanel().addPara(WHText.get("bp.post.intro.attack"));

            dialog.getTextPanel().addPara(WHText.get("bp.post.intro.ships"));
            dialog.getTextPanel().highlightInLastPara(new Color(255, 140, 0), 
                WHText.get("bp.post.hl.ships"), WHText.get("bp.post.hl.advanced"));

            dialog.getTextPanel().addPara(WHText.get("bp.post.intro.annihilated"));
            dialog.getTextPanel().highlightInLastPara(Misc.getNegativeHighlightColor(), 
                WHText.get("bp.post.hl.annihilated"));

            dialog.getTextPanel().addPara(WHText.get("bp.post.intro.drift"));
            dialog.getTextPanel().highlightInLastPara(Color.white, 
                WHText.get("bp.post.hl.drift"), WHText.get("bp.post.hl.debris"), WHText.get("bp.post.hl.dark_star"));

            refreshOptions();

            // Escape sends "done", so closing with escape runs the same closing text and sets
            // done.
            dialog.setOptionOnEscape(WHText.get("bp.post.option.escape_continue"), "done");
        }

        /**
         * Rebuilds the option list from the shared flags, so successful actions drop out and
         * continue always stays last.
         */
        private void refreshOptions() {
            dialog.getOptionPanel().clearOptions();

            if (!addedShips) {
                dialog.getOptionPanel().addOption(WHText.get("bp.post.option.ships"), "add_ships");
            }

            if (!addedDebris) {
                dialog.getOptionPanel().addOption(WHText.get("bp.post.option.debris"), "add_debris");
            }

            dialog.getOptionPanel().addOption(WHText.get("bp.post.option.continue"), "done");
        }

        @Override
        public void optionSelected(String optionText, Object optionData) {
            // Option data that is not a String is ignored.
            if (!(optionData instanceof String)) return;
            String opt = (String) optionData;

            switch (opt) {
                case "add_ships":
                    // The flag is set only when the spawn logic reports success. On failure no
                    // text is added and the option stays, so the player can retry.
                    if (!addedShips && WHBlackProjectSpawnLogic.tryAddSupportShipsToPlayer()) {
                        addedShips = true;
                        Global.getSoundPlayer().playUISound("ui_rep_raise", 1f, 1f);

                        dialog.getTextPanel().addPara(WHText.get("bp.post.ships.detect"));
                        dialog.getTextPanel().highlightInLastPara(Misc.getBasePlayerColor(), WHText.get("bp.post.hl.uaf_ships"));
                        dialog.getTextPanel().highlightInLastPara(Misc.getHighlightColor(), WHText.get("bp.post.hl.life_signs"));

                        dialog.getTextPanel().addPara(WHText.get("bp.post.ships.recovery"));

                        dialog.getTextPanel().addPara(WHText.get("bp.post.ships.added"));
                        dialog.getTextPanel().highlightInLastPara(Misc.getPositiveHighlightColor(), WHText.get("bp.post.hl.added_fleet"));
                    }
                    break;

                case "add_debris":
                    // Works the same way as the ships case, with success reported by the debris
                    // spawn call.
                    if (!addedDebris && WHBlackProjectSpawnLogic.trySpawnDebrisFieldNearPlayer()) {
                        addedDebris = true;
                        Global.getSoundPlayer().playUISound("ui_noise_static_message_quiet", 1f, 1f);

                        dialog.getTextPanel().addPara(WHText.get("bp.post.debris.detect"));
                        dialog.getTextPanel().highlightInLastPara(Color.white, WHText.get("bp.post.hl.debris_field"), WHText.get("bp.post.hl.wreckage"));

                        dialog.getTextPanel().addPara(WHText.get("bp.post.debris.signal"));
                        dialog.getTextPanel().highlightInLastPara(Misc.getHighlightColor(), WHText.get("bp.post.hl.signal"), WHText.get("bp.post.hl.beacon"));

                        dialog.getTextPanel().addPara(WHText.get("bp.post.debris.marked"));
                        dialog.getTextPanel().highlightInLastPara(Misc.getPositiveHighlightColor(), WHText.get("bp.post.hl.salvage_operations"));
                    }
                    break;

                // Adds the closing text, dismisses the dialog, then ends the script; it returns
                // without refreshOptions because the dialog is gone.
                case "done":
                    Global.getSoundPlayer().playUISound("ui_button_pressed", 1f, 1f);

                    dialog.getTextPanel().addPara(WHText.get("bp.post.done.silence"));
                    dialog.getTextPanel().highlightInLastPara(Color.white, WHText.get("bp.post.hl.silence"));

                    dialog.getTextPanel().addPara(WHText.get("bp.post.done.alive"));
                    dialog.getTextPanel().highlightInLastPara(Misc.getPositiveHighlightColor(), WHText.get("bp.post.hl.alive"));

                    dialog.getTextPanel().addPara(WHText.get("bp.post.done.journey"));
                    dialog.getTextPanel().highlightInLastPara(Misc.getBasePlayerColor(), WHText.get("bp.post.hl.journey"));

                    dialog.dismiss();
                    done = true;

                    // Unlike advance, this line does not check the sector or campaign UI for null.
                    Global.getSector().getCampaignUI().addMessage(WHText.get("bp.post.complete_message"));
                    return;

                // An unknown string returns without rebuilding the options.
                default:
                    return;
            }

            // Reached only from the two add cases, so their options are rebuilt whether or not the
            // action succeeded.
            refreshOptions();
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
    }
}
