// Stand-in for the engine API: base of terrain plugins; each advance applies the terrain to the fleets inside it.
package com.fs.starfarer.api.impl.campaign.terrain;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignEngineLayers;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CampaignTerrainPlugin;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.combat.ViewportAPI;
import com.fs.starfarer.api.loading.TerrainSpecAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;

import java.awt.Color;
import java.util.ArrayList;
import java.util.EnumSet;

import org.lwjgl.util.vector.Vector2f;

public class BaseTerrain implements CampaignTerrainPlugin {
    protected SectorEntityToken entity;
    protected String terrainId;
    protected String name;
    protected Object param;

    @Override
    public void init(String terrainId, SectorEntityToken entity, Object param) {
        this.terrainId = terrainId;
        this.entity = entity;
        this.param = param;
    }

    /**
     * Applies the terrain to each fleet inside. Unless it stacks with itself, a fleet inside several
     * terrains of one effect category gets only the one that holds its {@code $terrain_<category>} key.
     */
    @Override
    public void advance(float amount) {
        if (entity == null || entity.getContainingLocation() == null) return;
        float days = Global.getSector().getClock().convertToDays(amount);
        String key = "$terrain_" + getEffectCategory();
        for (CampaignFleetAPI fleet : new ArrayList<>(entity.getContainingLocation().getFleets())) {
            if (!containsEntity(fleet) || isPreventedFromAffecting(fleet)) continue;
            Object holder = fleet.getMemoryWithoutUpdate().get(key);
            if (!stacksWithSelf() && holder != null && holder != this) continue;
            fleet.getMemoryWithoutUpdate().set(key, this, days * 2f);
            applyEffect(fleet, days);
        }
    }

    public void applyEffect(SectorEntityToken entity, float days) {
    }

    @Override
    public boolean containsEntity(SectorEntityToken other) {
        return containsPoint(other.getLocation(), other.getRadius());
    }

    @Override
    public boolean containsPoint(Vector2f point, float radius) {
        return false;
    }

    @Override
    public void render(CampaignEngineLayers layer, ViewportAPI viewport) {
    }

    @Override
    public void renderOnMap(float factor, float alphaMult) {
    }

    @Override
    public void renderOnMapAbove(float factor, float alphaMult) {
    }

    @Override
    public void renderOnMapAbove(float factor, float alphaMult, boolean radarMode) {
    }

    @Override
    public void renderOnRadar(Vector2f radarCenter, float factor, float alphaMult) {
    }

    @Override
    public EnumSet<CampaignEngineLayers> getActiveLayers() {
        return EnumSet.noneOf(CampaignEngineLayers.class);
    }

    @Override
    public EnumSet<CampaignEngineLayers> getActiveAdditiveLayers() {
        return EnumSet.noneOf(CampaignEngineLayers.class);
    }

    @Override
    public float getRenderRange() {
        return 0f;
    }

    @Override
    public boolean hasTooltip() {
        return false;
    }

    @Override
    public boolean isTooltipExpandable() {
        return false;
    }

    @Override
    public float getTooltipWidth() {
        return 350f;
    }

    @Override
    public void createTooltip(TooltipMakerAPI tooltip, boolean expanded) {
        createFirstSection(tooltip, expanded);
    }

    protected void createFirstSection(TooltipMakerAPI tooltip, boolean expanded) {
        tooltip.addPara(getTerrainName(), 0f);
    }

    @Override
    public String getTerrainName() {
        return name != null ? name : getSpec() != null ? getSpec().getName() : terrainId;
    }

    @Override
    public void setTerrainName(String terrainName) {
        this.name = terrainName;
    }

    @Override
    public String getNameForTooltip() {
        return getTerrainName();
    }

    @Override
    public String getNameAOrAn() {
        String n = getTerrainName();
        return n != null && !n.isEmpty() && "aeiouAEIOU".indexOf(n.charAt(0)) >= 0 ? "an" : "a";
    }

    @Override
    public Color getNameColor() {
        return Color.WHITE;
    }

    @Override
    public String getIconSpriteName() {
        return null;
    }

    @Override
    public String getTerrainId() {
        return terrainId;
    }

    @Override
    public void setTerrainId(String id) {
        this.terrainId = id;
    }

    @Override
    public String getModId() {
        return "terrain_" + terrainId;
    }

    @Override
    public SectorEntityToken getEntity() {
        return entity;
    }

    @Override
    public void setEntity(SectorEntityToken entity) {
        this.entity = entity;
    }

    @Override
    public SectorEntityToken getRelatedEntity() {
        return null;
    }

    @Override
    public Object getParam() {
        return param;
    }

    @Override
    public void setParam(Object param) {
        this.param = param;
    }

    @Override
    public String getEffectCategory() {
        return terrainId;
    }

    @Override
    public boolean stacksWithSelf() {
        return false;
    }

    @Override
    public boolean hasAIFlag(Object flag) {
        return false;
    }

    @Override
    public boolean hasAIFlag(Object flag, CampaignFleetAPI fleet) {
        return hasAIFlag(flag);
    }

    @Override
    public float getMinEffectRadius(Vector2f locFrom) {
        return 0f;
    }

    @Override
    public float getMaxEffectRadius(Vector2f locFrom) {
        return 0f;
    }

    @Override
    public float getOptimalEffectRadius(Vector2f locFrom) {
        return 0f;
    }

    @Override
    public boolean hasMapIcon() {
        return false;
    }

    @Override
    public TerrainSpecAPI getSpec() {
        return standin.SettingsImpl.get().getTerrainSpec(terrainId);
    }

    @Override
    public boolean canPlayerHoldStationIn() {
        return true;
    }

    @Override
    public boolean isPreventedFromAffecting(SectorEntityToken entity) {
        return false;
    }
}
