/*
 * Decides where known star systems sit on the sector map by passing a name and an x,y pair to
 * WHFixedSystemUtil. Base-game systems are always registered; systems from other mods are
 * registered only when the mod manager reports the matching mod id as enabled. registerAll is the
 * entry point: a flag in the sector's memory lets its work run once, and base-game systems are
 * registered before the mod blocks, which run in source order. Most mod systems get hard-coded
 * coordinates; others are looked up live and registered at the spot they already occupy. Live
 * lookups go by exact name, by a first-match 'Alpha ' name list, by an id pattern, or by a name
 * pattern plus marker entities. getEntries is separate: it returns a fresh list of
 * WHFixedSystemEntry seeds, and registerAll never reads it.
 */
package org.mirinor.util;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.util.Misc;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.lwjgl.util.vector.Vector2f;
import org.mirinor.dev.WHDevLogger;

/**
 * Holds only static methods and no mutable fields of its own; the run-once state lives in the
 * sector's memory rather than in this class, so no instance is ever needed.
 */
public class WHFixedPositionConfig {
	private static final Logger log = Global.getLogger(WHFixedPositionConfig.class);

	/** Returns the seed entries */
	public static List<WHFixedSystemEntry> getEntries() {
		// A new list is built on every call, so a caller may change it without affecting later
		// calls; with neither mod id enabled the result is an empty list, never null.
		List<WHFixedSystemEntry> list = new ArrayList<>();

		// =====================================
		// Mod-specific constellation anchors
		// =====================================
		if (Global.getSettings().getModManager().isModEnabled("HMI_brighton")) {
			WHDevLogger.info("[MiriNor] Detected Brighton Federation - registering fixed constellation");

			// Each seed here gets a name, two float values and the CONSTELLATION type; what the
			// two floats mean is decided by the WHFixedSystemEntry constructor, so keep their
			// order when editing.
			list.add(new WHFixedSystemEntry("manchester", 26000f, 32000f,
					WHFixedSystemEntry.Type.CONSTELLATION));
			list.add(new WHFixedSystemEntry("tabitha", 46000f, 50000f,
					WHFixedSystemEntry.Type.CONSTELLATION));
		}

		// The two mod checks are independent; with both ids enabled the list holds three entries
		// in this order: the two from the block above, then the tag-based one.
		if (Global.getSettings().getModManager().isModEnabled("mag_protect")) {
			WHDevLogger.info(
					"[MiriNor] Detected Magellan Protectorate [KS] - registering fixed constellation");

			// Unlike the two entries above, this one carries no numbers at all, only a string and
			// the tag-based type, so it goes through a different WHFixedSystemEntry constructor.
			list.add(new WHFixedSystemEntry("theme_magellan_system",
					WHFixedSystemEntry.Type.CONSTELLATION_REGISTER_BY_TAG));
		}

		return list;
	}

	/**
	 * Register all fixed systems. Uses a one-time sector memory flag to prevent
	 * duplicate registration.
	 */
	public static void registerAll() {
		// Guard against multiple registrations
		if (Global.getSector().getMemoryWithoutUpdate().getBoolean("$wh_fixed_cfg_done"))
			return;
		// The flag is written before any registration runs, so a repeated call made while
		// registering returns at the check above. Because the flag is set first, a pass that stops
		// partway is also not re-run by a later call.
		Global.getSector().getMemoryWithoutUpdate().set("$wh_fixed_cfg_done", true);

		// =====================================
		// Vanilla and mod-based registrations
		// =====================================
		registerVanillaSystems();
		// All base-game names are handed over first and every mod block after them; keep this
		// order if anything in WHFixedSystemUtil depends on what was registered earlier.
		registerModSystems();
	}

	/**
	 * Runs with no mod check, so every name below is passed whether or not a system of that name
	 * exists in the sector; handling of a missing one is left to centerAndRegister. The x values
	 * here run from -19100 to 11000 and the y values from -14500 to 3200.
	 */
	private static void registerVanillaSystems() {
		// Vanilla systems
		WHFixedSystemUtil.centerAndRegister("askonia", -4400f, -4500f);
		// Names with spaces or apostrophes are passed exactly as written; a misspelled name
		// reaches centerAndRegister unchanged, because nothing here checks it.
		WHFixedSystemUtil.centerAndRegister("al gebbar", -9200f, -7900f);
		WHFixedSystemUtil.centerAndRegister("arcadia", -2500f, -11900f);
		WHFixedSystemUtil.centerAndRegister("aztlan", 5900f, -7300f);
		WHFixedSystemUtil.centerAndRegister("canaan", -15500f, -8600f);
		WHFixedSystemUtil.centerAndRegister("corvus", 400f, -9400f);
		WHFixedSystemUtil.centerAndRegister("duzahk", -2300f, -7950f);
		WHFixedSystemUtil.centerAndRegister("eos exodus", -12700f, -11400f);
		WHFixedSystemUtil.centerAndRegister("galatia", 2850f, -11550f);
		WHFixedSystemUtil.centerAndRegister("hybrasil", -200f, 400f);
		WHFixedSystemUtil.centerAndRegister("isirah", -14900f, -4400f);
		WHFixedSystemUtil.centerAndRegister("kumari kandam", -11800f, -4600f);
		WHFixedSystemUtil.centerAndRegister("magec", -7200f, -10700f);
		WHFixedSystemUtil.centerAndRegister("mayasura", -6000f, -200f);
		WHFixedSystemUtil.centerAndRegister("naraka", 11000f, -7500f);
		WHFixedSystemUtil.centerAndRegister("penelope's star", -9500f, -14500f);
		WHFixedSystemUtil.centerAndRegister("samarra", 4800f, -14250f);
		WHFixedSystemUtil.centerAndRegister("thule", -10600f, -1200f);
		WHFixedSystemUtil.centerAndRegister("tia", 6300f, -1600f);
		WHFixedSystemUtil.centerAndRegister("tyle", -19100f, -2700f);
		WHFixedSystemUtil.centerAndRegister("valhalla", 400f, -3300f);
		WHFixedSystemUtil.centerAndRegister("westernesse", -13900f, 1600f);
		WHFixedSystemUtil.centerAndRegister("yma", 3300f, -500f);
		WHFixedSystemUtil.centerAndRegister("zagan", -3900f, 3200f);
	}

	/**
	 * One if-block per mod id, each independent of the others, so any subset of mods can be
	 * enabled. Within a block the calls run in the written order, and blocks run top to bottom.
	 */
	private static void registerModSystems() {
		// Nexerelin compatibility
		if (Global.getSettings().getModManager().isModEnabled("nexerelin")) {
			WHDevLogger.info("[MiriNor] Detected Nexerelin - registering fixed systems.");

			// Looked up live instead of given coordinates, so the system is registered wherever it
			// already sits; if it is missing, registerExistingSystemsByName logs a warning and
			// carries on.
			registerExistingSystemsByName("Sitnalta");
		}

		// Dory, Grin, Hiroc
		if (Global.getSettings().getModManager().isModEnabled("jaydeepiracy")) {
			WHDevLogger.info("[MiriNor] Detected JaydeePiracy - registering fixed systems");

			// Fixed coordinates are plain x,y floats in the same space as the base-game ones. Both
			// signs appear on both axes, e.g. x 74834, y 44166 here and x -2640, y -16750 two
			// lines below.
			WHFixedSystemUtil.centerAndRegister("jdp_Dory", 74834f, 44166f);
			WHFixedSystemUtil.centerAndRegister("jdp_Grin", 12400f, 54400f);
			WHFixedSystemUtil.centerAndRegister("jdp_Hiroc", -2640f, -16750f);
		}

		// UAF
		if (Global.getSettings().getModManager().isModEnabled("uaf")) {
			// Several registrations follow under one check, grouped only by the inline comments;
			// all of them run when this single id is enabled.
			WHDevLogger.info("[MiriNor] Detected UAF - registering fixed systems");
			// Aoi
			WHFixedSystemUtil.centerAndRegister("aoi", -32355f, -43190f);
			// Caeli & Stjarna
			WHFixedSystemUtil.centerAndRegister("caeli constellation", -36625f, -44030f);
			// This name gets exactly the same coordinates as the line above, (-36625, -44030);
			// both calls are made, one after the other.
			WHFixedSystemUtil.centerAndRegister("caeli", -36625f, -44030f);
			WHFixedSystemUtil.centerAndRegister("stjarna", -39590f, -44665f);
			// Tarandii
			WHFixedSystemUtil.centerAndRegister("tarandii system", -35400f, -31000f);
			// Xenenhu-Hualgar
			WHFixedSystemUtil.centerAndRegister("xenenhu-hualgar cluster", -11000f, -27000f);
		}

		// Volantian Reclamation Initiative
		if (Global.getSettings().getModManager().isModEnabled("TouchOfVanilla_vri")) {
			WHDevLogger.info("[MiriNor] Detected Volantian Reclamation Initiative - registering fixed systems");

			WHFixedSystemUtil.centerAndRegister("avery", 22000f, -25000f);

			WHFixedSystemUtil.centerAndRegister("espoz", 17000f, -15000f);

			WHFixedSystemUtil.centerAndRegister("royce", 23000f, -17000f);

			WHFixedSystemUtil.centerAndRegister("uelyst", 22000f, -20000f);

			WHFixedSystemUtil.centerAndRegister("sink", 20000f, -18500f);
		}

		// Emergent Threats: IX Revival
		if (Global.getSettings().getModManager().isModEnabled("EmergentThreats_IX_Revival")) {
			WHDevLogger.info("[MiriNor] Detected Emergent Threats: IX Revival - registering fixed systems");

			// Varargs call: each name is looked up and handled on its own, so one missing name
			// does not stop the other from being registered.
			registerExistingSystemsByName("Zorya", "Danu");
		}

		// Enigma
		if (Global.getSettings().getModManager().isModEnabled("valkyrian")) {
			WHDevLogger.info("[MiriNor] Detected Valkyrian - registering fixed systems");

			WHFixedSystemUtil.centerAndRegister("enigma", 10000f, 4000f);
		}

		// Indulge System
		if (Global.getSettings().getModManager().isModEnabled("TraverserDesignBureau")) {
			WHDevLogger.info("[MiriNor] Detected TraverserDesignBureau - registering fixed systems");

			// The capital letter is kept as written; only the frost name further down is
			// lowercased before the call, and no other name in this method gets any case
			// conversion.
			WHFixedSystemUtil.centerAndRegister("Indulge", 13800f, -1000f);
		}

		// Rubicon, Lethia
		if (Global.getSettings().getModManager().isModEnabled("tahlan")) {
			WHDevLogger.info("[MiriNor] Detected Tahlan Shipworks - registering fixed systems");

			WHFixedSystemUtil.centerAndRegister("rubicon", -28000f, -4500f);

			// Fixed-coordinate and live-lookup registrations can be mixed in one block; here the
			// fixed one is made first, then the lookup.
			registerExistingSystemsByName("lethia");
		}

		if (Global.getSettings().getModManager().isModEnabled("tahlanadditions")) {
			WHDevLogger.info("[MiriNor] Detected Tahlan Shipworks Additions - registering fixed systems.");

			WHFixedSystemUtil.centerAndRegister("Abaddon", -17000f, -17000f);

			// Coordinates can lie far outside the base-game range, e.g. y -98000 here against a
			// lowest base-game y of -14500; nothing in this method clamps them.
			WHFixedSystemUtil.centerAndRegister("The Elegy of Opis", 41000f, -98000f);

			WHFixedSystemUtil.centerAndRegister("Pixia", 35000f, 35000f);
		}

		// MIA
		if (Global.getSettings().getModManager().isModEnabled("secretsofthefrontier")) {
			WHDevLogger.info("[MiriNor] Detected Secrets of the Frontier - registering fixed systems");

			// Although it looks like an id, this string is passed to getStarSystem as a name, so
			// it must match what that lookup accepts.
			registerExistingSystemsByName("sotf_mia");
		}

		// SCY Nation
		if (Global.getSettings().getModManager().isModEnabled("SCY")) {
			WHDevLogger.info("[MiriNor] Detected SCY Nation - registering fixed systems");

			WHFixedSystemUtil.centerAndRegister("SCY_acheron", 6000f, -15000f);
		}

		// P9 Colony Group
		if (Global.getSettings().getModManager().isModEnabled("pn")) {
			WHDevLogger.info("[MiriNor] Detected P9 Colony Group - registering fixed systems");

			WHFixedSystemUtil.centerAndRegister("tolp", 13000f, -15000f);
		}

		// Nightcross
		if (Global.getSettings().getModManager().isModEnabled("Nightcross")) {
			WHDevLogger.info("[MiriNor] Detected Nightcross - registering fixed systems");

			WHFixedSystemUtil.centerAndRegister("pascal", -20000f, 17600f);
		}

		// Corona Australis
		if (Global.getSettings().getModManager().isModEnabled("Neutrino SLEEPYFISH AKA NOSTALGIA")
				|| Global.getSettings().getModManager().isModEnabled("Neutrino")) {
			// Either of the two mod ids in the condition enables this block; because the test is
			// an OR, the block runs once even when both are enabled.
			WHDevLogger.info("[MiriNor] Detected Neutrino Nostalgia - registering fixed systems");

			WHFixedSystemUtil.centerAndRegister("corona australis", -15200f, -2700f);
		}

		// Kyeltziv Technocracy
		if (Global.getSettings().getModManager().isModEnabled("kyeltziv")) {
			WHDevLogger.info("[MiriNor] Detected Kyeltziv Technocracy - registering fixed systems");

			WHFixedSystemUtil.centerAndRegister("Koltsevaya", -15500f, 16500f);
		}

		// Knights of Ludd
		if (Global.getSettings().getModManager().isModEnabled("knights_of_ludd")) {
			WHDevLogger.info("[MiriNor] Detected Knights of Ludd - registering fixed systems");

			WHFixedSystemUtil.centerAndRegister("crusader's wake", -19000f, -19000f);

			WHFixedSystemUtil.centerAndRegister("elysia", 2150f, 31940f);

			WHFixedSystemUtil.centerAndRegister("the luna sea", 54500f, -42100f);

			WHFixedSystemUtil.centerAndRegister("nullspace", 2100f, -5200f);
		}

		// Hazard Mining Incorporated
		if (Global.getSettings().getModManager().isModEnabled("HMI")) {
			WHDevLogger.info("[MiriNor] Detected Hazard Mining Incorporated - registering fixed systems");

			WHFixedSystemUtil.centerAndRegister("hazard", -20000f, -20000f);

			WHFixedSystemUtil.centerAndRegister("opuntia", -31000f, -20000f);

			WHFixedSystemUtil.centerAndRegister("kamikaze", -21500f, -25000f);

			WHFixedSystemUtil.centerAndRegister("mercy", -28000f, -23000f);

			WHFixedSystemUtil.centerAndRegister("obsidian", -27000f, -27000f);
		}

		// Brighton Federation
		if (Global.getSettings().getModManager().isModEnabled("HMI_brighton")) {
			// This mod id is also checked in getEntries; the two checks are separate, so enabling
			// it both adds seed entries there and registers this system here.
			WHDevLogger.info("[MiriNor] Detected Brighton Federation - registering fixed constellation");

			WHFixedSystemUtil.centerAndRegister("Dieman", 16000f, -2000f);
		}

		// Supervillain
		if (Global.getSettings().getModManager().isModEnabled("HMI_SV")) {
			WHDevLogger.info("[MiriNor] Detected HMI Supervillains - registering fixed systems.");

			WHFixedSystemUtil.centerAndRegister("Gallus", -24000f, -22000f);
			WHFixedSystemUtil.centerAndRegister("Phylum", -28000f, -10000f);
			WHFixedSystemUtil.centerAndRegister("Prester John", -10000f, -27000f);
		}

		// Halo Dynamics Ship Industry
		if (Global.getSettings().getModManager().isModEnabled("HaloDynamicsShipIndustry")) {
			WHDevLogger.info("[MiriNor] Detected Halo Dynamics Ship Industry - registering fixed systems");

			WHFixedSystemUtil.centerAndRegister("intrusion", 580f, -17370f);
		}

		// Gensoukyou Manufacture
		if (Global.getSettings().getModManager().isModEnabled("FantasyM")) {
			WHDevLogger.info("[MiriNor] Detected Gensoukyou Manufacture - registering fixed systems");

			WHFixedSystemUtil.centerAndRegister("gensokyo", 4200f, 10000f);
		}

		// Domain Phase Lab
		if (Global.getSettings().getModManager().isModEnabled("dpl_phase_lab")) {
			WHDevLogger.info("[MiriNor] Detected Domain Phase Lab - registering fixed systems");

			// This block uses all three styles in turn: a fixed position, a derived position, then
			// live lookups by name.
			WHFixedSystemUtil.centerAndRegister("acheron", -36000f, 12000f);

			// Voidbreak is placed relative to the vanilla sector width
			WHDevLogger.info("[MiriNor] Fixing Voidbreak position from Domain Phase Lab (relative to vanilla sectorWidth)");
			// Derived position: with a width of 164000, half is 82000, so x = -82000 - 3000 =
			// -85000, while y stays at -500. Changing the width moves x by half the change, in the
			// opposite direction.
			float vanillaCoreWidth = 164000f;
			float vanillaX = -vanillaCoreWidth / 2f - 3000f;
			float vanillaY = -500f;
			WHFixedSystemUtil.centerAndRegister("voidbreak", vanillaX, vanillaY);

			// Looked up after the two fixed registrations; any of the three names that is absent
			// is skipped with a warning, and the others still register.
			registerExistingSystemsByName("capella", "helheim", "muspelheim");
		}

		// Dassault-Mikoyan Engineering
		if (Global.getSettings().getModManager().isModEnabled("istl_dassaultmikoyan")) {
			WHDevLogger.info("[MiriNor] Detected Dassault-Mikoyan Engineering - registering fixed systems");
			registerExistingSystemsByName("Hejaz", "Kostroma", "Martinique", "Nikolaev");
			// Runs after the four name lookups; it registers at most one more system, the first
			// 'Alpha ' match, and logs a warning if none of its candidates exist.
			registerBessonSystemsFromNameList();
		}

		// Sephira Conclave
		if (Global.getSettings().getModManager().isModEnabled("bb_plus")) {
			WHDevLogger.info("[MiriNor] Detected Sephira Conclave - registering fixed systems.");

			WHFixedSystemUtil.centerAndRegister("Qliphoth", -16500f, -43500f);
			WHFixedSystemUtil.centerAndRegister("Pleroma", -15900f, -48000f);
			WHFixedSystemUtil.centerAndRegister("Zohar", -11150f, -44250f);
		}

		// Diable Avionics
		if (Global.getSettings().getModManager().isModEnabled("diableavionics")) {
			WHDevLogger.info("[MiriNor] Detected Diable Avionics - registering fixed systems");

			WHFixedSystemUtil.centerAndRegister("diableavionics_fob", 10000f, -13000f);

			WHFixedSystemUtil.centerAndRegister("diableavionics_outerTerminus", 29000f, -5000f);

			WHFixedSystemUtil.centerAndRegister("diableavionics_stagging", 20000f, -8000f);
		}

		// Everybody loves KoC
		if (Global.getSettings().getModManager().isModEnabled("Everybody loves KoC")) {
			WHDevLogger.info("[MiriNor] Detected Everybody loves KoC - registering fixed systems");

			WHFixedSystemUtil.centerAndRegister("maybegoogle", -29000f, -25000f);

			WHFixedSystemUtil.centerAndRegister("bhilai", -17000f, -10000f);

			WHFixedSystemUtil.centerAndRegister("eridani", -20000f, -18000f);

			WHFixedSystemUtil.centerAndRegister("koc", -11000f, -12000f);
		}

		// Carter's Freetraders
		if (Global.getSettings().getModManager().isModEnabled("CFT")) {
			WHDevLogger.info("[MiriNor] Detected Carter's Freetraders - registering fixed systems");

			WHFixedSystemUtil.centerAndRegister("pengersick", 5000f, 7500f);
		}

		// Machina Void Shipyards
		if (Global.getSettings().getModManager().isModEnabled("exshippack")) {
			WHDevLogger.info("[MiriNor] Detected Machina Void Shipyards - registering fixed systems");

			WHFixedSystemUtil.centerAndRegister("osmium", 15000f, -2000f);

			WHFixedSystemUtil.centerAndRegister("vanadium", 12700f, -800f);
		}

		// LOST SECTOR
		if (Global.getSettings().getModManager().isModEnabled("LOST_SECTOR")) {
			WHDevLogger.info("[MiriNor] Detected LOST SECTOR - registering fixed systems");

			// The name can come from the sector's persistent data: if the key is present, its
			// value is cast to String and used; otherwise the literal fallback is used. A value of
			// another type under that key would make the cast throw.
			String frostId = Global.getSector().getPersistentData().containsKey("$nskr_frostName")
					? (String) Global.getSector().getPersistentData().get("$nskr_frostName")
					: "frostbite";

			// Lowercased before the call, e.g. a stored 'Frostbite' becomes 'frostbite'; the
			// fallback is already lowercase and passes through unchanged.
			WHFixedSystemUtil.centerAndRegister(frostId.toLowerCase(), 41000f, -29000f);
		}

		// Apex Design Collective
		if (Global.getSettings().getModManager().isModEnabled("apex_design")) {
			WHDevLogger.info("[MiriNor] Detected Apex Design Collective - registering fixed systems");

			WHFixedSystemUtil.centerAndRegister("serpens", -5800f, -16000f);

			WHFixedSystemUtil.centerAndRegister("vela", -6275f, -13800f);
		}

		// Appro-Light
		if (Global.getSettings().getModManager().isModEnabled("ApproLight")) {
			WHDevLogger.info("[MiriNor] Detected Appro-Light - registering fixed system 'Agustin'");

			// Zero is an ordinary coordinate here: this places the system at x 0, y -7000.
			WHFixedSystemUtil.centerAndRegister("Agustin", 0f, -7000f);
		}

		// Arma Armatura
		if (Global.getSettings().getModManager().isModEnabled("armaa")) {
			WHDevLogger.info("[MiriNor] Detected Arma Armatura - registering fixed systems");

			WHFixedSystemUtil.centerAndRegister("gamlin", -16200f, -13000f);

			WHFixedSystemUtil.centerAndRegister("nekki", -10200f, -16000f);
		}

		// Bird's Collection of Trinkets and Rarities
		if (Global.getSettings().getModManager().isModEnabled("bc")) {
			WHDevLogger.info("[MiriNor] Detected Bird's Collection of Trinkets and Rarities - registering fixed systems'");

			WHFixedSystemUtil.centerAndRegister("Deixis", -8000f, 15000f);
		}

		// Blackrock Drive Yards
		if (Global.getSettings().getModManager().isModEnabled("blackrock_driveyards")) {
			WHDevLogger.info("[MiriNor] Detected Blackrock Drive Yards - registering fixed systems");

			WHFixedSystemUtil.centerAndRegister("gneiss", 18000f, -18600f);

			WHFixedSystemUtil.centerAndRegister("Rama", 11500f, -16000f);
		}

		// Bultach Coalition
		if (Global.getSettings().getModManager().isModEnabled("ORK")) {
			WHDevLogger.info("[MiriNor] Detected Bultach Coalition - registering fixed systems");

			WHFixedSystemUtil.centerAndRegister("Hubris", -10300f, -42500f);

			WHFixedSystemUtil.centerAndRegister("Rionnagmor", -5500f, -19000f);
		}

		// Crown Constellation
		if (Global.getSettings().getModManager().isModEnabled("hcok")) {
			WHDevLogger.info("[MiriNor] Detected Crown Constellation - registering fixed systems");

			// Seven registrations under one check; each call stands alone, and none of them
			// depends on an earlier one having found anything.
			WHFixedSystemUtil.centerAndRegister("Beta Keter", -28500f, 9000f);
			WHFixedSystemUtil.centerAndRegister("Delta Keter", -32000f, 7800f);
			WHFixedSystemUtil.centerAndRegister("Epsilon Keter", -31000f, 3800f);
			WHFixedSystemUtil.centerAndRegister("Gamma Keter", -29000f, 6000f);
			WHFixedSystemUtil.centerAndRegister("Zeta Keter", -35500f, 7200f);
			WHFixedSystemUtil.centerAndRegister("Kemet", -26300f, 11000f);
			WHFixedSystemUtil.centerAndRegister("Qaf", -36000f, 3900f);
		}

		// Epta Consortium
		if (Global.getSettings().getModManager().isModEnabled("seven_nexus")) {
			WHDevLogger.info("[MiriNor] Detected Epta Consortium - registering fixed systems");

			WHFixedSystemUtil.centerAndRegister("Meiyo", -1000f, -11200f);

			WHFixedSystemUtil.centerAndRegister("Alicerce", -6800f, -7200f);
		}

		// Extratential Lanestate Union
		if (Global.getSettings().getModManager().isModEnabled("XLU")) {
			WHDevLogger.info("[MiriNor] Detected Extratential Lanestate Union - registering fixed systems");

			WHFixedSystemUtil.centerAndRegister("Nemvis", 12000f, 5500f);

			registerExistingSystemsByName("Phosmon");
		}

		// FSF Military Corporation
		if (Global.getSettings().getModManager().isModEnabled("FSF_MilitaryCorporation")) {
			WHDevLogger.info("[MiriNor] Detected FSF Military Corporation - registering fixed systems");

			// Names with digits, such as the third one here, are matched exactly as written by the
			// live lookup.
			registerExistingSystemsByName("Lamdor", "Heng", "DWR43");
		}

		// Hiver Swarm
		if (Global.getSettings().getModManager().isModEnabled("HIVER")) {
			WHDevLogger.info("[MiriNor] Detected Hiver Swarm - registering fixed systems");

			// Far-off positions, with x around -75000, go through the same call as near ones; the
			// two fixed registrations come first, then the live lookup below.
			WHFixedSystemUtil.centerAndRegister("Zesketet", -75000f, 35000f);
			WHFixedSystemUtil.centerAndRegister("Rizdet", -77500f, 38500f);

			registerExistingSystemsByName("Kiztac");
		}

		// Interstellar Imperium
		if (Global.getSettings().getModManager().isModEnabled("Imperium")) {
			WHDevLogger.info("[MiriNor] Detected Interstellar Imperium - registering fixed systems");

			WHFixedSystemUtil.centerAndRegister("Corsica", 200f, 4600f);

			WHFixedSystemUtil.centerAndRegister("Ex Vis", -18500f, 5800f);

			WHFixedSystemUtil.centerAndRegister("Thracia", -7200f, 6600f);
		}

		// Oculian Armada
		if (Global.getSettings().getModManager().isModEnabled("OcuA")) {
			WHDevLogger.info("[MiriNor] Detected Oculian Armada - registering fixed systems");

			WHFixedSystemUtil.centerAndRegister("Atalie Pax", 0f, 19000f);

			WHFixedSystemUtil.centerAndRegister("Haelim", 2000f, 12200f);
		}

		// Outer Rim Alliance
		if (Global.getSettings().getModManager().isModEnabled("ORA")) {
			WHDevLogger.info("[MiriNor] Detected Outer Rim Alliance - registering fixed systems");

			// The _system suffix is part of the literal and is passed as-is, like every other name
			// in this method.
			WHFixedSystemUtil.centerAndRegister("gdnv_system", -15500f, 6000f);

			WHFixedSystemUtil.centerAndRegister("grm_system", -21000f, 4000f);

			WHFixedSystemUtil.centerAndRegister("joy_system", -14000f, 11000f);

			WHFixedSystemUtil.centerAndRegister("mlct_system", -20000f, 8500f);

			WHFixedSystemUtil.centerAndRegister("vls_system", -10000f, 9000f);
		}

		// Paltan, Cluster Prime, and Uvas
		if (Global.getSettings().getModManager().isModEnabled("XhanEmpire")) {
			WHDevLogger.info("[MiriNor] Detected Xhan Empire - registering fixed systems");

			WHFixedSystemUtil.centerAndRegister("Paltan", -24300f, -7100f);

			WHFixedSystemUtil.centerAndRegister("Uvas", -68000f, 41000f);

			WHFixedSystemUtil.centerAndRegister("Cluster Prime", -36000f, 16000f);
		}

		// Stinger Shipyards
		if (Global.getSettings().getModManager().isModEnabled("hakkari3")) {
			WHDevLogger.info("[MiriNor] Detected Stinger Shipyards - registering fixed systems");

			WHFixedSystemUtil.centerAndRegister("Marmara", 5300f, 6800f);

			WHFixedSystemUtil.centerAndRegister("Anadolu", 3000f, 4800f);
		}

		// Ynadar Nexus Alliance
		if (Global.getSettings().getModManager().isModEnabled("YNA")) {
			WHDevLogger.info("[MiriNor] Detected Ynadar Nexus Alliance - registering fixed systems");

			WHFixedSystemUtil.centerAndRegister("Ynadar Prime", 26000f, -6500f);
		}

		// Shadowyards
		if (Global.getSettings().getModManager().isModEnabled("shadow_ships")) {
			WHDevLogger.info("[MiriNor] Detected Shadowyards - registering fixed systems");

			WHFixedSystemUtil.centerAndRegister("Anar", -9000f, 3400f);
			WHFixedSystemUtil.centerAndRegister("Gigas", -6500f, -1550f);
			WHFixedSystemUtil.centerAndRegister("Yajna", -3600f, -200f);
		}

		// Blue Sea Fisher
		if (Global.getSettings().getModManager().isModEnabled("BlueSeaFisher")) {
			WHDevLogger.info("[MiriNor] Detected Blue Sea Fisher - registering fixed systems");

			WHFixedSystemUtil.centerAndRegister("Suhang", 14500f, 7000f);

			WHFixedSystemUtil.centerAndRegister("Refuge World", 24500f, -18000f);
		}

		// Goathead Aviation Bureau
		if (Global.getSettings().getModManager().isModEnabled("Goat_Aviation_Bureau")) {
			WHDevLogger.info("[MiriNor] Detected Goathead Aviation Bureau - registering fixed systems");

			WHFixedSystemUtil.centerAndRegister("Taivassija", -11000f, -19400f);
		}

		// Goldilocks Star Systems
		if (Global.getSettings().getModManager().isModEnabled("gss")) {
			WHDevLogger.info("[MiriNor] Detected Goldilocks Star Systems - registering fixed systems");

			WHFixedSystemUtil.centerAndRegister("Goldilocks", 0f, -20000f);
		}

		// Legionarry Republic
		if (Global.getSettings().getModManager().isModEnabled("leg")) {
			WHDevLogger.info("[MiriNor] Detected Legionarry Republic - registering fixed systems");

			WHFixedSystemUtil.centerAndRegister("Dienta", -21000f, -29000f);
		}

		// Luddic Enhancement
		if (Global.getSettings().getModManager().isModEnabled("luddenhance")) {
			WHDevLogger.info("[MiriNor] Detected Luddic Enhancement - registering fixed systems");

			WHFixedSystemUtil.centerAndRegister("Alexandretta", -8920f, -12100f);
		}

		// Neoteric Advent
		if (Global.getSettings().getModManager().isModEnabled("advent_seven")) {
			WHDevLogger.info("[MiriNor] Detected Neoteric Advent - registering fixed systems");

			WHFixedSystemUtil.centerAndRegister("Light of Maya", -18000f, -26000f);

			WHFixedSystemUtil.centerAndRegister("Merga Wraith", 55000f, -35000f);
		}

		// Pearson Exotronics
		if (Global.getSettings().getModManager().isModEnabled("pearson_exotronics")) {
			WHDevLogger.info("[MiriNor] Detected Pearson Exotronics - registering fixed systems");

			WHFixedSystemUtil.centerAndRegister("Adelaide", 1550f, -15000f);
		}

		// Project Solace
		if (Global.getSettings().getModManager().isModEnabled("pigeonpun_projectsolace")) {
			WHDevLogger.info("[MiriNor] Detected Project Solace - registering fixed systems");

			WHFixedSystemUtil.centerAndRegister("Ayubia", -14500f, -42500f);

			WHFixedSystemUtil.centerAndRegister("Chilka", -10000f, -30000f);
		}

		// Roguelite Sector
		if (Global.getSettings().getModManager().isModEnabled("roguelitesector")) {
			WHDevLogger.info("[MiriNor] Detected Roguelite Sector - registering fixed systems");

			registerExistingSystemsByName("Ouroboros");
		}

		// Royal Azalea
		if (Global.getSettings().getModManager().isModEnabled("ryaz")) {
			WHDevLogger.info("[MiriNor] Detected Royal Azalea - registering fixed systems.");

			WHFixedSystemUtil.centerAndRegister("Light of Baal", -900f, 3800f);

			WHFixedSystemUtil.centerAndRegister("Moskubine-V-1", 17900f, 6700f);

			WHFixedSystemUtil.centerAndRegister("Phorsant K", 6300f, 2500f);

			WHFixedSystemUtil.centerAndRegister("Kestrel C1", -9800f, -16500f);

			WHFixedSystemUtil.centerAndRegister("Colliton", 13200f, 5000f);
		}

		// Seeker
		if (Global.getSettings().getModManager().isModEnabled("SEEKER")) {
			WHDevLogger.info("[MiriNor] Detected Seeker - Unidentified Contact - registering fixed systems");

			// Delegates to a scan of every system in the sector by id pattern, instead of naming
			// systems one by one as most blocks do.
			registerAllSeekerPlagueSystems();
		}

		// Stardust Ventures
		if (Global.getSettings().getModManager().isModEnabled("stardustventures")) {
			WHDevLogger.info("[MiriNor] Detected Stardust Ventures - registering fixed systems");

			WHFixedSystemUtil.centerAndRegister("Talia", 9000f, 8000f);
		}

		// Stop Gap Measures
		if (Global.getSettings().getModManager().isModEnabled("StopGapMeasures3")) {
			WHDevLogger.info("[MiriNor] Detected Stop Gap Measures - registering fixed systems.");

			registerExistingSystemsByName("Byzos", "Ivree", "Utic");
		}

		// Templars
		if (Global.getSettings().getModManager().isModEnabled("Templars")) {
			WHDevLogger.info("[MiriNor] Detected The Knights Templar - registering fixed systems.");

			registerExistingSystemsByName("Antioch");
		}

		// Underworld
		if (Global.getSettings().getModManager().isModEnabled("underworld")) {
			WHDevLogger.info("[MiriNor] Detected Underworld - registering fixed systems");

			registerExistingSystemsByName("Styx");
		}

		// VIC
		if (Global.getSettings().getModManager().isModEnabled("vic")) {
			WHDevLogger.info("[MiriNor] Detected VIC - registering fixed systems.");

			WHFixedSystemUtil.centerAndRegister("Apotheosis", 1300f, -25500f);

			WHFixedSystemUtil.centerAndRegister("Empyrean", -2400f, -19000f);

			WHFixedSystemUtil.centerAndRegister("Ittir", -2700f, -22000f);

			WHFixedSystemUtil.centerAndRegister("Pelenu Laukas", -12500f, -14500f);
		}

		// Foundation of Borken
		if (Global.getSettings().getModManager().isModEnabled("fob")
				|| Global.getSettings().getModManager().isModEnabled("foundation")) {
			// Either id enables this single registration; with both enabled it still happens once.
			WHDevLogger.info("[MiriNor] Detected Foundation Of Borken - registering fixed systems");

			WHFixedSystemUtil.centerAndRegister("CrystalFG33", 7500f, -14000f);
		}

		// Draconis Fleet
		if (Global.getSettings().getModManager().isModEnabled("levianeer_draconis")) {
			WHDevLogger.info("[MiriNor] Detected Draconis Fleet - registering fixed systems");

			WHFixedSystemUtil.centerAndRegister("Fafnir", -750f, -5250f);
		}

		// Halo HomeSystems
		if (Global.getSettings().getModManager().isModEnabled("ExtremisKO.Halo_HomeSystems")) {
			WHDevLogger.info("[MiriNor] Detected Halo HomeSystems - registering fixed systems");

			WHFixedSystemUtil.centerAndRegister("Sanctum Ignis", 23117f, -5000f);

			WHFixedSystemUtil.centerAndRegister("Audere", 23117f, 10777f);
		}

		// The Metelson Federation
		if (Global.getSettings().getModManager().isModEnabled("metelson_release")) {
			WHDevLogger.info("[MiriNor] Detected The Metelson Federation - registering fixed systems");

			registerExistingSystemsByName("Rock");
		}

		// Kadur Remnant
		if (Global.getSettings().getModManager().isModEnabled("kadur_remnant")) {
			WHDevLogger.info("[MiriNor] Detected Kadur Remnant - registering fixed systems");

			WHFixedSystemUtil.centerAndRegister("Gehenna", 1800f, -21700f);

			WHFixedSystemUtil.centerAndRegister("Mirage", 4000f, -18000f);
		}

		// High Tech Expansion
		if (Global.getSettings().getModManager().isModEnabled("hte")) {
			WHDevLogger.info("[MiriNor] Detected High Tech Expansion - registering fixed systems");

			registerExistingSystemsByName("Zarmazd");
		}

		// Expanded Core Worlds
		if (Global.getSettings().getModManager().isModEnabled("ECW")) {
			WHDevLogger.info("[MiriNor] Detected Expanded Core Worlds - registering fixed systems.");

			WHFixedSystemUtil.centerAndRegister("Achean", -10500f, 5100f);

			WHFixedSystemUtil.centerAndRegister("Burkut", 10000f, -15000f);

			WHFixedSystemUtil.centerAndRegister("Gun Ana", 14000f, -12000f);

			WHFixedSystemUtil.centerAndRegister("Hephaestus", -20000f, -10000f);

			WHFixedSystemUtil.centerAndRegister("Hergest", -19000f, 4000f);

			WHFixedSystemUtil.centerAndRegister("Koyash", 9000f, -11000f);

			WHFixedSystemUtil.centerAndRegister("Omikami", -5000f, -17000f);

			WHFixedSystemUtil.centerAndRegister("Tranquility", 0f, -16000f);

			WHFixedSystemUtil.centerAndRegister("Wukong", 1000f, 5000f);
		}

		// Orky Sector
		if (Global.getSettings().getModManager().isModEnabled("looted_sector")
				|| Global.getSettings().getModManager().isModEnabled("looted_sector_cn")) {
			// As with the other OR checks, two mod ids share one block, so its seven registrations
			// run at most once per call.
			WHDevLogger.info("[MiriNor] Detected Orky Sector - registering fixed systems.");

			WHFixedSystemUtil.centerAndRegister("Bad Fang", -14000f, 8000f);

			WHFixedSystemUtil.centerAndRegister("Big Red", 13400f, -10800f);

			WHFixedSystemUtil.centerAndRegister("Da Base", -12600f, -16600f);

			WHFixedSystemUtil.centerAndRegister("DeffHead", 5800f, 8600f);

			WHFixedSystemUtil.centerAndRegister("Fenkhu", -11500f, -15400f);

			WHFixedSystemUtil.centerAndRegister("Grimuz", 14100f, -8700f);

			WHFixedSystemUtil.centerAndRegister("Morgor", -1000f, 8400f);
		}

		// Roider Union
		if (Global.getSettings().getModManager().isModEnabled("roider")) {
			WHDevLogger.info("[MiriNor] Detected Roider Union - registering fixed systems");

			registerExistingSystemsByName("Atka", "Attu", "Kiska", "Ounalashka");
		}

		// Diktat Enhancement
		if (Global.getSettings().getModManager().isModEnabled("Diktat Enhancement")) {
			WHDevLogger.info("[MiriNor] Detected Diktat Enhancement - registering fixed systems");

			registerExistingSystemsByName("Andor", "Hesiod");
		}

		// Europa Federation
		if (Global.getSettings().getModManager().isModEnabled("TM_Europa_Federation")) {
			WHDevLogger.info("[MiriNor] Detected Europa Federation - registering fixed systems");

			WHFixedSystemUtil.centerAndRegister("Europa", 1400f, -32000f);

			WHFixedSystemUtil.centerAndRegister("Carthage", 1600f, -30000f);
		}

		// Novum Agrum Extractions
		if (Global.getSettings().getModManager().isModEnabled("auxiliagenome_novumagrum")) {
			WHDevLogger.info("[MiriNor] Detected Novum Agrum Extractions - registering fixed systems");

			WHFixedSystemUtil.centerAndRegister("Hadley", -13000f, -34000f);
		}

		// Erechtheion Technology Complex
		if (Global.getSettings().getModManager().isModEnabled("Erexeus_Tech_Complex_FactionMod")) {
			WHDevLogger.info("[MiriNor] Detected Erechtheion Technology Complex - registering fixed systems");

			WHFixedSystemUtil.centerAndRegister("Akshay", 10000f, -3400f);

			WHFixedSystemUtil.centerAndRegister("Horizon Vortex", 19600f, 9400f);
		}

		// Yuri Expedition
		if (Global.getSettings().getModManager().isModEnabled("yrxp")) {
			WHDevLogger.info("[MiriNor] Detected Yuri Expedition - registering fixed systems");

			WHFixedSystemUtil.centerAndRegister("Sola", 12000f, -5500f);
		}

		// Gundam UC
		if (Global.getSettings().getModManager().isModEnabled("gundam_uc")) {
			WHDevLogger.info("[MiriNor] Detected Gundam UC - registering fixed systems");

			WHFixedSystemUtil.centerAndRegister("Prime", 15000f, -10000f);
		}

		// Emergent Threats
		if (Global.getSettings().getModManager().isModEnabled("EmergentThreats_Vice")) {
			WHDevLogger.info("[MiriNor] Detected Emergent Threats - registering fixed systems");

			registerExistingSystemsByName("Circumfix");
		}

		// REDACTED BULLSHIT PACK
		if (Global.getSettings().getModManager().isModEnabled("rbp_pack")) {
			// This overload of WHDevLogger.info takes the class as its first argument; the blocks
			// in this method mix both forms.
			WHDevLogger.info(WHFixedPositionConfig.class,"[MiriNor] Detected REDACTED BULLSHIT PACK - registering fixed systems");

			WHFixedSystemUtil.centerAndRegister("td_shroud_site_system", 36500f, -56000f);
		}

		// navarchy of Tania
		if (Global.getSettings().getModManager().isModEnabled("navarchy_of_tania")) {
			WHDevLogger.info(WHFixedPositionConfig.class,"[MiriNor] Detected Navarchy of Tania - registering fixed systems");

			WHFixedSystemUtil.centerAndRegister("Carina", -8500f, -17000f);

			// A fixed registration followed by a three-name live lookup; names containing spaces
			// and Roman numerals are matched exactly as written.
			registerExistingSystemsByName("Lost Requiem", "Mustafar III", "Zufalliger Krieg");
		}

		// banished Imperium
		if(Global.getSettings().getModManager().isModEnabled("mike40k")) {
			WHDevLogger.info(WHFixedPositionConfig.class,"[MiriNor] Detected 40k Banished Imperium - registering fixed systems");
			WHFixedSystemUtil.centerAndRegister("Tesalia", -32000f, -12000f);
		}

		// Project MISTRAL
		if(Global.getSettings().getModManager().isModEnabled("DA_Mistral")) {
			WHDevLogger.info(WHFixedPositionConfig.class,"[MiriNor] Detected Project MISTRAL- registering fixed systems");
			WHFixedSystemUtil.centerAndRegister("Angelos", 16500f, -17000f);
		}

		// CTB generated LV systems
		if(Global.getSettings().getModManager().isModEnabled("CjyToyBox")) {
			WHDevLogger.info(WHFixedPositionConfig.class,"[MiriNor] Detected CTB-Stellar Convenience Store - registering generated LV system");
			// The systems here are found by scanning, not listed by name, because they are
			// recognised by a name pattern and marker content.
			registerCjyToyBoxGeneratedSystems();
		}

		//san-batavia republic
		if (Global.getSettings().getModManager().isModEnabled("SBR")) {
			WHDevLogger.info("[MiriNor] Detected San Batavia Republic - registering fixed systems.");

			WHFixedSystemUtil.centerAndRegister("Brandaris", -22000f, -36000f);

			WHFixedSystemUtil.centerAndRegister("Castle", -26000f, -34500f);

			WHFixedSystemUtil.centerAndRegister("Europa", -20000f, -32500f);

			WHFixedSystemUtil.centerAndRegister("Kane", -11000f, -20500f);

			WHFixedSystemUtil.centerAndRegister("Leeghwater", -23000f, -32500f);

			WHFixedSystemUtil.centerAndRegister("Midway", -12500f, -24250f);

			WHFixedSystemUtil.centerAndRegister("Pele", -18000f, -29500f);

			WHFixedSystemUtil.centerAndRegister("Taroa", -20000f, -28500f);
		}

		//深红科技
		if (Global.getSettings().getModManager().isModEnabled("qsmx")) {
			WHDevLogger.info("[MiriNor] Detected 深红科技 - registering fixed systems.");

			WHFixedSystemUtil.centerAndRegister("Beacon-6", -53000f, -40500f);

			WHFixedSystemUtil.centerAndRegister("CrimsonSpiral", -48000f, -39000f);

			WHFixedSystemUtil.centerAndRegister("CrimsonTechnologyCenter", -51500f, -39000f);

			WHFixedSystemUtil.centerAndRegister("TerminusPoint", -52000f, -41000f);

			WHFixedSystemUtil.centerAndRegister("VoidOutpost", -53400f, -39000f);
		}




		//战地记者Abyss
		if (Global.getSettings().getModManager().isModEnabled("Abyss")) {
			WHDevLogger.info("[MiriNor] Detected 战地记者Abyss - registering fixed systems");

			WHFixedSystemUtil.centerAndRegister("Ampendency", 5000f, 4000f);
		}

		//战地记者zd
		if (Global.getSettings().getModManager().isModEnabled("zd")) {
			WHDevLogger.info("[MiriNor] Detected 战地记者zd - registering fixed systems");

			WHFixedSystemUtil.centerAndRegister("Watch", 2000f, 2000f);
		}

		//天船三星海物流
		if (Global.getSettings().getModManager().isModEnabled("MPS")) {
			WHDevLogger.info("[MiriNor] Detected [天船三星海物流] - registering fixed systems");

			WHFixedSystemUtil.centerAndRegister("MirFakIII", -8000f, -6000f);
		}

		//威胁侵染
		if(Global.getSettings().getModManager().isModEnabled("Hdbyunm")){
			WHDevLogger.info("[MiriNor] Detected 威胁侵染 - registering fixed systems");
			WHFixedSystemUtil.centerAndRegister("NOVA_REGULA", -60000f, -12000f);
		}

		//Shackles Garrison - XXVIIBattleGroup
		if(Global.getSettings().getModManager().isModEnabled("SGB") || Global.getSettings().getModManager().isModEnabled("SGB_li")){
			// Two ids share this block through the OR, so the one registration happens once even
			// if both are enabled.
			WHDevLogger.info("[MiriNor] Detected Shackles Garrison - XXVIIBattleGroup - registering fixed systems");
			WHFixedSystemUtil.centerAndRegister("Aosnit Fort", 11000f, -33000f);
		}

		//Moci的随意之作
		if(Global.getSettings().getModManager().isModEnabled("moci_shippack")){
			WHDevLogger.info("[MiriNor] Detected Moci的随意之作 - registering fixed systems");
			WHFixedSystemUtil.centerAndRegister("Vortex", -7651f, 18321f);
		}

		//伽马大战争-动荡不息 [Gamma Legion]
		if(Global.getSettings().getModManager().isModEnabled("Gamma_Legion")){
			WHDevLogger.info("[MiriNor] Detected 伽马大战争-动荡不息 [Gamma Legion] - registering fixed systems");
			WHFixedSystemUtil.centerAndRegister("Gamma Camp", 18040f, -2950f);
			WHFixedSystemUtil.centerAndRegister("West Village", -25040f, 5000f);
		}

		//北极星之首 [Polaris Prime]
		if(Global.getSettings().getModManager().isModEnabled("Polaris_Prime")){
			WHDevLogger.info("[MiriNor] Detected 北极星之首 [Polaris Prime] - registering fixed systems");
			registerExistingSystemsByName("Triglav","Tiwanaku");
		}

		//女巫秘城 [Witch Citadel]
		if(Global.getSettings().getModManager().isModEnabled("Witch_Citadel")){
			WHDevLogger.info("[MiriNor] Detected 女巫秘城 [Witch Citadel] - registering fixed systems");
			WHFixedSystemUtil.centerAndRegister("Void", -22000f, -16000f);
			WHFixedSystemUtil.centerAndRegister("Other_Void", -30000f, -20000f);
		}

		// 秘甘智库 [Mikan Institute of Knowledge]
		if(Global.getSettings().getModManager().isModEnabled("mik")){
			WHDevLogger.info("[MiriNor] Detected 秘甘智库 [Mikan Institute of Knowledge] - registering fixed systems");
			WHFixedSystemUtil.centerAndRegister("Garden", 4000f, 4400f);
			WHFixedSystemUtil.centerAndRegister("Eniregnat", 10000f, 27000f);
			WHFixedSystemUtil.centerAndRegister("Edwiin", 12500f, 25000f);
		}
		//JGEEK联邦
		if (Global.getSettings().getModManager().isModEnabled("JKF")) {
			WHDevLogger.info("[MiriNor] Detected J GEEK Federation - registering fixed systems");
			WHFixedSystemUtil.centerAndRegister("Kyushu", 16400f, -1000f);
			WHFixedSystemUtil.centerAndRegister("Finex", 18000f, 500f);
			WHFixedSystemUtil.centerAndRegister("NRX II", -20000f, -12800f);
			// Non-ASCII names are ordinary Java string literals; the source file must be compiled
			// with an encoding that keeps them intact, or the name passed on will not match.
			WHFixedSystemUtil.centerAndRegister("秘境", -50000f, 45800f);
			WHFixedSystemUtil.centerAndRegister("Liberty", 25000f, -25000f);
			WHFixedSystemUtil.centerAndRegister("Andrews world", 30000f, -30000f);
		}

		//迷赛尔科技
		if (Global.getSettings().getModManager().isModEnabled("misaier")) {
			WHDevLogger.info("[MiriNor] Detected 迷赛尔科技 - registering fixed systems");
			WHFixedSystemUtil.centerAndRegister("Nesla", 500f, 15000f);
		}
		//让小飞机再次伟大！ [make fighter great again！]
		if (Global.getSettings().getModManager().isModEnabled("MFGA")) {
			WHDevLogger.info("[MiriNor] Detected 让小飞机再次伟大！ [make fighter great again！] - registering fixed systems");
			WHFixedSystemUtil.centerAndRegister("太阳圣城", 9500f, 8500f);
			WHFixedSystemUtil.centerAndRegister("MFGA", -1400f, -6000f);
		}

		//古达兰慕 [Gudalanmu]
		if(Global.getSettings().getModManager().isModEnabled("gudalanmu")){
			WHDevLogger.info("[MiriNor] Detected 古达兰慕 [Gudalanmu] - registering fixed systems");
			WHFixedSystemUtil.centerAndRegister("Mosta", 10000f, 10000f);
		}

		//楼兰军工综合体
		if (Global.getSettings().getModManager().isModEnabled("LLI")) {
			WHDevLogger.info("[MiriNor] Detected 楼兰军工综合体 - registering fixed systems");
			WHFixedSystemUtil.centerAndRegister("Scarborough", -20500f, -5500f);
		}

		// Farsight Drive
		if (Global.getSettings().getModManager().isModEnabled("FarsightDrive")) {
			WHDevLogger.info("[MiriNor] Detected FarsightDrive - registering fixed systems");
			WHFixedSystemUtil.centerAndRegister("Golgatha", 4840f, -27647f);
		}

		//人之领历史协会
		if (Global.getSettings().getModManager().isModEnabled("domhist") || Global.getSettings().getModManager().isModEnabled("domhistCN")) {
			// Either of the two ids in the condition triggers this block.
			WHDevLogger.info("[MiriNor] Detected 人之领历史协会[Domain Historical Society] - registering fixed systems");
			WHFixedSystemUtil.centerAndRegister("Albion", 14000f, -30100f);
			WHFixedSystemUtil.centerAndRegister("Brittany", 9400f, -24600f);
			WHFixedSystemUtil.centerAndRegister("Avalon", 19100f, -27900f);
		}

		//天工联合船舶设计局
		if (Global.getSettings().getModManager().isModEnabled("kk")) {
			WHDevLogger.info("[MiriNor] Detected 天工联合船舶设计局 - registering fixed systems");
			// All five names in this block are non-ASCII literals; they are registered in the
			// written order, with both coordinates negative except for one y.
			WHFixedSystemUtil.centerAndRegister("联合", -60000f, 10000f);
			WHFixedSystemUtil.centerAndRegister("幽冥", -30000f, 14000f);
			WHFixedSystemUtil.centerAndRegister("前进", -20000f, 5000f);
			WHFixedSystemUtil.centerAndRegister("深渊之门", -45000f, -25000f);
			WHFixedSystemUtil.centerAndRegister("孤立空间", -50000f, -40000f);
		}

		// AEF
		if (Global.getSettings().getModManager().isModEnabled("Avali_Mod_Core")) {
			WHDevLogger.info("[MiriNor] Detected AEF-阿瓦隆远征队 - registering fixed systems");
			registerExistingSystemsByName("BorderPass");
		}

		// 邻家邮政
		if (Global.getSettings().getModManager().isModEnabled("NeighborPost")) {
			WHDevLogger.info("[MiriNor] Detected 邻家邮政 - registering fixed systems");
			WHFixedSystemUtil.centerAndRegister("NewkBol", -3500f, -9500f);
		}

		// 1130的蔚蓝联邦
		if (Global.getSettings().getModManager().isModEnabled("Starlight1130")) {
			WHDevLogger.info("[MiriNor] Detected 1130的蔚蓝联邦 - registering fixed systems");
			// Coordinates need not be round numbers; these are passed exactly as given.
			WHFixedSystemUtil.centerAndRegister("Aglaia", -11725f, 1351f);
			WHFixedSystemUtil.centerAndRegister("Lost Garden", -17641f, 9418f);
		}

		// 普拉斯里蒂废品大师[P.S.M.]
		if (Global.getSettings().getModManager().isModEnabled("Prasrity_Scrap_Master")) {
			WHDevLogger.info("[MiriNor] Detected 普拉斯里蒂废品大师[P.S.M.] - registering fixed systems");
			registerExistingSystemsByName("Prasritia");
		}

		// 蓝冰河势力扩展
		if (Global.getSettings().getModManager().isModEnabled("Dia_TheBlueGlacier")) {
			WHDevLogger.info("[MiriNor] Detected 蓝冰河势力扩展 - registering fixed systems");
			WHFixedSystemUtil.centerAndRegister("Hades", 24200f, -20000f);
		}

		// 天苑四-行星联合实业
		if (Global.getSettings().getModManager().isModEnabled("Eridani_Combine")) {
			WHDevLogger.info("[MiriNor] Detected 天苑四-行星联合实业 - registering fixed systems");
			WHFixedSystemUtil.centerAndRegister("Pantheon", 18000f, -1500f);
		}

		// 咸鱼的余辉内容拓展
		if (Global.getSettings().getModManager().isModEnabled("light_from_world_Epsilon")) {
			WHDevLogger.info("[MiriNor] Detected 咸鱼的余辉内容拓展 - registering fixed systems");
			// Live lookup also takes non-ASCII names and names with leading and trailing
			// underscores; each is matched exactly as written.
			registerExistingSystemsByName("废弃的检测岗哨", "_不稳定点_");
		}

		//吉拉特共和国 [Gerat_Republic]
		if(Global.getSettings().getModManager().isModEnabled("Gerat_Republic")){
			WHDevLogger.info("[MiriNor] Detected 吉拉特共和国 [Gerat_Republic] - registering fixed systems");
			WHFixedSystemUtil.centerAndRegister("GreatWildlands", 23000f, -3000f);
			// x 66000 lies well east of every base-game name registered in registerVanillaSystems,
			// whose largest x is 11000.
			WHFixedSystemUtil.centerAndRegister("Coalsack", 66000f, 1000f);
		}

		//nomads
		if(Global.getSettings().getModManager().isModEnabled("nomads")){
			WHDevLogger.info("[MiriNor] Detected Maelstrom The Nomads - registering fixed systems");
			WHFixedSystemUtil.centerAndRegister("Nur", 18000f, -900f);
		}

		//domhist
		if(Global.getSettings().getModManager().isModEnabled("domhist")){
			WHDevLogger.info("[MiriNor] Detected Domain Historical Society - registering fixed systems");
			WHFixedSystemUtil.centerAndRegister("Albion", 14000f, -30100f);
			WHFixedSystemUtil.centerAndRegister("Brittany", 9400f, -24600f);
			WHFixedSystemUtil.centerAndRegister("Avalon", 19100f, -27900f);
		}

// ===== Tyrador Safeguard Coalition (TS_Coalition) =====
if (Global.getSettings().getModManager().isModEnabled("TS_Coalition")) {
    // Indented differently from the blocks above, but still inside registerModSystems, so it runs
    // last, after every other block.
    WHDevLogger.info("[MiriNor] Detected Tyrador Safeguard Coalition - registering systems");

    // Core rooted systems
    registerExistingSystemsByName("Tyrador", "Arydas");

    // Alpha anomalies: only the first one found is registered
    String[] anomalyNames = new String[] { "Al-Gaib", "Naib", "Sayyadina", "Kodiak", "Rolante", "Algol", "Sanctuary", "Coroz", "Zaelit", "Omega" };
    // Tries 'Alpha ' plus each candidate in array order and registers only the first that exists;
    // e.g. if only the third and sixth exist, the third is registered and the loop stops. If none
    // exist, nothing is registered and nothing is logged, unlike
    // registerBessonSystemsFromNameList, which warns.
    for (String name : anomalyNames) {
        String alpha = "Alpha " + name;
        // getStarSystem is called once per candidate until one returns non-null, so at most ten
        // lookups run.
        if (Global.getSector().getStarSystem(alpha) != null) {
            // Goes through registerConstellationAsIs with only the name, not centerAndRegister
            // with coordinates, so no position is read from the system here.
            WHFixedSystemUtil.registerConstellationAsIs(alpha);
            break; // done
        }
    }
}
// ===== end Tyrador Safeguard Coalition =====


	}

	/**
	 * Utility: register existing systems by live name (reads current location). Use
	 * when systems are created by other mods with dynamic positions.
	 */
	public static void registerExistingSystemsByName(String... names) {
		// Each name is handled on its own: a found system is registered at its current location, a
		// missing one produces a warning, and the loop goes on either way. Called with no
		// arguments, the method does nothing.
		for (String name : names) {
			StarSystemAPI sys = Global.getSector().getStarSystem(name);
			if (sys != null) {
				// The system's own location is passed back as the target, e.g. a system at (1200,
				// -300) is registered with x 1200 and y -300, so its position is recorded rather
				// than changed here.
				Vector2f pos = sys.getLocation();
				// Registration goes through the name string used for the lookup, not the found
				// object, so centerAndRegister receives the same spelling.
				WHFixedSystemUtil.centerAndRegister(name, pos.x, pos.y);
				// %.0f rounds coordinates to whole units in the log line only; the values passed
				// on one line above keep their fractions.
				WHDevLogger.info(String.format("[MiriNor] System '%s' found at (%.0f, %.0f)", name, pos.x, pos.y));
			} else {
				WHDevLogger.warn(String.format("[MiriNor] System '%s' not found!", name));
			}
		}
	}

	/**
	 * Register one of the known Besson systems by name, checking multiple possible
	 * names.
	 */
	public static void registerBessonSystemsFromNameList() {
		// Candidate base names, tried in this order; the first whose 'Alpha ' form exists is
		// registered, so reordering this array can change which system gets picked when several
		// exist.
		String[] possibleNames = { "Giraud", "Druilet", "Jodorowsky", "Bourgeon", "Mézières", "Tardi", "Dionnet" };

		for (String baseName : possibleNames) {
			String alphaName = "Alpha " + baseName;
			// The lookup uses the full prefixed name, e.g. 'Alpha Tardi', never the bare base
			// name.
			StarSystemAPI system = Global.getSector().getStarSystem(alphaName);

			if (system != null) {
				Vector2f pos = system.getLocation();
				WHFixedSystemUtil.centerAndRegister(alphaName, pos.x, pos.y);
				WHDevLogger.info(String.format("[MiriNor] Registered Besson system by name: '%s' at (%.0f, %.0f)", alphaName, pos.x, pos.y));
				// Returning here skips the warning below, so reaching that warning means every
				// candidate lookup returned null.
				return; // stop after the first system found
			}
		}

		WHDevLogger.warn("[MiriNor] Besson system not found - could not register any 'Alpha <Name>' system.");
	}

	/**
	 * Registers all Seeker - Unidentified Contact Plague systems whose id matches
	 * the "plague_[ABCD]\d" pattern, at their current location.
	 */
	public static void registerAllSeekerPlagueSystems() {
	    // Scans every system in the sector instead of looking names up, running one regex test per
	    // system.
	    for (StarSystemAPI system : Global.getSector().getStarSystems()) {
	        String id = system.getId();
	        // String.matches must match the whole id: 'plague_A1' passes, while 'plague_A12',
	        // 'plague_E1' and 'Plague_A1' do not. The null check keeps matches from being called
	        // on a missing id.
	        if (id != null && id.matches("plague_[ABCD]\\d")) {
	            Vector2f loc = system.getLocation();
	            // This overload takes the StarSystemAPI itself rather than a name, so no second
	            // lookup by name is needed after the scan found it.
	            WHFixedSystemUtil.centerAndRegister(system, loc.x, loc.y);
	            WHDevLogger.info(String.format("[MiriNor] Registered Seeker Plague System: '%s' at (%.0f, %.0f)",
	                id, loc.x, loc.y));
	        }
	    }
	}

	/**
	 * Registers, at its current location, every system that isCjyToyBoxGeneratedLvSystem accepts;
	 * all other systems are left alone.
	 */
	private static void registerCjyToyBoxGeneratedSystems() {
		// The count is used only to decide whether to log the none-found message at the end.
		int count = 0;
		for (StarSystemAPI system : Global.getSector().getStarSystems()) {
			// Systems without a location are skipped before the test, because the registration
			// below reads x and y from that location.
			if (system == null || system.getLocation() == null) {
				continue;
			}
			if (isCjyToyBoxGeneratedLvSystem(system)) {
				Vector2f pos = system.getLocation();
				// The same object-based overload as the plague scan, passing the system's current
				// x and y.
				WHFixedSystemUtil.centerAndRegister(system, pos.x, pos.y);
				// Logs the base name, which can differ from the id or display name that actually
				// matched the pattern.
				WHDevLogger.info(WHFixedPositionConfig.class,
							String.format("[MiriNor] Registered CjyToyBox generated system '%s' at (%.0f, %.0f)",
							system.getBaseName(), pos.x, pos.y));
				count++;
			}
		}

		// Finding no match is treated as normal and logged at info level, not as a warning.
		if (count == 0) {
			WHDevLogger.info(WHFixedPositionConfig.class,"[MiriNor] No generated CjyToyBox LV system found. This is normal if CTBGenSystem and CTBGenLVSystemForEmber are disabled.");
		}
	}

	/**
	 * A system qualifies in two stages: some form of its name must match the LV pattern, and then
	 * it must hold either one of the listed marker entities or a market of the faction id checked
	 * below.
	 */
	private static boolean isCjyToyBoxGeneratedLvSystem(StarSystemAPI system) {
		String id = system.getId();
		String baseName = system.getBaseName();
		String name = system.getName();
		// Any one of the id, the base name or the display name matching is enough; the helper
		// returns false for null, so a missing name simply fails its part of the test.
		boolean lvName = isCjyToyBoxLvName(id) || isCjyToyBoxLvName(baseName) || isCjyToyBoxLvName(name);
		if (!lvName) {
			return false;
		}

		// The OR stops at the first entity found, so once one id is present the remaining
		// getEntityById calls are skipped.
		boolean hasCtbGeneratedEntities =
					system.getEntityById("ctb_system_gate") != null
						|| system.getEntityById("ctb_system_rellay") != null
						|| system.getEntityById("ctb_system_buoy") != null
						|| system.getEntityById("ctb_system_array") != null
						|| system.getEntityById("ctb_sys_planet1") != null
						|| system.getEntityById("ctb_sys_planet2") != null
						|| system.getEntityById("ctb_sys_planet3") != null
						|| system.getEntityById("ctb_sys_planet4") != null;
		if (hasCtbGeneratedEntities) {
			return true;
		}

		// Reached only when no marker entity exists; a single market owned by the faction below is
		// enough, e.g. a system named 'LV-123' with no markers but such a market still qualifies.
		for (MarketAPI market : Misc.getMarketsInLocation(system)) {
			// Calling equals on the literal means a market with a null faction id compares false
			// instead of throwing.
			if (market != null && "ctb_trader".equals(market.getFactionId())) {
				return true;
			}
		}
		// A matching name with no marker entity and no such market is not counted as generated.
		return false;
	}

	/**
	 * The whole value must be exactly 'LV-' followed by three ASCII digits, and the test is
	 * case-sensitive: 'LV-123' matches, while 'LV-12', 'LV-1234' and 'lv-123' do not.
	 */
	private static boolean isCjyToyBoxLvName(String value) {
		if (value == null) {
			return false;
		}
		return value.matches("LV-[0-9][0-9][0-9]");
	}
}
