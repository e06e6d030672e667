package org.mirinor.eidolon;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;

/**
 * Eidolon relationship lock.
 *
 * Stores a lock target in sector memory, with a timed "allow" flag that permits changes.
 */
public final class WHEidolonRep {
    private WHEidolonRep() {}

    /** Set Eidolon to a fixed relationship (example: -0.30) and lock it. */
    public static void initAndLock(float baseRelation) {
        SectorAPI sector = Global.getSector();
        if (sector == null) return;

        FactionAPI player = sector.getPlayerFaction();
        if (player == null) return;

        // The relationship and the stored lock target are set to the same value, and any open
        // allow window is cleared.
        player.setRelationship("eidolon", baseRelation);

        MemoryAPI mem = sector.getMemoryWithoutUpdate();
        mem.set("$wh_eidolon_rep_lock", baseRelation);      // lock target
        mem.unset("$wh_eidolon_rep_allow");
    }

    /** Permit changes for the given number of days. */
    public static void allowChangesForDays(float days) {
        SectorAPI sector = Global.getSector();
        if (sector == null) return;
        // The allow flag expires by itself after the given number of days; 7 opens it for a week.
        sector.getMemoryWithoutUpdate().set("$wh_eidolon_rep_allow", true, days);
    }

    /** Re-lock at whatever the current relation is. */
    public static void relockAtCurrent() {
        SectorAPI sector = Global.getSector();
        if (sector == null) return;

        // The current relation becomes the new lock target, and the allow window closes
        // immediately instead of waiting to expire.
        float cur = sector.getPlayerFaction().getRelationship("eidolon");
        MemoryAPI mem = sector.getMemoryWithoutUpdate();
        mem.set("$wh_eidolon_rep_lock", cur);
        mem.unset("$wh_eidolon_rep_allow");
    }
}
