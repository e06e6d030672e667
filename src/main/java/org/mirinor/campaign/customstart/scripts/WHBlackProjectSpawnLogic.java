/*
 * Per-frame script that runs once to place the player fleet in hyperspace near the first star
 * system flagged as a dark star, or at a fixed fallback point, and then makes hyperspace the
 * current location. The static helpers don't depend on that script. One adds two damaged, crewed
 * ships and some cargo to the player fleet. The other spawns a decorative debris field and an
 * interactive wreck next to the player in hyperspace, and does nothing if the wreck already
 * exists.
 */
package org.mirinor.campaign.customstart.scripts;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;
import com.fs.starfarer.api.impl.campaign.ids.Factions;
import com.fs.starfarer.api.impl.campaign.ids.Ranks;
import com.fs.starfarer.api.impl.campaign.terrain.DebrisFieldTerrainPlugin;
import com.fs.starfarer.api.util.Misc;

import java.util.Random;

import org.lwjgl.util.vector.Vector2f;
import org.mirinor.dev.WHDevLogger;

public class WHBlackProjectSpawnLogic implements EveryFrameScript {

	private boolean done = false;

	@Override
	public void advance(float amount) {
		if (done) return;

		SectorAPI sector = Global.getSector();
		if (sector == null) return;

		CampaignFleetAPI player = sector.getPlayerFleet();
		LocationAPI hyper = sector.getHyperspace();

		// If anything is not ready yet, done stays false and the move is tried again on the next
		// unpaused frame.
		if (player == null || hyper == null) return;

		Vector2f spawnPos = findSpawnPosition(sector);
		moveFleetToHyperspace(sector, player, hyper, spawnPos);

		WHDevLogger.info(WHBlackProjectSpawnLogic.class, "Fleet placed at: " + spawnPos);
		WHDevLogger.info(WHBlackProjectSpawnLogic.class, "Current location set to Hyperspace.");

		done = true;
	}

	private Vector2f findSpawnPosition(SectorAPI sector) {
		// Returns on the first flagged system in iteration order; systems without the flag or
		// without a location are skipped. Example: a system at (10000, 5000) gives a spawn point
		// of (13000, 7000).
		for (StarSystemAPI system : sector.getStarSystems()) {

			if (system == null) continue;

			boolean isDarkStar = system.getMemoryWithoutUpdate()
					.getBoolean("$wh_dark_star_system");

			if (!isDarkStar) continue;

			Vector2f loc = system.getLocation();
			if (loc == null) continue;

			WHDevLogger.info(WHBlackProjectSpawnLogic.class,
					"Found Dark Star system: " + system.getName());

			return new Vector2f(loc.x + 3000f, loc.y + 2000f);
		}

		// fallback
		return new Vector2f(88000f, 66000f);
	}

	private void moveFleetToHyperspace(SectorAPI sector,
									   CampaignFleetAPI player,
									   LocationAPI hyper,
									   Vector2f pos) {

		LocationAPI loc = player.getContainingLocation();

		// The fleet is moved between locations only when it is not already in hyperspace, so it is
		// never added to the same location twice.
		if (loc != hyper) {
			if (loc != null) {
				loc.removeEntity(player);
			}
			hyper.addEntity(player);
		}

		player.setLocation(pos.x, pos.y);

		// Makes hyperspace the sector's current location to match where the fleet now is.
		sector.setCurrentLocation(hyper);
	}

	@Override
	public boolean isDone() {
		return done;
	}

	@Override
	public boolean runWhilePaused() {
		return false;
	}

	public static void addSupportShipsToPlayer() {
		tryAddSupportShipsToPlayer();
	}

	/**
	 * Returns false without changing anything when there is no sector, player fleet, fleet data or
	 * cargo. Otherwise every call adds the two ships and the cargo again, since nothing checks for
	 * an earlier call.
	 */
	public static boolean tryAddSupportShipsToPlayer() {
		SectorAPI sector = Global.getSector();
		CampaignFleetAPI player = sector != null ? sector.getPlayerFleet() : null;
		if (player == null || player.getFleetData() == null) return false;

		CargoAPI cargo = player.getCargo();
		if (cargo == null) return false;

		FleetMemberAPI ship1 = createDamagedShip("uaf_miyo_juliet_standard", "Hoshikura");
		FleetMemberAPI ship2 = createDamagedShip("uaf_sekai_s_standard", "Jiyu Tanka");

		player.getFleetData().addFleetMember(ship1);
		player.getFleetData().addFleetMember(ship2);

		cargo.addCrew(53);
		cargo.addFuel(315f);
		cargo.addSupplies(120f);
		cargo.addCommodity("heavy_machinery", 33f);
		return true;
	}

	private static FleetMemberAPI createDamagedShip(String variantId, String name) {
		FleetMemberAPI ship = Global.getFactory().createFleetMember(FleetMemberType.SHIP, variantId);
		ship.setShipName(name);
		// Math.random() is in [0, 1), so CR falls in [0.3, 0.5) and the hull fraction in [0.4,
		// 0.7).
		ship.getRepairTracker().setCR(0.3f + (float)Math.random() * 0.2f);
		ship.getStatus().setHullFraction(0.4f + (float)Math.random() * 0.3f);
		PersonAPI captain = Global.getFactory().createPerson();
		captain.setFaction("uaf");
		captain.setRankId(Ranks.SPACE_CAPTAIN);
		captain.setPostId(Ranks.POST_OFFICER);
		captain.setPersonality("reckless");
		// nextInt(3) returns 0 to 2, so the officer's level is 3, 4 or 5.
		captain.getStats().setLevel(3 + new Random().nextInt(3));
		ship.setCaptain(captain);
		return ship;
	}

	public static void spawnDebrisFieldNearPlayer() {
		trySpawnDebrisFieldNearPlayer();
	}

	public static boolean trySpawnDebrisFieldNearPlayer() {
		SectorAPI sector = Global.getSector();
		if (sector == null) return false;

		LocationAPI hyper = sector.getHyperspace();
		CampaignFleetAPI player = sector.getPlayerFleet();

		if (hyper == null || player == null) return false;

		// An existing wreck with this id counts as success, so repeated calls never spawn a second
		// field and wreck.
		if (hyper.getEntityById("wh_black_debris_entity") != null) return true;

		Vector2f pos = player.getLocationInHyperspace();
		if (pos == null) return false;

		// Both pieces sit at the same point, offset from the player; a fleet at (1000, 1000) puts
		// them at (1200, 900).
		float x = pos.x + 200f;
		float y = pos.y - 100f;

		addVisualDebrisField(hyper, x, y);
		addInteractiveWreck(hyper, x, y);

		WHDevLogger.info(WHBlackProjectSpawnLogic.class,
				"Spawned visual-only debris + interactive entity at: " + x + ", " + y);

		return true;
	}

	private static void addVisualDebrisField(LocationAPI hyper, float x, float y) {
		DebrisFieldTerrainPlugin.DebrisFieldParams params =
				new DebrisFieldTerrainPlugin.DebrisFieldParams(180f, 0f, 9999f, 9999f);

		params.baseSalvageXP = 0;
		params.source = DebrisFieldTerrainPlugin.DebrisFieldSource.GEN;
		params.name = "Black Project Debris";

		SectorEntityToken debris =
				Misc.addDebrisField(hyper, params, new Random());

		debris.setLocation(x, y);

		// sensor and discovery setup
		debris.setSensorProfile(100f);
		debris.setDiscoverable(true);
		debris.setCustomDescriptionId(null);
		debris.setFaction("neutral");

		// These memory flags mark the field as decoration with no salvage or loot; the looted
		// state is kept on the separate interactive wreck.
		debris.getMemoryWithoutUpdate().set("$WH_visual_only", true);
		debris.getMemoryWithoutUpdate().set("$no_autosalvage", true);
		debris.getMemoryWithoutUpdate().set("$no_loot", true);
	}

	private static void addInteractiveWreck(LocationAPI hyper, float x, float y) {
		SectorEntityToken debris = hyper.addCustomEntity(
				"wh_black_debris_entity",
				null,
				"wh_black_project_debris",
				Factions.NEUTRAL
		);

		debris.setLocation(x, y);
		debris.setDiscoverable(true);
		// Much lower sensor profile than the field's 100, so the wreck is far harder to detect
		// than the field around it.
		debris.setSensorProfile(1f);

		// The wreck starts with its looted flag set to false.
		debris.getMemoryWithoutUpdate().set("$WH_debris_looted", false);

		debris.addTag("wh_blackproject_debris");
		debris.addTag("has_interaction_dialog");
	}
}
