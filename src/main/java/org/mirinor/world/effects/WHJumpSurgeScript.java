package org.mirinor.world.effects;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.JumpPointAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.util.IntervalUtil;
import com.fs.starfarer.api.util.Misc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.mirinor.dev.WHDevLogger;

/**
 * Jump point surge "event".
 * 
 * Every 2–4 days of non-paused time while the player is in the system,
 * one or two random JPs get set $unstable for 0.3-0.9 days.
 */
public class WHJumpSurgeScript implements EveryFrameScript {
	/**
	 * The id is kept and resolved every frame. A null anchor leaves the script permanently idle.
	 */
	private final String anchorStarId;
	private final IntervalUtil timer = new IntervalUtil(2f, 4f);
	private final Random random = new Random();

	public WHJumpSurgeScript(SectorEntityToken starAnchor) {
		this.anchorStarId = starAnchor != null ? starAnchor.getId() : null;
        WHDevLogger.info(WHJumpSurgeScript.class, "Registered WHJumpSurgeScript for anchorId=" + anchorStarId);
	}

	private StarSystemAPI getSystem() {
        if (Global.getSector() == null || anchorStarId == null) return null;
		SectorEntityToken star = Global.getSector().getEntityById(anchorStarId);
		return star != null ? star.getStarSystem() : null;
	}

	@Override
	public void advance(float amount) {
		if (Global.getSector() == null || Global.getSector().isPaused()) return;

        // Only do something when the player is inside the system.
		StarSystemAPI system = getSystem();
		if (system == null) return;
		if (Global.getSector().getPlayerFleet() == null) return;
		if (Global.getSector().getPlayerFleet().getContainingLocation() != system) return;

		// The timer advances only while the player is in the system, so the 2–4 day interval
		// counts only time spent there.
		timer.advance(Misc.getDays(amount));
		if (!timer.intervalElapsed()) return;

        // pick a small set of jump points to be 'unstable' for a short window
		List<JumpPointAPI> jps = system.getEntities(JumpPointAPI.class);
		if (jps == null || jps.isEmpty()) return;

		// Shuffling and then taking the first entries picks distinct jump points.
		Collections.shuffle(jps, random);
        int count = 1 + random.nextInt(2); // 1-2
        float dur = 0.3f + random.nextFloat() * 0.6f; // 0.3-0.9 days
        List<String> affected = new ArrayList<String>();
		// The size check caps the count when the system has only one jump point.
		for (int i = 0; i < count && i < jps.size(); i++) {
			JumpPointAPI jp = jps.get(i);
			// The flag expires on its own after dur days. A later surge on the same point sets it
			// again with a new expiry.
			jp.getMemoryWithoutUpdate().set("$unstable", true, dur);
            affected.add(jp.getName());
		}
        if (!affected.isEmpty()) {
            WHDevLogger.info(WHJumpSurgeScript.class, "JP surge in system '" + system.getBaseName() + "' for " + String.format("%.2f", dur) + " days; affected=" + affected);
        }
	}

	@Override
	public boolean isDone() {
		return false;
	}

	@Override
	public boolean runWhilePaused() {
		return false;
	}
}
