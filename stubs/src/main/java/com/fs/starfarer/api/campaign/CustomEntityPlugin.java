// Stand-in for the engine API: the behaviour of a custom entity.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.combat.ViewportAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;

public interface CustomEntityPlugin {
    void init(SectorEntityToken entity, Object params);

    void advance(float amount);

    void render(CampaignEngineLayers layer, ViewportAPI viewport);

    float getRenderRange();

    void appendToCampaignTooltip(TooltipMakerAPI tooltip, SectorEntityToken.VisibilityLevel level);
}
