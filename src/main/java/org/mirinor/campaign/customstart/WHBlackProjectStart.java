/*
 * Custom new-game start that gives the player one randomly picked ship and leaves the rest of the
 * campaign setup until the sector exists. execute runs during character creation. It marks a free
 * player-faction start, builds the fleet and registers a creation script that calls
 * configureCampaignStart. That method clears two character memory keys, sets full relations with
 * UAF and flags the sector. It then queues per-frame scripts that rename the ships, move the fleet
 * into hyperspace and open a post-spawn dialog, with an optional UAF alliance set up between them.
 */
package org.mirinor.campaign.customstart;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.Script;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.CharacterCreationData;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.impl.campaign.ids.MemKeys;
import com.fs.starfarer.api.impl.campaign.rulecmd.FireBest;
import com.fs.starfarer.api.impl.campaign.rulecmd.newgame.NGCAddStartingShipsByFleetType;
import com.fs.starfarer.api.impl.campaign.rulecmd.newgame.Nex_NGCFinalize;

import exerelin.campaign.AllianceManager;
import exerelin.campaign.ExerelinSetupData;
import exerelin.campaign.PlayerFactionStore;
import exerelin.campaign.alliances.Alliance;
import exerelin.campaign.customstart.CustomStart;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.mirinor.campaign.customstart.scripts.WHBlackProjectSpawnLogic;
import org.mirinor.campaign.missions.uaf.WHBlackProjectPostSpawnDialog;
import org.mirinor.dev.WHDevLogger;
import org.mirinor.util.WHSectorHelper;

public class WHBlackProjectStart extends CustomStart {

	/**
	 * Candidate variant ids; execute picks one of them at random, so the starting fleet is built
	 * from exactly one entry of this list.
	 */
	private static final List<String> SHIP_VARIANTS = List.of(
			"uaf_sunami_prototype_assault",
			"uaf_procastria_prototype_standard",
			"uaf_ularaya_prototype_assault",
			"uaf_m_shinoria_superiority",
			"uaf_m_seniraja_experimental",
			"uaf_m_reisen_experimental",
			"uaf_m_fusoreina_standard",
			"uaf_m_isenoria_prototype",
			"uaf_yrn_persephone_natasya_elite",
			"uaf_lyora_prototype_standard",
			"uaf_rillaru_standard",
			"uaf_ai_rillaru_standard"

	);

	@Override
	public void execute(InteractionDialogAPI dialog,
						Map<String, MemoryAPI> memoryMap) {

		WHDevLogger.info(WHBlackProjectStart.class, "Executing WHBlackProjectStart");

		ExerelinSetupData.getInstance().freeStart = true;
		PlayerFactionStore.setPlayerFactionIdNGC("player");

		MemoryAPI map = memoryMap.get(MemKeys.LOCAL);
		CharacterCreationData data = (CharacterCreationData) map.get("$characterData");

		// nextInt(size) yields 0 to 11 for these twelve entries, so every index it returns is
		// valid.
		String chosenVariant = SHIP_VARIANTS.get(new Random().nextInt(SHIP_VARIANTS.size()));
		List<String> ships = Collections.singletonList(chosenVariant);
		NGCAddStartingShipsByFleetType.generateFleetFromVariantIds(dialog, data, null, ships);

		Nex_NGCFinalize.addStartingDModScript(map);

		// Runs after the new game has been created, when Global.getSector() returns the generated
		// sector instead of running during character creation.
		data.addScript(new Script() {
			@Override
			public void run() {
				WHBlackProjectStart.configureCampaignStart(Global.getSector());
			}
		});

		// Hands control back to the rule chain so the new-game dialog goes on to its next step.
		FireBest.fire(null, dialog, memoryMap, "ExerelinNGCStep4");
	}

	private static void configureCampaignStart(SectorAPI sector) {

		WHDevLogger.info(WHBlackProjectStart.class, "Running post-start setup");

		// cleanup
		MemoryAPI charMemory = sector.getCharacterData().getMemoryWithoutUpdate();
		charMemory.unset("$fcm_faction");
		charMemory.unset("$fcm_eventRef");

		// Relations
		sector.getPlayerFaction().setRelationship("uaf", 1.0f);

		// mark start type
		sector.getMemoryWithoutUpdate().set("$wh_black_project_start", true);

		// rename ship(s)
		sector.addScript(new EveryFrameScript() {
			// Set after the first successful rename, so advance stops working and isDone lets the
			// sector drop the script.
			private boolean done = false;

			@Override
			public void advance(float amount) {
				if (done) return;

				CampaignFleetAPI player = Global.getSector().getPlayerFleet();
				if (player == null) return;

				List<FleetMemberAPI> members = player.getFleetData().getMembersListCopy();
				// The fleet may still be empty on early frames; returning without setting done
				// retries on the next frame.
				if (members.isEmpty()) return;

				for (FleetMemberAPI member : members) {
					member.setShipName("Black Project");
				}

				done = true;
			}

			@Override
			public boolean isDone() {
				return done;
			}

			@Override
			public boolean runWhilePaused() {
				// advance also runs while the game is paused, so the rename is not held back by a
				// pause.
				return true;
			}
		});

		//optional alliance
		configureUafAlliance();

		// move the player fleet into hyperspace
		sector.addScript(new WHBlackProjectSpawnLogic());

		// post-spawn dialog
		sector.addScript(new WHBlackProjectPostSpawnDialog());
	}

	private static void configureUafAlliance() {
		if (!WHSectorHelper.isBlackProjectUafAllianceEnabled()) {
			WHDevLogger.info(WHBlackProjectStart.class, "Black Project UAF alliance disabled by LunaSettings; player remains independent.");
			return;
		}

		// The alliance classes come from Nexerelin, so nothing is attempted when that mod is not
		// enabled.
		if (!Global.getSettings().getModManager().isModEnabled("nexerelin")) return;

			// Any failure is logged and swallowed, so an alliance problem does not stop the start
			// setup that called this.
			try {
				AllianceManager am = AllianceManager.getManager();

				Alliance alliance = AllianceManager.getFactionAlliance("uaf");
				// With no UAF alliance yet, a new one is created pairing UAF with the player;
				// otherwise the player joins it only if not already a member, which avoids a
				// duplicate join.
				if (alliance == null) {
					alliance = AllianceManager.createAlliance("uaf", "player");
					WHDevLogger.info(WHBlackProjectStart.class, "Created new UAF-Player alliance: " +
							(alliance != null ? alliance.getName() : "null"));
				} else {
					if (!alliance.getMembersCopy().contains("player")) {
						am.joinAlliance("player", alliance);
						WHDevLogger.info(WHBlackProjectStart.class, "Joined existing UAF alliance: " + alliance.getName());
					} else {
						WHDevLogger.info(WHBlackProjectStart.class, "Player already in UAF alliance: " + alliance.getName());
					}
				}
			} catch (Exception e) {
				WHDevLogger.error(WHBlackProjectStart.class, "Failed to assign player to UAF alliance", e);
			}
	}
}
