/*
 * Creates a two-way jump point pair, one inside a star system and one in hyperspace. The
 * hyperspace end becomes the system's hyperspace anchor. Optionally, a discoverable custom overlay
 * entity is added orbiting each jump point.
 */
package org.mirinor.world.gates;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.JumpPointAPI;
import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;

import org.lwjgl.util.vector.Vector2f;

public class WHDarkStarGateBuilder {

	private WHDarkStarGateBuilder() {
	}

	public static void createGateWithOverlays(StarSystemAPI system, Vector2f sysLoc, Vector2f hyLoc, String idBase, String nameIn, String nameOut, String typeIn, String typeOut) {
		// System side
		String jpSysId = idBase + "_jp_sys_" + system.getId();
		JumpPointAPI jpSys = addJumpPoint(system, jpSysId, nameIn, sysLoc);

		// Hyper side
		LocationAPI hyper = Global.getSector().getHyperspace();
		String jpHyId = idBase + "_jp_hy_" + system.getId();
		JumpPointAPI jpHy = addJumpPoint(hyper, jpHyId, nameOut, hyLoc);
		// Sets the name shown for the generated jump point in hyperspace.
		jpHy.setAutogenJumpPointNameInHyper(nameOut);

		// Link both ways
		jpSys.addDestination(new JumpPointAPI.JumpDestination(jpHy, nameOut));
		jpHy.addDestination(new JumpPointAPI.JumpDestination(jpSys, nameIn));

		// Set system anchor so hyperspace jump toward this system goes to jpHy
		system.setHyperspaceAnchor(jpHy);

		// Add overlays (custom entities). If type is null/empty, skip.
		addOverlay(system, idBase + "_gate_sys_" + system.getId(), nameIn, typeIn, jpSys, 90f);
		// The hyperspace overlay gets a larger sensor profile (130) than the system one (90).
		addOverlay(hyper, idBase + "_gate_hy_" + system.getId(), nameOut, typeOut, jpHy, 130f);
	}

	private static JumpPointAPI addJumpPoint(LocationAPI location, String id, String name, Vector2f position) {
		JumpPointAPI jump = Global.getFactory().createJumpPoint(id, name);
		// Uses the standard wormhole-to-starfield look.
		jump.setStandardWormholeToStarfieldVisual();
		// The position is set before the entity is added to the location.
		jump.getLocation().set(position);
		location.addEntity(jump);
		return jump;
	}

	private static void addOverlay(LocationAPI location, String id, String name, String type, JumpPointAPI jump, float sensorProfile) {
		// A null or empty type means no overlay for that side.
		if (type == null || type.isEmpty()) return;
		SectorEntityToken overlay = location.addCustomEntity(id, name, type, null);
		overlay.setDiscoverable(true);
		overlay.setSensorProfile(sensorProfile);
		overlay.setDiscoveryXP(150f);
		// Clearing these discovery and map-visibility flags leaves the overlay hidden until
		// discovered, which awards 150 XP.
		overlay.getMemoryWithoutUpdate().unset("$discovered");
        overlay.getMemoryWithoutUpdate().unset("$visibleOnMap");
        overlay.getMemoryWithoutUpdate().unset("$alwaysVisible");
        overlay.getMemoryWithoutUpdate().unset("$everVisibleOnMap");
		// Orbit radius 0 keeps the overlay on the jump point's position, turning once every 100
		// days.
		overlay.setCircularOrbit(jump, 0f, 0f, 100f);
	}
}
