// Stand-in for the engine API: an industry of a market, from its row of industries.csv (name, build
// time in days, image). Its effects are on the market while it stands; it works once it is built.
package com.fs.starfarer.api.impl.campaign.econ.impl;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.econ.Industry;
import com.fs.starfarer.api.campaign.econ.InstallableIndustryItemPlugin;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import standin.SettingsImpl;

public class BaseIndustry implements Industry {
    protected String id;
    protected MarketAPI market;
    private JSONObject spec;
    private boolean building;
    private long buildStart;

    public void init(String id, MarketAPI market) {
        this.id = id;
        this.market = market;
        spec = SettingsImpl.get().specRow("data/campaign/industries.csv", id);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public MarketAPI getMarket() {
        return market;
    }

    public String getCurrentName() {
        return spec.optString("name", id);
    }

    @Override
    public void apply() {
        apply(true);
    }

    /** Income, upkeep, supply and demand are the engine's economy, which the stand-in leaves out. */
    public void apply(boolean withIncomeAndUpkeep) {
    }

    @Override
    public void unapply() {
    }

    @Override
    public void reapply() {
        unapply();
        apply();
    }

    /** As the colony screen starts it: not working until its build time has passed. */
    public void startBuilding() {
        building = true;
        buildStart = Global.getSector().getClock().getTimestamp();
        reapply();
    }

    public float getBuildDaysLeft() {
        if (!building) return 0f;
        float built = Global.getSector().getClock().getElapsedDaysSince(buildStart);
        return Math.max(0f, (float) spec.optDouble("build time", 0) - built);
    }

    public void advance(float amount) {
        if (!building || getBuildDaysLeft() > 0f) return;
        building = false;
        reapply();
        Global.getSector().getCampaignUI().addMessage(getCurrentName() + " completed at " + market.getName());
    }

    @Override
    public boolean isFunctional() {
        return !building;
    }

    public String getCurrentImage() {
        return spec.optString("image");
    }

    /** The colony screen's tooltip: name, then what the industry adds after its description. */
    public void createTooltip(IndustryTooltipMode mode, TooltipMakerAPI tooltip, boolean expanded) {
        tooltip.addTitle(getCurrentName());
        addRightAfterDescriptionSection(tooltip, mode);
    }

    protected void addRightAfterDescriptionSection(TooltipMakerAPI tooltip, IndustryTooltipMode mode) {
    }

    @Override
    public boolean isAvailableToBuild() {
        return true;
    }

    @Override
    public boolean showWhenUnavailable() {
        return true;
    }

    @Override
    public String getUnavailableReason() {
        return "Can not be built here";
    }

    @Override
    public List<InstallableIndustryItemPlugin> getInstallableItems() {
        return new ArrayList<>();
    }
}
