package org.mirinor.campaign.missions.strange;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CampaignUIAPI;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.SpecialItemData;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;

import org.mirinor.campaign.WHMissionRegistry;
import org.mirinor.dev.WHDevLogger;

/**
 * M1 delayed cube delivery:
 * While $wh_m1_cubeDeliveryPending is set, a short time later we open the delivery dialog;
 * completing it hands over the cube and marks the mission complete.
 */
public class WHStrangeM1CrewDeliveryScript implements EveryFrameScript {

	// Mission memory keys
	static final String K_M1_DONE = "$wh_strangeEncounter_completed";
	static final String K_M1_DELIVERY_PENDING = "$wh_m1_cubeDeliveryPending";
	static final String K_M1_STAGE = "$wh_m1_stage";

	// Set once the cube has been granted
	private static final String K_M1_CUBE_GRANTED = "$wh_m1_cubeGranted";

	// Cube item id palette
	private static final String ITEM_ID_PRIMARY  = "wh_strange_quantum_cube";
	private static final String ITEM_ID_FALLBACK = "wh_strange_artifact_1";

	// Keep small to feel responsive.
	private float delay = 0.25f;

	/**
	 * The script is never done and stays registered. It acts only while the memory flags below
	 * allow it.
	 */
	@Override public boolean isDone() { return false; }
	@Override public boolean runWhilePaused() { return false; }

	@Override
	public void advance(float amount) {
		// Guardrails
		if (!WHMissionRegistry.isStrangeChainEnabled()) return;

		SectorAPI sector = Global.getSector();
		if (sector == null) return;

		// Don't mess with opening dialogs while the game is paused
		if (sector.isPaused()) return;

		MemoryAPI mem = sector.getMemoryWithoutUpdate();
		if (mem == null) return;

		// Already completed this mission -> never nag
		if (mem.getBoolean(K_M1_DONE)) return;

		// Only act while a delivery is pending
		if (!mem.getBoolean(K_M1_DELIVERY_PENDING)) return;

		// amount is elapsed unpaused time, so the dialog opens about 0.25 time units after the
		// flag is first seen.
		if (delay > 0f) {
			delay -= amount;
			return;
		}

		CampaignUIAPI ui = sector.getCampaignUI();
		if (ui == null) return;

		// The delivery dialog never opens on top of another dialog or menu; this is retried each
		// frame.
		if (ui.isShowingDialog()) return;
		if (ui.isShowingMenu()) return;

		CampaignFleetAPI pf = sector.getPlayerFleet();
		if (pf == null) return;

		// This script does not clear the pending flag. While the flag stays set, the dialog opens
		// again 0.25 after each close.
		boolean opened = ui.showInteractionDialog(new WHStrangeM1CubeDeliveryDialogPlugin(), pf);
		if (opened) {
			WHDevLogger.info(WHStrangeM1CrewDeliveryScript.class, "Opened M1 delayed cube delivery dialog.");
			// push the window forward so we don’t instantly re-open
			delay = 0.25f;
		} else {
			// Couldn't open now, try again soon
			delay = 0.5f;
		}
	}

	// ---------------- internals ----------------

	static boolean grantCubeAndComplete(String playerMsg, Class<?> loggerSource) {
		// The mission flags are set only after the cube is in cargo. If that fails, the delivery
		// stays pending.
		if (!ensureCubeInCargo(playerMsg, loggerSource)) return false;

		MemoryAPI mem = getGlobalMemory();
		if (mem != null) {
			mem.set(K_M1_CUBE_GRANTED, true);
			mem.set(K_M1_DONE, true);
			mem.set(K_M1_STAGE, "COMPLETE");
			// Clearing the pending flag and setting the done flag both stop the delivery script
			// from opening the dialog again.
			mem.unset(K_M1_DELIVERY_PENDING);
		}
		return true;
	}

	private static boolean ensureCubeInCargo(String playerMsg, Class<?> loggerSource) {
		SectorAPI sector = Global.getSector();

		if (sector == null || sector.getPlayerFleet() == null) return false;

		CargoAPI cargo = sector.getPlayerFleet().getCargo();
		if (cargo == null) return false;

		// Already has either
		if (hasSpecial(cargo, ITEM_ID_PRIMARY) || hasSpecial(cargo, ITEM_ID_FALLBACK)) return true;

		// Prefer primary
		boolean added = tryAddSpecial(cargo, ITEM_ID_PRIMARY, loggerSource);
		// The fallback item is tried only if adding the primary item throws.
		if (!added) added = tryAddSpecial(cargo, ITEM_ID_FALLBACK, loggerSource);

		// The message is shown only when an item was just added, not when the player already had
		// one.
		if (added && playerMsg != null) {
			sector.getCampaignUI().addMessage(
					playerMsg,
					Global.getSettings().getColor("standardTextColor")
			);
		}

		return added;
	}

	private static boolean hasSpecial(CargoAPI cargo, String specId) {
		try {
			return cargo.getQuantity(CargoAPI.CargoItemType.SPECIAL, new SpecialItemData(specId, null)) > 0f;
		} catch (Throwable t) {
			// A failed quantity lookup counts as not having the item.
			return false;
		}
	}

	private static boolean tryAddSpecial(CargoAPI cargo, String specId, Class<?> loggerSource) {
		try {
			cargo.addSpecial(new SpecialItemData(specId, null), 1f);
			return true;
		} catch (Throwable t) {
			WHDevLogger.warn(loggerSource, "Could not add special item " + specId + ": " + t.getMessage());
			return false;
		}
	}

	static MemoryAPI getGlobalMemory() {
		try {
			return Global.getSector().getMemoryWithoutUpdate();
		} catch (Throwable t) {
			return null;
		}
	}
}
