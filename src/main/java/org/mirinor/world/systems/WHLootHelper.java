/*
 * Adds a debris field to a system at an exact position, with the given size, density and salvage
 * XP. It can also attach extra cargo to be recovered when the field is salvaged, and returns the
 * created entity.
 */
package org.mirinor.world.systems;

import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.impl.campaign.procgen.StarSystemGenerator;
import com.fs.starfarer.api.impl.campaign.rulecmd.salvage.special.BaseSalvageSpecial;
import com.fs.starfarer.api.impl.campaign.terrain.DebrisFieldTerrainPlugin;
import com.fs.starfarer.api.util.Misc;

import org.lwjgl.util.vector.Vector2f;

public class WHLootHelper {

	public static SectorEntityToken addSpecialDebris(StarSystemAPI system, Vector2f location, float radius, float density, long xp, CargoAPI salvage) {
		// Create debris params
		DebrisFieldTerrainPlugin.DebrisFieldParams params = new DebrisFieldTerrainPlugin.DebrisFieldParams(radius, density, 999999f, 0f);
		params.source = DebrisFieldTerrainPlugin.DebrisFieldSource.MIXED;
		params.baseSalvageXP = xp;

		// Create debris field
		SectorEntityToken debris = Misc.addDebrisField(system, params, StarSystemGenerator.random);
		// Gives the field a fixed id built from the system id.
		debris.setId(system.getId() + "_debris_special");
		// Moves the field to the requested position, replacing wherever addDebrisField placed it.
		debris.getLocation().set(location.x, location.y);

		// Add salvage cargo
		if (salvage != null) BaseSalvageSpecial.addExtraSalvage(salvage, debris.getMemoryWithoutUpdate(), -1f);

		return debris;
	}
}
