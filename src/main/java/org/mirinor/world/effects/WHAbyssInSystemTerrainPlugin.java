/*
 * A terrain type covering a circle of params.radius around its entity. While fleets are inside, it
 * applies short-lived multipliers to their max burn, sensor range and detected range. init takes a
 * Params object holding the radius and multipliers, and every other method does nothing or returns
 * a neutral value when it is null. containsPoint and render both measure distance to the entity's
 * location. render dims the whole viewport with an opacity that is full in the interior and fades
 * over the outer rim. The tooltip reports each multiplier as a signed percentage.
 */
package org.mirinor.world.effects;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignEngineLayers;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.combat.ViewportAPI;
import com.fs.starfarer.api.fleet.MutableFleetStatsAPI;
import com.fs.starfarer.api.impl.campaign.terrain.BaseTerrain;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;
import java.util.EnumSet;

import org.lwjgl.opengl.GL11;
import org.lwjgl.util.vector.Vector2f;
import org.mirinor.util.WHText;

/**
 * Localized in-system representation of the "Darkstar Abyss".
 *
 * Effects:
 *  - Reduce engine max burn by ~30% (0.7x)
 *  - Reduce sensor range by ~25% (x0.75)  [applies when entered by fleet]
 *  - Reduce detected range by ~35% (x0.65)
 *  - Darken the screen (edge fade) while the player fleet is inside its area
 */
public class WHAbyssInSystemTerrainPlugin extends BaseTerrain {

    public static final String TERRAIN_ID = "wh_system_abyss";

    /**
     * Handed to init as its param; the defaults give the multipliers described above.
     */
    public static class Params {
        public float radius;         // outer radius
        public String name;
        public float speedMult = 0.70f;
        public float sensorRangeMult = 0.75f;
        public float detectedRangeMult = 0.65f;
        public float maxOverlayAlpha = 0.8f;
        /**
         * This is the fraction of the radius that forms the fading rim: with radius 4000 the fade
         * starts at 3000.
         */
        public float falloffFrac = 0.25f;

        public Params(float radius, String name) {
            this.radius = radius;
            this.name = name;
        }
    }

    private Params params;

    @Override
    public void init(String terrainId, SectorEntityToken entity, Object param) {
        super.init(terrainId, entity, param);
        this.params = (Params) param;
        // Falls back to the localized default name when there are no params or no name.
        this.name = (params != null && params.name != null) ? params.name : WHText.get("abyss.system.default_name");
    }

    @Override
    public String getEffectCategory() {
        return "darkstar_abyss";
    }

    @Override
    public boolean containsPoint(Vector2f point, float radius) {
        if (params == null || entity == null) return false;
        float dist = Misc.getDistance(point, entity.getLocation());
        // The caller's radius is added, so an object that only overlaps the edge counts as inside.
        return dist <= params.radius + radius;
    }

    @Override
    public float getRenderRange() {
        // Rendering stays active 2000 units beyond the area's radius.
        return params != null ? params.radius + 2000f : 0f;
    }

    @Override
    public void applyEffect(SectorEntityToken affected, float days) {
        if (!(affected instanceof CampaignFleetAPI) || params == null) return;
        CampaignFleetAPI fleet = (CampaignFleetAPI) affected;
        MutableFleetStatsAPI stats = fleet.getStats();

        // Each modifier has a fixed id (getModId plus a suffix) and a duration of 0.1 days, so it
        // lapses soon after the fleet stops being affected.
        stats.addTemporaryModMult(0.1f, getModId() + "_burn",
                name, params.speedMult, stats.getFleetwideMaxBurnMod());

        stats.addTemporaryModMult(0.1f, getModId() + "_sensorRange",
                name, params.sensorRangeMult, stats.getSensorRangeMod());

        // Scale the range at which the fleet can be detected
        stats.addTemporaryModMult(0.1f, getModId() + "_detectedRange",
                name, params.detectedRangeMult, stats.getDetectedRangeMod());
    }

    @Override
    public EnumSet<com.fs.starfarer.api.campaign.CampaignEngineLayers> getActiveLayers() {
        return EnumSet.of(com.fs.starfarer.api.campaign.CampaignEngineLayers.ABOVE);
    }

    @Override
    public void render(com.fs.starfarer.api.campaign.CampaignEngineLayers layer, ViewportAPI viewport) {
        // Only the ABOVE layer is drawn, which matches getActiveLayers.
        if (layer != CampaignEngineLayers.ABOVE || params == null) return;

        SectorAPI sector = Global.getSector();
        if (sector == null) return;
        CampaignFleetAPI player = sector.getPlayerFleet();
        if (player == null) return;

        Vector2f p = player.getLocation();
        Vector2f c = entity.getLocation();
        float dist = Misc.getDistance(p, c);
        float r = params.radius;

        // The darkening depends on the player fleet's distance from the centre, not on what the
        // camera shows.
        if (dist > r) return;

        // Worked example: r 4000 and falloff 0.25 give rimStart 3000, and at distance 3500 t is
        // 0.5, so alpha is 0.8 × 0.75 = 0.6; it reaches 0 at the edge. Math.max keeps the divisor
        // at least 1.
        float rimStart = r * (1f - params.falloffFrac);
        float alpha = params.maxOverlayAlpha;
        if (dist > rimStart) {
            float t = (dist - rimStart) / Math.max(1f, (r - rimStart)); // 0..1
            alpha = params.maxOverlayAlpha * (1f - t * t); // quadratic fade
        }

        float x = viewport.getLLX();
        float y = viewport.getLLY();
        float w = viewport.getVisibleWidth();
        float h = viewport.getVisibleHeight();

        // Pushing and popping all attributes restores the GL state that the engine expects;
        // texturing is off so the quad is a flat colour.
        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        // clamp01 guards against params whose alpha falls outside [0, 1].
        GL11.glColor4f(0f, 0f, 0f, clamp01(alpha));

        GL11.glBegin(GL11.GL_QUADS);
        GL11.glVertex2f(x, y);
        GL11.glVertex2f(x + w, y);
        GL11.glVertex2f(x + w, y + h);
        GL11.glVertex2f(x, y + h);
        GL11.glEnd();

        GL11.glDisable(GL11.GL_BLEND);
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        GL11.glPopAttrib();
    }

    @Override
    public boolean hasTooltip() {
        return true;
    }

    @Override
    public void createTooltip(TooltipMakerAPI tooltip, boolean expanded) {
        Color hl = Misc.getHighlightColor();

        tooltip.addTitle(name);
        tooltip.addPara(WHText.get("abyss.system.tooltip.desc"), 10f);
        if (params != null) {
            // Multipliers are shown as signed changes: 0.7 becomes -30%, 0.75 becomes -25% and
            // 0.65 becomes -35%.
            String burn = Misc.getRoundedValue((params.speedMult - 1f) * 100f) + "%";
            String sensor = Misc.getRoundedValue((params.sensorRangeMult - 1f) * 100f) + "%";
            String detected = Misc.getRoundedValue((params.detectedRangeMult - 1f) * 100f) + "%";
            tooltip.addPara(WHText.get("abyss.system.tooltip.max_burn"), 3f, hl, burn);
            tooltip.addPara(WHText.get("abyss.system.tooltip.sensor_range"), 3f, hl, sensor);
            tooltip.addPara(WHText.get("abyss.system.tooltip.detected_range"), 3f, hl, detected);
        }
    }

    @Override
    public float getTooltipWidth() {
        return 360f;
    }

    @Override
    public boolean isTooltipExpandable() {
        return false;
    }

    /**
     * Limits a value to [0, 1] for use as GL alpha.
     */
    private static float clamp01(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }
}
