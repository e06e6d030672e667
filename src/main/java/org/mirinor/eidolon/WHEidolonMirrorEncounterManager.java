/*
 * Spawns a hostile copy of the player's fleet when the player fleet is in a star system tagged
 * wh_void_star or wh_pulse_star. On each unpaused frame, advance checks those conditions and asks
 * WHEidolonMirrorFleetFactory for the copy. It then starts a cooldown in that system's memory,
 * places the copy near the player, and hands it to WHEidolonSpawner helpers for pursuit, combat
 * flags, interception, appearance and dialog setup. Any exception is logged and ends that frame's
 * attempt.
 */
package org.mirinor.eidolon;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;

import org.lwjgl.util.vector.Vector2f;
import org.mirinor.dev.WHDevLogger;

public class WHEidolonMirrorEncounterManager implements EveryFrameScript
{

	/**
	 * Expiry in days of the $wh_eidolon_mirror_cd key in the system's memory, so each system keeps
	 * its own timer.
	 */
	public static final float COOLDOWN_DAYS = 30f;

	public WHEidolonMirrorEncounterManager() {
	}

	@Override
	public boolean isDone() {
		// Never reports done, so the script stays active and checks every frame.
		return false;
	}

	@Override
	public boolean runWhilePaused() {
		return false;
	}

	@Override
	public void advance(float amount) {
		try {
            SectorAPI sector = Global.getSector();
            if (sector == null || sector.isInNewGameAdvance()) return;
            CampaignFleetAPI player = sector.getPlayerFleet();
            if (player == null) return;

            if (!(player.getContainingLocation() instanceof StarSystemAPI)) return;
            StarSystemAPI sys = (StarSystemAPI) player.getContainingLocation();

            if (!sys.hasTag("wh_void_star") && !sys.hasTag("wh_pulse_star")) return;

            MemoryAPI mem = sys.getMemoryWithoutUpdate();
            if (mem.contains("$wh_eidolon_mirror_cd")) return;
            if (player.isInHyperspaceTransition()) return;

            CampaignFleetAPI mirror = WHEidolonMirrorFleetFactory.createMirrorOfPlayer(sys);
            if (mirror == null) return;
            // The cooldown is set only once a fleet exists; a null result leaves no cooldown, so
            // the next frame tries again.
            mem.set("$wh_eidolon_mirror_cd", true, COOLDOWN_DAYS);

            // Ensure a commander exists
            WHEidolonSpawner.ensureCommander(mirror, sector);

            // Spawn near player (offset so it's visible)
            Vector2f p = player.getLocation();
            // Each axis gets an offset in [-1300, 2000): a random value of 0.5 gives 0.5 * 3300 -
            // 1300 = 350.
            float dx = (float)(Math.random() * 3300.0 - 1300.0);
            float dy = (float)(Math.random() * 3300.0 - 1300.0);
            mirror.setLocation(p.x + dx, p.y + dy);

            // Targeting flags (aggressive + pursue player)
            MemoryAPI mirrorMemory = mirror.getMemoryWithoutUpdate();
            WHEidolonSpawner.setPursuitFlags(mirrorMemory);
            mirrorMemory.set("$cfai_makeAggressive", true);
            WHEidolonSpawner.setBattleFlags(mirrorMemory);
			// These two keys are cleared after setBattleFlags runs, so they are absent whatever
			// that call wrote.
			mirrorMemory.unset("$cfai_ignoreOtherFleets");
			mirrorMemory.unset("$cfai_ignoredByOtherFleets");

            // Make sure it is in interception mode
            WHEidolonSpawner.assignInterception(mirror, player);
            

            // Appearance / behavior
            WHEidolonSpawner.configureAppearance(mirror);

            // Attach Standard encounter dialog flow
            WHEidolonSpawner.configureEncounterDialog(mirrorMemory);

            WHDevLogger.info(
                WHEidolonMirrorEncounterManager.class,
                "Eidolon mirror fleet spawned in " + sys.getName()
            );
        } catch (Throwable t) {
            // The cooldown is set as soon as the fleet exists, so a throw during setup does not
            // spawn another fleet on later frames.
            WHDevLogger.error(
                WHEidolonMirrorEncounterManager.class,
                "Mirror encounter error: " + t.getMessage()
            );
        }
	}
}
