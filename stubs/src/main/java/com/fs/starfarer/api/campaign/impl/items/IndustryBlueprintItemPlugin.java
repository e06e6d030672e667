// Stand-in for the engine API: the blueprint of an industry, which its data names; used, it teaches the
// player's faction to build it. Drawn by the engine.
package com.fs.starfarer.api.campaign.impl.items;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CargoStackAPI;
import com.fs.starfarer.api.campaign.FactionAPI;

import org.json.JSONObject;

import standin.SettingsImpl;

public class IndustryBlueprintItemPlugin extends BaseSpecialItemPlugin {
    protected String industryId;

    @Override
    public void init(CargoStackAPI stack) {
        super.init(stack);
        industryId = stack.getSpecialDataIfSpecial().getData();
    }

    /** Offered while the player's faction does not know the industry. */
    @Override
    public boolean hasRightClickAction() {
        return industryId != null && !Global.getSector().getPlayerFaction().knowsIndustry(industryId);
    }

    @Override
    public void performRightClickAction() {
        FactionAPI player = Global.getSector().getPlayerFaction();
        player.addKnownIndustry(industryId);
        JSONObject row = SettingsImpl.get().specRow("data/campaign/industries.csv", industryId);
        Global.getSector().getCampaignUI().addMessage("Acquired the blueprint: "
                + (row == null ? industryId : row.optString("name", industryId)));
    }

    @Override
    public boolean shouldRemoveOnRightClickAction() {
        return true;
    }
}
