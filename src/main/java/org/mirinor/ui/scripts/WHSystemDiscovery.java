package org.mirinor.ui.scripts;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignUIAPI;
import com.fs.starfarer.api.campaign.JumpPointAPI;
import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;

import java.util.ArrayList;
import java.util.List;

import org.mirinor.dev.WHDevLogger;
import org.mirinor.util.WHMem;
import org.mirinor.util.WHSectorHelper;

/**
 * Utilities for hiding and revealing star systems on the map for discovery.
 */
public class WHSystemDiscovery {

	/**
	 * Every pass reads the sector through this; it can be null before a sector exists, and callers
	 * return early in that case.
	 */
	private static SectorAPI sector() {
		return Global.getSector();
	}

	// Hyperspace entities whose custom type or name contains one of these
	// fragments are never treated as map markers of a system.
	private static final String[] ABYSS_BLOCKLIST = new String[] { "abyss", "light", "flicker", "ghost", "shade" };

	// -----------------------------------------------------------------------
	// Persistent discovery bookkeeping (WHMem backed)
	// -----------------------------------------------------------------------

	public static void markAnchorDiscoveredPersistent(String anchorId) {
		// A null id is ignored, so nothing is recorded. The set key must match the one
		// isAnchorKnown reads.
		if (anchorId == null)
			return;
		WHMem.pdGetIdSet("wh_disc_discoveredAnchors").add(anchorId);
	}

	/**
	 * Uses the same null rule as the anchor variant, with a separate set that isSystemKnown reads.
	 */
	public static void markSystemDiscoveredPersistent(String systemId) {
		if (systemId == null)
			return;
		WHMem.pdGetIdSet("wh_disc_discoveredSystems").add(systemId);
	}

	public static boolean isAnchorKnown(String anchorId) {
		if (anchorId == null)
			return false;
		return WHMem.pdGetIdSet("wh_disc_discoveredAnchors").contains(anchorId);
	}

	/**
	 * Besides callers, revalidation checks this first and only falls back to the system's memory
	 * flag when it returns false.
	 */
	public static boolean isSystemKnown(String systemId) {
		if (systemId == null)
			return false;
		return WHMem.pdGetIdSet("wh_disc_discoveredSystems").contains(systemId);
	}

	// -----------------------------------------------------------------------
	// Lifecycle helpers
	// -----------------------------------------------------------------------

	/** Registers the listener and applies visibility for a new game. */
	public static void onNewGameApplyAll() {
		applyDiscoveryState(false);
	}

	/** Registers the listener and applies visibility for a loaded game. */
	public static void onGameLoadApplyAll() {
		applyDiscoveryState(true);
	}

	/**
	 * The flag only changes log wording; new-game and load runs follow the same steps.
	 */
	private static void applyDiscoveryState(boolean loading) {
		if (!WHSectorHelper.isDiscoveryEnabled()) {
			// Disabled discovery removes the listener and strips only markers carrying this
			// class's own tag, so other hidden markers stay hidden.
			WHDiscoverEntityPlugin.unregisterIfPresent();
			unhideProcgenSystems();
			WHDevLogger.info(WHSystemDiscovery.class,
					(loading ? "Discovery disabled on load" : "Discovery disabled")
							+ " -> unregistered listener and removed WH map hiding.");
			return;
		}

		// The order matters: the listener exists before any map state changes, and revalidation
		// follows hiding so already-discovered systems are shown again.
		registerDiscoverListenerOnce();
		applyProcgenVisibility();
		revalidateDiscoveredAnchors();
		WHDevLogger.info(WHSystemDiscovery.class,
				loading ? "onGameLoadApplyAll complete." : "onNewGameApplyAll complete.");
	}

	// -----------------------------------------------------------------------
	// Listener registration
	// -----------------------------------------------------------------------

	public static void registerDiscoverListenerOnce() {
		SectorAPI s = sector();
		if (s == null)
			return;

		// Drop any previous registration before registering again.
		WHDiscoverEntityPlugin.unregisterIfPresent();

		// Unregistering first means a repeated call leaves a single registration rather than
		// stacking listeners.
		WHDiscoverEntityPlugin.ensureRegistered();
		WHDevLogger.info(WHSystemDiscovery.class, "Discover registered as DiscoverEntityListener.");
	}

	// -----------------------------------------------------------------------
	// Vanilla system classification
	// -----------------------------------------------------------------------

	private static boolean isVanillaCoreSystem(StarSystemAPI sys) {
		if (sys == null)
			return false;
		try {
			// Either tag counts, and a failure while reading tags is treated as not core, which
			// leaves the system hideable.
			return sys.hasTag("theme_core") || sys.hasTag("theme_core_populated");
		} catch (Throwable ignored) {
			return false;
		}
	}

	private static boolean isVanillaRandomProcgenSystem(StarSystemAPI sys) {
		if (sys == null)
			return false;
		try {
			return sys.isProcgen();
		} catch (Throwable ignored) {
			return false;
		}
	}

	/**
	 * Core systems and systems with a populated market are checked before the only-procgen
	 * setting, so they stay visible in both modes. For example, with only-procgen on, a
	 * non-procgen system with no core tag and no populated market returns false here.
	 */
	private static boolean shouldHideSystem(StarSystemAPI sys) {
		if (sys == null)
			return false;

		// Never hide vanilla/core populated systems.
		if (isVanillaCoreSystem(sys))
			return false;

		// Never hide systems with an inhabited, visible market.
		if (hasInhabitedVisibleMarket(sys))
			return false;

		boolean onlyProcgen = WHSectorHelper.isDiscoveryOnlyProcgen();

		if (onlyProcgen) {
			// Only-procgen mode: hide only procedurally generated systems.
			return isVanillaRandomProcgenSystem(sys);
		}

		// Otherwise hide every remaining system.
		return true;
	}

	private static boolean hasInhabitedVisibleMarket(StarSystemAPI sys) {
		if (sys == null)
			return false;
		try {
			// A market counts only when it is not hidden, has a size above zero and has a
			// "population" industry. A hidden outpost or a size-zero market does not keep the
			// system visible.
			for (SectorEntityToken t : sys.getAllEntities()) {
				if (t != null && t.getMarket() != null && !t.getMarket().isHidden() && t.getMarket().getSize() > 0
						&& t.getMarket().hasIndustry("population")) {
					return true;
				}
			}
		} catch (Throwable ignored) {
		}
		return false;
	}

	/**
	 * Only entities in hyperspace are tested. A hyperspace entity whose name is "Ghost Light"
	 * lowercases to "ghost light", contains "light", and so is excluded. Any failure yields false.
	 */
	private static boolean isAbyssLike(SectorEntityToken e) {
		try {
			SectorAPI sec = Global.getSector();
			if (sec == null)
				return false;

			if (e == null)
				return false;

			LocationAPI loc = e.getContainingLocation();
			if (loc != sec.getHyperspace())
				return false;

			String cid = null;
			try {
				cid = e.getCustomEntityType();
			} catch (Throwable ignored) {
			}
			String name = null;
			try {
				name = e.getName();
			} catch (Throwable ignored) {
			}

			// Custom type and name are matched separately, so a match on either one is enough.
			if (cid != null) {
				String lc = cid.toLowerCase();
				for (int i = 0; i < ABYSS_BLOCKLIST.length; i++) {
					if (lc.contains(ABYSS_BLOCKLIST[i]))
						return true;
				}
			}

			if (name != null) {
				String ln = name.toLowerCase();
				for (int i = 0; i < ABYSS_BLOCKLIST.length; i++) {
					if (ln.contains(ABYSS_BLOCKLIST[i]))
						return true;
				}
			}

			return false;
		} catch (Throwable ignored) {
			return false;
		}
	}

	// -----------------------------------------------------------------------
	// Jump point / map marker helpers
	// -----------------------------------------------------------------------

	private static List<JumpPointAPI> starAnchorJPs(StarSystemAPI sys) {
		List<JumpPointAPI> result = new ArrayList<JumpPointAPI>();
		if (sys == null)
			return result;

		try {
			List<JumpPointAPI> list = sys.getAutogeneratedJumpPointsInHyper();
			if (list != null) {
				for (JumpPointAPI jp : list) {
					if (jp == null)
						continue;
					try {
						if (jp.isStarAnchor() && !result.contains(jp))
							result.add(jp);
					} catch (Throwable ignored) {
					}
				}
			}
		} catch (Throwable ignored) {
		}

		try {
			SectorAPI sector = sector();
			LocationAPI hyper = sector != null ? sector.getHyperspace() : null;
			if (hyper == null)
				return result;

			List<SectorEntityToken> all = hyper.getAllEntities();
			if (all == null)
				return result;

			// Iterates over a copy of the hyperspace entity list rather than the live list.
			for (SectorEntityToken e : new ArrayList<SectorEntityToken>(all)) {
				if (e == null || isAbyssLike(e) || !(e instanceof JumpPointAPI))
					continue;

				JumpPointAPI jp = (JumpPointAPI) e;
				boolean isStarAnchor = false;
				try {
					isStarAnchor = jp.isStarAnchor();
				} catch (Throwable ignored) {
				}
				if (!isStarAnchor)
					continue;

				boolean match = false;
				try {
					StarSystemAPI dest = jp.getDestinationStarSystem();
					match = dest == sys;
					// When a jump point has no destination system, each listed destination's own
					// system is checked instead. One match is enough.
					if (!match && dest == null) {
						for (JumpPointAPI.JumpDestination jd : jp.getDestinations()) {
							SectorEntityToken d = jd != null ? jd.getDestination() : null;
							if (d != null && d.getStarSystem() == sys) {
								match = true;
								break;
							}
						}
					}
				} catch (Throwable ignored) {
				}
				if (match && !result.contains(jp))
					result.add(jp);
			}
		} catch (Throwable ignored) {
		}

		return result;
	}

	private static List<SectorEntityToken> mapMarkersFor(StarSystemAPI sys) {
		List<SectorEntityToken> out = new ArrayList<SectorEntityToken>();
		if (sys == null)
			return out;

		out.addAll(starAnchorJPs(sys));

		try {
			List<JumpPointAPI> generated = sys.getAutogeneratedJumpPointsInHyper();
			if (generated != null) {
				for (JumpPointAPI jp : generated) {
					if (jp == null || isAbyssLike(jp))
						continue;
					if (!out.contains(jp))
						out.add(jp);
				}
			}
		} catch (Throwable ignored) {
		}

		try {
			SectorEntityToken anchor = sys.getHyperspaceAnchor();
			if (anchor != null && !isAbyssLike(anchor) && !out.contains(anchor)) {
				out.add(anchor);
			}
		} catch (Throwable ignored) {
		}

		return out;
	}

	// -----------------------------------------------------------------------
	// Visibility mutation guards
	// -----------------------------------------------------------------------

	private static boolean canMutateVisibility() {
		// Changes are allowed only when the sector and campaign UI exist and no dialog is showing.
		// Any failure while checking counts as not allowed.
		try {
			SectorAPI sector = Global.getSector();
			if (sector == null)
				return false;
			CampaignUIAPI ui = sector.getCampaignUI();
			if (ui == null)
				return false;
			return !ui.isShowingDialog();
		} catch (Throwable ignored) {
			return false;
		}
	}

	/**
	 * Runs the action on the caller's thread right away when allowed; otherwise it queues the
	 * action so it runs on a later frame.
	 */
	private static void runWhenVisibilityCanChange(Runnable action) {
		if (canMutateVisibility()) {
			action.run();
			return;
		}
		deferIfNotSafe(action);
	}

	private static void deferIfNotSafe(final Runnable action) {
		// Each deferred action gets its own transient script, so several passes can be waiting at
		// the same time.
		Global.getSector().addTransientScript(new EveryFrameScript() {
			private boolean done = false;

			@Override
			public boolean isDone() {
				return done;
			}

			@Override
			public boolean runWhilePaused() {
				// Returning true lets the wait end even while the game is paused, for example as
				// soon as a dialog closes.
				return true;
			}

			@Override
			public void advance(float amount) {
				if (done)
					return;
				// On frames where a dialog is still showing, the action waits for the next frame.
				// Once it runs, done is set even if it threw, so a failing action is tried only
				// once.
				if (canMutateVisibility()) {
					try {
						action.run();
					} catch (Throwable t) {
						WHDevLogger.warn(WHSystemDiscovery.class,
								"Deferred visibility action failed: " + t.getMessage());
					}
					done = true;
				}
			}
		});
	}

	// -----------------------------------------------------------------------
	// Map hide / unhide
	// -----------------------------------------------------------------------

	public static void hideProcgenSystems() {
		runWhenVisibilityCanChange(new Runnable() {
			@Override
			public void run() {
				hideProcgenSystemsImpl();
			}
		});
	}

	private static void hideProcgenSystemsImpl() {
		SectorAPI s = sector();
		if (s == null)
			return;

		// The profile value is read once per pass and applied to every hidden marker.
		float profile = WHSectorHelper.getDiscoverySensorProfile();
		int marked = 0, keptVisible = 0, skippedByOnlyProcgen = 0, noMarkers = 0;
		boolean onlyProcgen = WHSectorHelper.isDiscoveryOnlyProcgen();

		for (StarSystemAPI sys : s.getStarSystems()) {
			if (sys == null)
				continue;

			if (!shouldHideSystem(sys)) {
				// Re-derives why the system was kept so the log can tell them apart. With
				// only-procgen on, a system that is non-procgen, non-core and has no populated
				// market counts as skipped; every other kept system counts as visible.
				if (onlyProcgen && !isVanillaRandomProcgenSystem(sys) && !isVanillaCoreSystem(sys)
						&& !hasInhabitedVisibleMarket(sys)) {
					skippedByOnlyProcgen++;
				} else {
					keptVisible++;
				}
				continue;
			}

			List<SectorEntityToken> markers = mapMarkersFor(sys);
			// A system with no markers cannot be hidden, so it is only counted and logged.
			if (markers == null || markers.isEmpty()) {
				noMarkers++;
				WHDevLogger.warn(WHSystemDiscovery.class,
						"Discovery hide skipped system without map markers: id='" + sys.getId() + "', name='"
								+ sys.getBaseName() + "', procgen=" + isVanillaRandomProcgenSystem(sys) + ", onlyProcgen="
								+ onlyProcgen + ".");
				continue;
			}

			for (SectorEntityToken m : markers) {
				if (m == null)
					continue;
				try {
					// Each setter and tag is wrapped on its own, so a failure on one still lets
					// the others apply to the same marker.
					m.setDiscoverable(Boolean.TRUE);
				} catch (Throwable ignored) {
				}
				try {
					m.setSensorProfile(Float.valueOf(profile));
				} catch (Throwable ignored) {
				}
				try {
					// The class's own tag is what lets the unhide pass later find and undo only
					// the markers this pass changed.
					if (!m.hasTag("wh_hidden_by_mirinor"))
						m.addTag("wh_hidden_by_mirinor");
				} catch (Throwable ignored) {
				}
				try {
					if (!m.hasTag("star_hidden_on_map"))
						m.addTag("star_hidden_on_map");
				} catch (Throwable ignored) {
				}
			}
			marked++;
		}

		WHDevLogger.info(WHSystemDiscovery.class,
				"Hide pass: marked=" + marked + " | keptVisible=" + keptVisible + " | skippedByOnlyProcgen="
						+ skippedByOnlyProcgen + " | noMarkers=" + noMarkers + " | onlyProcgen=" + onlyProcgen + ".");
	}

	/** Reveal a single system on the map. */
	public static void revealSystemOnMap(StarSystemAPI sys) {
		if (sys == null)
			return;
		// Avoid touching map marker state while a dialog is open.
		try {
			// Unlike the other passes, this one is not deferred: while a dialog is showing it
			// returns without changing anything. A failure during the check does not block the
			// reveal.
			SectorAPI sector = Global.getSector();
			if (sector == null)
				return;
			CampaignUIAPI ui = sector.getCampaignUI();
			if (ui != null && ui.isShowingDialog())
				return;
		} catch (Throwable ignored) {
		}
		int touched = 0;
		for (SectorEntityToken m : mapMarkersFor(sys)) {
			try {
				// Passes null where the hide pass passed TRUE and the profile, and removes both
				// tags whatever added them.
				m.setDiscoverable(null);
			} catch (Throwable ignored) {
			}
			try {
				m.setSensorProfile(null);
			} catch (Throwable ignored) {
			}
			try {
				if (m.hasTag("wh_hidden_by_mirinor"))
					m.removeTag("wh_hidden_by_mirinor");
			} catch (Throwable ignored) {
			}
			try {
				if (m.hasTag("star_hidden_on_map"))
					m.removeTag("star_hidden_on_map");
			} catch (Throwable ignored) {
			}
			touched++;
		}
		WHDevLogger.info(WHSystemDiscovery.class,
				"revealSystemOnMap: revealed '" + sys.getId() + "' on " + touched + " map markers.");
	}

	public static void unhideProcgenSystems() {
		runWhenVisibilityCanChange(new Runnable() {
			@Override
			public void run() {
				unhideProcgenSystemsImpl();
			}
		});
	}

	/**
	 * Markers without the class's own tag are skipped, so "star_hidden_on_map" set by anything
	 * else stays. Both setters share one try, so if the first throws, the second is skipped for
	 * that marker.
	 */
	private static void unhideProcgenSystemsImpl() {
		SectorAPI s = sector();
		if (s == null)
			return;

		int changed = 0;
		for (StarSystemAPI sys : s.getStarSystems()) {
			List<SectorEntityToken> markers = mapMarkersFor(sys);
			for (int i = 0; i < markers.size(); i++) {
				SectorEntityToken m = markers.get(i);
				if (m == null || !m.hasTag("wh_hidden_by_mirinor"))
					continue;
				try {
					m.setDiscoverable(null);
					m.setSensorProfile(null);
				} catch (Throwable ignored) {
				}
				try {
					m.removeTag("wh_hidden_by_mirinor");
				} catch (Throwable ignored) {
				}
				try {
					m.removeTag("star_hidden_on_map");
				} catch (Throwable ignored) {
				}
				changed++;
			}
		}

		WHDevLogger.info(WHSystemDiscovery.class, "Unhid " + changed + " map markers (ours only).");
	}

	public static void revalidateDiscoveredAnchors() {
		runWhenVisibilityCanChange(new Runnable() {
			@Override
			public void run() {
				revalidateDiscoveredAnchorsImpl();
			}
		});
	}

	private static void revalidateDiscoveredAnchorsImpl() {
		SectorAPI s = sector();
		if (s == null)
			return;

		int fixed = 0;
		for (StarSystemAPI sys : s.getStarSystems()) {
			// A system counts as discovered if its id is in the persistent set or its memory has
			// the "$wh_sys_discovered" flag. This check runs once per system in the loop.
			boolean known = isSystemKnown(sys.getId());
			if (!known) {
				try {
					MemoryAPI m = sys.getMemoryWithoutUpdate();
					known = (m != null && m.getBoolean("$wh_sys_discovered"));
				} catch (Throwable ignored) {
				}
			}
			if (!known)
				continue;

			// Every marker of a discovered system is cleared, including markers this class never
			// tagged. The count is of markers, not systems.
			List<SectorEntityToken> markers = mapMarkersFor(sys);
			for (int i = 0; i < markers.size(); i++) {
				SectorEntityToken m = markers.get(i);
				if (m == null)
					continue;
				try {
					m.setDiscoverable(null);
					m.setSensorProfile(null);
				} catch (Throwable ignored) {
				}
				try {
					if (m.hasTag("wh_hidden_by_mirinor"))
						m.removeTag("wh_hidden_by_mirinor");
				} catch (Throwable ignored) {
				}
				try {
					if (m.hasTag("star_hidden_on_map"))
						m.removeTag("star_hidden_on_map");
				} catch (Throwable ignored) {
				}
				fixed++;
			}
		}
		WHDevLogger.info(WHSystemDiscovery.class,
				"revalidateDiscoveredAnchors: enforced visibility on " + fixed + " map markers (discovered systems).");
	}

	public static void applyProcgenVisibility() {
		runWhenVisibilityCanChange(new Runnable() {
			@Override
			public void run() {
				applyProcgenVisibilityImpl();
			}
		});
	}

	private static void applyProcgenVisibilityImpl() {
		// Hiding needs both the discovery switch and the hide-procgen switch.
		boolean enabled = WHSectorHelper.isDiscoveryEnabled() && WHSectorHelper.isHideProcgenSystemsEnabled();
		WHDevLogger.info(WHSystemDiscovery.class, "applyProcgenVisibility: enabled=" + enabled);
		// Unhiding first means that turning either switch off removes earlier hiding, and that a
		// rerun starts from clean markers.
		unhideProcgenSystemsImpl();
		if (enabled) {
			hideProcgenSystemsImpl();
			// Runs after hiding because the hide pass also tags markers of already-discovered
			// systems; this pass shows those systems again.
			revalidateDiscoveredAnchorsImpl();
		}
	}
}
