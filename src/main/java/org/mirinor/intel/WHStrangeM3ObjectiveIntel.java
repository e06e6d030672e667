/*
 * Marks the STRANGE M3 objective on the intel screen and sector map, and ends the entry once that
 * objective is over. It keeps little state of its own: on every draw or advance it reads sector
 * memory for the objective market id (falling back to the debrief market id) and the stage string,
 * and asks WHStrangeM3Controller whether the debrief is done or the final decoder was delivered.
 * Script registration is attempted after a save loads, when the intel becomes visible and on every
 * advance, until the registry reports success. The entry ends when the debrief is done, the
 * decoder is delivered, or the stage leaves BOOTSTRAP/OBJECTIVE_ACTIVE.
 */
package org.mirinor.intel;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.comm.IntelInfoPlugin;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.impl.campaign.intel.BaseIntelPlugin;
import com.fs.starfarer.api.ui.SectorMapAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;
import java.util.Set;

import org.mirinor.campaign.WHMissionRegistry;
import org.mirinor.campaign.missions.strange.WHStrangeM3Controller;
import org.mirinor.util.WHText;

/**
 * Intel for the STRANGE M3 objective.
 *
 * It only:
 * - points the map at the objective market, and
 * - makes sure the mission script is registered.
 */
public class WHStrangeM3ObjectiveIntel extends BaseIntelPlugin {

    // --- Memory keys of the M3 step ---
    private static final String K_M3_OBJ_MARKET = "$wh_m3_objective_marketId";
    /**
     * Used only when the objective market id is absent or empty, so the map and description still
     * point somewhere after the objective key is cleared.
     */
    private static final String K_M3_DEBRIEF_MARKET = "$wh_m3_debrief_marketId";
    /**
     * The stage is read as a string: BOOTSTRAP and OBJECTIVE_ACTIVE keep the intel running,
     * COMPLETE and FAILED get their own status line, and any other non-null value ends the intel
     * without a status line.
     */
    private static final String K_M3_STAGE = "$wh_m3_stage";

    // used to avoid repeated "ensure" calls
    private boolean scriptRegistered = false;

    /**
     * Java serialization calls this when the object is rebuilt from a save; returning this keeps
     * the loaded instance as the one in use.
     */
    protected Object readResolve() {
        // Re-check script registration after loading a save.
        ensureScriptRegistered();
        return this;
    }

    @Override
    public void reportMadeVisibleToPlayer() {
        ensureScriptRegistered();
    }

    private void ensureScriptRegistered() {
        if (scriptRegistered) return;
        // The flag becomes true only when the registry reports success, so a false result is
        // retried on the next call, which can be the next advance frame.
        scriptRegistered = WHMissionRegistry.ensureIntelScriptRegistered(this);
    }

    @Override
    public String getName() {
        return WHText.get("m3.objective.intel.title");
    }

    @Override
    public String getSmallDescriptionTitle() {
        return WHText.get("m3.objective.intel.small_title");
    }

    @Override
    public String getIcon() {
        return Global.getSector().getFaction("tritachyon").getCrest();
    }

    @Override
    public void createIntelInfo(TooltipMakerAPI info, IntelInfoPlugin.ListInfoMode mode) {
        // The list entry shows only the title, whatever the list mode.
        info.addPara(getName(), 0f);
    }

    @Override
    public void createSmallDescription(TooltipMakerAPI info, float width, float height) {
        float pad = 10f;
        Color h = Misc.getHighlightColor();

        MarketAPI m = getObjectiveMarket();
        String stage = getStage();
        String stationCommander = WHText.get("term.station_commander");

        if (m != null) {
            // When the market has no star system, the system slot is filled with the localized
            // term.magec text.
            String sys = (m.getStarSystem() != null) ? m.getStarSystem().getName() : WHText.get("term.magec");
            // The market name, system name and commander term are passed as the paragraph's
            // highlighted strings, in that order.
            info.addPara(WHText.get("m3.objective.intel.report_at_market"), pad, h, new String[]{m.getName(), sys, stationCommander});
        } else {
            String station = WHText.get("term.tritachyon_field_test_station");
            String magec = WHText.get("term.magec");
            // Reached when memory holds no usable market id or the economy has no market with that
            // id, so the text names the station by its generic term.
            info.addPara(WHText.get("m3.objective.intel.report_fallback"), pad, h, new String[]{station, magec, stationCommander});
        }

        // Short status line
        if ("BOOTSTRAP".equals(stage)) {
            info.addPara(WHText.get("m3.objective.intel.stage.bootstrap"), pad);
        } else if ("OBJECTIVE_ACTIVE".equals(stage)) {
            info.addPara(WHText.get("m3.objective.intel.stage.active"), pad);
        } else if ("COMPLETE".equals(stage)) {
            info.addPara(WHText.get("m3.objective.intel.stage.complete"), pad);
        } else if ("FAILED".equals(stage)) {
            info.addPara(WHText.get("m3.objective.intel.stage.failed"), pad);
        }

        // Checked independently of the stage, so this line can appear together with any status
        // line, including COMPLETE.
        if (isFinalDecoderDelivered()) {
            info.addPara(WHText.get("m3.objective.intel.decoder_delivered"), pad);
        }
    }

    @Override
    public SectorEntityToken getMapLocation(SectorMapAPI map) {
        MarketAPI m = getObjectiveMarket();
        // Returning null gives the map nothing to point at until a market id resolves.
        return (m != null) ? m.getPrimaryEntity() : null;
    }

    @Override
    public Set<String> getIntelTags(SectorMapAPI map) {
        // The base tag set is extended rather than replaced, so the default tags are kept
        // alongside the mission and faction filter tags.
        Set<String> tags = super.getIntelTags(map);
        tags.add("Important");
        tags.add("Accepted");
        tags.add("Missions");
        // Faction tag for filters
        tags.add("tritachyon");
        return tags;
    }

    @Override
    public boolean isImportant() {
        return true;
    }

    @Override
    public String getCommMessageSound() {
        return "ui_intel_major_posted";
    }

    @Override
    public void advanceImpl(float amount) {
        ensureScriptRegistered();

        // Auto-end once the debrief is done, the decoder is delivered, or the stage is no longer active.
        if (isEnded() || isEnding()) return;
        // Guards the memory reads below while no sector exists.
        if (Global.getSector() == null) return;

        String stage = getStage();

        // Checked before the stage, so the intel still ends when these flags are set but the stage
        // key is missing.
        if (isDebriefDone() || isFinalDecoderDelivered()) {
            // A zero delay ends the intel right away instead of leaving it on screen for a while.
            endAfterDelay(0f);
            return;
        }

        // If stage is missing, keep waiting instead of ending early.
        if (stage == null) return;
        // Example: stage "COMPLETE" or "FAILED" is not active, so the intel ends on this frame.
        boolean active = "BOOTSTRAP".equals(stage) || "OBJECTIVE_ACTIVE".equals(stage);
        if (!active) {
            // Any other stage is no longer an ongoing objective.
            endAfterDelay(0f);
        }
    }

    /**
     * Any error while reading memory counts as "not done", so a failed read keeps the intel alive
     * instead of ending it.
     */
    private boolean isDebriefDone() {
        try {
            MemoryAPI mem = Global.getSector().getMemoryWithoutUpdate();
            return WHStrangeM3Controller.isDebriefDone(mem);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private boolean isFinalDecoderDelivered() {
        try {
            MemoryAPI mem = Global.getSector().getMemoryWithoutUpdate();
            return WHStrangeM3Controller.isFinalDecoderDelivered(mem);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * A null result, whether from a missing key or a caught error, makes advanceImpl keep waiting.
     */
    private String getStage() {
        try {
            MemoryAPI mem = Global.getSector().getMemoryWithoutUpdate();
            return mem.getString(K_M3_STAGE);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * The objective key wins when it holds a non-empty id; e.g. an empty objective value with a
     * debrief id set resolves to the debrief market. An unknown id yields null from the economy
     * lookup, and callers treat that the same as no id.
     */
    private MarketAPI getObjectiveMarket() {
        String id = null;
        try {
            MemoryAPI mem = Global.getSector().getMemoryWithoutUpdate();
            id = mem.getString(K_M3_OBJ_MARKET);
            if (id == null || id.length() <= 0) {
                id = mem.getString(K_M3_DEBRIEF_MARKET);
            }
        } catch (Throwable ignored) {
        }

        if (id == null || id.length() <= 0) return null;
        try {
            return Global.getSector().getEconomy().getMarket(id);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
