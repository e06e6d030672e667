/*
 * Draws a ring of debris sprites that slowly orbit an entity's centre between an inner and an
 * outer radius, using the same 4x4 sheets and glow look as the debris entity plugin, and reports
 * that ring as the terrain's effect area. init reads optional Params, seeds a generator from the
 * entity id, derives both radii, loads the sheets and then spawns pieces. advance moves each piece
 * along its orbit and its own spin, and render draws a base pass and an optional additive glow
 * pass on one layer. The tooltip reads a custom description entry, and containsPoint tests overlap
 * with the ring.
 */
package org.mirinor.eidolon;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignEngineLayers;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.combat.ViewportAPI;
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.api.impl.campaign.terrain.BaseTerrain;
import com.fs.starfarer.api.loading.Description;
import com.fs.starfarer.api.ui.TooltipMakerAPI;

import java.awt.Color;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;

import org.lwjgl.util.vector.Vector2f;

/**
 * Eidolon-exclusive "infested debris belt" terrain.
 * Renders the debris pieces sheet + glow sheet as a rotating belt.
 */
public class WHEidolonDebrisFieldTerrainPlugin extends BaseTerrain {

    /** Config passed as the terrain init param (optional). */
    public static class Params {
        /**
         * init raises this to at least 200.
         */
        public float outerRadius = 900f;
        /**
         * init clamps this to 0.10..0.80; the inner radius is outer times this value, but at least
         * 80.
         */
        public float innerMult = 0.55f;

        // Piece count multiplier
        public float pieceMult = 1.10f;

        /**
         * Used trimmed as the terrain name; null or blank falls back to the same default.
         */
        public String name = "Eidolon Remnants";

        /** Optional custom campaign description id (custom type). */
        public String descId = "wh_eidolon_debris_field";
    }

    // ===================== SPRITES =====================
    private static final String BASE_CATEGORY = "terrain";
    private static final String BASE_KEY = "wh_eidolon_debris_sheet";

    private static final String GLOW_CATEGORY = "terrain";
    private static final String GLOW_KEY = "wh_eidolon_debris_glow_sheet";

    // 4x4 grid, 16 pieces in the sheet
    private static final int GRID_COLS = 4;
    private static final int GRID_ROWS = 4;

    private static final float MARGIN_X = 0f;
    private static final float MARGIN_Y = 0f;

    // ===================== LOOK =====================
    private static final float MIN_SIZE = 14f;
    private static final float MAX_SIZE = 34f;

    /**
     * Orbit speed along the ring in degrees per second; the sign sets the direction of travel.
     */
    private static final float OMEGA_MIN = -2.0f; // deg/sec
    private static final float OMEGA_MAX =  2.0f;

    // Glow: visible but secondary
    private static final float GLOW_ALPHA = 0.85f;
    private static final Color GLOW_TINT = new Color(200, 170, 255, 255);

    private static final boolean ENABLE_GLOW_FLICKER = true;
    private static final float FLICKER_AMP = 0.35f;
    private static final float FLICKER_FREQ_MIN = 0.6f; // Hz
    private static final float FLICKER_FREQ_MAX = 1.8f; // Hz
    private static final float FLICKER_NOISE = 0.10f;

    // ===================== PERF =====================
    private static final float RENDER_RANGE_PAD = 900f;

    /**
     * A piece in polar form: r and angDeg place it on the ring, omegaDeg advances angDeg, and
     * rotDeg and rotSpeed spin the sprite itself.
     */
    private static class Piece {
        float r;
        float angDeg;
        float omegaDeg;
        float size;
        float rotDeg;
        float rotSpeed;

        int frame;
        float flickerPhase;
        float flickerOmega;
    }

    private transient SpriteAPI baseSheet;
    private transient SpriteAPI glowSheet;

    private float texW, texH;
    private float cellW, cellH;

    private final List<Piece> pieces = new ArrayList<>();
    /**
     * Defaults apply only until init reads the real parameter.
     */
    private Params params = new Params();

    /**
     * Placeholder radii that init replaces.
     */
    private float outer = 900f;
    private float inner = 450f;

    private Random rng;

    @Override
    public void init(String terrainId, SectorEntityToken entity, Object param) {
        super.init(terrainId, entity, param);

        params = (param instanceof Params) ? (Params) param : new Params();

        // The same entity id gives the same seed, hence the same sequence of draws and the same
        // layout for the same params and sheets. A null entity or id contributes 0 in place of the
        // hash.
        long seed = 0x5A17B00BL ^ (entity != null && entity.getId() != null ? entity.getId().hashCode() : 0);
        rng = new Random(seed);

        outer = Math.max(200f, params.outerRadius);

        // For example, outer 900 with the default 0.55 gives an inner radius of 495, and outer 200
        // with a multiplier of 0.10 gives 20, raised to 80.
        float innerMult = clamp(params.innerMult, 0.10f, 0.80f);
        inner = Math.max(80f, outer * innerMult);
        if (inner > outer - 40f) inner = outer - 40f;

        if (params.name != null && params.name.trim().length() > 0) setTerrainName(params.name.trim());
        else setTerrainName("Eidolon Remnants");

        // Must run before spawnPieces, which spawns nothing without a base sheet.
        readResolve();
        spawnPieces();
    }

    /**
     * Looks up both sheets again and derives the cell size from the base sheet. The sprite fields
     * are transient and not stored, so they are reloaded here.
     */
    private Object readResolve() {
        baseSheet = getSpriteSafe(BASE_CATEGORY, BASE_KEY);
        glowSheet = getSpriteSafe(GLOW_CATEGORY, GLOW_KEY); // optional

        if (baseSheet != null) {
            texW = baseSheet.getTextureWidth();
            texH = baseSheet.getTextureHeight();
            cellW = (texW - MARGIN_X) / GRID_COLS;
            cellH = (texH - MARGIN_Y) / GRID_ROWS;
        }

        return this;
    }

    /**
     * Any exception or error from the lookup becomes null, which callers treat as a missing layer.
     */
    private SpriteAPI getSpriteSafe(String cat, String key) {
        try {
            return Global.getSettings().getSprite(cat, key);
        } catch (Throwable t) {
            return null;
        }
    }

    private void spawnPieces() {
        pieces.clear();
        // Without a base sheet the ring has no pieces, and advance and render also return early.
        if (baseSheet == null) return;

        float pieceMult = clamp(params.pieceMult, 0.25f, 3.00f);

        // Density scales with outer radius
        int baseCount = (int) (outer * 0.22f);
        // Outer 900 gives a base count of 198; times 1.10 that is 217.8, truncated to 217, which
        // lies within 80..240. Outer 2000 gives 440, times 1.10 is 484, capped to 240.
        int count = (int)(baseCount * pieceMult);
        if (count < 80) count = 80;
        if (count > 240) count = 240;

        float outer2 = outer * outer;
        float inner2 = inner * inner;

        for (int i = 0; i < count; i++) {
            Piece p = new Piece();

            // Uniform distribution over the annulus area
            float u = rng.nextFloat();
            // Taking the square root of a uniform value between inner² and outer² spreads pieces
            // evenly per area. With radii 495 and 900, u=0.5 gives about 726.3, where a linear
            // blend would give 697.5.
            p.r = (float) Math.sqrt(u * (outer2 - inner2) + inner2);

            p.angDeg = rng.nextFloat() * 360f;
            p.omegaDeg = OMEGA_MIN + rng.nextFloat() * (OMEGA_MAX - OMEGA_MIN);

            p.size = MIN_SIZE + rng.nextFloat() * (MAX_SIZE - MIN_SIZE);

            p.rotDeg = rng.nextFloat() * 360f;
            // Sprite spin of -20..20 degrees per second, independent of the orbit speed.
            p.rotSpeed = -20f + rng.nextFloat() * 40f;

            p.frame = rng.nextInt(GRID_COLS * GRID_ROWS);

            float freqHz = FLICKER_FREQ_MIN + rng.nextFloat() * (FLICKER_FREQ_MAX - FLICKER_FREQ_MIN);
            p.flickerOmega = (float) (Math.PI * 2.0 * freqHz);
            p.flickerPhase = rng.nextFloat() * (float) (Math.PI * 2.0);

            pieces.add(p);
        }
    }

    @Override
    public EnumSet<CampaignEngineLayers> getActiveLayers() {
        // Render is requested only for this single layer.
        return EnumSet.of(CampaignEngineLayers.TERRAIN_7A);
    }

    @Override
    public float getRenderRange() {
        // Padding keeps the ring drawn while its outer pieces may still be visible.
        return outer + RENDER_RANGE_PAD;
    }

    @Override
    public void advance(float amount) {
        // A zero or negative step leaves every piece where it is.
        if (amount <= 0) return;
        if (baseSheet == null) return;

        for (Piece p : pieces) {
            p.angDeg += p.omegaDeg * amount;
            // A single correction per frame keeps the angle within 0..360 for steps smaller than a
            // full turn.
            if (p.angDeg > 360f) p.angDeg -= 360f;
            if (p.angDeg < 0f) p.angDeg += 360f;

            p.rotDeg += p.rotSpeed * amount;

            if (ENABLE_GLOW_FLICKER) {
                p.flickerPhase += p.flickerOmega * amount;
                // Subtracts one full turn, which keeps the phase bounded for steps under 2π.
                if (p.flickerPhase > Math.PI * 2.0) p.flickerPhase -= (float)(Math.PI * 2.0);
            }
        }
    }

    @Override
    public void render(CampaignEngineLayers layer, ViewportAPI viewport) {
        if (baseSheet == null || entity == null) return;

        float cx = entity.getLocation().x;
        float cy = entity.getLocation().y;

        // Base pass
        renderPieces(baseSheet, cx, cy, false);

        // Glow pass (additive)
        if (glowSheet != null) {
            // Runs after the base pass, so glow is added over every base piece.
            renderPieces(glowSheet, cx, cy, true);
        }
    }

    /**
     * Converts each piece from polar to world position on every call, so orbit motion needs no
     * stored x or y. Cell sizes come from this class's own readResolve.
     */
    private void renderPieces(SpriteAPI sheet, float centerX, float centerY, boolean glow) {
        for (Piece p : pieces) {
            float alpha = glow ? computeGlowAlpha(p) : 1f;

            double rad = Math.toRadians(p.angDeg);
            float x = (float)(Math.cos(rad) * p.r);
            float y = (float)(Math.sin(rad) * p.r);

            // Uses the entity plugin's renderFrame, which resets every sprite property for each
            // piece.
            WHEidolonDebrisEntityPlugin.renderFrame(
                    sheet, cellW, cellH, p.frame,
                    centerX + x, centerY + y,
                    p.size, p.rotDeg,
                    alpha,
                    glow ? GLOW_TINT : Color.white,
                    glow
            );
        }
    }

    // ===================== TOOLTIP =====================
    @Override public boolean hasTooltip() { return true; }

    /**
     * Fills the tooltip from a custom description entry; a null or blank id leaves the section
     * empty.
     */
    @Override
    protected void createFirstSection(TooltipMakerAPI tooltip, boolean expanded) {

        // Pull the custom description from descriptions.csv (Description.Type.CUSTOM)
        if (params.descId == null || params.descId.trim().isEmpty()) return;

        Description d;
        try {
            // A failed lookup ends the section with no text.
            d = Global.getSettings().getDescription(params.descId.trim(), Description.Type.CUSTOM);
        } catch (Throwable t) {
            return;
        }

        // The first paragraph is set off by 10, and later ones by 5.
        float pad = 10f;
        float small = 5f;

        // text1 first paragraph is returned separately
        String first = d.getText1FirstPara();
        if (first != null && first.trim().length() > 0) {
            tooltip.addPara(first.trim(), pad);
        }

        // text2/3/4/5 are lists; render them all
        for (String p : d.getText2Paras()) if (p != null && p.trim().length() > 0) tooltip.addPara(p.trim(), small);
        for (String p : d.getText3Paras()) if (p != null && p.trim().length() > 0) tooltip.addPara(p.trim(), small);
        for (String p : d.getText4Paras()) if (p != null && p.trim().length() > 0) tooltip.addPara(p.trim(), small);
        for (String p : d.getText5Paras()) if (p != null && p.trim().length() > 0) tooltip.addPara(p.trim(), small);
    }

    // ===================== EFFECT AREA =====================
    @Override
    public String getEffectCategory() {
        return "ringsystem-like";
    }

    /**
     * The ring bounds serve as effect radii for every query location.
     */
    @Override public float getMaxEffectRadius(Vector2f locFrom) { return outer; }
    @Override public float getMinEffectRadius(Vector2f locFrom) { return inner; }

    /**
     * Reports whether a circle of the given radius overlaps the ring. With radii 495 and 900, a
     * circle at distance 1000 with radius 50 misses (950 > 900), one at 450 reaches 500 and hits,
     * and one at 440 reaches only 490 and misses.
     */
    @Override
    public boolean containsPoint(Vector2f point, float radius) {
        if (entity == null || point == null) return false;

        float dx = point.x - entity.getLocation().x;
        float dy = point.y - entity.getLocation().y;
        float dist = (float) Math.sqrt(dx * dx + dy * dy);

        if (dist - radius > outer) return false;
        if (dist + radius < inner) return false;

        return true;
    }

    /**
     * Same formula as the debris entity plugin, but the jitter draws from this seeded generator,
     * so every render takes values from the sequence that built the layout.
     */
    private float computeGlowAlpha(Piece p) {
        if (!ENABLE_GLOW_FLICKER) return GLOW_ALPHA;
        float s = (float) Math.sin(p.flickerPhase);
        float flicker = 1f + FLICKER_AMP * s;
        float jitter = (rng.nextFloat() - 0.5f) * 2f * FLICKER_NOISE;
        float out = GLOW_ALPHA * clamp01(flicker + jitter);
        return clamp01(out);
    }

    private float clamp01(float v) { return (v < 0f) ? 0f : (v > 1f) ? 1f : v; }

    /**
     * Bounds the Params values read in init and spawnPieces.
     */
    private float clamp(float v, float min, float max) {
        if (v < min) return min;
        if (v > max) return max;
        return v;
    }
}
