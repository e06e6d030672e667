/*
 * Replaces the sector's hyperspace terrain plugin. On init it follows one of several routes: it
 * passes through unchanged inside a star system or for any small or duplicate instance, or it acts
 * as the one main hyperspace layer and generates its own cloud tile map. That map is sized from
 * the WHSectorHelper sector dimensions, driven by a seed kept in persistent data, and left empty
 * wherever the abyss plugin reports depth. advance and applyEffect add abyss ambience, lighting
 * and fleet stat penalties on top of the base storm behaviour, with a separate route when storms
 * are disabled that bypasses the parent's storm handling. writeReplace and readResolve keep
 * savedTiles and the transient mode flags consistent across save and load, and the static
 * WH_MAIN_SELECTED flag is shared by every instance in the JVM.
 */
package org.mirinor.campaign.terrain;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CampaignTerrainAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.TerrainAIFlags;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.impl.campaign.terrain.BaseTiledTerrain;
import com.fs.starfarer.api.impl.campaign.terrain.HyperspaceAbyssPlugin;
import com.fs.starfarer.api.impl.campaign.terrain.HyperspaceAutomaton;
import com.fs.starfarer.api.impl.campaign.terrain.HyperspaceTerrainPlugin;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.lwjgl.util.vector.Vector2f;
import org.mirinor.dev.WHDevLogger;
import org.mirinor.util.WHSectorHelper;
import org.mirinor.util.WHText;

public class WHHyperspaceTerrainPlugin extends HyperspaceTerrainPlugin {
	
	/**
	 * Returns the sector's hyperspace plugin cast to this class, or null when there is no
	 * hyperspace terrain or its plugin is of another class.
	 */
	public static WHHyperspaceTerrainPlugin getInstance() {
		CampaignTerrainAPI terrain = Misc.getHyperspaceTerrain();
	    if (terrain != null && terrain.getPlugin() instanceof WHHyperspaceTerrainPlugin) {
	        return (WHHyperspaceTerrainPlugin) terrain.getPlugin();
	    }
	    return null;
	}
	
	
    /**
     * Not transient, so it is saved with the game; readResolve and maybeRefreshPalette compare it
     * with the live setting to detect a texture-mode change.
     */
    protected boolean useVanillaHyperTextures = false;
    /**
     * Transient, so it reads false right after load until readResolve copies
     * useVanillaHyperTextures into it.
     */
    private transient boolean lastSeenUseVanillaHyperTextures = false;
    /**
     * Set by every init route and by readResolve, so a second init call on the same instance
     * returns early once tiles and activeCells exist.
     */
    private transient boolean initialized = false;
    
    /**
     * True when the terrain entity sits inside a star system; every override then defers straight
     * to the parent. Transient, so readResolve recomputes it from the entity.
     */
    private transient boolean systemMode = false;

    
    /**
     * Created lazily by applyAbyssLighting as a token at the origin of the containing location and
     * used as the light-source override for entities in the abyss; transient, so it is recreated
     * after load.
     */
    private transient SectorEntityToken abyssDarkSource;
    /**
     * Depth threshold for counting a point as abyss, so that tiny positive depths near the abyss
     * edge are ignored by most checks.
     */
    private static final float ABYSS_EPS = 0.0001f;
    
    
    /**
     * Read on each call rather than cached, so a change to the setting takes effect without
     * reinitialising the terrain.
     */
    private static boolean STORMS_DISABLED() {
        return WHSectorHelper.isHyperspaceStormsDisabled();
    }
    
    private static String abyssalHyperspaceText() {
    	return WHText.get("hyperspace.stat.abyssal");
    }

    private static String deepHyperspaceText() {
    	return WHText.get("hyperspace.stat.deep");
    }

	private static String deepHyperspaceStormText() {
		return WHText.get("hyperspace.stat.deep_storm");
	}
    
    /**
     * Targets for the background colour shifters in applyAbyssAmbience; the particle colour has
     * zero alpha, so particles fade out as depth rises.
     */
    public static final Color ABYSS_BACKGROUND_COLOR = new Color(0, 0, 0, 255);
    public static final Color ABYSS_PARTICLE_COLOR   = new Color(0, 0, 0, 0);
    public static final Color ABYSS_LIGHT_COLOR      = new Color(170, 170, 170, 255);

    public static final float ABYSS_VISIBLITY_MULT     = 0.25f;
    public static final float ABYSS_SENSOR_RANGE_MULT  = 0.25f;
    public static final float ABYSS_BURN_MULT          = 0.25f;
    public static final float ABYSS_NAVIGATION_EFFECT  = 0.0f;
    public static final float ABYSS_MUSIC_SUPPRESSION  = 1.0f;
    
    /**
     * Multipliers above 1 applied in ordinary (non-storming) clouds: detected range ×1.10 and max
     * burn ×1.03.
     */
    private static final float DEEP_VISIBILITY_MULT = 1.10f;
    private static final float DEEP_BURN_MULT       = 1.03f;
    
    private static final float STORM_SENSOR_RANGE_MULT = 1.0f;
    private static final float STORM_VISIBILITY_FLAT = 0.0f;
    private static final float STORM_SPEED_MULT      = 1.03f;
    /**
     * Multiplied into each fleet member's corona_resistance stat, but only for the duration of the
     * parent's applyEffect call in applyStormEnabledEffects.
     */
    private static final float STORM_DAMAGE_SCALE    = 0.9f;
    
    /**
     * Baseline for getNumMapSamples: the tile grid a vanilla-sized sector would get, using the
     * same ceil((size + tile) / tile) + 1 formula that init uses.
     */
    private static final int VANILLA_HYPERSPACE_MAP_SAMPLES = 10;
    private static final int VANILLA_HYPERSPACE_TILES_X =
            (int) Math.ceil((164000f + TILE_SIZE) / TILE_SIZE) + 1;
    private static final int VANILLA_HYPERSPACE_TILES_Y =
            (int) Math.ceil((104000f + TILE_SIZE) / TILE_SIZE) + 1;
    
    /**
     * Scales the map sample count by the square root of the tile-area ratio against vanilla, so a
     * grid twice as wide and twice as tall (area ×4) gets round(10 × 2) = 20. The result is never
     * below 10, and 10 is also returned when there is no grid yet.
     */
    public int getNumMapSamples() {
        if (tiles == null || tiles.length == 0 || tiles[0] == null || tiles[0].length == 0) {
            return VANILLA_HYPERSPACE_MAP_SAMPLES; // fallback for safety
        }
        int currentTilesX = tiles.length;
        int currentTilesY = tiles[0].length;
        double currentTileArea = (double) currentTilesX * (double) currentTilesY;
        double vanillaTileArea = (double) VANILLA_HYPERSPACE_TILES_X *  VANILLA_HYPERSPACE_TILES_Y;
        double linearAreaScale = Math.sqrt(currentTileArea / vanillaTileArea);
        int adaptiveSamples = (int) Math.round(VANILLA_HYPERSPACE_MAP_SAMPLES * linearAreaScale);
        return Math.max(VANILLA_HYPERSPACE_MAP_SAMPLES, adaptiveSamples);
    }
    
    // Dual-init safeguard for main vs overlay create.
    private static volatile boolean WH_MAIN_SELECTED = false;

    /**
     * Clears the static main-instance flag. Because the flag is static, it outlives a single
     * sector; while it stays true, any large instance that is not the Misc.getHyperspaceTerrain()
     * plugin passes through in init.
     */
    public static void resetMainSelection() {
        WH_MAIN_SELECTED = false;
    }

    /**
     * Picks a route: system mode, a pass-through for small or duplicate overlays, or main
     * generation. Only the main route builds a new tile string, re-randomises tile variants,
     * blanks the bottom row and refreshes savedTiles; the pass-through routes hand the caller's
     * param to the parent as is.
     */
    @Override
    public void init(String terrainId, SectorEntityToken entity, Object param) {
        // Early-out if this instance already has tiles.
        if (initialized && tiles != null && activeCells != null) {
            return;
        }

        // If entity is in a StarSystem, do NOT treat as main, and never inject WH extras.
        boolean inSystem = (entity != null) && (entity.getContainingLocation() instanceof StarSystemAPI);
        if (inSystem) {
            systemMode = true;
            super.init(terrainId, entity, param);
            initialized = true;
            WHDevLogger.info(WHHyperspaceTerrainPlugin.class,
                    "System-mode -> using provided tiles (no WH extras). terrainId=" + terrainId +
                    ", entityId=" + (entity != null ? entity.getId() : "null"));
            return;
        }

        // Quick size probe from param (helps detect the main instance early)
        int paramW = -1, paramH = -1;
        // When param is not TileParams, paramW and paramH stay -1, so likelyMainBySize is false
        // and the instance takes the overlay pass-through.
        if (param instanceof BaseTiledTerrain.TileParams) {
            TileParams tp = (TileParams) param;
            paramW = tp.w; paramH = tp.h;
        }

        // Vanilla fallback size and main-ness by size (only if w/h present)
        final int VANILLA_W_TILES = Math.round(164000f / TILE_SIZE);
        final int VANILLA_H_TILES = Math.round(104000f / TILE_SIZE);
        final int MAIN_W_THRESHOLD = Math.max(1, (int)Math.floor(VANILLA_W_TILES * 0.80f));
        final int MAIN_H_THRESHOLD = Math.max(1, (int)Math.floor(VANILLA_H_TILES * 0.80f));
        boolean likelyMainBySize = (paramW >= MAIN_W_THRESHOLD) && (paramH >= MAIN_H_THRESHOLD);

        // Debug the decision inputs
        WHDevLogger.info(WHHyperspaceTerrainPlugin.class,
            "Hyperspace init: terrainId=" + terrainId +
            ", entityId=" + (entity != null ? entity.getId() : "null") +
            ", paramTiles=" + paramW + "x" + paramH +
            ", mainThresh=" + MAIN_W_THRESHOLD + "x" + MAIN_H_THRESHOLD +
            ", likelyMain=" + likelyMainBySize);

        // --- A) External overlay by size (clear pass-through) ---
        if (!likelyMainBySize) {
            super.init(terrainId, entity, param);
            initialized = true;
            WHDevLogger.info(WHHyperspaceTerrainPlugin.class,
                "Pass-through init for external hyperspace overlay (by size): terrainId=" + terrainId +
                ", entityId=" + (entity != null ? entity.getId() : "null") +
                ", paramTiles=" + paramW + "x" + paramH);
            return;
        }

        // --- B) Main by size: ensure only ONE main is selected ---
        // Prefer the handle from Misc.getHyperspaceTerrain() if available.
        boolean pluginIsMainViaHandle = false;
        // Identity check: if the sector already exposes this exact plugin as its hyperspace
        // terrain, it counts as main even when the static flag is already set.
        CampaignTerrainAPI mainHyper = Misc.getHyperspaceTerrain();
        if (mainHyper != null && mainHyper.getPlugin() == this) {
            pluginIsMainViaHandle = true;
        }

        if (!pluginIsMainViaHandle && WH_MAIN_SELECTED) {
            // Another instance is main already; we are a duplicate/overlay route - pass through.
            super.init(terrainId, entity, param);
            initialized = true;
            WHDevLogger.info(WHHyperspaceTerrainPlugin.class,
                "Pass-through (non-main in hyperspace; main already selected elsewhere): terrainId=" + terrainId +
                ", entityId=" + (entity != null ? entity.getId() : "null") +
                ", paramTiles=" + paramW + "x" + paramH);
            return;
        }

        // If no main yet, lock this instance as the one main.
        if (!WH_MAIN_SELECTED) {
            // The first large instance to get here claims the flag; an instance confirmed by the
            // handle goes on to generate even if the flag was already true.
            WH_MAIN_SELECTED = true;
            if (pluginIsMainViaHandle) {
                WHDevLogger.info(WHHyperspaceTerrainPlugin.class,
                    "Main hyperspace confirmed by handle. terrainId=" + terrainId +
                    ", entityId=" + (entity != null ? entity.getId() : "null") +
                    ", paramTiles=" + paramW + "x" + paramH);
            } else {
                WHDevLogger.info(WHHyperspaceTerrainPlugin.class,
                    "Main hyperspace selected by fallback (order-safe). terrainId=" + terrainId +
                    ", entityId=" + (entity != null ? entity.getId() : "null") +
                    ", paramTiles=" + paramW + "x" + paramH);
            }
        }

        // Records the current texture setting into the saved field before generation, so later
        // comparisons start from this value.
        updateTextureToggle();

        // --- Ensure WH settings are initialized before size math ---
        try { WHSectorHelper.initializeMiriNorSettings(); } catch (Throwable t) {
            WHDevLogger.info(WHHyperspaceTerrainPlugin.class, "Could not force-initialize WH settings at hyperspace init: " + t);
        }

        // --- Compute sector size post-settings (may still be vanilla on very early calls)
        final float VANILLA_W = 164000f, VANILLA_H = 104000f;
        float width  = WHSectorHelper.getSectorWidth();
        float height = WHSectorHelper.getSectorHeight();
        if (width <= VANILLA_W && height <= VANILLA_H) {
            WHDevLogger.info(WHHyperspaceTerrainPlugin.class,
                "MiriNor settings not scaled yet (" + width + "x" + height + " looks vanilla). Proceeding anyway.");
        }

        final float tileSize = TILE_SIZE;
        // One tile beyond the ceiling covers the half-tile origin offset. For a width of exactly
        // 10 tiles, ceil(11) + 1 gives 12 columns, and the last one is blanked by the bounds test
        // below.
        int tilesX = (int) Math.ceil((width  + tileSize) / tileSize) + 1;
        int tilesY = (int) Math.ceil((height + tileSize) / tileSize) + 1;

        // The origin sits half a tile outside the sector, so the first tile centre, minX + 0.5 ×
        // tileSize, lands exactly on -width/2.
        final float minX = -width  * 0.5f - tileSize * 0.5f;
        final float minY = -height * 0.5f - tileSize * 0.5f;

        // The tile string is built row by row (y outer, x inner), one character per tile: '#' for
        // cloud and ' ' for empty. getTileStringFromInternalState emits the same order.
        StringBuilder tilesBuilder = new StringBuilder(tilesX * tilesY);
        int abyssTileCount = 0;

        // The seed is stored in persistent data, so regenerating with the same size and abyss
        // layout replays the same random draws and produces the same clouds.
        long seed = getWorldSeed();
        Random rand = new Random(seed);

        float spiralCenterX = 0f, spiralCenterY = 0f;
        // Half-diagonal of the sector, so normDist runs from 0 at the centre to 1 at the corners.
        float maxDist = (float) Math.hypot(width / 2f, height / 2f);
        // Density is clamped to [0, 1]. At density 1 the base probability is 0.9 at the centre and
        // 0.8 at the corners before noise; at 0, only the noise terms remain, at most about 0.075.
        final float cloudDensity  = clamp01(WHSectorHelper.getHyperspaceCloudsMod());

        final float baseChance    = 0.90f * cloudDensity;
        final float densityFalloff= 0.10f * cloudDensity;
        final float edgeExponent  = 0.70f;
        final float noiseStrength = 0.08f;

        // The abyss plugin is taken from whichever plugin the sector currently exposes as
        // hyperspace, which may be null during early init; in that case no tile is treated as
        // abyss.
        HyperspaceAbyssPlugin abyss = null;
        CampaignTerrainAPI hyperTerrain = Misc.getHyperspaceTerrain();
        if (hyperTerrain != null && hyperTerrain.getPlugin() instanceof HyperspaceTerrainPlugin) {
            abyss = ((HyperspaceTerrainPlugin) hyperTerrain.getPlugin()).getAbyssPlugin();
        }

        for (int y = 0; y < tilesY; y++) {
            for (int x = 0; x < tilesX; x++) {
                float wx = minX + (x + 0.5f) * tileSize;
                float wy = minY + (y + 0.5f) * tileSize;
                // Tile centres outside the sector rectangle stay empty; with the origin offset,
                // only the last column and row can fall here.
                if (wx < -width * 0.5f || wx > width * 0.5f || wy < -height * 0.5f || wy > height * 0.5f) {
                    tilesBuilder.append(' ');
                    continue;
                }
                // Abyss tiles are counted for the log and left empty, so no clouds are generated
                // inside the abyss.
                if (abyss == null || abyss.getAbyssalDepth(new Vector2f(wx, wy), false) <= ABYSS_EPS) {
                    float dx = wx - spiralCenterX;
                    float dy = wy - spiralCenterY;
                    float dist = (float) Math.hypot(dx, dy);
                    float normDist = dist / maxDist;

                    // Exponent 0.7 makes the falloff rise fastest near the centre; at normDist 0.5
                    // it removes 0.5^0.7 ≈ 0.62 of densityFalloff.
                    float cloudProb = baseChance - (float) Math.pow(normDist, edgeExponent) * densityFalloff;
                    float angularMod = (float) Math.sin(wx * 0.0001f + wy * 0.00007f) * 0.03f;
                    // Each in-sector, non-abyss tile consumes three nextFloat draws in this order;
                    // changing the order or count changes the layout for an existing seed.
                    angularMod += (rand.nextFloat() - 0.5f) * 0.01f;
                    cloudProb += angularMod;
                    cloudProb += (rand.nextFloat() - 0.5f) * noiseStrength;

                    tilesBuilder.append(rand.nextFloat() < cloudProb ? '#' : ' ');
                } else {
                    abyssTileCount++;
                    tilesBuilder.append(' ');
                }
            }
        }

        String spriteKey = resolveHyperspaceSpriteKey();
        // The 4×4 spritesheet grid matches the 16 variant indices picked with nextInt(16) below.
        TileParams params = new TileParams(
                tilesBuilder.toString(),
                tilesX, tilesY,
                "terrain",
                spriteKey,
                4, 4,
                "Wide Hyperspace"
        );
        // After the parent parses the string, the code below treats a non-negative entry in tiles
        // as a cloud and a negative one as empty.
        super.init(terrainId, entity, params);
        initialized = true;

        // Gives each cloud tile a variant from 0 to 15 using the same rand, continuing after the
        // generation draws, so the variants are also fixed by the seed.
        for (int x = 0; x < tiles.length; x++) {
            for (int y = 0; y < tiles[0].length; y++) {
                if (tiles[x][y] >= 0) {
                    tiles[x][y] = rand.nextInt(16);
                }
            }
        }

        // Row y == 0 is the row whose centres lie on the bottom edge, -height/2; all of its tiles
        // are set to empty.
        if (!systemMode && tiles != null && tiles.length > 0 && tiles[0].length > 0) {
		    // clear the row at y == 0
		    for (int x = 0; x < tiles.length; x++) {
		        tiles[x][0] = -1;
		    }
		}

        // Re-encodes after the variant and row edits, so the serialized form matches the grid that
        // is actually in use.
        savedTiles = encodeTiles(tiles);

        // Drops any cached samples built from earlier tiles; a failure here is ignored.
        try { forceClearSampleCache(); } catch (Throwable ignored) {}
        lastSeenUseVanillaHyperTextures = useVanillaHyperTextures;

        // The denominator includes the empty border tiles outside the sector, so the percentage is
        // taken over the full grid.
        int totalTiles = tilesX * tilesY;
        float percent = (totalTiles > 0) ? (100f * abyssTileCount / totalTiles) : 0f;
        Global.getLogger(this.getClass()).info(String.format(
                "Abyss tiles blocked: %d (%.1f%% of sector)", abyssTileCount, percent));

        WHDevLogger.info(WHHyperspaceTerrainPlugin.class,
                "init() complete: tilesX=" + tilesX + ", tilesY=" + tilesY +
                ", width=" + width + ", height=" + height + ", stormsDisabled=" + STORMS_DISABLED());
    }
    
    /**
     * Storm penalties count as disabled only on the hyperspace layer with the setting on;
     * star-system instances always keep vanilla storms.
     */
    public boolean areStormPenaltiesDisabled() {
        return !systemMode && STORMS_DISABLED();
    }

    protected void updateTextureToggle() {
        this.useVanillaHyperTextures = WHSectorHelper.isUsingVanillaHyperTextures();
        WHDevLogger.info(WHHyperspaceTerrainPlugin.class, "VanillaTextures(effective): " + this.useVanillaHyperTextures);
    }
    
    /**
     * Only logs and records a texture-mode change; the spritesheet chosen at init stays in use
     * until the game is saved and reloaded.
     */
    private void maybeRefreshPalette() {
        if (systemMode) return;
        boolean vanillaEffNow = WHSectorHelper.isUsingVanillaHyperTextures();
        if (vanillaEffNow != lastSeenUseVanillaHyperTextures) {
            // The spritesheet is only swapped on the next save/reload.
            WHDevLogger.info(WHHyperspaceTerrainPlugin.class,
                "Vanilla hyperspace texture mode changed. Save & reload required to swap spritesheet.");
            lastSeenUseVanillaHyperTextures = vanillaEffNow;
        }
    }
    
    /**
     * True only when the fleet's preferred tile index lies inside the grid and holds a cloud; any
     * exception counts as not handled.
     */
    private boolean isHandledByTiles(CampaignFleetAPI fleet) {
        try {
            int[] ij = getTilePreferStorm(fleet.getLocation(), fleet.getRadius());
            if (ij == null || tiles == null) return false;

            int i = ij[0], j = ij[1];
            return i >= 0 && j >= 0 && i < tiles.length && j < tiles[0].length && tiles[i][j] >= 0;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Multiplies detected range, sensor range and max burn by 1 - 0.75 × depth; depth 1 gives 0.25
     * and depth 0.5 gives 0.625. The mods last 0.1 days under fixed ids, so they must be reapplied
     * each tick to persist.
     */
    private void applyAbyssPenaltiesToFleet(CampaignFleetAPI fleet, float depth) {
        fleet.getStats().addTemporaryModMult(
            0.1f,
            getModId() + "_3",
            abyssalHyperspaceText(),
            1f - 0.75f * depth,
            fleet.getStats().getDetectedRangeMod()
        );
        
        fleet.getStats().addTemporaryModMult(
            0.1f,
            getModId() + "_4",
            abyssalHyperspaceText(),
            1f - 0.75f * depth,
            fleet.getStats().getSensorRangeMod()
        );
        
        float skillMod = fleet.getCommanderStats().getDynamic().getValue("nav_penalty_mult");
        skillMod = skillMod + (1f - skillMod) * 1f;

        fleet.getStats().addTemporaryModMult(
            0.1f,
            getModId() + "_5",
            abyssalHyperspaceText(),
            1f - 0.75f * depth * skillMod,
            fleet.getStats().getFleetwideMaxBurnMod()
        );
    }

    /**
     * With storms disabled, the parent's advance is skipped entirely, and the abyss plugin is
     * advanced only if present. On the storm route, abyssPlugin is advanced after the parent's
     * advance without a null check.
     */
    @Override
    public void advance(float amount) {
        if (systemMode) { super.advance(amount); return; } // vanilla system-only
    	maybeRefreshPalette();
        if (areStormPenaltiesDisabled()) {
            updatePlayerAbyssAmbience(true);
            if (abyssPlugin != null) abyssPlugin.advance(amount);
            return;
        }

        super.advance(amount);
        updatePlayerAbyssAmbience(false);
        abyssPlugin.advance(amount);
    }
    
    /**
     * Acts only when the player fleet shares the terrain's location. Fleet penalties are applied
     * here only on the storms-disabled route, where depth falls back to 0 without an abyss plugin
     * and must exceed ABYSS_EPS.
     */
    private void updatePlayerAbyssAmbience(boolean stormsDisabled) {
        CampaignFleetAPI playerFleet = Global.getSector().getPlayerFleet();
        if (playerFleet == null || entity == null || entity.getContainingLocation() == null
                || playerFleet.getContainingLocation() != entity.getContainingLocation()) {
            return;
        }

        float depth = stormsDisabled 
                ? (abyssPlugin != null ? abyssPlugin.getAbyssalDepth(playerFleet) : 0f) 
                : abyssPlugin.getAbyssalDepth(playerFleet);

        float threshold = stormsDisabled ? ABYSS_EPS : 0f;

        if (depth > threshold) {
            applyAbyssAmbience(depth);
            if (stormsDisabled) {
                // Only penalize if not inside overlay geometry OR not handled by tile system
                if (!containsPoint(playerFleet.getLocation(), playerFleet.getRadius()) || !isHandledByTiles(playerFleet)) {
                    applyAbyssPenaltiesToFleet(playerFleet, depth);
                }
            }
        }
    }

    /**
     * Shifts the background toward black weighted by depth and applies a low-pass filter from the
     * spec's custom gains. With the defaults at depth 1, gain is 0.75 and gainHF is 0.1; at depth
     * 0.5, gain is 0.875.
     */
    private void applyAbyssAmbience(float depth) {
        entity.getContainingLocation().getBackgroundColorShifter().shift(
                "abyss_color", ABYSS_BACKGROUND_COLOR, 1f, 1f, depth);
        entity.getContainingLocation().getBackgroundParticleColorShifter().shift(
                "abyss_color", ABYSS_PARTICLE_COLOR, 1f, 1f, depth);

        float gain   = (float) getSpec().getCustom().optDouble("gain", 0.75);
        float gainHF = (float) getSpec().getCustom().optDouble("gainHF", 0.1f);

        if (gain < 1 || gainHF < 1) {
            Global.getSoundPlayer().applyLowPassFilter(
                Math.max(0f, 1f - (1f - gain) * depth),
                Math.max(0f, 1f - (1f - gainHF) * depth)
            );
        }
    }

    /**
     * Called per entity. Abyss lighting and fleet penalties apply once depth exceeds ABYSS_EPS.
     * With storms disabled the parent's effect is skipped, so clouds give only the deep-cloud
     * modifiers; otherwise the storm route runs the parent's effect.
     */
    @Override
    public void applyEffect(SectorEntityToken entity, float days) {
        if (systemMode) { super.applyEffect(entity, days); return; } // vanilla system-only
    	final float depth = abyssPlugin.getAbyssalDepth(entity);
        CampaignFleetAPI fleet = entity instanceof CampaignFleetAPI ? (CampaignFleetAPI) entity : null;

        if (depth > ABYSS_EPS) {
            applyAbyssLighting(entity, depth);
            if (fleet != null) {
                applyAbyssPenaltiesToFleet(fleet, depth);
            }
        }

        if (areStormPenaltiesDisabled()) {
            if (fleet != null && isInClouds(fleet)) {
                applyDeepCloudModifiers(fleet);
            }
            return;
        }

        applyStormEnabledEffects(entity, days, fleet, depth);
    }
    
    /**
     * Overrides are stored in memory with a 0.1-day expiry, so they lapse unless refreshed. The
     * colour blends from the terrain entity's light colour (white if null) toward
     * ABYSS_LIGHT_COLOR by depth.
     */
    private void applyAbyssLighting(SectorEntityToken entity, float depth) {
        if (abyssDarkSource == null && entity.getContainingLocation() != null) {
            abyssDarkSource = entity.getContainingLocation().createToken(0f, 0f);
            abyssDarkSource.addTag("ambient_ls");
        }
        Color from = this.entity.getLightColor();
        if (from == null) from = Color.white;

        Color c = Misc.interpolateColor(from, ABYSS_LIGHT_COLOR, depth);
        entity.getMemoryWithoutUpdate().set("$lightSourceOverride", abyssDarkSource, 0.1f);
        entity.getMemoryWithoutUpdate().set("$lightColorOverride", c, 0.1f);
    }
    
    private void applyDeepCloudModifiers(CampaignFleetAPI fleet) {
        fleet.getStats().addTemporaryModMult(
                0.1f,
                getModId() + "_wh_deep_vis",
                deepHyperspaceText(),
                DEEP_VISIBILITY_MULT,
                fleet.getStats().getDetectedRangeMod()
        );
        fleet.getStats().addTemporaryModMult(
                0.1f,
                getModId() + "_wh_deep_burn",
                deepHyperspaceText(),
                DEEP_BURN_MULT,
                fleet.getStats().getFleetwideMaxBurnMod()
        );
    }

    /**
     * corona_resistance is scaled only while the parent's applyEffect runs and is unmodified right
     * after, so the scaling never outlasts this call. appliedCoronaScale becomes true if any
     * member's stat was modified.
     */
    private void applyStormEnabledEffects(
            SectorEntityToken entity,
            float days,
            CampaignFleetAPI fleet,
            float depth) {

        boolean appliedCoronaScale = false;
        final String coronaKey = getModId() + "_wh_corona_scale";

        if (fleet != null) {
            boolean inAbyss = depth > ABYSS_EPS;
            boolean inCloud = isInClouds(fleet);
            int[] tile = getTilePreferStorm(fleet.getLocation(), fleet.getRadius());
            CellStateTracker cell = (tile != null) ? activeCells[tile[0]][tile[1]] : null;

            // Storm handling needs all of the following: outside the abyss, in cloud, on a
            // storming cell, not moving slowly, and not in battle.
            boolean stormingNow =
                    !inAbyss &&
                    inCloud &&
                    (cell != null && cell.isStorming()) &&
                    !Misc.isSlowMoving(fleet) &&
                    fleet.getBattle() == null;

            if (stormingNow) {
                List<FleetMemberAPI> members = fleet.getFleetData().getMembersListCopy();
                for (FleetMemberAPI m : members) {
                    try {
                        m.getStats().getDynamic().getStat("corona_resistance").modifyMult(coronaKey, STORM_DAMAGE_SCALE);
                        appliedCoronaScale = true;
                    } catch (Throwable ignored) {}
                }
            }
        }

        super.applyEffect(entity, days);

		if (appliedCoronaScale && fleet != null) {
		    List<FleetMemberAPI> members = fleet.getFleetData().getMembersListCopy();
		    for (FleetMemberAPI m : members) {
		        try {
		            m.getStats().getDynamic().getStat("corona_resistance").unmodify(coronaKey);
		        } catch (Throwable ignored) {}
		    }
		}

        if (fleet != null) {
            applyPostVanillaCloudEffects(fleet, depth);
        }
    }

    /**
     * Runs after the parent's effect. Here any positive depth counts as abyss, rather than the
     * ABYSS_EPS test used in the caller; non-storming clouds get the deep modifiers, storming ones
     * a burn multiplier.
     */
    private void applyPostVanillaCloudEffects(CampaignFleetAPI fleet, float depth) {
        boolean inAbyss = depth > 0f;
        boolean inCloud = isInClouds(fleet);
        int[] tile = getTilePreferStorm(fleet.getLocation(), fleet.getRadius());
        CellStateTracker cell = (tile != null) ? activeCells[tile[0]][tile[1]] : null;

        if (!inAbyss && inCloud) {
            boolean isStorming = (cell != null && cell.isStorming()) && !Misc.isSlowMoving(fleet) && fleet.getBattle() == null;
            if (!isStorming) {
                applyDeepCloudModifiers(fleet);
            } else {
                // The storm burn bonus goes through the parent's getAdjustedSpeedMult, so the
                // applied value depends on the fleet rather than being a flat 1.03.
                fleet.getStats().addTemporaryModMult(
                        0.1f,
                        getModId() + "_wh_storm_speed",
                        deepHyperspaceStormText(),
                        getAdjustedSpeedMult(fleet, STORM_SPEED_MULT),
                        fleet.getStats().getFleetwideMaxBurnMod()
                );
            }
        }
    }
    
    /**
     * Adds AVOID_VERY_CAREFULLY for fleets in the abyss on top of whatever flags the parent
     * reports.
     */
    @Override
    public boolean hasAIFlag(Object flag, CampaignFleetAPI fleet) {
        if (systemMode) return super.hasAIFlag(flag, fleet); // vanilla system-only
        boolean parentHasFlag = super.hasAIFlag(flag, fleet);
        if (parentHasFlag) return true;

        if (flag == TerrainAIFlags.AVOID_VERY_CAREFULLY && isInAbyss(fleet)) {
            return true;
        }
        return false;
    }

    /**
     * Any exception from the settings lookup counts as a missing sprite.
     */
    private boolean spriteExists(String cat, String key) {
        try {
            String path = Global.getSettings().getSpriteName(cat, key);
            return path != null && !path.isEmpty();
        } catch (Throwable t) { return false; }
    }

    /**
     * Defaults to deep_hyperspace; the vanilla key is used only when the setting is on and that
     * sprite is registered.
     */
    private String resolveHyperspaceSpriteKey() {
    	final boolean vanillaTex = WHSectorHelper.isUsingVanillaHyperTextures();

        String key = "deep_hyperspace";

        if (vanillaTex && spriteExists("terrain", "vanilla_deep_hyperspace")) {
            key = "vanilla_deep_hyperspace";
        }

        return key;
    }

    /**
     * On first call, stores a new seed under $wh_seed in sector persistent data, so it is saved
     * with the game and reused afterwards.
     */
    private long getWorldSeed() {
        Map<String, Object> pd = Global.getSector().getPersistentData();
        Object seedObj = pd.get("$wh_seed");
        if (seedObj instanceof Number) return ((Number) seedObj).longValue();
        long seed = Misc.random.nextLong();
        pd.put("$wh_seed", seed);
        return seed;
    }
    
    /**
     * Re-picks a 0–15 variant for each cloud tile; which tiles are cloud or empty does not change.
     */
    private void recolorTilesAccordingToMode(Random rand) {
    	if (systemMode) return;
	    if (tiles == null || tiles.length == 0) return;
	    int w = tiles.length;
	    for (int x = 0; x < w; x++) {
	        int[] col = tiles[x];
	        for (int y = 0; y < col.length; y++) {
	            if (col[y] >= 0) col[y] = rand.nextInt(16);
	        }
	    }
	    savedTiles = encodeTiles(tiles);
	    try { forceClearSampleCache(); } catch (Throwable ignored) {}
	}

    /**
     * Also reports abyss points as contained, so the terrain's effects reach fleets in the abyss
     * even where there are no clouds.
     */
    @Override
    public boolean containsPoint(Vector2f loc, float radius) {
    	if (systemMode) return super.containsPoint(loc, radius); // vanilla system-only
        if (super.containsPoint(loc, radius)) {
            return true;
        }
        return abyssPlugin != null && abyssPlugin.getAbyssalDepth(loc, false) > ABYSS_EPS;
    }

    /**
     * Always false in system mode, and for a null token or location.
     */
    public boolean isInAbyss(SectorEntityToken token) {
    	if (systemMode) return false;
        if (token != null && token.getLocation() != null) {
            return isInAbyss(token.getLocation());
        }
        return false;
    }

    public boolean isInAbyss(Vector2f loc) {
    	if (systemMode) return false;
        if (loc == null) return false;
        return abyssPlugin != null && abyssPlugin.getAbyssalDepth(loc, false) > ABYSS_EPS;
    }

    /**
     * Tests each star system's hyperspace location against the abyss depth threshold.
     */
    public List<StarSystemAPI> getAbyssalSystems() {
        List<StarSystemAPI> result = new ArrayList<>();
        for (StarSystemAPI system : Global.getSector().getStarSystems()) {
            Vector2f loc = system.getLocation();
            if (loc == null) continue;
            if (isInAbyss(loc)) {
                result.add(system);
            }
        }
        return result;
    }
    
    public boolean needsForcedInit() {
        return tiles == null || tiles.length == 0 || activeCells == null;
    }

    /**
     * Uses the same row-major order and '#'/' ' alphabet as init, so the result can serve as a
     * TileParams string; variant indices are lost.
     */
    public String getTileStringFromInternalState() {
        StringBuilder sb = new StringBuilder();
        if (tiles == null || tiles.length == 0) return "";
        for (int y = 0; y < tiles[0].length; y++) {
            for (int x = 0; x < tiles.length; x++) {
                sb.append((tiles[x][y] >= 0) ? '#' : ' ');
            }
        }
        return sb.toString();
    }

    public SectorEntityToken getTerrainEntity() {
        return this.entity;
    }

    /**
     * Serialization hook: re-encodes tiles just before the object is written, so savedTiles
     * reflects any edits since init.
     */
    protected Object writeReplace() {
    	savedTiles = encodeTiles(tiles);
        return this;
    }

    @Override
    protected Object readResolve() {
        if (savedTiles != null) {
            Global.getLogger(this.getClass()).info("Loaded tile checksum: " + savedTiles.hashCode());
        } else {
            Global.getLogger(this.getClass()).warn("Loaded with null savedTiles!");
        }

        Object result = super.readResolve();
        systemMode = (entity != null) && (entity.getContainingLocation() instanceof StarSystemAPI);

        if (systemMode) {
            initialized = true;
            return result;
        }

        initialized = true;
        updateTextureToggle();
        
        try {
        	int tilesX = (tiles != null ? tiles.length : 0);
	        int tilesY = (tiles != null && tilesX > 0 ? tiles[0].length : 0);
	
	        if (tilesX > 0 && tilesY > 0) {
	        	try {
	                boolean vanillaEff = WHSectorHelper.isUsingVanillaHyperTextures();
	                if (vanillaEff != useVanillaHyperTextures) {
	                    WHDevLogger.info(WHHyperspaceTerrainPlugin.class, "Texture mode changed since last init; full swap requires save & reload.");
	                }
	            } catch (Throwable ignored) {}
	        	Random rand = new Random(getWorldSeed());
	        	recolorTilesAccordingToMode(rand);
	        	savedTiles = encodeTiles(tiles);
	        }
        } catch (Throwable t) {
        	Global.getLogger(this.getClass()).warn("Failed to restore tile palette on load", t);
        }

        try { forceClearSampleCache(); } catch (Throwable ignored) {}
        lastSeenUseVanillaHyperTextures = useVanillaHyperTextures;
        return result;
    }

    protected void onEnterStorm(SectorEntityToken entity, float intensity) {
    }

    protected void onEnterAbyss(SectorEntityToken entity, float depth) {
    }

    /**
     * Clamps to [0, 1]; for example, 1.3 becomes 1 and -0.2 becomes 0.
     */
    private static float clamp01(float v) {
        return (v < 0f) ? 0f : (v > 1f ? 1f : v);
    }
    
    /**
     * Exposes the parent's auto field to outside callers.
     */
    public HyperspaceAutomaton getAuto() {
    	return this.auto;
    }
}
