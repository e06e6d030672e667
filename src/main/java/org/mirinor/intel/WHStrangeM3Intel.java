/*
 * Shows mission-three recontact intel that points at a contact market whose id is read from global
 * sector memory. The description and the status line depend on the mission-three stage, which is
 * also read from memory on every call. The entry stays open while the stage is null,
 * "RECONTACT_READY" or "CONTACT_READY". Any other stage ends it immediately on the next advance.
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

public class WHStrangeM3Intel extends BaseIntelPlugin {

    private static final String K_M3_CONTACT_MARKET = "$wh_m3_contact_marketId";
    private static final String K_M3_STAGE = "$wh_m3_stage";

    /**
     * Saved with the intel; a false result from the registry leaves it unset, so later calls try
     * again.
     */
    private boolean scriptRegistered = false;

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
        return WHText.get("m3.recontact.intel.title");
    }

    @Override
    public String getSmallDescriptionTitle() {
        return WHText.get("m3.recontact.intel.title");
    }

    @Override
    public String getIcon() {
        return Global.getSector().getFaction("tritachyon").getCrest();
    }

    @Override
    public void createIntelInfo(TooltipMakerAPI info, IntelInfoPlugin.ListInfoMode mode) {
        Color c = Misc.getHighlightColor();
        info.addPara(getName(), 0f, c, getName());
    }

    @Override
    public void createSmallDescription(TooltipMakerAPI info, float width, float height) {
        float pad = 10f;
        Color c = Misc.getHighlightColor();

        MarketAPI m = getContactMarket();
        String analyst = WHText.get("term.tritachyon_analyst");

        // With no resolvable market, a generic text that names only the analyst is shown.
        if (m != null) {
            String systemName = (m.getStarSystem() != null) ? m.getStarSystem().getName() : WHText.get("common.unknown_system");
            info.addPara(WHText.get("m3.recontact.intel.desc_at_market"), pad, c, m.getName(), systemName, analyst);
        } else {
            info.addPara(WHText.get("m3.recontact.intel.desc_marked_market"), pad, c, analyst);
        }

        // A null stage adds no status line, and any stage other than the two waiting ones is shown
        // as inactive.
        String stage = getStage();
        if ("RECONTACT_READY".equals(stage)) {
            info.addPara(WHText.get("m3.recontact.intel.stage.arranging"), pad);
        } else if ("CONTACT_READY".equals(stage)) {
            info.addPara(WHText.get("m3.recontact.intel.stage.waiting"), pad);
        } else if (stage != null) {
            info.addPara(WHText.get("m3.recontact.intel.stage.inactive"), pad);
        }
    }

    @Override
    public SectorEntityToken getMapLocation(SectorMapAPI map) {
        MarketAPI m = getContactMarket();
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
    public String getCommMessageSound() {
        return "ui_intel_major_posted";
    }

    @Override
    public void advanceImpl(float amount) {
        ensureScriptRegistered();

        if (isEnded() || isEnding())
            return;

        String stage = getStage();
        // An unset stage, or one that cannot be read, keeps the entry open instead of ending it.
        if (stage == null)
            return;

        boolean waitingForMeeting = "RECONTACT_READY".equals(stage) || "CONTACT_READY".equals(stage);

        // For example, stage "OBJECTIVE_ACTIVE" ends the entry, since the meeting it points to has
        // already happened.
        if (!waitingForMeeting) {
            endAfterDelay(0f);
        }
    }

    /**
     * Returns null when memory cannot be read, which advanceImpl treats the same as an unset
     * stage.
     */
    private String getStage() {
        try {
            MemoryAPI mem = Global.getSector().getMemoryWithoutUpdate();
            return mem.getString(K_M3_STAGE);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Returns null when the memory read fails, when the id is null or empty, or when the economy
     * lookup throws.
     */
    private MarketAPI getContactMarket() {
        String id = null;
        try {
            id = Global.getSector().getMemoryWithoutUpdate().getString(K_M3_CONTACT_MARKET);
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
