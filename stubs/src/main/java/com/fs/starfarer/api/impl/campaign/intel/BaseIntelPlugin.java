// Stand-in for the engine API: base of intel entries: advanceImpl while active, then an ending phase, then ended.
package com.fs.starfarer.api.impl.campaign.intel;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.comm.IntelInfoPlugin;
import com.fs.starfarer.api.ui.SectorMapAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;

import java.util.LinkedHashSet;
import java.util.Set;

public class BaseIntelPlugin implements IntelInfoPlugin, EveryFrameScript {
    protected Boolean important;
    protected Long playerVisibleTimestamp;
    protected boolean ending;
    protected boolean ended;
    protected float endingTimeRemaining;

    @Override
    public void advance(float amount) {
        if (ended) return;
        if (ending) {
            endingTimeRemaining -= Global.getSector().getClock().convertToDays(amount);
            if (endingTimeRemaining <= 0f) endImmediately();
            return;
        }
        advanceImpl(amount);
    }

    protected void advanceImpl(float amount) {
    }

    public void endAfterDelay() {
        endAfterDelay(3f);
    }

    public void endAfterDelay(float days) {
        if (ending || ended) return;
        ending = true;
        endingTimeRemaining = days;
        notifyEnding();
    }

    public void endImmediately() {
        if (ended) return;
        ending = true;
        ended = true;
        notifyEnded();
    }

    protected void notifyEnding() {
    }

    protected void notifyEnded() {
    }

    @Override
    public boolean isEnding() {
        return ending && !ended;
    }

    @Override
    public boolean isEnded() {
        return ended;
    }

    @Override
    public boolean isDone() {
        return ended;
    }

    @Override
    public boolean runWhilePaused() {
        return false;
    }

    @Override
    public boolean shouldRemoveIntel() {
        return ended;
    }

    public Long getPlayerVisibleTimestamp() {
        return playerVisibleTimestamp;
    }

    @Override
    public void reportMadeVisibleToPlayer() {
        if (playerVisibleTimestamp == null) playerVisibleTimestamp = Global.getSector().getClock().getTimestamp();
    }

    @Override
    public void reportRemovedIntel() {
    }

    /** Shows the entry again as a message if the player has it. */
    public void sendUpdateIfPlayerHasIntel(Object listInfoParam, boolean onlyIfImportant) {
        if (onlyIfImportant && !isImportant()) return;
        // This stub posts only the entry's name as a plain message and ignores listInfoParam. The
        // game's version hands the intel itself, with listInfoParam, to the campaign UI's message.
        if (Global.getSector().getIntelManager().hasIntel(this)) {
            Global.getSector().getCampaignUI().addMessage(getName());
        }
    }

    protected void addDays(TooltipMakerAPI info, String after, float days) {
        int whole = Math.round(days);
        info.addPara(whole + (whole == 1 ? " day " : " days ") + after, 0f);
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    public String getIcon() {
        return null;
    }

    @Override
    public Set<String> getIntelTags(SectorMapAPI map) {
        return new LinkedHashSet<>();
    }

    @Override
    public SectorEntityToken getMapLocation(SectorMapAPI map) {
        return null;
    }

    @Override
    public void createIntelInfo(TooltipMakerAPI info, ListInfoMode mode) {
        info.addPara(getName(), 0f);
    }

    @Override
    public boolean hasSmallDescription() {
        return true;
    }

    @Override
    public void createSmallDescription(TooltipMakerAPI info, float width, float height) {
    }

    @Override
    public String getSmallDescriptionTitle() {
        return getName();
    }

    @Override
    public boolean isImportant() {
        return Boolean.TRUE.equals(important);
    }

    @Override
    public void setImportant(Boolean important) {
        this.important = important;
    }

    /** Where the entry sorts in the intel list: by name unless told otherwise. */
    public String getSortString() {
        return getName();
    }

    /** The faction whose colours the entry shows: the player's unless told otherwise. */
    public FactionAPI getFactionForUIColors() {
        return Global.getSector().getPlayerFaction();
    }

    public boolean isHidden() {
        return false;
    }

    @Override
    public String getCommMessageSound() {
        return null;
    }
}
