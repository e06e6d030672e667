/*
 * Wraps a stock nebula terrain plugin as a delegate, forwarding most terrain queries to it, and
 * adds a jittering additive overlay and ambient sound loops for strange hyperspace. init builds
 * the delegate from the tile params carried in the param object, then caches the delegate's render
 * layers and the topmost of them. render draws the overlay only on that top layer, over tiles
 * marked in the manager's shared fx mask. advance accumulates game-clock seconds that drive each
 * tile's pulse, and picks a sound loop from whether the player fleet is inside the terrain and on
 * an fx cell. The same fx-cell test also raises an avoid-very-carefully AI flag for any fleet
 * standing on such a cell.
 */
package org.mirinor.campaign.terrain;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.SoundPlayerAPI;
import com.fs.starfarer.api.campaign.CampaignEngineLayers;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CampaignTerrainPlugin;
import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.TerrainAIFlags;
import com.fs.starfarer.api.combat.ViewportAPI;
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.api.impl.campaign.terrain.BaseTiledTerrain;
import com.fs.starfarer.api.impl.campaign.terrain.NebulaTerrainPlugin;
import com.fs.starfarer.api.loading.TerrainSpecAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;
import java.util.EnumSet;
import java.util.List;

import org.lwjgl.opengl.GL11;
import org.lwjgl.util.vector.Vector2f;
import org.mirinor.util.WHText;

public class WHStrangeTerrainPlugin implements CampaignTerrainPlugin {

    /**
     * Nebula plugin that owns the tiles, params and most behaviour; stays null when init gets an
     * unrecognized param, and then every forwarding method returns its fallback.
     */
    private NebulaTerrainPlugin delegate;
    private String terrainId;
    private String terrainName;
    private SectorEntityToken entity;
    private Object param;
    private WHStrangeTerrainType type;
    /**
     * Game-clock seconds since creation, used as the time base for each tile's pulse phase in
     * render.
     */
    private float elapsedSec = 0f;
    /**
     * Cached copy of the delegate's active layers, refreshed in init and setTerrainId; empty until
     * a delegate exists.
     */
    private EnumSet<CampaignEngineLayers> delegateLayers = EnumSet.noneOf(CampaignEngineLayers.class);
    /**
     * Highest-ordinal entry of delegateLayers and the only layer on which the overlay is drawn;
     * null while there is no delegate.
     */
    private CampaignEngineLayers topLayer = null;

    private static final String  NORMAL_LOOP_ID   = "wh_strange_loop";
    private static final String  FX_LOOP_ID       = "wh_strange_fx_loop";
    private static final float   NORMAL_LOOP_VOL  = 0.7f;
    private static final float   FX_LOOP_VOL      = 0.6f;

    private static final boolean AFFECT_ALL_FLEETS = false;

    /**
     * Bounds in seconds of each tile's pulse period, which render picks per tile.
     */
    private static final float PULSE_MIN_S = 1.2f;
    private static final float PULSE_MAX_S = 3.2f;

    @Override
    public void init(String terrainId, SectorEntityToken entity, Object param) {
        this.terrainId = terrainId;
        this.entity = entity;
        this.param = param;

        BaseTiledTerrain.TileParams tileParams;
        // The manager's param carries both the variant and the tile layout, while a bare
        // TileParams gives only the layout.
        if (param instanceof WHStrangeHyperspace.StrangeTerrainParam) {
            WHStrangeHyperspace.StrangeTerrainParam strangeParam = (WHStrangeHyperspace.StrangeTerrainParam) param;
            this.type = strangeParam.type;
            tileParams = strangeParam.tileParams;
        } else if (param instanceof BaseTiledTerrain.TileParams) {
            // plain tile params default to the void variant
            tileParams = (BaseTiledTerrain.TileParams) param;
            this.type = WHStrangeTerrainType.VOID;
        } else {
            // Any other param leaves delegate null, so the plugin draws nothing and answers each
            // query with its fallback.
            return;
        }

        delegate = new NebulaTerrainPlugin();
        delegate.init(terrainId, entity, tileParams);
        delegateLayers = delegate.getActiveLayers();
        // The top layer is recomputed whenever the cached layer set is.
        topLayer = getTopLayer(delegateLayers);
    }

    @Override public void setTerrainId(String id) {
        this.terrainId = id;
        if (this.delegate != null) {
            this.delegate.setTerrainId(id);
            // Layers are re-read after the id change so the cache and the top layer follow the
            // delegate.
            this.delegateLayers = this.delegate.getActiveLayers();
            this.topLayer = getTopLayer(this.delegateLayers);
        }
    }
    @Override public void setTerrainName(String terrainName) { this.terrainName = terrainName; }
    @Override public Object getParam() { return param; }
    @Override public void setParam(Object param) { this.param = param; }
    @Override public EnumSet<CampaignEngineLayers> getActiveLayers() {
        // Returns a fresh set so callers cannot alter the cache.
        return delegateLayers.isEmpty() ? EnumSet.noneOf(CampaignEngineLayers.class) : EnumSet.copyOf(delegateLayers);
    }

    @Override
    public void render(CampaignEngineLayers layer, ViewportAPI viewport) {
        // The delegate draws its own nebula tiles on each layer it uses.
        if (delegate != null && delegateLayers.contains(layer)) {
            delegate.render(layer, viewport);
        }

        // jitter overlay is drawn once, on the topmost delegate layer
        if (layer != topLayer || delegate == null) return;

        BaseTiledTerrain base = delegate;
        BaseTiledTerrain.TileParams params = base.getParams();
        // Each missing piece (params, tiles, manager, fx mask, empty grid) ends the overlay for
        // this frame without drawing anything.
        if (params == null) return;

        int[][] tiles = base.getTiles();
        if (tiles == null) return;

        WHStrangeHyperspace mgr = WHStrangeHyperspace.getInstance();
        if (mgr == null) return;

        boolean[][] fx = mgr.getFxMask();
        if (fx == null || fx.length == 0 || fx[0].length == 0) return;

        int W = tiles.length;
        int H = (W > 0) ? tiles[0].length : 0;
        if (W <= 0 || H <= 0) return;

        // tileSize is the manager's cell spacing used to place cells, and renderSize is the size
        // of the sprite drawn at each cell.
        float tileSize = mgr.getStrangeTileSize();
        float renderSize = base.getTileRenderSize();
        Vector2f loc = base.getEntity().getLocation();

        // The grid is centred on the entity: with W = 10 and tileSize 400, the left edge lies 2000
        // units left of the entity.
        float startX = loc.x - (W * tileSize / 2f);
        float startY = loc.y - (H * tileSize / 2f);

        float llx = viewport.getLLX();
        float lly = viewport.getLLY();
        float vw = viewport.getVisibleWidth();
        float vh = viewport.getVisibleHeight();

        // The visible cell range is widened by half the amount a sprite overhangs its cell, so
        // sprites whose edges reach into view are still drawn; renderSize 600 with tileSize 400
        // gives a pad of 100.
        float cellPad = (renderSize - tileSize)/2f;
        int xStart = (int) Math.floor((llx - startX - cellPad) / tileSize);
        int yStart = (int) Math.floor((lly - startY - cellPad) / tileSize);
        if (xStart < 0) xStart = 0;
        if (yStart < 0) yStart = 0;
        // One extra cell is added at the far end; both ends are then clamped to the grid.
        int xEnd = (int) Math.ceil((llx + vw - startX + cellPad) / tileSize) + 1;
        int yEnd = (int) Math.ceil((lly + vh - startY + cellPad) / tileSize) + 1;
        if (xEnd >= W) xEnd = W - 1;
        if (yEnd >= H) yEnd = H - 1;

        // The variant comes from the manager for the entity's location, not from the type field
        // set in init.
        WHStrangeTerrainType type = mgr.getTerrainTypeForLocation(getEntity().getLocation());
        Color jitterColor = mgr.getJitterColor(type);
        // Overlay alpha is 30% scaled by the viewport fade.
        float baseAlpha = 0.30f * viewport.getAlphaMult();

        // Uses the delegate's atlas sprite, recoloured to the jitter colour at full alpha, with
        // transparency carried by alphaMult and drawn additively.
        SpriteAPI tex = Global.getSettings().getSprite(params.cat, params.key);
        tex.setAngle(0f);
        tex.setSize(renderSize, renderSize);
        tex.setAdditiveBlend();
        tex.setColor(new Color(jitterColor.getRed(), jitterColor.getGreen(), jitterColor.getBlue(), 255));
        tex.setAlphaMult(baseAlpha);

        // Saves blend and enable state so the additive draws don't carry into later rendering; it
        // is restored after the loop.
        GL11.glPushAttrib(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_ENABLE_BIT);

        for (int i = xStart; i <= xEnd; i++) {
            for (int j = yStart; j <= yEnd; j++) {
                if (i < 0 || j < 0 || i >= W || j >= H) continue;
                // The fx index is clamped to the mask's size, so a mask smaller than the tile grid
                // repeats its edge cells.
                if (!fx[Math.max(0, Math.min(i, fx.length - 1))][Math.max(0, Math.min(j, fx[0].length - 1))]) continue;
                // Negative tile entries are empty cells.
                if (tiles[i][j] < 0) continue;

                // The tile value indexes the tW by tH atlas row by row: with tW = tH = 4, index 6
                // gives column 2, row 1, texture origin (0.5, 0.25).
                int idx = tiles[i][j];
                int tx = idx % params.tW;
                int ty = idx / params.tW;
                tex.setTexX(tx * (1f / params.tW));
                tex.setTexY(ty * (1f / params.tH));
                tex.setTexWidth(1f / params.tW);
                tex.setTexHeight(1f / params.tH);

                float cx = startX + i * tileSize + tileSize * 0.5f;
                float cy = startY + j * tileSize + tileSize * 0.5f;

                // stable per-tile pseudo-random value so each tile pulses with its own period
                long seed = (long)i * 73856093L ^ (long)j * 19349663L;
                // Worked case: i = 1, j = 0 gives seed 73856093, remainder 6093, r = 0.6093 and a
                // period of 1.2 + 2.0 × 0.6093 ≈ 2.42 s.
                float r = Math.abs((float)(seed % 10000L)) / 10000f;
                float freq = PULSE_MIN_S + (PULSE_MAX_S - PULSE_MIN_S) * r;

                // Phase runs from 0 to 1 over one period, and sin(phase·π) traces a half wave from
                // 0 up to 1 and back, so the pulse is never negative.
                float phase = freq <= 0f ? 0f : (elapsedSec % freq) / freq;
                float pulse = (float) Math.sin(phase * (float) Math.PI);

                float rangeMaxTile = 22f;
                // The jitter radius runs from 5.5 units at pulse 0 to 22 at pulse 1.
                float scale = 0.25f + 0.75f * pulse;
                float range = rangeMaxTile * scale;

                // Shifts the whole stack by up to ±range/4 on each axis, rolled again every frame,
                // on top of the per-copy jitter.
                float jx = (Misc.random.nextFloat() - 0.5f) * range * 0.5f;
                float jy = (Misc.random.nextFloat() - 0.5f) * range * 0.5f;

                // Seven copies are scattered within a circle of radius range around the shifted
                // centre.
                renderWithJitter(tex, cx + jx, cy + jy, 0f, range, 7, true);
            }
        }

        // Puts the sprite's alpha and blend back after the loop.
        tex.setAlphaMult(1f);
        tex.setNormalBlend();
        GL11.glPopAttrib();
    }

    @Override
    public void advance(float amount) {
        // Time is accumulated before the pause check, so pulse timing keeps running while the
        // sector is paused.
        float elapsed = Global.getSector().getClock().convertToSeconds(amount);
        elapsedSec += elapsed;
        if (Global.getSector() == null || Global.getSector().isPaused()) return;

        // The delegate only advances while the game is unpaused.
        if (delegate != null) delegate.advance(amount);

        CampaignFleetAPI playerFleet = Global.getSector().getPlayerFleet();
        if (playerFleet == null) return;

        // The tests nest: containment needs the same location, and the fx test needs containment.
        boolean inThisLocation = isFleetInThisTerrainLocation(playerFleet);
        boolean inNormal = inThisLocation && containsPoint(playerFleet.getLocation(), playerFleet.getRadius());
        boolean onFx = inNormal && isFleetInFxCell(playerFleet);

        SoundPlayerAPI snd = Global.getSoundPlayer();
        if (snd != null) {
            // The fx loop takes precedence, and at most one loop is requested per frame, keyed to
            // this plugin, at the fleet's position with zero velocity.
            if (onFx) {
                snd.playLoop(FX_LOOP_ID, this, 1f, FX_LOOP_VOL, playerFleet.getLocation(), Misc.ZERO);
            } else if (inNormal) {
                snd.playLoop(NORMAL_LOOP_ID, this, 1f, NORMAL_LOOP_VOL, playerFleet.getLocation(), Misc.ZERO);
            }
        }
    }

    /**
     * Compares the two containing locations by identity; false if either side is missing.
     */
    private boolean isFleetInThisTerrainLocation(CampaignFleetAPI fleet) {
        if (fleet == null || this.entity == null) return false;
        LocationAPI fleetLoc = fleet.getContainingLocation();
        LocationAPI terrainLoc = this.entity.getContainingLocation();
        if (fleetLoc == null || terrainLoc == null) return false;
        return fleetLoc == terrainLoc;
    }

    @Override public String getTerrainName() {
        // A null or unlisted variant falls through to the generic hyperspace name text.
        if (type == WHStrangeTerrainType.VOID) {
            return WHText.get("strange.terrain.name.void");
        } else if (type == WHStrangeTerrainType.PULSE) {
            return WHText.get("strange.terrain.name.pulse");
        }
        return WHText.get("strange.terrain.name.hyperspace");
    }

    /**
     * Picks uniformly among the manager's strange tile locations; returns null when the manager is
     * missing or the list is empty.
     */
    public Vector2f getRandomStrangeTileLocation() {
        WHStrangeHyperspace mgr = WHStrangeHyperspace.getInstance();
        if (mgr != null) {
            List<Vector2f> locations = mgr.getStrangeTileLocations();
            if (!locations.isEmpty()) {
                return locations.get(Misc.random.nextInt(locations.size()));
            }
        }
        return null;
    }

    /**
     * Draws the sprite stacks times at random offsets. Circular mode picks a radius in [offsetMin,
     * offsetMax] and a uniform angle. Otherwise each axis gets either a centred spread of width
     * offsetMax (when offsetMin ≤ 0) or a size in [offsetMin, offsetMax] with a random sign.
     */
    private void renderWithJitter(SpriteAPI sprite, float centerX, float centerY, float offsetMin, float offsetMax, int stacks, boolean circularJitter) {
        if (sprite == null || stacks <= 0 || offsetMax <= 0) return;

        for (int i = 0; i < stacks; i++) {
            float xOffset, yOffset;
            if (circularJitter) {
                float radius = offsetMin + (offsetMax - offsetMin) * Misc.random.nextFloat();
                double angle = Math.PI * 2.0 * Misc.random.nextDouble();
                xOffset = (float) (radius * Math.cos(angle));
                yOffset = (float) (radius * Math.sin(angle));
            } else if (offsetMin <= 0) {
                xOffset = (Misc.random.nextFloat() - 0.5f) * offsetMax;
                yOffset = (Misc.random.nextFloat() - 0.5f) * offsetMax;
            } else {
                float rangeX = offsetMin + (offsetMax - offsetMin) * Misc.random.nextFloat();
                float rangeY = offsetMin + (offsetMax - offsetMin) * Misc.random.nextFloat();
                xOffset = Misc.random.nextBoolean() ? rangeX : -rangeX;
                yOffset = Misc.random.nextBoolean() ? rangeY : -rangeY;
            }
            sprite.renderAtCenter(centerX + xOffset, centerY + yOffset);
        }
    }

    /**
     * Maps the fleet's position onto the delegate's tile grid and returns the fx mask value there;
     * false outside the grid, on empty tiles, in another location, or when the delegate, tiles or
     * mask are missing.
     */
    public boolean isFleetInFxCell(CampaignFleetAPI fleet) {
        if (fleet == null || this.entity == null) return false;
        LocationAPI fleetLoc = fleet.getContainingLocation();
        LocationAPI terrainLoc = this.entity.getContainingLocation();
        if (fleetLoc == null || terrainLoc == null) return false;
        if (fleetLoc != terrainLoc) return false;

        NebulaTerrainPlugin base = this.delegate;
        if (base == null) return false;

        int[][] tiles = base.getTiles();
        if (tiles == null || tiles.length == 0 || tiles[0].length == 0) return false;

        WHStrangeHyperspace mgr = WHStrangeHyperspace.getInstance();
        boolean[][] fx = (mgr != null) ? mgr.getFxMask() : null;
        if (fx == null || fx.length == 0 || fx[0].length == 0) return false;

        float nebulaTs = base.getTileSize();
        float strangeTs = (mgr != null) ? mgr.getStrangeTileSize() : nebulaTs;
        // Uses the delegate's tile size when the two sizes agree within 0.01, otherwise the
        // manager's.
        float ts = (Math.abs(nebulaTs - strangeTs) <= 0.01f) ? nebulaTs : strangeTs;

        Vector2f c = base.getEntity().getLocation();
        float startX = c.x - (tiles.length * ts * 0.5f);
        float startY = c.y - (tiles[0].length * ts * 0.5f);

        Vector2f p = fleet.getLocation();
        // Worked case: with ts 400 and the fleet 950 units right of the grid's left edge, i =
        // floor(2.375) = 2.
        int i = (int)Math.floor((p.x - startX) / ts);
        int j = (int)Math.floor((p.y - startY) / ts);
        if (i < 0 || j < 0 || i >= tiles.length || j >= tiles[0].length) return false;
        if (tiles[i][j] < 0) return false;

        // Same clamping as in render, so both agree on which cells count as fx cells.
        int fi = Math.max(0, Math.min(i, fx.length - 1));
        int fj = Math.max(0, Math.min(j, fx[0].length - 1));
        return fx[fi][fj];
    }

    @Override public float getRenderRange() { return delegate != null ? delegate.getRenderRange() : 999999f; }
    @Override public EnumSet<CampaignEngineLayers> getActiveAdditiveLayers() { return EnumSet.noneOf(CampaignEngineLayers.class); }
    @Override public boolean hasTooltip() { return delegate != null && delegate.hasTooltip(); }
    @Override public void createTooltip(TooltipMakerAPI tooltip, boolean expanded) { if (delegate != null) delegate.createTooltip(tooltip, expanded); }
    @Override public boolean isTooltipExpandable() { return delegate != null && delegate.isTooltipExpandable(); }
    @Override public float getTooltipWidth() { return delegate != null ? delegate.getTooltipWidth() : 0f; }
    /**
     * The tooltip shows the variant name rather than the delegate's name.
     */
    @Override public String getNameForTooltip() { return getTerrainName(); }
    @Override public String getNameAOrAn() { return delegate != null ? delegate.getNameAOrAn() : "a"; }
    @Override public Color getNameColor() { return delegate != null ? delegate.getNameColor() : Color.WHITE; }
    @Override public String getIconSpriteName() { return delegate != null ? delegate.getIconSpriteName() : null; }
    @Override public String getTerrainId() { return terrainId; }
    @Override public void setEntity(SectorEntityToken entity) {
        this.entity = entity;
        if (delegate != null) delegate.setEntity(entity);
    }
    @Override public SectorEntityToken getEntity() { return entity; }
    @Override public SectorEntityToken getRelatedEntity() { return delegate != null ? delegate.getRelatedEntity() : null; }
    @Override public boolean containsEntity(SectorEntityToken entity) { return delegate != null && delegate.containsEntity(entity); }
    @Override public boolean containsPoint(Vector2f point, float radius) { return delegate != null && delegate.containsPoint(point, radius); }
    @Override public String getEffectCategory() { return delegate != null ? delegate.getEffectCategory() : null; }
    @Override public boolean stacksWithSelf() { return delegate != null && delegate.stacksWithSelf(); }
    @Override public boolean hasAIFlag(Object flag) { return delegate != null && delegate.hasAIFlag(flag); }

    @Override public boolean hasAIFlag(Object flag, CampaignFleetAPI fleet) {
        if (delegate != null && delegate.hasAIFlag(flag, fleet)) return true;
        // Fleets on an fx cell are told to avoid very carefully even when the delegate raises no
        // such flag.
        if (flag == TerrainAIFlags.AVOID_VERY_CAREFULLY && isFleetInFxCell(fleet)) return true;
        return false;
    }

    @Override public float getMaxEffectRadius(Vector2f locFrom) { return delegate != null ? delegate.getMaxEffectRadius(locFrom) : 0f; }
    @Override public float getMinEffectRadius(Vector2f locFrom) { return delegate != null ? delegate.getMinEffectRadius(locFrom) : 0f; }
    @Override public float getOptimalEffectRadius(Vector2f locFrom) { return delegate != null ? delegate.getOptimalEffectRadius(locFrom) : 0f; }
    @Override public boolean hasMapIcon() { return delegate != null && delegate.hasMapIcon(); }
    @Override public TerrainSpecAPI getSpec() { return delegate != null ? delegate.getSpec() : null; }
    @Override public boolean canPlayerHoldStationIn() { return delegate != null && delegate.canPlayerHoldStationIn(); }
    @Override public void renderOnMap(float factor, float alphaMult) { if (delegate != null) delegate.renderOnMap(factor, alphaMult); }
    @Override public void renderOnMapAbove(float factor, float alphaMult) { if (delegate != null) delegate.renderOnMapAbove(factor, alphaMult); }
    @Override public void renderOnMapAbove(float factor, float alphaMult, boolean radarMode) { if (delegate != null) delegate.renderOnMapAbove(factor, alphaMult); }
    @Override public void renderOnRadar(Vector2f radarCenter, float factor, float alphaMult) { if (delegate != null) delegate.renderOnRadar(radarCenter, factor, alphaMult); }
    @Override public String getModId() { return delegate != null ? delegate.getModId() : null; }

    @Override public boolean isPreventedFromAffecting(SectorEntityToken entity) {
        return delegate != null && delegate.isPreventedFromAffecting(entity);
    }

    /**
     * Picks the entry declared last in the enum; returns null for an empty set.
     */
    private CampaignEngineLayers getTopLayer(EnumSet<CampaignEngineLayers> layers) {
        CampaignEngineLayers top = null;
        for (CampaignEngineLayers l : layers) {
            if (top == null || l.ordinal() > top.ordinal()) top = l;
        }
        return top;
    }
}
