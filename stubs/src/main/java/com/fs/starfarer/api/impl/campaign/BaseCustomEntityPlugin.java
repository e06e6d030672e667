// Stand-in for the engine API: a custom entity plugin that does nothing unless overridden.
package com.fs.starfarer.api.impl.campaign;

import com.fs.starfarer.api.campaign.CampaignEngineLayers;
import com.fs.starfarer.api.campaign.CustomEntityPlugin;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.combat.ViewportAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;

import java.util.EnumSet;

public class BaseCustomEntityPlugin implements CustomEntityPlugin {
    protected SectorEntityToken entity;

    @Override
    public void init(SectorEntityToken entity, Object params) {
        this.entity = entity;
    }

    @Override
    public void advance(float amount) {
    }

    @Override
    public void render(CampaignEngineLayers layer, ViewportAPI viewport) {
    }

    /** The layers it draws on besides its spec's: none, as it draws nothing. */
    public EnumSet<CampaignEngineLayers> getActiveLayers() {
        return EnumSet.noneOf(CampaignEngineLayers.class);
    }

    @Override
    public float getRenderRange() {
        return entity == null ? 0f : entity.getRadius() + 100f;
    }

    @Override
    public void appendToCampaignTooltip(TooltipMakerAPI tooltip, SectorEntityToken.VisibilityLevel level) {
    }
}
