/*
 * Shows a warning dialog when the mod with id nexerelin is enabled and the sector memory flag
 * $nex_randomSector is true. It polls every frame, paused ones included, and opens the dialog only
 * when no other dialog is showing, then stops. It also stops after a frame limit, or after 60
 * frames when that mod is not enabled. The shown and done flags live only in this instance, and
 * the script writes nothing to memory.
 */
package org.mirinor.ui.dialog;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignUIAPI;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.InteractionDialogPlugin;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.combat.EngagementResultAPI;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import org.mirinor.util.WHText;

public class WHWarnRandomModeDialog implements EveryFrameScript {

    private boolean shown = false;
    private boolean done = false;
    private int frames = 0;
    private static final int MAX_FRAMES = 60 * 60; // ~60s at 60 fps

    @Override
    public void advance(float amount) {
        if (done) return;

        frames++;

        boolean nexActive = Global.getSettings().getModManager().isModEnabled("nexerelin");

        // 读取 Nexerelin 的随机模式开关
        boolean randomMode = false;
        // Without a sector or its memory the flag reads as false, and nothing is shown on that
        // frame.
        if (Global.getSector() != null && Global.getSector().getMemoryWithoutUpdate() != null) {
            randomMode = Global.getSector().getMemoryWithoutUpdate().getBoolean("$nex_randomSector");
        }

        if (!shown && nexActive && randomMode) {
            CampaignUIAPI ui = Global.getSector().getCampaignUI();
            // While another dialog is open, the attempt is put off to a later frame.
            if (ui != null && !ui.isShowingDialog()) {
                shown = true;
                ui.showInteractionDialog(new InteractionDialogPlugin() {

                    private InteractionDialogAPI dialog;
                    private final Map<String, MemoryAPI> memoryMap = new HashMap<>();
                    // Rebuilds the memory map the dialog exposes, with each lookup in its own try
                    // so one failure leaves the others in place. If the dialog reports no
                    // interaction target, entity and local both point at the global sector memory;
                    // this dialog is opened with a null target.
                    private void populateMemoryMap() {
                        memoryMap.clear();
                        if (Global.getSector() != null) {
                            try { memoryMap.put("global", Global.getSector().getMemory()); } catch (Throwable ignored) {}
                            try { memoryMap.put("player", Global.getSector().getCharacterData().getMemory()); } catch (Throwable ignored) {}
                        }
                        SectorEntityToken tgt = (dialog != null) ? dialog.getInteractionTarget() : null;
                        if (tgt != null) {
                            try {
                                MemoryAPI ent = tgt.getMemory();
                                if (ent != null) { memoryMap.put("entity", ent); memoryMap.put("local", ent); }
                            } catch (Throwable ignored) {}
                            try { if (tgt.getFaction() != null) memoryMap.put("faction", tgt.getFaction().getMemory()); } catch (Throwable ignored) {}
                            try { if (tgt.getMarket() != null) memoryMap.put("market", tgt.getMarket().getMemory()); } catch (Throwable ignored) {}
                        } else if (Global.getSector() != null) {
                            MemoryAPI g = Global.getSector().getMemory();
                            memoryMap.put("entity", g); memoryMap.put("local", g);
                        }
                    }
                    @Override
                    public void init(InteractionDialogAPI dialog) {
                        this.dialog = dialog;
                        // dialog must be assigned first, because populateMemoryMap reads the
                        // interaction target from it.
                        populateMemoryMap();
                        Color red = Color.RED;

                        dialog.getTextPanel().addPara(WHText.get("warn.random.title"), red);
                        dialog.getTextPanel().addPara(WHText.get("warn.random.body"), Misc.getTextColor());

                        dialog.getOptionPanel().addOption(WHText.get("warn.option.ok"), "ok");
                    }

                    @Override public void optionSelected(String optionText, Object optionData) {
                        // The single option dismisses the dialog; the script was already marked
                        // done when the dialog opened.
                        if ("ok".equals(optionData)) dialog.dismiss();
                    }
                    @Override public void optionMousedOver(String optionText, Object optionData) {}
                    @Override public void advance(float amount) {}
                    @Override public void backFromEngagement(EngagementResultAPI result) {}
                    @Override public Object getContext() { return null; }
                    @Override public Map<String, MemoryAPI> getMemoryMap() { return memoryMap; }
                }, null);
                done = true;
            }
        }

        // Ends after MAX_FRAMES frames in any case, or after 60 frames when the mod is not
        // enabled. With the mod enabled but the flag false, it keeps polling until MAX_FRAMES.
        if (frames > MAX_FRAMES || (!nexActive && frames > 60)) done = true;
    }

    @Override public boolean isDone() { return done; }
    /**
     * Frames are counted on paused frames too, so the limit keeps running while the game is
     * paused.
     */
    @Override public boolean runWhilePaused() { return true; }
}
