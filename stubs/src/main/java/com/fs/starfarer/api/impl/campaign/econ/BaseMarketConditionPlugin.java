// Stand-in for the engine API: the base of a market condition, named and drawn by its row of
// market_conditions.csv.
package com.fs.starfarer.api.impl.campaign.econ;

import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.econ.MarketConditionAPI;
import com.fs.starfarer.api.campaign.econ.MarketConditionPlugin;
import com.fs.starfarer.api.ui.TooltipMakerAPI;

import org.json.JSONObject;

import standin.SettingsImpl;

public class BaseMarketConditionPlugin implements MarketConditionPlugin {
    protected MarketAPI market;
    protected MarketConditionAPI condition;

    @Override
    public void init(MarketAPI market, MarketConditionAPI condition) {
        this.market = market;
        this.condition = condition;
    }

    @Override
    public void apply(String id) {
    }

    @Override
    public void unapply(String id) {
    }

    private JSONObject spec() {
        return SettingsImpl.get().specRow("data/campaign/market_conditions.csv", condition.getId());
    }

    @Override
    public String getName() {
        return spec().optString("name", condition.getId());
    }

    @Override
    public String getIconName() {
        return spec().optString("icon");
    }

    @Override
    public boolean hasCustomTooltip() {
        return false;
    }

    @Override
    public void createTooltipAfterDescription(TooltipMakerAPI tooltip, boolean expanded) {
    }
}
