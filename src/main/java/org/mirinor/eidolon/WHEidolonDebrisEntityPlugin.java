/*
 * Draws a cloud of small debris sprites around a campaign entity, each cut from one cell of a 4x4
 * sprite sheet, with an optional additive glow sheet drawn over the same cells. init loads the
 * sheets through readResolve and then scatters pieces through spawnPieces. advance drifts, spins
 * and flickers each piece, and render draws the base pass and then the glow pass. A missing base
 * sheet stops both motion and drawing, while a missing glow sheet only skips the glow pass. The
 * static renderFrame is also used by the debris belt terrain plugin.
 */
package org.mirinor.eidolon;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignEngineLayers;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.combat.ViewportAPI;
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.api.impl.campaign.BaseCustomEntityPlugin;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Eidolon-exclusive debris field renderer that supports:
 *  - base sprite (16 pieces in 4x4 grid)
 *  - optional glow sprite (same 4x4 grid, additive)
 *  - tint + subtle flicker for the glow layer
 *
 * Everything is safe to leave missing: if glow is missing, we just skip it.
 */
public class WHEidolonDebrisEntityPlugin extends BaseCustomEntityPlugin {

    // --- Sprite sheets (category "terrain").
    private static final String BASE_CATEGORY = "terrain";
    private static final String BASE_KEY = "wh_eidolon_debris_sheet";

    private static final String GLOW_CATEGORY = "terrain";
    private static final String GLOW_KEY = "wh_eidolon_debris_glow_sheet";

    // 4x4 grid, 16 pieces
    private static final int GRID_COLS = 4;
    private static final int GRID_ROWS = 4;

    // If your sheet has spacing/padding, set these to the pixel gap between cells (usually 0 for packed sheets).
    private static final float MARGIN_X = 0f;
    private static final float MARGIN_Y = 0f;

    // --- Layout / feel knobs.
    private static final int MIN_PIECES = 12;
    /**
     * Bounds on the piece count that spawnPieces derives from the entity radius.
     */
    private static final int MAX_PIECES = 56;

    private static final float MIN_SIZE = 12f;
    private static final float MAX_SIZE = 24f;

    /**
     * Speed in units per second of advance time; every piece drifts at exactly this speed, and
     * only its direction is random.
     */
    private static final float DRIFT_SPEED = 6f;
    private static final float ROT_SPEED_MIN = -18f;
    private static final float ROT_SPEED_MAX = 18f;

    private static final float RENDER_RANGE_PAD = 500f;

    // Glow look
    private static final float GLOW_ALPHA = 0.85f;
    private static final Color GLOW_TINT = new Color(200, 170, 255, 255); // soft violet

    // Glow flicker (very subtle)
    private static final boolean ENABLE_GLOW_FLICKER = true;
    /**
     * With the ±0.10 noise, the glow multiplier spans 0.55 to 1.45 before clamping, so the glow
     * alpha ends up between about 0.47 and 0.85.
     */
    private static final float FLICKER_AMP = 0.35f; // +/- 35%
    private static final float FLICKER_FREQ_MIN = 0.6f; // Hz
    private static final float FLICKER_FREQ_MAX = 1.8f; // Hz
    private static final float FLICKER_NOISE = 0.10f;   // extra jitter

    /**
     * One debris piece. x and y are offsets from the entity location, vx, vy and rotSpeed are
     * per-second rates, flickerPhase is in radians and flickerOmega is in radians per second.
     */
    private static class Piece {
        // Entity-local position (debris token centered at 0,0)
        float x, y;
        float size;
        float angle;
        float rotSpeed;
        float vx, vy;
        int frame;

        float flickerPhase;
        float flickerOmega;
    }

    /**
     * These are transient, so they are not stored with the plugin and readResolve looks them up
     * again.
     */
    private transient SpriteAPI baseSheet;
    private transient SpriteAPI glowSheet;

    // Cached sheet metrics (pixels)
    private float texW, texH;
    private float cellW, cellH;

    private final List<Piece> pieces = new ArrayList<>();
    /**
     * This is the shared generator from Misc, so the layout depends on its state at spawn time,
     * and glow jitter draws from it on every render.
     */
    private final Random rng = Misc.random;

    @Override
    public void init(SectorEntityToken entity, Object params) {
        super.init(entity, params);
        readResolve();
        spawnPieces();
    }

    /**
     * Looks up both sheets and derives the cell size from the base sheet; init calls it before
     * spawnPieces. For example, a 512x512 base sheet with zero margins gives 128x128 cells, and
     * the glow sheet is cut with those same cell sizes.
     */
    Object readResolve() {
        baseSheet = getSpriteSafe(BASE_CATEGORY, BASE_KEY);
        glowSheet = getSpriteSafe(GLOW_CATEGORY, GLOW_KEY); // optional

        // If base sprite is missing, we still init safely; render() checks for null.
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

    /**
     * The count is 35% of the radius, clamped to 12..56, and the radius is floored at 40. Radius
     * 100 gives 35 pieces, radius 20 gives r=40 and 14 pieces, and radius 200 gives 70, capped to
     * 56.
     */
    private void spawnPieces() {
        pieces.clear();

        float r = Math.max(40f, entity.getRadius());
        int target = (int) (r * 0.35f);
        if (target < MIN_PIECES) target = MIN_PIECES;
        if (target > MAX_PIECES) target = MAX_PIECES;

        for (int i = 0; i < target; i++) {
            Piece p = new Piece();
            float ang = rng.nextFloat() * 360f;
            // The distance lies in [0.15r, r), so the centre stays clear. Because both angle and
            // distance are uniform, pieces are denser per area near the middle than near the edge.
            float dist = r * (0.15f + rng.nextFloat() * 0.85f);

            p.x = (float) (Math.cos(Math.toRadians(ang)) * dist);
            p.y = (float) (Math.sin(Math.toRadians(ang)) * dist);

            p.size = MIN_SIZE + rng.nextFloat() * (MAX_SIZE - MIN_SIZE);
            p.angle = rng.nextFloat() * 360f;
            p.rotSpeed = ROT_SPEED_MIN + rng.nextFloat() * (ROT_SPEED_MAX - ROT_SPEED_MIN);

            float driftAng = rng.nextFloat() * 360f;
            p.vx = (float) (Math.cos(Math.toRadians(driftAng)) * DRIFT_SPEED);
            p.vy = (float) (Math.sin(Math.toRadians(driftAng)) * DRIFT_SPEED);

            // The same frame index is used in both passes, so each glow cell lines up with its
            // base cell.
            p.frame = rng.nextInt(GRID_COLS * GRID_ROWS);

            // flicker
            float freqHz = FLICKER_FREQ_MIN + rng.nextFloat() * (FLICKER_FREQ_MAX - FLICKER_FREQ_MIN);
            // Converts a frequency of 0.6..1.8 Hz into radians per second; 1 Hz gives about 6.283
            // rad/s.
            p.flickerOmega = (float) (Math.PI * 2.0 * freqHz);
            p.flickerPhase = rng.nextFloat() * (float) (Math.PI * 2.0);

            pieces.add(p);
        }
    }

    @Override
    public void advance(float amount) {
        // Without a base sheet nothing is drawn, so pieces are not moved either.
        if (baseSheet == null) return;

        float r = Math.max(40f, entity.getRadius());

        for (Piece p : pieces) {
            p.x += p.vx * amount;
            p.y += p.vy * amount;
            // Turn pieces back once they pass the field radius while moving outward.
            if (p.x * p.x + p.y * p.y > r * r && p.x * p.vx + p.y * p.vy > 0f) {
                p.vx = -p.vx;
                p.vy = -p.vy;
            }
            p.angle += p.rotSpeed * amount;

            if (ENABLE_GLOW_FLICKER) {
                p.flickerPhase += p.flickerOmega * amount;
                // Subtracts one full turn, which keeps the phase bounded as long as each step is
                // under 2π.
                if (p.flickerPhase > Math.PI * 2.0) p.flickerPhase -= Math.PI * 2.0;
            }
        }
    }

    @Override
    public float getRenderRange() {
        // Padding keeps the field drawn while its edge pieces can still be on screen.
        return entity.getRadius() + RENDER_RANGE_PAD;
    }

    @Override
    public void render(CampaignEngineLayers layer, ViewportAPI viewport) {
        if (baseSheet == null) return;

        float cx = entity.getLocation().x;
        float cy = entity.getLocation().y;

        // --- Base pass (normal blend, no tint)
        for (Piece p : pieces) {
            // Adds the local offsets to the entity location at draw time, so the field follows the
            // entity as it moves.
            renderFrame(baseSheet, cellW, cellH, p.frame, cx + p.x, cy + p.y, p.size, p.angle, 1f, Color.white, false);
        }

        // --- Glow pass (additive blend, subtle tint + flicker)
        if (glowSheet != null) {
            // Runs after the whole base pass, so glow is added over every base piece.
            for (Piece p : pieces) {
                float a = computeGlowAlpha(p);
                renderFrame(glowSheet, cellW, cellH, p.frame, cx + p.x, cy + p.y, p.size, p.angle, a, GLOW_TINT, true);
            }
        }
    }

    private float computeGlowAlpha(Piece p) {
        if (!ENABLE_GLOW_FLICKER) return GLOW_ALPHA;

        // At s=1 with no jitter, flicker is 1.35, which clamps to 1 and gives 0.85. At s=-1 it is
        // 0.65, giving about 0.55.
        float s = (float) Math.sin(p.flickerPhase);
        float flicker = 1f + FLICKER_AMP * s;
        float jitter = (rng.nextFloat() - 0.5f) * 2f * FLICKER_NOISE;
        float out = GLOW_ALPHA * clamp01(flicker + jitter);

        // Keep it sane (prevents "pop to white")
        return clamp01(out);
    }

    private float clamp01(float v) {
        return (v < 0f) ? 0f : (v > 1f) ? 1f : v;
    }

    /**
     * For frame 6, col=2 and row=1, so with 128-unit cells and no margin the region starts at
     * (256, 128).
     */
    private static void setFrameUV(SpriteAPI sheet, float cellW, float cellH, int frame) {
        int col = frame % GRID_COLS;
        int row = frame / GRID_COLS;

        float x0 = MARGIN_X + col * (cellW + MARGIN_X);
        float y0 = MARGIN_Y + row * (cellH + MARGIN_Y);

        sheet.setTexX(x0);
        sheet.setTexY(y0);
        sheet.setTexWidth(cellW);
        sheet.setTexHeight(cellH);
    }

    /**
     * The same sprite object serves every piece, so each call resets the region, size, pivot,
     * angle, alpha, colour and blend mode, and no state carries over from the previous piece.
     */
    static void renderFrame(SpriteAPI sheet, float cellW, float cellH, int frame, float x, float y, float height, float angle, float alpha, Color tint, boolean additive) {

        setFrameUV(sheet, cellW, cellH, frame);

        // Pieces are drawn square with side equal to the piece size, whatever the cell's aspect
        // ratio.
        float width = height; // square-ish cells

        sheet.setSize(width, height);
        // Centring the pivot makes the sprite rotate about its middle, and renderAtCenter places
        // that middle at (x, y).
        sheet.setCenter(width * 0.5f, height * 0.5f);
        sheet.setAngle(angle);

        sheet.setAlphaMult(alpha);
        sheet.setColor(tint != null ? tint : Color.white);

        if (additive) sheet.setAdditiveBlend();
        else sheet.setNormalBlend();

        sheet.renderAtCenter(x, y);
    }
}
