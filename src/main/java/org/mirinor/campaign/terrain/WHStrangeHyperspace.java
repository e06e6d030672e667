package org.mirinor.campaign.terrain;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CampaignTerrainAPI;
import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.impl.campaign.procgen.NebulaEditor;
import com.fs.starfarer.api.impl.campaign.terrain.BaseTiledTerrain;
import com.fs.starfarer.api.impl.campaign.terrain.HyperspaceTerrainPlugin;
import com.fs.starfarer.api.impl.campaign.terrain.NebulaTerrainPlugin;
import com.fs.starfarer.api.impl.campaign.velfield.SlipstreamTerrainPlugin2;
import com.fs.starfarer.api.loading.TerrainSpecAPI;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.lwjgl.util.vector.Vector2f;
import org.mirinor.dev.WHDevLogger;
import org.mirinor.util.WHFixedSystemUtil;
import org.mirinor.util.WHSectorHelper;

/**
 * <h1>WHStrangeHyperspace – Dark Star–anchored “creep” grid for the wide hyperspace</h1>
 *
 * <p>This manager renders and evolves a separate 2D tile grid of “Strange Hyperspace”
 * that sits on top of the Wide Hyperspace (WH) grid, splits it into two types (Void and Pulse)
 * depending on proximity to their spawner systems and selects tiles for visual effects.</p>
 *
 * <h2>Core ideas</h2>
 * <ul>
 *   <li><b>Grid model</b> – The Strange Hyperspace uses two boolean masks
 *       ({@code voidMask[tilesX][tilesY]}, {@code pulseMask[tilesX][tilesY]}) with a fixed tile size
 *       (see {@link #STR_TILE_SIZE}). Each non-empty mask is converted to an ASCII tile string and mounted
 *       as a {@code wh_strange_terrain} terrain, with a {@link NebulaTerrainPlugin} shadow holding the same tiles.</li>
 *   <li><b>WH spatial reference</b> – The Strange grid size is derived from the WH tile grid
 *       (HyperspaceTerrainPlugin) so both cover the same world span. The tile sizes differ.</li>
 *   <li><b>Growth model</b> – “Spread” ticks enlarge the Strange area over time using
 *       a frontier-based expansion rule. Growth is stochastic and probability is
 *       shaped by two sources:
 *       <ol>
 *         <li>Base edge chance (gets higher near outer edges), and</li>
 *         <li>Simple value noise (2D), to produce patchy shapes.</li>
 *       </ol>
 *       Exclusion zones are enforced around real star systems and slipstream terrain.
 *   </li>
 *   <li><b>Exclusion & carve-out</b> – Deep hyperspace (WH) that overlaps Strange tiles is
 *       carved out (alpha=0) so both “worlds” don’t double-render.</li>
 * </ul>
 *
 * <h2>Effects & rendering</h2>
 * <ul>
 *   <li><b>FX mask</b> – {@code fxMask} marks which Strange tiles currently render
 *       the additive/jitter FX. Only a random subset of tiles are enabled at any time
 *       (see {@link #FX_CELL_FRACTION}, {@link #FX_ISO_NEIGHBOR_MAX}).</li>
 *   <li><b>Jitter FX</b> – Per-type colors are exposed via {@link #getJitterColor(WHStrangeTerrainType)},
 *       tuning via the public {@code FX_JITTER_*} constants.</li>
 *   <li><b>Fleet effects</b> – If the player fleet is within a tile with an available FX,
 *       we maintain exactly one {@link WHStrangeTerrainEffect}.</li>
 * </ul>
 *
 * <h2>Lifecycle</h2>
 * <ul>
 *   <li>Created as a persistent sector {@link EveryFrameScript} and registered via {@link #ensureRegistered()}.</li>
 *   <li>On first advance, initializes WH terrain reference, initial grid sizing, entities,
 *       anchors (Dark Star systems) and FX mask.</li>
 *   <li>On save/load, runtime transients (e.g., terrain entities) are rebound;
 *       serialization uses a compact packed-bit snapshot of masks.</li>
 * </ul>
 *
 * <h2>Usage hooks</h2>
 * <ul>
 *   <li>Call {@link #ensureRegistered()} (e.g., on sector load)
 *       to avoid duplicates and guarantee a single manager instance.</li>
 *   <li>Utility helpers: {@link #getStrangeTileSize()}, {@link #getSpriteCat()}, {@link #getSpriteKeyWorld()},
 *       {@link #getJitterColor(WHStrangeTerrainType)}, {@link #getTerrainTypeForLocation(Vector2f)}, etc.</li>
 *   <li>Developer helpers: {@link #clearAll()}, {@link #forceSpreadNow()}, {@link #rebuildEntity()}.</li>
 * </ul>
 *
 * <p><b>Threading & perf:</b> all logic runs on the campaign tick; spread steps cap maximum growth
 * per tick and use frontier selection + value noise to avoid heavy rebuild costs.</p>
 *
 * <p><b>Serialization:</b> uses a private {@code SerializedState} proxy (writeReplace/readResolve)
 * that packs masks to bitsets and stores lightweight metadata (anchors, cadence, colors, flags).
 * Transients (terrain tokens, shadows, fleet effect) are re-established on load.</p>
 */
public class WHStrangeHyperspace implements EveryFrameScript {

	/** Base name of the strange terrain plugin/string for the Void type */
	private static final String STRANGE_VOID_TERRAIN_NAME = "Strange Void";
	/** Base name of the strange terrain plugin/string for the Pulse type */
	private static final String STRANGE_PULSE_TERRAIN_NAME = "Strange Pulse";

    /** Sprite "terrain" category used by NebulaTerrainPlugin/TiledTerrainPlugin rendering path. */
	private static final String SPRITE_CAT = "terrain";
	/** Sprite key rendered for Strange Hyperspace tiles when visible in viewport. */
	private static final String SPRITE_KEY_VOID = "wh_strange_hyperspace_void";
	private static final String SPRITE_KEY_PULSE = "wh_strange_hyperspace_pulse";

	/**
	 * Parameter object passed to addTerrain for wh_strange_terrain. It carries the tile layout and
	 * the type that selects the sprite.
	 */
	public static class StrangeTerrainParam {
		public BaseTiledTerrain.TileParams tileParams;
		public WHStrangeTerrainType type;

		public StrangeTerrainParam(BaseTiledTerrain.TileParams tileParams, WHStrangeTerrainType type) {
			this.tileParams = tileParams;
			this.type = type;
		}
	}

	/** Baseline cadence between growth attempts (in days). ±{@link #SPREAD_JITTER} adds variation. */
	private static final float SPREAD_BASE_DAYS = 30f;
	/** Relative jitter applied to {@link #SPREAD_BASE_DAYS} to de-synchronize ticks. */
	private static final float SPREAD_JITTER = 0.35f;
	private static final int MAX_SPREAD_TICKS_WHEN_DISABLED = 0;

	/* -------------------- Geometry & growth constants -------------------- */
	/** Wide Hyperspace base tile size (fixed by terrain plugin). */
	private static final float HYP_TILE_SIZE = HyperspaceTerrainPlugin.TILE_SIZE;
	/** Strange Hyperspace tile size. */
	private static final float STR_TILE_SIZE = 400f;
	/** Padding around any star system/slipstream that should never spawn Strange tiles. */
	private static final float SYSTEM_FALLOFF = 600f;
	private static final float SLIPSTREAM_FALLOFF = 300f;

	/** Upper bound of new tiles added in a single spread tick (performance guardrail). */
	private static final int SPREAD_MAX_TILES_PER_TICK = 40;

	/* -------------------- Value-noise edge/patch shaping -------------------- */
	/** Spatial scale for value noise sampled in world-space. */
	private static final float FRONTIER_NOISE_SCALE = 1f / 625f; // wider sampling, softer patches
	/** Weight of noise contribution vs base edge chance (0..1). */
	private static final float FRONTIER_NOISE_WEIGHT = 0.60f;    // noise : base blend

	/* -------------------- Jitter FX tuning -------------------- */
	/** How many additive jitter copies per FX tile. */
	public static final int FX_JITTER_COPIES = 7;
	/** Maximum random jitter radius (world units). */
	public static final float FX_JITTER_MAX_RANGE = 22f;
	/** Peak brightness for jitter additive layer. */
	public static final float FX_JITTER_BRIGHT = 0.30f;
	/** If true, each jitter layer is isotropic (ring), otherwise corner-like. */
	public static final boolean FX_JITTER_CIRCULAR = true;

	/** Fraction of candidate tiles to light up for FX each reselection. */
	private static final float FX_CELL_FRACTION = 0.35f;
	/** A cell is FX-eligible only if it has at most this many neighbor filled tiles. */
	private static final int FX_ISO_NEIGHBOR_MAX = 8;
	/** Days between FX (re)selection passes. */
	private static final float FX_RESELECT_DAYS = 7f;

	/* -------------------- PersistentData keys -------------------- */
	/** Global SectorAPI key for singleton persistence. */
	private static final String PD_KEY = "wh_strange_mgr";
	private static final String MEMKEY_EXPERIMENTAL_CONTAINMENT = "$wh_strangeHyperspaceContainmentActive";
	private static final String PDKEY_EXPERIMENTAL_CONTAINMENT = "wh_strangeHyperspaceContainmentActive";

	/* -------------------- Runtime flags -------------------- */
	/** True once {@link #init(SectorAPI, LocationAPI)} completed successfully. */
	private boolean initialized = false;
	private final Random rand = new Random();

	/**
	 * Creates the Strange Hyperspace effect.
	 */
	public WHStrangeHyperspace() {
	}

	/* -------------------- Cadence state -------------------- */
	/**
	 * Days accumulated since last spread step.
	 */
	private float daysSinceLastSpread = 0f;
	/**
	 * Next day-threshold after which a spread step is attempted.
	 */
	private float nextSpreadDays = 0f;
	/**
	 * Days accumulated since last FX reselection.
	 */
	private float daysSinceFxReselect = 999f; // force first FX pass
	/** Number of limited-mode spread ticks already executed. */
	private int spreadTicksPerformed = 0;

	/* -------------------- Strange grid -------------------- */
	private int tilesX;
	private int tilesY;
	private boolean[][] voidMask;
    private boolean[][] pulseMask;
	/** Per-tile FX eligibility/selection mask for jitter layer. */
	private boolean[][] fxMask;

	/* -------------------- Entities & shadows -------------------- */
	/** Campaign terrain token that mounts the Strange terrain plugin. */
	private transient CampaignTerrainAPI voidTerrainToken;
    private transient CampaignTerrainAPI pulseTerrainToken;
	/** Currently attached fleet with an active strange-terrain effect. */
	private transient CampaignFleetAPI effectFleet;
	/** Fleet-scoped effect instance; ensures exactly one effect is active at a time. */
	private transient WHStrangeTerrainEffect activeFleetEffect;

	/** Strange terrain logic holder (non-ticking) synchronized to the real plugin. */
	private transient BaseTiledTerrain voidShadow;
	private transient BaseTiledTerrain pulseShadow;

	/* -------------------- WH reference & alignment -------------------- */
	/** The WH terrain plugin (acts as spatial reference and carving target). */
	private transient BaseTiledTerrain whPlugin;
	/** WH grid size (in WH tiles). */
	private int whTilesX;
	private int whTilesY;
	/* -------------------- Dark Star anchors -------------------- */
	/** All discovered Dark Star locations in hyperspace (terrain type -> list of positions). */
	private final Map<WHStrangeTerrainType, List<Vector2f>> anchors = new HashMap<>();
	/** All discovered Dark Star locations in hyperspace (overall seeds). */
	private final List<Vector2f> allAnchors = new ArrayList<>();

	/* --------- State bits needed for lifecycle --------- */
	/**
	 * Hyperspace location reference (used for terrain rebuilds and slipstream exclusion).
	 */
	private transient LocationAPI hyperspaceRef;

	/* -------------------- Jitter look -------------------- */
	/** Default jitter color for secondary layer; overridden per terrain type. */
	private static final Color DEFAULT_JITTER_COLOR = new Color(60, 40, 140, 255);
	private final Map<WHStrangeTerrainType, Color> jitterColors = new HashMap<>();


	/* -------------------- Singleton access -------------------- */
	private static WHStrangeHyperspace INSTANCE;

	/** Version stamp written into the serialized snapshot. */
	private static final int SERIAL_VERSION = 1;

	/* ===================== Public lifecycle & entry points ===================== */
	public static void resetForNewGame() {
		// INSTANCE is static and outlives a sector. Clearing it keeps a new game from reaching the
		// previous sector's manager.
		INSTANCE = null;
	}

	/**
	 * One-time bootstrap. Safe to call multiple times (dups are purged).
	 * Prefers {@link SectorAPI#getScripts()} as source of truth; re-attaches
	 * from PersistentData when needed. Keeps the earliest instance as the reference.
	 */
	public static void ensureRegistered() {
		SectorAPI s = Global.getSector();
		if (s == null) return;

		WHStrangeHyperspace first = null;
		// collect all currently attached instances
		List<EveryFrameScript> extras = new ArrayList<>();
		try {
			for (EveryFrameScript e : s.getScripts()) {
				if (e instanceof WHStrangeHyperspace) {
					if (first == null) {
						first = (WHStrangeHyperspace) e;
					} else {
						extras.add(e);
					}
				}
			}
		} catch (Throwable ignored) {
		}
		// purge extras
		if (!extras.isEmpty()) {
			// The first instance in the script list is kept and the rest are removed, so only one
			// manager advances.
			for (EveryFrameScript e : extras) {
				try {
					s.removeScript(e);
				} catch (Throwable ignored) {
				}
			}
			WHDevLogger.info(WHStrangeHyperspace.class, "Removed " + extras.size() + " duplicate WHStrangeHyperspace scripts from Sector.");
		}
		// if none attached, try PD (maybe a previous instance detached on save)
		if (first == null) {
			// Falls back to the instance stored under PD_KEY. It is re-added to the scripts only
			// if not already present.
			try {
				Object pd = s.getPersistentData().get(PD_KEY);
				if (pd instanceof WHStrangeHyperspace) {
					first = (WHStrangeHyperspace) pd;
					boolean alreadyInScripts = false;
					try {
						for (EveryFrameScript e : s.getScripts()) {
							if (e == first) {
								alreadyInScripts = true;
								break;
							}
						}
					} catch (Throwable ignored) {
					}
					if (!alreadyInScripts) {
						try {
							s.addScript(first);
						} catch (Throwable ignored) {
						}
					}
				}
			} catch (Throwable ignored) {
			}
		}
		// last resort: create and attach a fresh one
		if (first == null) {
			first = new WHStrangeHyperspace();
			s.addScript(first);
			WHDevLogger.info(WHStrangeHyperspace.class, "WHStrangeHyperspace script registered (fresh).");
		}
		// cache reference and re-stamp PD
		INSTANCE = first;
		// PD_KEY always ends up pointing at the instance held in INSTANCE.
		try {
			s.getPersistentData().put(PD_KEY, first);
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Access the singleton reference (or pull it from persistent data if needed).
	 *
	 * @return singleton instance or {@code null} when not registered.
	 */
	public static WHStrangeHyperspace getInstance() {
		if (INSTANCE != null) {
			return INSTANCE;
		}
		SectorAPI s = Global.getSector();
		if (s == null) {
			return null;
		}
		Object o = s.getPersistentData().get(PD_KEY);
		if (o instanceof WHStrangeHyperspace) {
			INSTANCE = (WHStrangeHyperspace) o;
			return INSTANCE;
		}
		// fallback: linear scan scripts (should be rare)
		for (EveryFrameScript e : s.getScripts()) {
			if (e instanceof WHStrangeHyperspace) {
				INSTANCE = (WHStrangeHyperspace) e;
				s.getPersistentData().put(PD_KEY, INSTANCE);
				return INSTANCE;
			}
		}
		return null;
	}

	public static boolean isExperimentalContainmentActive() {
		SectorAPI sector = Global.getSector();
		if (sector == null) return false;
		boolean memActive = false;
		try {
			memActive = sector.getMemoryWithoutUpdate().getBoolean(MEMKEY_EXPERIMENTAL_CONTAINMENT);
		} catch (Throwable ignored) {
		}
		boolean pdActive = false;
		try {
			pdActive = Boolean.TRUE.equals(sector.getPersistentData().get(PDKEY_EXPERIMENTAL_CONTAINMENT));
		} catch (Throwable ignored) {
		}
		// If persistent data says active but the memory flag is missing, the memory flag is
		// restored. Either store being true counts as active.
		if (pdActive && !memActive) {
			try {
				sector.getMemoryWithoutUpdate().set(MEMKEY_EXPERIMENTAL_CONTAINMENT, true);
			} catch (Throwable ignored) {
			}
			memActive = true;
		}
		return memActive || pdActive;
	}

	public static boolean isSpreadAllowed() {
		return WHSectorHelper.isStrangeHyperspaceEnabled() && !isExperimentalContainmentActive();
	}

	public static void activateExperimentalContainment() {
		SectorAPI sector = Global.getSector();
		if (sector == null) return;
		try {
			sector.getPersistentData().put(PDKEY_EXPERIMENTAL_CONTAINMENT, true);
		} catch (Throwable ignored) {
		}
		try {
			sector.getMemoryWithoutUpdate().set(MEMKEY_EXPERIMENTAL_CONTAINMENT, true);
		} catch (Throwable ignored) {
		}
		// Only the running instance's counter is reset. Nothing in this class clears the
		// containment flags once set.
		if (INSTANCE != null) {
			INSTANCE.daysSinceLastSpread = 0f;
		}
		WHDevLogger.info(WHStrangeHyperspace.class, "Experimental Strange Hyperspace containment activated. Further spread is now blocked.");
	}

	/**
	 * Exposes the logic-only shadow plugin (void preferred, pulse otherwise).
	 * For the mounted terrain entity use {@link #getStrangeTerrainToken()}.
	 */
	public BaseTiledTerrain getStrangePlugin() {
		return voidShadow != null ? voidShadow : pulseShadow;
	}

    public CampaignTerrainAPI getStrangeTerrainToken() {
        // Void token preferred, pulse otherwise.
        return voidTerrainToken != null ? voidTerrainToken : pulseTerrainToken;
    }

	/**
	 * Read-only access to the FX mask (used by renderers/plugins).
	 */
	public boolean[][] getFxMask() {
		return fxMask;
	}

	public int getTilesX() {
		return tilesX;
	}

	public int getTilesY() {
		return tilesY;
	}

	/**
	 * @return Strange Hyperspace tile size (world units).
	 */
	public float getStrangeTileSize() {
		return STR_TILE_SIZE;
	}

	/**
	 * @return Sprite category used by the Strange Hyperspace visual path.
	 */
	public String getSpriteCat() {
		return SPRITE_CAT;
	}

	/**
	 * @return Sprite key drawn for Void Strange tiles.
	 */
	public String getSpriteKeyWorld() {
		return SPRITE_KEY_VOID;
	}

	public Color getJitterColor(WHStrangeTerrainType type) {
		return jitterColors.getOrDefault(type, DEFAULT_JITTER_COLOR);
	}

	public WHStrangeTerrainType getTerrainTypeForLocation(Vector2f location) {
		// A type with no anchors keeps distance Float.MAX_VALUE. With no anchors at all the two
		// distances tie, and the tie resolves to VOID.
		float shortestVoidDist = Float.MAX_VALUE;
		for (Vector2f anchor : anchors.getOrDefault(WHStrangeTerrainType.VOID, Collections.emptyList())) {
			shortestVoidDist = Math.min(shortestVoidDist, Vector2f.sub(location, anchor, null).length());
		}

		float shortestPulseDist = Float.MAX_VALUE;
		for (Vector2f anchor : anchors.getOrDefault(WHStrangeTerrainType.PULSE, Collections.emptyList())) {
			shortestPulseDist = Math.min(shortestPulseDist, Vector2f.sub(location, anchor, null).length());
		}

		// If void is closer, or they are the same, return void. Otherwise, return pulse.
		return shortestVoidDist <= shortestPulseDist ? WHStrangeTerrainType.VOID : WHStrangeTerrainType.PULSE;
	}

	/**
	 * Utility: list current Strange tiles as world coordinates (tile centers).
	 * Heavy loops – prefer to call rarely.
	 *
	 * @return world-space centers of filled tiles.
	 */
	public List<Vector2f> getStrangeTileLocations() {
		List<Vector2f> locations = new ArrayList<>();
		// The masks are null until init, which gives an empty list.
		if (voidMask == null) return locations;
		for (int x = 0; x < tilesX; x++) {
			for (int y = 0; y < tilesY; y++) {
				if (voidMask[x][y] || (pulseMask != null && pulseMask[x][y])) {
					float wx = strangeTileCenterX(x);
					float wy = strangeTileCenterY(y);
					locations.add(new Vector2f(wx, wy));
				}
			}
		}
		return locations;
	}

	/**
	 * A persistent manager—never finishes.
	 */
	@Override
	public boolean isDone() {
		return false;
	}

	/**
	 * Do not tick while paused.
	 */
	@Override
	public boolean runWhilePaused() {
		return false;
	}

	@Override
	public void advance(float amount) {
		// Make sure singleton pointers stay fresh (e.g., after clone/reload surprises)
		if (INSTANCE != this) {
			// Points INSTANCE and PD_KEY at the ticking instance. readResolve yields a new object,
			// so after a load the first advance takes over both references.
			INSTANCE = this;
			SectorAPI s = Global.getSector();
			if (s != null) {
				Object pd = s.getPersistentData().get(PD_KEY);
				if (pd != this) {
					s.getPersistentData().put(PD_KEY, this);
				}
			}
		}

		// Nothing to do without a sector or hyperspace.
		SectorAPI sector = Global.getSector();
		if (sector == null) return;

		LocationAPI hyperspace = sector.getHyperspace();
		if (hyperspace == null) return;

		// Transient references are lost after a load; rebind them.
		if (initialized && (hyperspaceRef == null || whPlugin == null || (voidTerrainToken == null && pulseTerrainToken == null))) {
			// Runs before the init check and only for an instance already marked initialised, such
			// as one built by readResolve from a save.
			rebindAfterLoad();
		}

		// Lazy init once
		if (!initialized) {
			// If init throws, initialized stays false and init is retried on the next frame.
			try {
				init(sector, hyperspace);
				initialized = true;

				// One-time log summary
				WHDevLogger.info(WHStrangeHyperspace.class, "Initialized. Strange grid: " + tilesX + "x" + tilesY + " (tile " + (int) STR_TILE_SIZE + "), " + "WH grid: " + whTilesX + "x" + whTilesY + " (tile " + (int) HYP_TILE_SIZE + ")");
			} catch (Throwable t) {
				WHDevLogger.error(WHStrangeHyperspace.class, "Init failed: " + t.getMessage());
				return;
			}
		}

		// Converts frame seconds to in-game days.
		float days = Global.getSector().getClock().convertToDays(amount);
		boolean strangeEnabled = WHSectorHelper.isStrangeHyperspaceEnabled();
		boolean containmentActive = isExperimentalContainmentActive();

		// Spread logic (grow Strange Hyperspace)
		if (!containmentActive && (strangeEnabled || spreadTicksPerformed < MAX_SPREAD_TICKS_WHEN_DISABLED)) {
			// With MAX_SPREAD_TICKS_WHEN_DISABLED at 0, this runs only while the feature is
			// enabled. Containment blocks it in every case.
			advanceSpread(days, strangeEnabled);
		}

		// FX selection cadence (independent from spread cadence)
		advanceFxSelection(days);

		// Attach/detach effects depending on where the player fleet is.
		updateFleetEffect(sector.getPlayerFleet(), hyperspace);
	}

	private void advanceSpread(float days, boolean strangeEnabled) {
		// Spread logic (grow Strange Hyperspace)
		daysSinceLastSpread += days;
		// The counter resets to 0 instead of subtracting the threshold. A large single step, or
		// forceSpreadNow, causes only one spread.
		if (daysSinceLastSpread >= nextSpreadDays) {
			daysSinceLastSpread = 0f;
			// Re-randomize next threshold a bit for variety.
			nextSpreadDays = pickNextSpreadDays();

			int grown = growOnce();

			if (!strangeEnabled) {
				spreadTicksPerformed++;
				WHDevLogger.info(WHStrangeHyperspace.class, "Limited-mode spread tick " + spreadTicksPerformed + " / " + MAX_SPREAD_TICKS_WHEN_DISABLED);
			}

			if (grown > 0) {
				boolean pd = Boolean.TRUE.equals(Global.getSector().getPersistentData().get("$wh_strangeHyperspace_firstSpread"));
				boolean gm = Boolean.TRUE.equals(Global.getSector().getMemoryWithoutUpdate().get("$wh_strangeHyperspace_firstSpread"));
				// Re-stamps both stores whenever either flag is missing.
				if (!pd || !gm) {
					Global.getSector().getPersistentData().put("$wh_strangeHyperspace_firstSpread", true);
					Global.getSector().getMemoryWithoutUpdate().set("$wh_strangeHyperspace_firstSpread", true);
					WHDevLogger.info(WHStrangeHyperspace.class, "First Strange Hyperspace spread detected, enabling bar event.");
				}
			}

			// Apply exclusions & rebuild renderer masks/terrain & carve WH underneath.
			enforceExclusionsOnMask();
			// Exclusions are applied before the tile strings are built, so excluded cells never
			// get terrain. Carving runs last, so WH is cleared only under cells that survived.
			rebuildStrangeTerrainEntities(hyperspaceRef);
			// daysSinceFxReselect is then pushed past its threshold. advanceFxSelection runs later
			// in the same advance call, so new tiles become FX candidates immediately.
			carveOutDeepHyperspaceOverlap();

			WHDevLogger.info(WHStrangeHyperspace.class, "Spread step: +" + grown + " tiles; next in ~" + String.format(Locale.US, "%.1f", nextSpreadDays) + " days.");
			// Force an FX reselection on the next pass so new tiles can be eligible.
			daysSinceFxReselect = FX_RESELECT_DAYS + 1f;
		}
	}

	private void advanceFxSelection(float days) {
		daysSinceFxReselect += days;
		// Resets to 0 instead of subtracting, so a long frame triggers only one reselection.
		if (daysSinceFxReselect >= FX_RESELECT_DAYS) {
			rebuildFxMask();
			daysSinceFxReselect = 0f;
		}
	}

	static boolean isActiveFleetEffect(WHStrangeTerrainEffect effect, WHStrangeTerrainPlugin terrain) {
		WHStrangeHyperspace manager = INSTANCE;
		// Lets an effect confirm it is still the manager's current one and that its terrain
		// belongs to a mounted token. After a rebuild replaces the tokens, an effect holding the
		// old plugin gets false.
		return manager != null
				&& manager.activeFleetEffect == effect
				&& terrain != null
				&& ((manager.voidTerrainToken != null && manager.voidTerrainToken.getPlugin() == terrain) || (manager.pulseTerrainToken != null && manager.pulseTerrainToken.getPlugin() == terrain));
	}

	/**
	 * Reconcile fleet-scoped effect with current position:
	 * <ul>
	 *   <li>If fleet is inside an FX-visible Strange tile, ensure a single effect exists.</li>
	 *   <li>Otherwise, finish any effect attached to the fleet and null references.</li>
	 * </ul>
	 */
	private void updateFleetEffect(CampaignFleetAPI player, LocationAPI hyperspace) {
		WHStrangeTerrainPlugin terrain = null;
		WHStrangeTerrainType type = WHStrangeTerrainType.VOID;
		// Void terrain is checked first, so where both overlap the void effect wins. type ends up
		// PULSE whenever void does not match, including when neither does.
		if (player != null && player.isAlive() && player.getContainingLocation() == hyperspace) {
            terrain = getEffectTerrain(voidTerrainToken, player);
            if (terrain == null) {
                terrain = getEffectTerrain(pulseTerrainToken, player);
                type = WHStrangeTerrainType.PULSE;
            }
		}

		// After a load, the effect script still lives on the fleet while effectFleet and
		// activeFleetEffect are null. This branch therefore runs and reattaches that effect
		// instead of stacking a second one.
		if (player != effectFleet) {
			if (activeFleetEffect != null && !activeFleetEffect.isDone()) {
				activeFleetEffect.cleanupAndFinish();
			}
			effectFleet = player;
			activeFleetEffect = player == null ? null : restoreFleetEffect(player, terrain, type);
		}

		// An effect is reused only while terrain is present, it is still running, and it matches
		// the current type. A move from void to pulse terrain finishes it, and a new one is
		// created below.
		if (activeFleetEffect != null) {
			if (terrain != null && !activeFleetEffect.isDone() && activeFleetEffect.isFor(type)) {
				activeFleetEffect.rebindTerrain(terrain);
				return;
			}
			if (!activeFleetEffect.isDone()) {
				activeFleetEffect.cleanupAndFinish();
			}
			activeFleetEffect = null;
		}

		if (terrain != null) {
			activeFleetEffect = new WHStrangeTerrainEffect(player, terrain, type);
			player.addScript(activeFleetEffect);
		}
	}

	private WHStrangeTerrainPlugin getEffectTerrain(CampaignTerrainAPI token, CampaignFleetAPI player) {
		Object plugin = token == null ? null : token.getPlugin();
		if (plugin instanceof WHStrangeTerrainPlugin) {
			WHStrangeTerrainPlugin terrain = (WHStrangeTerrainPlugin) plugin;
			// An effect applies only when the fleet is both in a cell selected for FX and inside
			// the terrain.
			return terrain.isFleetInFxCell(player) && terrain.containsPoint(player.getLocation(), player.getRadius()) ? terrain : null;
		}
		return null;
	}

	private WHStrangeTerrainEffect restoreFleetEffect(CampaignFleetAPI player, WHStrangeTerrainPlugin terrain, WHStrangeTerrainType type) {
		player.getMemoryWithoutUpdate().unset("$wh_strange_active_effect");
		List<EveryFrameScript> scripts = player.getScripts();
		WHStrangeTerrainEffect restored = null;
		WHStrangeTerrainEffect obsolete = null;
		for (EveryFrameScript script : scripts) {
			if (!(script instanceof WHStrangeTerrainEffect)) continue;
			WHStrangeTerrainEffect effect = (WHStrangeTerrainEffect) script;
			// Keeps the first live effect of the wanted type, but only when there is terrain to
			// apply it to. Every other effect becomes a removal candidate, and an effect for VOID
			// is preferred as the one held in obsolete.
			if (!effect.isDone() && restored == null && terrain != null && effect.isFor(type)) {
				restored = effect;
			} else if (obsolete == null || effect.isFor(WHStrangeTerrainType.VOID)) {
				obsolete = effect;
			}
		}
		// If nothing was restored, the obsolete effect finishes normally. If a pulse effect is
		// kept while a void one is present, the void one is not finished, so its burn modifier is
		// removed directly here. The removeIf then drops every effect except the kept one.
		if (obsolete != null) {
			if (restored == null) obsolete.cleanupAndFinish();
			else if (type == WHStrangeTerrainType.PULSE && obsolete.isFor(WHStrangeTerrainType.VOID)) {
				player.getStats().getFleetwideMaxBurnMod().unmodify("strange_void_effect");
			}
			WHStrangeTerrainEffect kept = restored;
			scripts.removeIf(other -> other instanceof WHStrangeTerrainEffect && other != kept);
		}
		return restored;
	}

	/**
	 * One-time initialization. Sets up masks, terrain entities, anchors, jitter colors, FX mask and cadence.
	 */
	private void init(SectorAPI sector, LocationAPI hyperspace) {
		hyperspaceRef = hyperspace;

		// Ensure PD has a reference to this singleton instance early
		try {
			SectorAPI s = Global.getSector();
			if (s != null) s.getPersistentData().put(PD_KEY, this);
		} catch (Throwable ignored) {
		}

		// 1. Get WH Terrain Plugin
		BaseTiledTerrain wh = null;
		try {
			wh = WHFixedSystemUtil.getWideHyperspacePlugin();
		} catch (Throwable t) {
			WHDevLogger.error(WHStrangeHyperspace.class, "Could not obtain WHHyperspaceTerrainPlugin: " + t);
		}
		if (wh == null) {
			throw new IllegalStateException("WHHyperspaceTerrainPlugin not available.");
		}
		whPlugin = wh;

		// 2. Calculate Alignment Grid
		int[][] whTiles = wh.getTiles();
		if (whTiles == null || whTiles.length == 0 || whTiles[0].length == 0) {
			throw new IllegalStateException("WHHyperspace tiles not initialized.");
		}
		whTilesX = whTiles.length;
		whTilesY = whTiles[0].length;

		// Strange grid dims scaled from the WH grid
		tilesX = Math.max(1, Math.round(whTilesX * (HYP_TILE_SIZE / STR_TILE_SIZE)));
		// Both dimensions keep the world span of the WH grid: Strange tiles = WH tiles × WH tile
		// size / 400, rounded. For example, 100 WH tiles of 200 units give 50 Strange tiles. A
		// size that rounds to 0 becomes 1.
		tilesY = Math.max(1, Math.round(whTilesY * (HYP_TILE_SIZE / STR_TILE_SIZE)));

		// 3. Create Entities & Masks
		voidMask = new boolean[tilesX][tilesY];
		pulseMask = new boolean[tilesX][tilesY];
		fxMask = new boolean[tilesX][tilesY];
		rebuildStrangeTerrainEntities(hyperspace);

		// 4. Discover Anchors
		anchors.put(WHStrangeTerrainType.VOID, new ArrayList<>());
		anchors.put(WHStrangeTerrainType.PULSE, new ArrayList<>());
		allAnchors.clear();
		WHDevLogger.info(WHStrangeHyperspace.class, "Starting anchor detection...");

		// Anchors are collected only here; on load they come back from the snapshot.
		for (StarSystemAPI sys : sector.getStarSystems()) {
			if (sys == null) continue;

			WHStrangeTerrainType type = null;

			// --- Determine the type of anchor ---
			try {
				// Star type ids take precedence. System tags are consulted only when the star type
				// matched neither id.
				PlanetAPI star = sys.getStar();
				if (star != null) {
					String typeId = star.getTypeId();
					if ("wh_dark_star_01".equals(typeId)) {
						type = WHStrangeTerrainType.VOID;
					} else if ("wh_dark_star_02".equals(typeId)) {
						type = WHStrangeTerrainType.PULSE;
					}
				}
				if (type == null) {
					if (sys.hasTag("wh_void_star")) {
						type = WHStrangeTerrainType.VOID;
					} else if (sys.hasTag("wh_pulse_star")) {
						type = WHStrangeTerrainType.PULSE;
					}
				}
			} catch (Throwable ignored) {
			}

			// --- Categorize the anchor if it's valid ---
			if (type != null && sys.getLocation() != null) {
				anchors.get(type).add(new Vector2f(sys.getLocation()));
				allAnchors.add(new Vector2f(sys.getLocation()));

				WHDevLogger.info(WHStrangeHyperspace.class, "SUCCESS: Added " + sys.getName() + " as anchor of type " + type);
			}
		}

		if (allAnchors.isEmpty()) {
			WHDevLogger.warn(WHStrangeHyperspace.class, "No Dark Star systems found; Strange Hyperspace will remain empty.");
		}

		// 5. Set up appearance properties
		jitterColors.put(WHStrangeTerrainType.VOID, new Color(109, 13, 139, 255)); // #6d0d8bff
		jitterColors.put(WHStrangeTerrainType.PULSE, new Color(103, 4, 59, 255));  // #67043bff

		// 6. Final state and FX
		rebuildFxMask();
		// Initial cadence
		nextSpreadDays = pickNextSpreadDays();
	}

	/**
	 * Creates/refreshes the real terrain (entity) and a matching logic plugin shadow.
	 * <ul>
	 *   <li>Builds one tile set per {@link WHStrangeTerrainType}; the type selects the sprite.</li>
	 *   <li>Adds the terrain to the hyperspace.</li>
	 *   <li>Initializes a shadow logic plugin with the same tile parameters.</li>
	 * </ul>
	 */
	private void rebuildStrangeTerrainEntities(LocationAPI hyperspace) {
		if (hyperspace == null) return;

		// Remove ALL existing strange terrain tokens from the hyperspace
		for (CampaignTerrainAPI t : findExistingStrangeTerrain(hyperspace)) {
			try {
				if (t != null) hyperspace.removeEntity(t);
			} catch (Throwable ignored) {
			}
		}
		// Fields are cleared before creation. If a create step fails, they hold null rather than
		// tokens already removed from hyperspace.
		voidTerrainToken = null;
		pulseTerrainToken = null;
		voidShadow = null;
		pulseShadow = null;

		try {
			String voidTilesStr = buildTileString(voidMask);
			String pulseTilesStr = buildTileString(pulseMask);

			// A mask with no filled cell produces no terrain, so that token and its shadow stay
			// null. Both tokens can be null at once.
			boolean hasVoid = voidTilesStr.contains("#");
			boolean hasPulse = pulseTilesStr.contains("#");

			if (hasVoid) {
				createStrangeTerrain(hyperspace, voidTilesStr, WHStrangeTerrainType.VOID);
			}
			if (hasPulse) {
				createStrangeTerrain(hyperspace, pulseTilesStr, WHStrangeTerrainType.PULSE);
			}

			if (hasVoid || hasPulse) {
				WHDevLogger.info(WHStrangeHyperspace.class, "Strange terrain rebuilt (" + tilesX + "x" + tilesY + "). Void: " + hasVoid + ", Pulse: " + hasPulse);
			}

		} catch (Throwable t) {
			WHDevLogger.error(WHStrangeHyperspace.class, "Failed to (re)create Strange terrain", t);
		}
	}

	private void createStrangeTerrain(LocationAPI hyperspace, String tiles, WHStrangeTerrainType type) {
		boolean isVoid = type == WHStrangeTerrainType.VOID;
		String spriteKey = isVoid ? SPRITE_KEY_VOID : SPRITE_KEY_PULSE;
		String terrainName = isVoid ? STRANGE_VOID_TERRAIN_NAME : STRANGE_PULSE_TERRAIN_NAME;

		BaseTiledTerrain.TileParams tileParams = new BaseTiledTerrain.TileParams(
				tiles,
				tilesX,
				tilesY,
				SPRITE_CAT,
				spriteKey,
				4, 4,
				terrainName
		);

		if (tileParams.tiles == null) {
			WHDevLogger.error(WHStrangeHyperspace.class, "Failed to create TileParams for " + (isVoid ? "void" : "pulse") + " terrain. Check if sprite '" + spriteKey + "' exists in category '" + SPRITE_CAT + "'.");
			return;
		}

		// If addTerrain yields null, nothing is stored, and that type's token and shadow remain
		// null.
		SectorEntityToken token = hyperspace.addTerrain("wh_strange_terrain", new StrangeTerrainParam(tileParams, type));
		if (token == null) {
			return;
		}

		if (isVoid) {
			voidTerrainToken = (CampaignTerrainAPI) token;
		} else {
			pulseTerrainToken = (CampaignTerrainAPI) token;
		}

		// All tokens sit at 0,0. The coordinate helpers also default to 0,0 without a token, so
		// tile positions do not shift when a token appears or disappears.
		token.setLocation(0f, 0f);

		// Initialize the logic-only shadow plugin with the same tiles
		NebulaTerrainPlugin shadow = new NebulaTerrainPlugin();
		// The shadow is initialised on the same token and tiles, but it is never added to the
		// location.
		if (isVoid) voidShadow = shadow; else pulseShadow = shadow;

		// The TileParams for the shadow plugin do not need the name, but this is fine.
		BaseTiledTerrain.TileParams shadowParams = new BaseTiledTerrain.TileParams(tiles, tilesX, tilesY, SPRITE_CAT, spriteKey, 4, 4, null);
		shadow.init("wh_strange_terrain", token, shadowParams);
	}

	/**
	 * Picks the cadence until the next growth attempt.
	 *
	 * @return ~{@link #SPREAD_BASE_DAYS} with ±{@link #SPREAD_JITTER}.
	 */
	private float pickNextSpreadDays() {
		// nextFloat lies in [0, 1), so jitter is in [-0.35, 0.35) and the threshold in [19.5,
		// 40.5) days. The 5-day floor only matters if the constants change.
		float jitter = (Misc.random.nextFloat() * 2f - 1f) * SPREAD_JITTER;
		return Math.max(5f, SPREAD_BASE_DAYS * (1f + jitter)); // never too tight
	}

	/**
	 * Tries to grow the Strange mask by selecting frontier tiles near existing Strange cells.
	 * Probability is influenced by:
	 * <ul>
	 *   <li>Base edge spawn probability (outer edges are more likely).</li>
	 *   <li>Value noise (patchy, organic shapes).</li>
	 * </ul>
	 * Exclusions (systems/slipstreams) are enforced strictly.
	 *
	 * @return number of tiles added (0 if blocked or saturated)
	 */
	private int growOnce() {
		int grown = 0;

		// 1) Prefer true frontier (neighbors of existing strange tiles)
		List<int[]> frontier = collectGlobalFrontier();
		// Cap burst size
		int quota = Math.min(SPREAD_MAX_TILES_PER_TICK, Math.max(1, frontier.size() / 6));
		// The burst quota is min(40, max(1, frontier / 6)). A 5-cell frontier allows 1 tile, 120
		// cells allow 20, and 240 or more hit the cap of 40.
		Collections.shuffle(frontier, Misc.random);
		// At most ten rolls per allowed tile. Cells shuffled beyond the sample are not visited
		// this tick.
		int sample = Math.min(frontier.size(), quota * 10);
		for (int idx = 0; idx < sample && grown < quota; idx++) {
			int[] c = frontier.get(idx);
			int x = c[0];
			int y = c[1];

			float wx = strangeTileCenterX(x);
			float wy = strangeTileCenterY(y);

			if (isExcludedAt(wx, wy)) continue;

			float p = spawnProbabilityAt(wx, wy); // base+noise
			if (Misc.random.nextFloat() < p) {
				WHStrangeTerrainType type = getTerrainTypeForLocation(new Vector2f(wx, wy));
				if (type == WHStrangeTerrainType.VOID) {
					voidMask[x][y] = true;
				} else {
					pulseMask[x][y] = true;
				}
				grown++;
			}
		}

		// 2) Nothing grew: try one tile near each anchor
		if (grown == 0 && !allAnchors.isEmpty()) {
			// Each anchor adds at most one tile here, because the loop breaks after its first
			// success.
			for (Vector2f a : allAnchors) {
				List<int[]> local = collectFrontierAround(a, 12);
				Collections.shuffle(local, Misc.random);
				for (int[] c : local) {
					int x = c[0], y = c[1];
					float wx = strangeTileCenterX(x);
					float wy = strangeTileCenterY(y);
					if (isExcludedAt(wx, wy)) continue;
					float p = spawnProbabilityAt(wx, wy);
					if (Misc.random.nextFloat() < p) {
						WHStrangeTerrainType type = getTerrainTypeForLocation(new Vector2f(wx, wy));
						if (type == WHStrangeTerrainType.VOID) {
							voidMask[x][y] = true;
						} else {
							pulseMask[x][y] = true;
						}
						grown++;
						break;
					}
				}
			}
		}

		// 3) Failsafe: force-grow at least one tile if anchors exist
		if (grown == 0 && !allAnchors.isEmpty()) {
			List<int[]> seedFrontier = new ArrayList<>();
			for (Vector2f a : allAnchors) {
				seedFrontier.addAll(collectFrontierAround(a, 24));
			}
			if (!seedFrontier.isEmpty()) {
				// Takes the first, unshuffled candidate and skips the probability roll. It still
				// respects exclusions, because collectFrontierAround returns only cells that
				// passed isExcludedAt.
				int[] pick = seedFrontier.get(0);
				int x = pick[0];
				int y = pick[1];

				float wx = strangeTileCenterX(x);
				float wy = strangeTileCenterY(y);
				WHStrangeTerrainType type = getTerrainTypeForLocation(new Vector2f(wx, wy));
				if (type == WHStrangeTerrainType.VOID) {
					voidMask[x][y] = true;
				} else {
					pulseMask[x][y] = true;
				}
				grown = 1;
			}
		}

		return grown;
	}

	/**
	 * Collects empty tiles adjacent to filled tiles near a given world anchor by scanning
	 * square rings around it ({@code voidMask[][]}/{@code pulseMask[][]}, 8-neighborhood).
	 * If the anchor cell is empty, it (or, when excluded, the nearest allowed empty cell
	 * within 8 rings) is filled and returned as the only seed.
	 *
	 * @param anchor world position
	 * @param max    maximum number of candidates to return
	 * @return list of {@code {i,j}} tile indices
	 */
	private List<int[]> collectFrontierAround(Vector2f anchor, int max) {
		List<int[]> out = new ArrayList<>();
		// Both helpers clamp, so an anchor outside the grid maps to the nearest edge cell.
		int ai = worldToStrangeTileX(anchor.x);
		int aj = worldToStrangeTileY(anchor.y);
		if (ai < 0 || aj < 0 || ai >= tilesX || aj >= tilesY) return out;

		// 0) If anchor cell itself isn’t occupied -> fill it and return it as seed (if allowed)
		if (!voidMask[ai][aj] && !pulseMask[ai][aj]) {
			float wx0 = strangeTileCenterX(ai);
			float wy0 = strangeTileCenterY(aj);
			if (!isExcludedAt(wx0, wy0)) {
				WHStrangeTerrainType type = getTerrainTypeForLocation(new Vector2f(wx0, wy0));
				if (type == WHStrangeTerrainType.VOID) {
					voidMask[ai][aj] = true;
				} else {
					pulseMask[ai][aj] = true;
				}
				out.add(new int[]{ai, aj});
				return out;
			}

			// Anchor cell excluded: seed the nearest allowed empty cell instead
			for (int r = 1; r <= 8; r++) {
				for (int dx = -r; dx <= r; dx++) {
					for (int dy = -r; dy <= r; dy++) {
						// Visits only the ring perimeter at Chebyshev distance r. r = 1 covers 8
						// cells and r = 2 covers 16.
						if (Math.abs(dx) != r && Math.abs(dy) != r) continue;

						int x = ai + dx;
						int y = aj + dy;
						if (x < 0 || y < 0 || x >= tilesX || y >= tilesY) continue;
						if (voidMask[x][y] || pulseMask[x][y]) continue;

						float wx = strangeTileCenterX(x);
						float wy = strangeTileCenterY(y);
						if (isExcludedAt(wx, wy)) continue;

						WHStrangeTerrainType type = getTerrainTypeForLocation(new Vector2f(wx, wy));
						if (type == WHStrangeTerrainType.VOID) {
							voidMask[x][y] = true;
						} else {
							pulseMask[x][y] = true;
						}
						out.add(new int[]{x, y});
						return out;
					}
				}
			}
		}

		// Scans at least 64 rings, or the whole grid if larger, so filled cells are reachable from
		// an anchor near one edge. If no seed was found within 8 rings above, the method falls
		// through to this scan.
		final int maxRadius = Math.max(64, Math.max(tilesX, tilesY));
		for (int r = 1; out.size() < max && r <= maxRadius; r++) {
			for (int dx = -r; dx <= r; dx++) {
				for (int dy = -r; dy <= r; dy++) {
					if (Math.abs(dx) != r && Math.abs(dy) != r) continue;

					int x = ai + dx;
					int y = aj + dy;
					if (x < 0 || y < 0 || x >= tilesX || y >= tilesY) continue;

					if (voidMask[x][y] || pulseMask[x][y]) {
						for (int nx = -1; nx <= 1; nx++) for (int ny = -1; ny <= 1; ny++) {
							if (nx == 0 && ny == 0) continue;
							int fx = x + nx;
							int fy = y + ny;
							if (fx < 0 || fy < 0 || fx >= tilesX || fy >= tilesY) continue;
							if (!voidMask[fx][fy] && !pulseMask[fx][fy]) {
								// Check for exclusions before adding to frontier
								float wx = strangeTileCenterX(fx);
								float wy = strangeTileCenterY(fy);
								if (!isExcludedAt(wx, wy)) {
									out.add(new int[]{fx, fy});
								}
							}
						}
						// The size check runs only after all eight neighbours of a filled cell are
						// added, so the list can exceed max by up to 7 entries. An empty cell
						// bordering several filled cells can also appear more than once.
						if (out.size() >= max) return out;
					}
				}
			}
		}
		return out;
	}

	/**
	 * Collects the true global frontier of the current Strange mask:
	 * empty cells that are 8-adjacent to at least one filled cell.
	 */
	private List<int[]> collectGlobalFrontier() {
		List<int[]> out = new ArrayList<>();
		for (int x = 0; x < tilesX; x++) {
			for (int y = 0; y < tilesY; y++) {
				if (voidMask[x][y] || pulseMask[x][y]) continue;
				boolean touches = false;
				for (int dx = -1; dx <= 1 && !touches; dx++) {
					for (int dy = -1; dy <= 1 && !touches; dy++) {
						if (dx == 0 && dy == 0) continue;
						int nx = x + dx;
						int ny = y + dy;
						if (nx >= 0 && ny >= 0 && nx < tilesX && ny < tilesY) {
							if (voidMask[nx][ny] || pulseMask[nx][ny]) touches = true;
						}
					}
				}
				if (touches) {
					float wx = strangeTileCenterX(x);
					float wy = strangeTileCenterY(y);
					if (!isExcludedAt(wx, wy)) out.add(new int[]{x, y});
				}
			}
		}
		return out;
	}

	// ---------- Edge chance: grows with distance from the grid center ----------
	private float baseEdgeChanceAt(float wx, float wy) {
		// world distance from the terrain center
		float cx = 0f;
		float cy = 0f;
		// createStrangeTerrain places every token at 0,0. This branch and the fallback both give
		// the origin, and the same holds for the coordinate helpers below.
		if (getStrangeTerrainToken() != null) {
			cx = getStrangeTerrainToken().getLocation().x;
			cy = getStrangeTerrainToken().getLocation().y;
		}
		float dx = wx - cx;
		float dy = wy - cy;
		float dist = (float) Math.hypot(dx, dy);

		float halfW = (tilesX * STR_TILE_SIZE) * 0.5f;
		float halfH = (tilesY * STR_TILE_SIZE) * 0.5f;
		float maxDist = (float) Math.hypot(halfW, halfH);

		// t is near 1 for tile centres in the grid corners. base therefore runs from 0.45 at the
		// centre to about 0.80 at the corners. The wobble adds up to ±0.12, giving roughly
		// 0.33..0.92 before clamping.
		float t = maxDist <= 0 ? 0f : (dist / maxDist); // 0..1 inward → outward
		// More likely near outer edges
		float base = 0.45f + 0.35f * t;

		// tiny deterministic wobble so edges don’t look like rings
		float wob = (float) Math.sin(wx * 0.00013f + wy * 0.000085f) * 0.12f;

		return clamp01(base + wob);
	}

	private static float lerp(float a, float b, float t) {
		return a + (b - a) * t;
	}

	private static float smooth(float t) {
		// Smoothstep: 0 and 1 map to themselves with zero slope, so neighbouring lattice cells
		// join without creases. t = 0.25 gives 0.15625 and t = 0.5 gives 0.5.
		return t * t * (3f - 2f * t);
	}

	private static float hash01(int x, int y) {
		// 32-bit integer hash → [0,1]
		int h = (x * 374761393) + (y * 668265263);
		// The multiplications overflow and wrap in 32-bit int arithmetic, and the wrap is part of
		// the scramble. Masking the sign bit and dividing by Integer.MAX_VALUE maps the result to
		// [0, 1]. The same lattice point always yields the same value, so the noise field stays
		// the same across reloads.
		h = (h ^ (h >>> 13)) * 1274126177;
		h ^= (h >>> 16);
		return (h & 0x7fffffff) / (float) Integer.MAX_VALUE;
	}

	/**
	 * 2D value noise. Scales world coordinates by {@link #FRONTIER_NOISE_SCALE},
	 * interpolates lattice corner “random” values with smoothstep. Returns [0..1].
	 */
	private float noise2(float wx, float wy) {
		// value-noise lattice
		float sx = wx * FRONTIER_NOISE_SCALE;
		float sy = wy * FRONTIER_NOISE_SCALE;

		// Math.floor rather than an int cast keeps negative coordinates on the correct lattice
		// cell. For example, sx = -0.16 gives x0 = -1 and tx = 0.84, while a cast would give x0 =
		// 0 and tx = -0.16, outside the 0..1 range the interpolation expects. The grid is centred
		// on 0,0, so half of it has negative coordinates.
		int x0 = (int) Math.floor(sx);
		int y0 = (int) Math.floor(sy);
		float tx = sx - x0;
		float ty = sy - y0;

		float f00 = hash01(x0, y0);
		float f10 = hash01(x0 + 1, y0);
		float f01 = hash01(x0, y0 + 1);
		float f11 = hash01(x0 + 1, y0 + 1);

		float a = lerp(f00, f10, smooth(tx));
		float b = lerp(f01, f11, smooth(tx));
		return lerp(a, b, smooth(ty));
	}

	/**
	 * Blends base edge chance with noise, then maps the result into [0.05..0.95].
	 */
	private float spawnProbabilityAt(float wx, float wy) {
		float pEdge = baseEdgeChanceAt(wx, wy);   // 0..1
		float pNoise = noise2(wx, wy);             // 0..1
		float wN = FRONTIER_NOISE_WEIGHT;
		// Worked example: pEdge 0.8 and pNoise 0.5 blend to 0.6 * 0.5 + 0.4 * 0.8 = 0.62. The
		// remap below turns that into 0.05 + 0.62 * 0.9 = 0.608.
		float p = wN * pNoise + (1f - wN) * pEdge; // weighted blend

		// Gentle bias: avoids super-low chance everywhere while keeping edges dominant
		p = 0.05f + p * 0.9f;
		// Both inputs lie in 0..1, so p stays within 0.05..0.95. No frontier cell is ever certain
		// to grow, nor impossible.
		return clamp01(p);
	}

	/**
	 * @return true when a world position intersects an exclusion zone (system or slipstream).
	 */
	private boolean isExcludedAt(float wx, float wy) {
		return isExcludedBySystems(wx, wy) || isExcludedBySlipstreams(wx, wy);
	}

	/**
	 * System exclusion using anchors + system radius + {@link #SYSTEM_FALLOFF}.
	 */
	private boolean isExcludedBySystems(float wx, float wy) {
		// Runs for every tested cell and scans all star systems. Frontier collection and exclusion
		// passes therefore cost cells × systems.
		for (StarSystemAPI sys : Global.getSector().getStarSystems()) {
			if (sys == null) continue;
			SectorEntityToken anchor = sys.getHyperspaceAnchor();
			if (anchor == null) continue;

			Vector2f loc = anchor.getLocation();
			if (loc == null) continue;

			float baseR = 0f;
			try {
				// Most systems expose radius in hyperspace; if not, treat as 0.
				baseR = sys.getMaxRadiusInHyperspace();
			} catch (Throwable ignored) {
			}

			float dx = wx - loc.x;
			float dy = wy - loc.y;
			// Distance is measured from the hyperspace anchor. A system with max radius 1000
			// excludes everything within 1600 units. If the radius call throws, only the 600-unit
			// falloff applies.
			if (Math.hypot(dx, dy) <= (baseR + SYSTEM_FALLOFF)) return true;
		}
		return false;
	}

	/**
	 * Slipstream exclusion scanning hyperspace terrain and testing
	 * {@link SlipstreamTerrainPlugin2#containsPoint(Vector2f, float)} with padding.
	 */
	private boolean isExcludedBySlipstreams(float wx, float wy) {
		if (hyperspaceRef == null) return false;
		for (CampaignTerrainAPI t : hyperspaceRef.getTerrainCopy()) {
			try {
				// An exception from a single terrain is swallowed, and that terrain then counts as
				// not excluding.
				if (!(t.getPlugin() instanceof SlipstreamTerrainPlugin2)) continue;
				SlipstreamTerrainPlugin2 p = (SlipstreamTerrainPlugin2) t.getPlugin();
				// The plugin’s API expects a World Vector2f + float pad
				if (p.containsPoint(new Vector2f(wx, wy), SLIPSTREAM_FALLOFF)) return true;
			} catch (Throwable ignored) {
			}
		}
		return false;
	}

	/**
	 * Post-pass to erase any Strange cells that broke exclusions (systems/slipstreams).
	 */
	private void enforceExclusionsOnMask() {
		// Re-tests every filled cell on each spread step. Cells that now fall inside an exclusion
		// zone are cleared from both masks.
		for (int x = 0; x < tilesX; x++) {
			for (int y = 0; y < tilesY; y++) {
				if ((voidMask[x][y] || pulseMask[x][y])) {
					float wx = strangeTileCenterX(x);
					float wy = strangeTileCenterY(y);
					if (isExcludedAt(wx, wy)) {
						voidMask[x][y] = false;
						pulseMask[x][y] = false;
					}
				}
			}
		}
	}

	/**
	 * (Re)selects a random subset of Strange tiles for the FX layer.
	 * Only tiles with at most {@link #FX_ISO_NEIGHBOR_MAX} neighbors are candidates,
	 * then {@link #FX_CELL_FRACTION} of them are enabled.
	 */
	private void rebuildFxMask() {
		// Reallocated when the grid dimensions changed.
		if (fxMask == null || fxMask.length != tilesX || fxMask[0].length != tilesY) {
			fxMask = new boolean[tilesX][tilesY];
		}
		// clear
		for (int i = 0; i < tilesX; i++) Arrays.fill(fxMask[i], false);

		// collect candidates by neighbor count
		List<int[]> candidates = new ArrayList<>();
		for (int x = 0; x < tilesX; x++) {
			for (int y = 0; y < tilesY; y++) {
				if (!(voidMask[x][y] || pulseMask[x][y])) continue;

				int nb = 0;
				for (int dx = -1; dx <= 1; dx++) for (int dy = -1; dy <= 1; dy++) {
					if (dx == 0 && dy == 0) continue;
					int nx = x + dx, ny = y + dy;
					if (nx < 0 || ny < 0 || nx >= tilesX || ny >= tilesY) continue;
					if (voidMask[nx][ny] || pulseMask[nx][ny]) nb++;
				}
				// A cell has at most 8 neighbours, so at a limit of 8 every filled cell qualifies.
				// A lower limit restricts FX to edge cells and thin strands.
				if (nb <= FX_ISO_NEIGHBOR_MAX) {
					candidates.add(new int[]{x, y});
				}
			}
		}

		// fallback: if no candidates were found, use all filled cells
		if (candidates.isEmpty()) {
			// Reached only when the neighbour limit excludes every filled cell.
			for (int x = 0; x < tilesX; x++)
				for (int y = 0; y < tilesY; y++)
					if (voidMask[x][y] || pulseMask[x][y]) candidates.add(new int[]{x, y});
		}

		// select a fraction
		Collections.shuffle(candidates, Misc.random);
		// Picks 35%, rounded: 20 candidates give 7 cells and 3 give 1. With no candidates toPick
		// is still 1, but the loop bound selects nothing.
		int toPick = Math.max(1, Math.round(candidates.size() * FX_CELL_FRACTION));
		for (int i = 0; i < toPick && i < candidates.size(); i++) {
			int[] c = candidates.get(i);
			fxMask[c[0]][c[1]] = true;
		}

		WHDevLogger.info(WHStrangeHyperspace.class, "FX cells selected: " + toPick + "/" + candidates.size());
	}

	/**
	 * Clears deep hyperspace tiles that overlap any Strange cell (alpha=0),
	 * so WH visuals don’t render underneath the Strange layer.
	 */
	private void carveOutDeepHyperspaceOverlap() {
		if (whPlugin == null) return;

		NebulaEditor editor = new NebulaEditor(whPlugin);

		// WH grid origin (grid is centered on 0,0)
		float whHalfW = whTilesX * HYP_TILE_SIZE * 0.5f;
		float whHalfH = whTilesY * HYP_TILE_SIZE * 0.5f;
		// The WH grid is taken as centred on 0,0, the same origin the Strange tokens use. The two
		// grids therefore share one world frame even though their tile sizes differ.
		float whMinX = -whHalfW;
		float whMinY = -whHalfH;

		// clear every WH tile touched by each Strange cell's bounds
		for (int sx = 0; sx < tilesX; sx++) {
			for (int sy = 0; sy < tilesY; sy++) {
				if (!(voidMask[sx][sy] || pulseMask[sx][sy])) continue;

				float wx = strangeTileCenterX(sx);
				float wy = strangeTileCenterY(sy);

				float half = STR_TILE_SIZE * 0.5f;
				float minX = wx - half;
				float maxX = wx + half;
				float minY = wy - half;
				float maxY = wy + half;

				// Converts the Strange cell's edges to WH tile indices, measured from the WH
				// grid's lower-left corner. Using floor on the max edge means a WH tile the cell
				// only touches on its boundary is also cleared. Illustration: with a 200-unit WH
				// tile and whMinX = -1000, a cell spanning -800..-400 gives iMin = 1 and iMax =
				// floor(600 / 200) = 3.
				int iMin = (int) Math.floor((minX - whMinX) / HYP_TILE_SIZE);
				int iMax = (int) Math.floor((maxX - whMinX) / HYP_TILE_SIZE);
				int jMin = (int) Math.floor((minY - whMinY) / HYP_TILE_SIZE);
				int jMax = (int) Math.floor((maxY - whMinY) / HYP_TILE_SIZE);

				// Rounding the Strange dimensions can make that grid slightly wider than the WH
				// span, so indices past the WH edges are clamped rather than used.
				iMin = Math.max(0, iMin);
				jMin = Math.max(0, jMin);
				iMax = Math.min(whTilesX - 1, iMax);
				jMax = Math.min(whTilesY - 1, jMax);

				for (int i = iMin; i <= iMax; i++) {
					for (int j = jMin; j <= jMax; j++) {
						// Passes the WH tile centre, so setTileAt resolves exactly tile (i, j) and
						// not a neighbour sharing an edge.
						float tx = whMinX + i * HYP_TILE_SIZE + HYP_TILE_SIZE / 2f;
						float ty = whMinY + j * HYP_TILE_SIZE + HYP_TILE_SIZE / 2f;
						try {
							editor.setTileAt(tx, ty, -1, 0f, false); // texture idx -1, alpha 0
						} catch (Throwable secondary) {
							// Falls back to the three-argument overload if the five-argument call
							// throws. A failing tile does not stop the rest of the carve.
							try {
								editor.setTileAt(tx, ty, -1);
							} catch (Throwable ignored) {
							}
						}
					}
				}
			}
		}

		// Nudge the underlying plugin to drop its sample cache (forces re-read)
		try {
			if (whPlugin instanceof HyperspaceTerrainPlugin) {
				((HyperspaceTerrainPlugin) whPlugin).forceClearSampleCache();
			}
		} catch (Throwable ignored) {
		}
	}

	// ====== Save/load support ======

	/**
	 * Post-load rebinding. LocationAPI references and transients aren’t serialized, so we:
	 * <ul>
	 *   <li>Refresh hyperspace/WH plugin references.</li>
	 *   <li>Reinflate masks to current grid size if needed.</li>
	 *   <li>Rebuild terrain if tokens are missing but stale Strange terrain is still present.</li>
	 * </ul>
	 */
	private void rebindAfterLoad() {
		if (!initialized) return;

		// refresh location + plugin reference
		if (hyperspaceRef == null) {
			SectorAPI s = Global.getSector();
			if (s != null) hyperspaceRef = s.getHyperspace();
		}
		if (whPlugin == null) {
			try {
				whPlugin = WHFixedSystemUtil.getWideHyperspacePlugin();
			} catch (Throwable ignored) {
				whPlugin = null;
			}
		}

		// Ensure masks are sized
		if (voidMask == null || voidMask.length != tilesX || voidMask[0].length != tilesY) {
			voidMask = new boolean[Math.max(1, tilesX)][Math.max(1, tilesY)];
		}

		if (pulseMask == null || pulseMask.length != tilesX || pulseMask[0].length != tilesY) {
			pulseMask = new boolean[Math.max(1, tilesX)][Math.max(1, tilesY)];
		}

		if (fxMask == null || fxMask.length != tilesX || fxMask[0].length != tilesY) {
			fxMask = new boolean[Math.max(1, tilesX)][Math.max(1, tilesY)];
		}

		// Recreate visuals/logic
		if (voidTerrainToken == null && pulseTerrainToken == null && hyperspaceRef != null) {
			// When hyperspace holds no Strange terrain, as with both masks empty, nothing is
			// rebuilt and both tokens stay null.
			List<CampaignTerrainAPI> existing = findExistingStrangeTerrain(hyperspaceRef);
			if (!existing.isEmpty()) {
				// Always rebuild to sync with the latest grid source
				rebuildStrangeTerrainEntities(hyperspaceRef);
			}
		}
	}

	/**
	 * Attempts to locate an existing terrain token for Strange terrain to avoid duplicates.
	 * Checks both the logic plugin instance and the spec id.
	 */
	private List<CampaignTerrainAPI> findExistingStrangeTerrain(LocationAPI hyperspace) {
		List<CampaignTerrainAPI> found = new ArrayList<>();
		try {
			for (CampaignTerrainAPI t : hyperspace.getTerrainCopy()) {
				if (t == null || t.getPlugin() == null) continue;
				// Matches by plugin class or by spec id, so every Strange token is found and
				// removed before a rebuild.
				if (t.getPlugin() instanceof WHStrangeTerrainPlugin) { // check for our specific class
					found.add(t);
					continue;
				}
				TerrainSpecAPI spec = null;
				try {
					spec = t.getPlugin().getSpec();
				} catch (Throwable ignored) {
				}
				if (spec != null && "wh_strange_terrain".equals(spec.getId())) {
					found.add(t);
				}
			}
		} catch (Throwable ignored) {
		}
		return found;
	}

	/**
	 * Converts the given mask into an ASCII tile string of width
	 * {@link #tilesX} x height {@link #tilesY}. This representation is forwarded
	 * into the Strange terrain plugin to render sprites.
	 */
	private String buildTileString(boolean[][] mask) {
		StringBuilder sb = new StringBuilder(tilesX * tilesY);
		// Rows are written top row first (highest y), with x varying fastest and no separators, so
		// the length is exactly tilesX * tilesY. In a 3 x 2 grid, cell (0, 1) is character 0 and
		// cell (0, 0) is character 3.
		for (int j = tilesY - 1; j >= 0; j--) {
			for (int i = 0; i < tilesX; i++) {
				sb.append(mask[i][j] ? '#' : ' ');
			}
		}
		return sb.toString();
	}

	/* ===================== Coordinate helpers ===================== */

	/**
	 * World→tile X index on the Strange grid (with clamping).
	 */
	private int worldToStrangeTileX(float wx) {
		float cx = 0f;
		if (getStrangeTerrainToken() != null) {
			cx = getStrangeTerrainToken().getLocation().x;
		}
		float minX = cx - (tilesX * STR_TILE_SIZE) / 2f;
		// Clamps to the edge cell. For example, with tilesX = 50 the grid spans 20000 units and
		// minX = -10000, so wx = 150 gives floor(10150 / 400) = 25.
		int idx = (int) Math.floor((wx - minX) / STR_TILE_SIZE);
		if (idx < 0) idx = 0;
		if (idx >= tilesX) idx = tilesX - 1;
		return idx;
	}

	/**
	 * World→tile Y index on the Strange grid (with clamping).
	 */
	private int worldToStrangeTileY(float wy) {
		float cy = 0f;
		if (getStrangeTerrainToken() != null) {
			cy = getStrangeTerrainToken().getLocation().y;
		}
		float minY = cy - (tilesY * STR_TILE_SIZE) / 2f;
		int idx = (int) Math.floor((wy - minY) / STR_TILE_SIZE);
		if (idx < 0) idx = 0;
		if (idx >= tilesY) idx = tilesY - 1;
		return idx;
	}

	/**
	 * Tile-center X for a Strange index.
	 */
	private float strangeTileCenterX(int i) {
		float cx = 0f;
		if (getStrangeTerrainToken() != null) {
			cx = getStrangeTerrainToken().getLocation().x;
		}
		float minX = cx - (tilesX * STR_TILE_SIZE) / 2f;
		// Inverse of worldToStrangeTileX for in-grid indices. With tilesX = 50, index 0 is centred
		// at -9800 and index 25 at 200.
		return minX + i * STR_TILE_SIZE + STR_TILE_SIZE / 2f;
	}

	/**
	 * Tile-center Y for a Strange index.
	 */
	private float strangeTileCenterY(int j) {
		float cy = 0f;
		if (getStrangeTerrainToken() != null) {
			cy = getStrangeTerrainToken().getLocation().y;
		}
		float minY = cy - (tilesY * STR_TILE_SIZE) / 2f;
		return minY + j * STR_TILE_SIZE + STR_TILE_SIZE / 2f;
	}

	/**
	 * Clamp to [0..1].
	 */
	private static float clamp01(float v) {
		return v < 0f ? 0f : (v > 1f ? 1f : v);
	}

	/* ===================== Versioned serializer proxy ===================== */

	/**
	 * Replace default Java serialization with an explicit snapshot.
	 */
	private Object writeReplace() {
		return new SerializedState(this);
	}

	/**
	 * Compact, explicit snapshot of runtime state. Masks are packed into bitsets.
	 */
	private static final class SerializedState {
		/**
		 * The snapshot stores counters, positions, colours and packed masks only. Tokens, shadows,
		 * the WH plugin and the fleet effect are re-established after load.
		 */
		private int version = SERIAL_VERSION;
		// Core runtime flags
		private boolean initialized;
		private float daysSinceLastSpread;
		private float nextSpreadDays;
		private float daysSinceFxReselect;
		private int spreadTicksPerformed;
		// Strange grid dims
		private int tilesX, tilesY;
		// WH grid dims (metadata)
		private int whTilesX, whTilesY;
		// Anchors and placements (positions only)
		private Map<WHStrangeTerrainType, List<Vector2f>> anchors;
		private List<Vector2f> allAnchors;
		// Jitter colors
		private Map<WHStrangeTerrainType, Color> jitterColors;
		// Masks packed to bits (row-major, x + y*tilesX)
		private byte[] voidBits, pulseBits, fxBits;

		private SerializedState(WHStrangeHyperspace src) {
			this.initialized = src.initialized;
			this.daysSinceLastSpread = src.daysSinceLastSpread;
			this.nextSpreadDays = src.nextSpreadDays;
			this.daysSinceFxReselect = src.daysSinceFxReselect;
			this.spreadTicksPerformed = src.spreadTicksPerformed;

			this.tilesX = src.tilesX;
			this.tilesY = src.tilesY;
			this.whTilesX = src.whTilesX;
			this.whTilesY = src.whTilesY;

			this.anchors = deepCopyAnchors(src.anchors);
			this.allAnchors = new ArrayList<>(src.allAnchors);
			this.jitterColors = new HashMap<>(src.jitterColors);

			this.voidBits = packMask(src.voidMask, tilesX, tilesY);
			this.pulseBits = packMask(src.pulseMask, tilesX, tilesY);
			this.fxBits = packMask(src.fxMask, tilesX, tilesY);
		}

		private Object readResolve() {
			WHStrangeHyperspace inst = new WHStrangeHyperspace();
            // Returns a new instance whose transient fields stay null until advance calls
            // rebindAfterLoad.
            inst.initialized = this.initialized;
			inst.daysSinceLastSpread = this.daysSinceLastSpread;
			inst.nextSpreadDays = this.nextSpreadDays;
			inst.daysSinceFxReselect = this.daysSinceFxReselect;
			inst.spreadTicksPerformed = this.spreadTicksPerformed;

			inst.tilesX = this.tilesX;
			inst.tilesY = this.tilesY;
			inst.whTilesX = this.whTilesX;
			inst.whTilesY = this.whTilesY;

			inst.voidMask = unpackMask(this.voidBits, inst.tilesX, inst.tilesY);
            inst.pulseMask = unpackMask(this.pulseBits, inst.tilesX, inst.tilesY);
			inst.fxMask = unpackMask(this.fxBits, inst.tilesX, inst.tilesY);

			// The fields are final, so they are refilled in place. Without saved anchors, both
			// type keys are recreated so anchor lookups find empty lists.
			inst.anchors.clear();
			if (anchors != null) inst.anchors.putAll(anchors);
			else {
				inst.anchors.put(WHStrangeTerrainType.VOID, new ArrayList<>());
				inst.anchors.put(WHStrangeTerrainType.PULSE, new ArrayList<>());
			}
			inst.allAnchors.clear();
			if (allAnchors != null) inst.allAnchors.addAll(allAnchors);

			inst.jitterColors.clear();
			if (jitterColors != null) inst.jitterColors.putAll(jitterColors);

			return inst;
		}

		private static Map<WHStrangeTerrainType, List<Vector2f>> deepCopyAnchors(Map<WHStrangeTerrainType, List<Vector2f>> src) {
			Map<WHStrangeTerrainType, List<Vector2f>> out = new HashMap<>();
			if (src == null) return out;

			for (Map.Entry<WHStrangeTerrainType, List<Vector2f>> e : src.entrySet()) {
				List<Vector2f> list = new ArrayList<>();
				if (e.getValue() != null) {
					for (Vector2f v : e.getValue()) if (v != null) list.add(new Vector2f(v));
				}
				out.put(e.getKey(), list);
			}
			return out;
		}
	}

	/**
	 * Packs a boolean mask into a bitset (row-major). Returns {@code null} when the mask is missing.
	 */
	private static byte[] packMask(boolean[][] mask, int w, int h) {
		if (mask == null || w <= 0 || h <= 0) return null;
		int total = w * h;
		// Rounds up to whole bytes. A 10 x 5 grid has 50 cells and needs 7 bytes, with the last 6
		// bits unused.
		byte[] out = new byte[(total + 7) / 8];
		int idx = 0;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				if (mask[x][y]) {
					// Bit layout is idx = x + y * w, stored LSB-first in byte idx >> 3. With w =
					// 10, cell (3, 2) is idx 23, which is byte 2, bit 7. unpackMask must read in
					// the same y-outer, x-inner order or the mask comes back transposed.
					int bi = idx >> 3;
					int bit = idx & 7;
					out[bi] |= (1 << bit);
				}
				idx++;
			}
		}
		return out;
	}

	/**
	 * Unpacks a bitset to a boolean mask. If {@code bits} is {@code null}, returns a zeroed mask.
	 */
	private static boolean[][] unpackMask(byte[] bits, int w, int h) {
		// The result is at least 1 x 1, so later mask[0].length checks do not fail. A null array
		// or a non-positive size yields an all-false mask.
		int ww = Math.max(1, w);
		int hh = Math.max(1, h);
		boolean[][] out = new boolean[ww][hh];
		if (bits == null || w <= 0 || h <= 0) return out;

		int total = w * h;
		int idx = 0;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int bi = idx >> 3;
				int bit = idx & 7;
				// Bits missing from an array shorter than the grid stay false instead of throwing.
				if (bi < bits.length) {
					out[x][y] = ((bits[bi] >> bit) & 1) != 0;
				}
				idx++;
				if (idx >= total) break;
			}
		}
		return out;
	}

	/* ===================== Dev helpers ===================== */

	/**
	 * Developer reset: clears all Strange tiles, resets FX mask and rebuilds entities.
	 */
	public static void clearAll() {
		if (INSTANCE == null) return;
		for (int x = 0; x < INSTANCE.tilesX; x++) {
			Arrays.fill(INSTANCE.voidMask[x], false);
			Arrays.fill(INSTANCE.pulseMask[x], false);
			Arrays.fill(INSTANCE.fxMask[x], false);
		}
		INSTANCE.rebuildStrangeTerrainEntities(Global.getSector().getHyperspace());
		WHDevLogger.info(WHStrangeHyperspace.class, "Cleared all Strange tiles & FX mask.");
	}

	/**
	 * Developer trigger: makes the next {@link #advance(float)} perform a growth step.
	 */
	public static void forceSpreadNow() {
		// Adding 1 makes the comparison true on the next advance, even when nextSpreadDays is 0.
		// Containment and the enabled check still apply.
		if (INSTANCE == null) return;
		// Jump the cadence so next advance spreads immediately
		INSTANCE.daysSinceLastSpread = INSTANCE.nextSpreadDays + 1f;
		WHDevLogger.info(WHStrangeHyperspace.class, "Forced growth tick requested.");
	}

	/**
	 * Developer trigger: rebuild the terrain token(s) + logic plugin and re-sync visuals.
	 */
	public static void rebuildEntity() {
		if (INSTANCE == null) return;
		INSTANCE.rebuildStrangeTerrainEntities(Global.getSector().getHyperspace());
		WHDevLogger.info(WHStrangeHyperspace.class, "Strange terrain entity rebuilt.");
	}

}
