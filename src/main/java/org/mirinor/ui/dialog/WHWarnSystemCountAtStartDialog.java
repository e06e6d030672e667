/*
 * Warns the player when the sector holds at least 1250 star systems, recording the outcome in a
 * sector memory flag so it outlives this script instance. Each frame checks that flag first, then
 * the system count, and a sector below the threshold gets the flag set with no dialog. Otherwise
 * the script waits for the live campaign state with a UI and no open dialog, plus a short grace
 * period. It then opens a dialog aimed at the player fleet; either option dismisses it, sets the
 * flag and ends the script, while a failed open is logged and retried on the next frame.
 */
package org.mirinor.ui.dialog;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.GameState;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignUIAPI;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.InteractionDialogPlugin;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.combat.EngagementResultAPI;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import org.mirinor.dev.WHDevLogger;
import org.mirinor.util.WHText;

/**
 * Warn the player once at campaign start if the sector contains at least
 * MIN_SYSTEMS_TO_WARN star systems.
 */
public class WHWarnSystemCountAtStartDialog implements EveryFrameScript {

    /**
     * Once this key is true in sector memory, every later call to advance ends at once.
     */
    private static final String MEM_KEY_SHOWN = "$wh_sysCountStartWarn_v3";
    private static final int MIN_SYSTEMS_TO_WARN = 1250;
    // 进入战役后稍等一小段时间再弹出
    private static final float GRACE_SECONDS = 0.5f;

    /**
     * done stops only this instance; the memory flag is what keeps later instances from warning
     * again.
     */
    private boolean done = false;
    private float elapsed = 0f;

    @Override
    public void advance(float amount) {
        if (done) return;

        SectorAPI sector = Global.getSector();
        if (sector == null) return;

        // 已显示过或已关闭提示
        if (sector.getMemoryWithoutUpdate().getBoolean(MEM_KEY_SHOWN)) {
            done = true;
            return;
        }

        // A null system list counts as 0. For example, 1249 systems set the flag with no dialog,
        // while 1250 go on to warn.
        int systems = sector.getStarSystems() != null ? sector.getStarSystems().size() : 0;
        if (systems < MIN_SYSTEMS_TO_WARN) {
            // 不需要提示就静默结束
            sector.getMemoryWithoutUpdate().set(MEM_KEY_SHOWN, true);
            done = true;
            return;
        }

        // 仅在真实游戏阶段处理
        if (Global.getCurrentState() != GameState.CAMPAIGN) return;
        // Frames where the sector reports new-game advance are skipped.
        if (sector.isInNewGameAdvance()) return;
        CampaignUIAPI ui = sector.getCampaignUI();
        if (ui == null) return;
        if (ui.isShowingDialog()) return;

        // Time accrues only on frames that passed every gate above, so the grace is 0.5 s of
        // eligible time; elapsed is never reset.
        elapsed += amount;
        if (elapsed < GRACE_SECONDS) return;

        // The player fleet is the interaction target, so the memory map gains its entity memory,
        // plus faction and market memories where present.
        SectorEntityToken target = sector.getPlayerFleet();
        if (target == null) return;

        // If opening throws, done stays false and every check runs again on the next frame.
        try {
            ui.showInteractionDialog(new InteractionDialogPlugin() {
                private InteractionDialogAPI dialog;
                private final Map<String, MemoryAPI> memoryMap = new HashMap<>();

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
                    populateMemoryMap();
                    Color title = Color.RED;
                    Color hi = Misc.getHighlightColor();

                    // systems is captured from the advance call that opened the dialog, so the
                    // dialog shows the count read on that frame.
                    String systemsText = String.valueOf(systems);
                    String thresholdText = String.valueOf(MIN_SYSTEMS_TO_WARN);

                    dialog.getTextPanel().addPara(WHText.get("warn.system_count.title"), title);

                    // Paragraph 2: system count and threshold, numbers highlighted
                    dialog.getTextPanel().addPara(
                            WHText.get("warn.system_count.detected"),
                            Misc.getTextColor(),
                            hi,
                            systemsText, thresholdText);

                    // Paragraph 3: performance impact
                    dialog.getTextPanel().addPara(WHText.get("warn.system_count.performance"), Misc.getTextColor());

                    // Paragraph 4: recommendations
                    dialog.getTextPanel().addPara(WHText.get("warn.system_count.recommendations"), Misc.getGrayColor());

                    // Paragraph 5: list
                    dialog.getTextPanel().addPara(WHText.get("warn.system_count.list"), Misc.getTextColor());

                    // Both options are handled the same way in optionSelected.
                    dialog.getOptionPanel().addOption(WHText.get("warn.option.ok"), "ok");
                    dialog.getOptionPanel().addOption(WHText.get("warn.system_count.dont_show"), "dontShow");
                }

                @Override
                public void optionSelected(String optionText, Object optionData) {
                    if ("ok".equals(optionData) || "dontShow".equals(optionData)) {
                        dialog.dismiss();
                        // While the dialog is open, advance keeps returning at the isShowingDialog
                        // check; once the flag is set here, any later call returns at the first
                        // memory check.
                        Global.getSector().getMemoryWithoutUpdate().set(MEM_KEY_SHOWN, true);
                        done = true;
                        WHDevLogger.info(WHWarnSystemCountAtStartDialog.class,
                                "System-count start warning acknowledged/suppressed. systems=" + systems);
                    }
                }

                @Override public void optionMousedOver(String optionText, Object optionData) {}
                @Override public void advance(float amount) {}
                @Override public void backFromEngagement(EngagementResultAPI result) {}
                @Override public Object getContext() { return null; }
                @Override public Map<String, MemoryAPI> getMemoryMap() { return memoryMap; }
            }, target);
            WHDevLogger.info(WHWarnSystemCountAtStartDialog.class,
                    "Opened system-count warning dialog after campaign init.");
        } catch (Throwable t) {
            // 稍后重试
            WHDevLogger.info(WHWarnSystemCountAtStartDialog.class,
                    "Failed to open system-count warning dialog, will retry: " + t);
        }
    }

    @Override
    public boolean isDone() {
        return done;
    }

    @Override
    public boolean runWhilePaused() {
        // Runs on paused frames too, so the warning can open while the campaign is paused.
        return true;
    }
}
