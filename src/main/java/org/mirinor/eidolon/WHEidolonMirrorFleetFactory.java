package org.mirinor.eidolon;

import com.fs.starfarer.api.FactoryAPI;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.characters.MutableCharacterStatsAPI;
import com.fs.starfarer.api.characters.OfficerDataAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;
import com.fs.starfarer.api.impl.campaign.fleets.FleetFactoryV3;
import com.fs.starfarer.api.loading.VariantSource;
import com.fs.starfarer.api.util.Misc;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Builds an "Eidolon Echo" fleet from the player fleet's ships, officers and player commander,
 * tagged with the Eidolon aura and unboardable.
 */
public class WHEidolonMirrorFleetFactory
{
	// Eidolon portraits
	private static final String[] EIDOLON_PORTRAITS = new String[] {
			"graphics/portraits/eidolon_portraits_00.png",
			"graphics/portraits/eidolon_portraits_01.png",
			"graphics/portraits/eidolon_portraits_02.png",
			"graphics/portraits/eidolon_portraits_03.png"
	};

	private static String pickEidolonPortrait() {
		// Math.random is below 1, so idx stays in 0..length-1 (0.99 * 4 gives 3); the clamps only
		// guard those bounds.
		int idx = (int)(Math.random() * EIDOLON_PORTRAITS.length);
		if (idx < 0) idx = 0;
		if (idx >= EIDOLON_PORTRAITS.length) idx = EIDOLON_PORTRAITS.length - 1;
		return EIDOLON_PORTRAITS[idx];
	}

	/**
	 * If isPlayer throws, falls back to an identity check against the sector's player person.
	 */
	private static boolean safeIsPlayer(PersonAPI p) {
		try {
			return p != null && p.isPlayer();
		} catch (Throwable t) {
			return p != null && p == Global.getSector().getPlayerPerson();
		}
	}

	/**
	 * Level and skills are copied in separate try blocks, so a failure in one still lets the other
	 * run.
	 */
	private static void copySkillsAndLevel(PersonAPI src, PersonAPI dst) {
		if (src == null || dst == null) return;
		// Level
		try {
			dst.getStats().setLevel(src.getStats().getLevel());
		} catch (Throwable ignored) {}

		// Skills
		try {
			List<MutableCharacterStatsAPI.SkillLevelAPI> skills = src.getStats().getSkillsCopy();
			for (MutableCharacterStatsAPI.SkillLevelAPI s : skills) {
				if (s.getSkill() == null)
					continue;
				String id = s.getSkill().getId();
				int lvl = (int)s.getLevel(); // binary skills are 0/1, level skills are small ints
				dst.getStats().setSkillLevel(id, lvl);
			}
		} catch (Throwable ignored) {}
	}

	/**
	 * Clone an officer/AI as a PersonAPI, preserving type (officer vs AI) where possible.
	 * Officer portraits are replaced with Eidolon portraits so they don't look like the player/officer.
	 */
	private static PersonAPI cloneOfficerPreservingType(PersonAPI src) {
		if (src == null) return null;

		PersonAPI p = Global.getFactory().createPerson();

		// If this is an AI Core person, preserve that by setting the AI core id and
		// copying skills and level.
		try {
			// The AI core branch returns early, so gender, name and personality are copied only
			// for regular officers.
			if (src.isAICore()) {
				String coreId = src.getAICoreId();
				if (coreId != null) {
					p.setAICoreId(coreId);
				}
				copySkillsAndLevel(src, p);
				// Keep the core's own portrait
				try { p.setPortraitSprite(src.getPortraitSprite()); } catch (Throwable ignored) {}
				return p;
			}
		} catch (Throwable ignored) {}

		// Regular officer
		try { p.setGender(src.getGender()); } catch (Throwable ignored) {}
		try { p.setName(src.getName()); } catch (Throwable ignored) {}
		try {
			String pid = (src.getPersonalityAPI() != null) ? src.getPersonalityAPI().getId() : null;
			if (pid != null) p.setPersonality(pid);
		} catch (Throwable ignored) {}
		copySkillsAndLevel(src, p);

		// Portrait replacement: never copy original portrait
		try { p.setPortraitSprite(pickEidolonPortrait()); } catch (Throwable ignored) {}

		return p;
	}

	/**
	 * Wrapper for the player commander - clone in a way that preserves type (officer/AI).
	 */
	private static PersonAPI clonePlayerCommander(PersonAPI playerCmdr) {
		if (playerCmdr == null) return null;
		return cloneOfficerPreservingType(playerCmdr);
	}

	/**
	 * Recursive: each module variant is passed through this same method, so nested modules are
	 * also tagged and set to REFIT. Slot ids are the union of getModuleSlots and the station
	 * module keys.
	 */
	private static ShipVariantAPI deepCloneVariantWithModules(ShipVariantAPI src) {
		if (src == null) return null;

		ShipVariantAPI root = src.clone();
		try { root.setSource(VariantSource.REFIT); } catch (Throwable ignored) {}
		try { root.addTag("wh_eidolonAura"); } catch (Throwable ignored) {}
		try { root.addTag("unboardable"); } catch (Throwable ignored) {}

		// Gather module slot ids from both the variant's module slots and the station module map
		HashSet<String> slots = new HashSet<>();
		try {
			java.util.List<String> ms = src.getModuleSlots();
			if (ms != null) slots.addAll(ms);
		} catch (Throwable ignored) {}
		try {
			java.util.Map<String, String> sm = src.getStationModules();
			if (sm != null) {
				for (String k : sm.keySet()) slots.add(k);
			}
		} catch (Throwable ignored) {}

		// Clone each module variant if present
		for (String slot : slots) {
			ShipVariantAPI modVar = null;
			try { modVar = src.getModuleVariant(slot); } catch (Throwable ignored) {}
			if (modVar == null) {
				// Try station modules map
				try {
					java.util.Map<String, String> sm = src.getStationModules();
					if (sm != null) {
						String id = sm.get(slot);
						if (id != null) {
							// When the variant has no module variant for the slot, it is looked up
							// by id in settings and then cloned through the recursive call.
							com.fs.starfarer.api.combat.ShipVariantAPI v = Global.getSettings().getVariant(id);
							if (v != null) modVar = v;
						}
					}
				} catch (Throwable ignored) {}
			}
			if (modVar != null) {
				ShipVariantAPI modClone = deepCloneVariantWithModules(modVar);
				try { root.setModuleVariant(slot, modClone); } catch (Throwable ignored) {}
			}
		}

		return root;
	}

	public static CampaignFleetAPI createMirrorOfPlayer(StarSystemAPI inSystem) {
		CampaignFleetAPI player = Global.getSector().getPlayerFleet();
		FactionAPI faction = Global.getSector().getFaction("eidolon");

		// Falls back to the neutral faction if no "eidolon" faction exists.
		if (faction == null) faction = Global.getSector().getFaction("neutral");

		CampaignFleetAPI mirror = FleetFactoryV3.createEmptyFleet(faction.getId(), "patrolMedium", null);
		mirror.setName("Eidolon Echo");
		mirror.setNoFactionInName(true);

		inSystem.addEntity(mirror);

		// Mark the fleet with the aura and attach its visual effect
		mirror.getMemoryWithoutUpdate().set("$wh_eidolonAura", true);
		mirror.addScript(new WHEidolonFleetAuraFX(mirror));

		// Pre-calc commander
		PersonAPI playerPerson = Global.getSector().getPlayerPerson();
		// Keep a handle to the player's flagship to preserve captain role
		FleetMemberAPI playerFlagship = (player != null) ? player.getFlagship() : null;

		// Collect who is officially an officer of the player fleet (for AI core preservation)
		HashSet<PersonAPI> playerOfficerSet = new HashSet<>();
		// Filled by identity from the player roster; only captains found here, or AI cores, are
		// cloned onto mirror ships.
		try {
			for (OfficerDataAPI od : player.getFleetData().getOfficersCopy()) {
				if (od != null && od.getPerson() != null) playerOfficerSet.add(od.getPerson());
			}
		} catch (Throwable ignored) {}

		PersonAPI clonedPlayerCmd = clonePlayerCommander(playerPerson);

		// Clone ships/modules
		FactoryAPI fac = Global.getFactory();
		HashMap<String, FleetMemberAPI> origToMirror = new HashMap<>();
		java.util.List<FleetMemberAPI> members = player.getFleetData().getMembersListCopy();
		FleetMemberAPI mirrorFlagship = null;
		for (FleetMemberAPI fm : members)
		{
			// Fighter wings are skipped, and so is any member without a variant.
			if (fm.isFighterWing()) continue;

			ShipVariantAPI original = fm.getVariant();

			if (original == null) continue;

			// Clone variant deeply (cloning the top-level doesn't clone module variants)
			ShipVariantAPI variant = deepCloneVariantWithModules(original);

			try
			{
				variant.setSource(VariantSource.REFIT);
			} catch (Throwable t)
			{
			}

			// Give each mirror ship a unique hullVariantId
			try
			{
				// Each ship gets its own id, e.g. "wh_eidolon_mirror_" followed by a generated
				// UID, so mirror variants do not share one id.
				variant.setHullVariantId("wh_eidolon_mirror_" + Misc.genUID());
			} catch (Throwable t)
			{
			}
			try
			{
				variant.addTag("wh_eidolonAura");
			} catch (Throwable t)
			{
			}
			try
			{
				variant.addTag("unboardable");
			} catch (Throwable t)
			{
			}

			// Copy permanent hull mods, keeping S-mod status
			try
			{
				// Iterates a snapshot of the perma mods. If the two-argument addPermaMod throws,
				// the plain call is used and S-mod status is not kept.
				Set<String> perma = new HashSet<>(original.getPermaMods());
				for (String id : perma)
				{
					boolean isSMod = false;
					try
					{
						isSMod = original.getSMods() != null && original.getSMods().contains(id);
					} catch (Throwable t)
					{
					}
					try
					{
						variant.addPermaMod(id, isSMod);
					} catch (Throwable t2)
					{
						variant.addPermaMod(id);
					}
				}
			} catch (Throwable t)
			{
			}

			FleetMemberAPI copy = fac.createFleetMember(FleetMemberType.SHIP, variant);

			try
			{
				copy.getStatus().updateNumStatusesFromMember();
			} catch (Throwable t)
			{
			}
			// Prefix mirror ship names with "Echo "
			if (fm.getShipName() != null)
				copy.setShipName("Echo " + fm.getShipName());

			// Keep crew readiness per-ship, at least 70%
			float cr = 0.7f;
			try
			{
				// CR is floored at 0.70: a ship at 0.45 becomes 0.70, one at 0.85 stays 0.85. CR
				// is set before repairFully.
				cr = Math.max(0.70f, fm.getRepairTracker().getCR());
			} catch (Throwable t)
			{
			}
			try
			{
				copy.getRepairTracker().setCR(cr);
			} catch (Throwable t)
			{
			}
			try
			{
				copy.getStatus().repairFully();
			} catch (Throwable t)
			{
			}

			// Handle captain assignment properly
			PersonAPI srcCap = fm.getCaptain();
			boolean srcIsPlayer = (srcCap != null) && (srcCap == playerPerson || safeIsPlayer(srcCap));
			// Some AI ship captains represent AI cores. These may not be listed among
			// officers but are still valid as captains in mirrors and should be preserved.
			boolean srcIsAI = false;
			try {
				srcIsAI = (srcCap != null) && srcCap.isAICore();
			} catch (Throwable ignored) {}
			// AI core captains count as officers even when absent from the player's officer list.
			boolean srcIsRealOfficer = (srcCap != null) && (playerOfficerSet.contains(srcCap) || srcIsAI);

			if (srcIsPlayer)
			{
				// Only assign the cloned player commander to the original flagship; others
				// stay unmanned
				boolean isRealFlagship = (playerFlagship != null && playerFlagship == fm);
				// Only the copy of the player's actual flagship receives the cloned commander.
				if (isRealFlagship && clonedPlayerCmd != null)
				{
					copy.setCaptain(clonedPlayerCmd);
					mirrorFlagship = copy;
				} else
				{
					copy.setCaptain(null);
				}
			} else if (srcIsRealOfficer)
			{
				// Transfer officer (and AI core) as a clone, preserving type
				PersonAPI cloned = cloneOfficerPreservingType(srcCap);
				copy.setCaptain(cloned);
			} else
			{
				// All other cases: unmanned
				copy.setCaptain(null);
			}

			mirror.getFleetData().addFleetMember(copy);
			try
			{
				origToMirror.put(fm.getId(), copy);
			} catch (Throwable t)
			{
			}
		}

		// Refresh member statuses and synchronize the fleet
		for (FleetMemberAPI m : mirror.getFleetData().getMembersListCopy())
		{
			try
			{
				m.getStatus().updateNumStatusesFromMember();
			} catch (Throwable t)
			{
			}
		}
		// Synced once, after every member is added, rather than per ship.
		mirror.getFleetData().setSyncNeeded();
		mirror.forceSync();

		// Set commander as the cloned player officer (if available), preserving their
		// real flagship
		try
		{
			if (clonedPlayerCmd != null)
			{
				mirror.setCommander(clonedPlayerCmd);
				// If no flagship copy was set in the loop, the copy is found by the original
				// member id, then falls back to the first member; an empty fleet leaves it null.
				if (mirrorFlagship == null && playerFlagship != null)
				{
					// Try to find the clone that corresponds to the player's original flagship
					FleetMemberAPI mf = origToMirror.get(playerFlagship.getId());
					if (mf != null)
						mirrorFlagship = mf;
				}
				if (mirrorFlagship == null)
				{
					// Fallback: first member
					java.util.List<FleetMemberAPI> mm = mirror.getFleetData().getMembersListCopy();
					if (!mm.isEmpty())
						mirrorFlagship = mm.get(0);
				}
				if (mirrorFlagship != null && mirrorFlagship.getCaptain() != clonedPlayerCmd)
				{
					mirrorFlagship.setCaptain(clonedPlayerCmd);
				}
			}
		} catch (Throwable t)
		{
		}

		// Rebuild the officer roster from the current captains and the commander
		try
		{
			// Existing officers are removed first, iterating a copy of the list. Each captain and
			// the commander are then added once, with the HashSet merging the commander with the
			// flagship captain.
			for (OfficerDataAPI od : new java.util.ArrayList<>(mirror.getFleetData().getOfficersCopy()))
			{
				if (od != null && od.getPerson() != null)
					mirror.getFleetData().removeOfficer(od.getPerson());
			}
			HashSet<PersonAPI> roster = new HashSet<>();
			for (FleetMemberAPI m : mirror.getFleetData().getMembersListCopy())
			{
				if (m.getCaptain() != null)
					roster.add(m.getCaptain());
			}
			if (mirror.getCommander() != null)
				roster.add(mirror.getCommander());
			for (PersonAPI p : roster)
			{
				mirror.getFleetData().addOfficer(p);
			}
		} catch (Throwable t)
		{
		}

		// Slightly lower sensor tuning for the echo
		try
		{
			// Detected range is multiplied by 0.85 and sensor strength by 0.90 under source
			// "wh_eid_echo"; applying again with the same id replaces the value instead of
			// stacking it.
			mirror.getStats().getDetectedRangeMod().modifyMult("wh_eid_echo", 0.85f);
		} catch (Throwable t)
		{
		}
		try
		{
			mirror.getStats().getSensorStrengthMod().modifyMult("wh_eid_echo", 0.90f);
		} catch (Throwable t)
		{
		}

		return mirror;
	}
}
