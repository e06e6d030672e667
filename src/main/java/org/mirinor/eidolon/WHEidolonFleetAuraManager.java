package org.mirinor.eidolon;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.SectorAPI;

/**
 * Attaches the Eidolon aura script to fleets in the current location.
 *
 * Fleets flagged with the aura memory key or belonging to the Eidolon faction
 * get one WHEidolonFleetAuraFX script each; fleets that already have one are skipped.
 */
public class WHEidolonFleetAuraManager implements EveryFrameScript {

    /**
     * Never finishes, so it rescans for the whole session.
     */
    @Override
    public boolean isDone() {
        return false;
    }

    @Override
    public boolean runWhilePaused() {
        return false;
    }

    @Override
    public void advance(float amountDays) {
        SectorAPI sector = Global.getSector();
        if (sector == null) return;

        LocationAPI location = sector.getCurrentLocation();
        if (location == null) return;

        // Every fleet in the current location is checked each frame. The class check stops a
        // second aura script being attached to the same fleet.
        for (CampaignFleetAPI fleet : location.getFleets()) {
            if (!shouldHaveAura(fleet)) continue;
            if (fleet.hasScriptOfClass(WHEidolonFleetAuraFX.class)) continue;
            fleet.addScript(new WHEidolonFleetAuraFX(fleet));
        }
    }

    private boolean shouldHaveAura(CampaignFleetAPI fleet) {
        // A fleet with no faction never gets an aura, even when the memory flag is set.
        if (fleet == null || fleet.getFaction() == null) return false;
        return fleet.getMemoryWithoutUpdate().getBoolean(
                WHEidolonIds.AURA_FLAG)
                || WHEidolonIds.FACTION_ID.equals(
                        fleet.getFaction().getId());
    }
}
