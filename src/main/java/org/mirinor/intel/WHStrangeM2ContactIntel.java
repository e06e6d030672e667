/*
 * Shows mission-two contact intel that points the player at a market whose id sits in global
 * sector memory. It holds no mission data of its own; the target market and the mission stage are
 * read from memory on every call. Each advance checks that the stage is still "WAIT120" with the
 * bar-agent flag set and that the market still resolves; otherwise the entry ends at once.
 * Registration with WHMissionRegistry is attempted on load, when the entry is made visible and on
 * every advance, until the registry reports success.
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
import org.mirinor.util.WHText;

public class WHStrangeM2ContactIntel extends BaseIntelPlugin {

    private static final String K_M2_STAGE = "$wh_m2_stage";
    private static final String K_M2_READY_BAR = "$wh_m2_ready_barAgent";
    private static final String K_M2_TARGET_MARKET = "$wh_m2_targetTtMarketId";

    /**
     * Saved with the intel, so once registration succeeds it is not repeated after loading; a
     * false result makes later calls try again.
     */
    private boolean scriptRegistered = false;

    /**
     * Runs when the object is rebuilt from a save, so registration is retried before the first
     * advance.
     */
    protected Object readResolve() {
        ensureScriptRegistered();
        return this;
    }

    @Override
    public void reportMadeVisibleToPlayer() {
        ensureScriptRegistered();
    }

    private void ensureScriptRegistered() {
        if (scriptRegistered)
            return;
        scriptRegistered = WHMissionRegistry.ensureIntelScriptRegistered(this);
    }

    @Override
    public String getName() {
        return WHText.get("m2.contact_intel.title");
    }

    @Override
    public String getSmallDescriptionTitle() {
        return WHText.get("m2.contact_intel.title");
    }

    @Override
    public String getIcon() {
        return Global.getSector().getFaction("tritachyon").getCrest();
    }

    @Override
    public void createIntelInfo(TooltipMakerAPI info, IntelInfoPlugin.ListInfoMode mode) {
        Color c = Misc.getHighlightColor();
        // The title is passed both as the paragraph text and as its highlighted substring, so the
        // whole line is drawn in the highlight color.
        info.addPara(getName(), 0f, c, getName());
    }

    @Override
    public void createSmallDescription(TooltipMakerAPI info, float width, float height) {
        float pad = 10f;
        Color c = Misc.getHighlightColor();

        MarketAPI m = getTargetMarket();

        String tt = WHText.get("term.tritachyon");
        String cube = WHText.get("term.strange_quantum_cube");
        String researchFlotilla = WHText.get("term.research_flotilla");

        // With no resolvable market, a generic text without a market or system name is shown
        // instead.
        if (m != null) {
            String systemName = (m.getStarSystem() != null) ? m.getStarSystem().getName() : WHText.get("common.unknown_system");
            info.addPara(WHText.get("m2.contact_intel.desc_at_market"), pad, c, tt, cube, m.getName(), systemName);
        } else {
            info.addPara(WHText.get("m2.contact_intel.desc_marked_market"), pad, c, tt, cube);
        }

        info.addPara(WHText.get("m2.contact_intel.watchlists"), pad, c, tt);
        info.addPara(WHText.get("m2.contact_intel.next_step"), pad, c, researchFlotilla);
    }

    @Override
    public SectorEntityToken getMapLocation(SectorMapAPI map) {
        MarketAPI m = getTargetMarket();
        return (m != null) ? m.getPrimaryEntity() : null;
    }

    @Override
    public Set<String> getIntelTags(SectorMapAPI map) {
        Set<String> tags = super.getIntelTags(map);
        tags.add("Important");
        tags.add("Accepted");
        tags.add("Missions");
        tags.add("tritachyon");
        return tags;
    }

    @Override
    public boolean isImportant() {
        return true;
    }

    @Override
    public boolean hasSmallDescription() {
        return true;
    }

    @Override
    public String getCommMessageSound() {
        return "ui_intel_major_posted";
    }

    @Override
    public void advanceImpl(float amount) {
        ensureScriptRegistered();

        // Once ending has begun, no further checks run, so endAfterDelay is not requested
        // repeatedly.
        if (isEnded() || isEnding())
            return;

        MemoryAPI mem = null;
        try {
            mem = Global.getSector().getMemoryWithoutUpdate();
        } catch (Throwable ignored) {
        }

        // If sector memory cannot be read, the mission state is unknowable, so the entry ends
        // immediately rather than staying open.
        if (mem == null) {
            endAfterDelay(0f);
            return;
        }

        // End contact intel once the mission has moved past waiting for the bar scan.
        String stage = null;
        boolean ready = false;
        try {
            stage = mem.getString(K_M2_STAGE);
            ready = mem.getBoolean(K_M2_READY_BAR);
        } catch (Throwable ignored) {
        }

        // Both parts must hold: for example, stage "WAIT120" with the ready flag false, or any
        // other stage, ends the entry.
        boolean stillWaitingForBarScan =
                "WAIT120".equals(stage)
                        && ready;

        // A missing or unknown market id also ends the entry, even while the stage still says it
        // is waiting.
        if (!stillWaitingForBarScan || (getTargetMarket() == null)) {
            endAfterDelay(0f);
        }
    }

    /**
     * Returns null when the memory read fails, when the id is null or empty, or when the economy
     * lookup throws.
     */
    private MarketAPI getTargetMarket() {
        String id = null;
        try {
            id = Global.getSector().getMemoryWithoutUpdate().getString(K_M2_TARGET_MARKET);
        } catch (Throwable ignored) {
        }

        if (id == null || id.length() <= 0)
            return null;

        try {
            return Global.getSector().getEconomy().getMarket(id);
        } catch (Throwable t) {
            return null;
        }
    }
}
