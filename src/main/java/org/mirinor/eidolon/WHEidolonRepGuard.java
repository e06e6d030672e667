/*
 * Holds the player faction's relation with "eidolon" at a value kept in sector memory. While
 * unpaused and past new-game advance, it adds up each frame's amount and checks at most once per
 * 0.5 of it. It writes "$wh_eidolon_rep_lock" back whenever the current relation differs. A true
 * "$wh_eidolon_rep_allow" skips the reset, and the script never reports done.
 */
package org.mirinor.eidolon;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;

import org.mirinor.dev.WHDevLogger;

/** Keeps the player->EIDOLON relation at the locked value until changes are allowed. */
public class WHEidolonRepGuard implements EveryFrameScript {

    /**
     * Sum of frame amounts since the last check, zeroed each time a check runs.
     */
    private float dayAccumulator = 0f;

    @Override
    public boolean isDone() { return false; }

    @Override
    public boolean runWhilePaused() { return false; }

    @Override
    public void advance(float amount) {
        SectorAPI sector = Global.getSector();
        if (sector == null || sector.isInNewGameAdvance()) return;

        dayAccumulator += amount;
        if (dayAccumulator < 0.5f) return; // throttle the check
        dayAccumulator = 0f;

        MemoryAPI mem = sector.getMemoryWithoutUpdate();
        if (!mem.contains("$wh_eidolon_rep_lock")) return;
        if (mem.getBoolean("$wh_eidolon_rep_allow")) return; // lock lifted

        FactionAPI player = sector.getPlayerFaction();
        float lock = mem.getFloat("$wh_eidolon_rep_lock");
        float cur = player.getRelationship("eidolon");
        // The tolerance ignores float noise, so 0.25 against 0.25003 is left as is.
        if (Math.abs(cur - lock) > 0.0001f) {
            player.setRelationship("eidolon", lock);
            WHDevLogger.info(WHEidolonRepGuard.class, "Clamped player->EidolON relation to locked value: " + lock);
        }
    }
}
