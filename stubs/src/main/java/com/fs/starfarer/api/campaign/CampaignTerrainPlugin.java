// Stand-in for the engine API: the behaviour of a terrain.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.combat.ViewportAPI;
import com.fs.starfarer.api.loading.TerrainSpecAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;

import java.awt.Color;
import java.util.EnumSet;

import org.lwjgl.util.vector.Vector2f;

public interface CampaignTerrainPlugin {
    void init(String terrainId, SectorEntityToken entity, Object param);

    void advance(float amount);

    void render(CampaignEngineLayers layer, ViewportAPI viewport);

    void renderOnMap(float factor, float alphaMult);

    void renderOnMapAbove(float factor, float alphaMult);

    void renderOnMapAbove(float factor, float alphaMult, boolean radarMode);

    void renderOnRadar(Vector2f radarCenter, float factor, float alphaMult);

    EnumSet<CampaignEngineLayers> getActiveLayers();

    EnumSet<CampaignEngineLayers> getActiveAdditiveLayers();

    float getRenderRange();

    boolean hasTooltip();

    boolean isTooltipExpandable();

    float getTooltipWidth();

    void createTooltip(TooltipMakerAPI tooltip, boolean expanded);

    String getTerrainName();

    void setTerrainName(String terrainName);

    String getNameForTooltip();

    String getNameAOrAn();

    Color getNameColor();

    String getIconSpriteName();

    String getTerrainId();

    void setTerrainId(String id);

    String getModId();

    SectorEntityToken getEntity();

    void setEntity(SectorEntityToken entity);

    SectorEntityToken getRelatedEntity();

    Object getParam();

    void setParam(Object param);

    boolean containsEntity(SectorEntityToken entity);

    boolean containsPoint(Vector2f point, float radius);

    String getEffectCategory();

    boolean stacksWithSelf();

    boolean hasAIFlag(Object flag);

    boolean hasAIFlag(Object flag, CampaignFleetAPI fleet);

    float getMinEffectRadius(Vector2f locFrom);

    float getMaxEffectRadius(Vector2f locFrom);

    float getOptimalEffectRadius(Vector2f locFrom);

    boolean hasMapIcon();

    TerrainSpecAPI getSpec();

    boolean canPlayerHoldStationIn();

    boolean isPreventedFromAffecting(SectorEntityToken entity);
}
