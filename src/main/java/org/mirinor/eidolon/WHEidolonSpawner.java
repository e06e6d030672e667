/*
 * Builds a hostile copy of the player's fleet and sets it on the player. spawnMirrorAmbush has
 * WHEidolonMirrorFleetFactory create the fleet in some star system, then moves it to the target
 * location near the given point. It orders the fleet to intercept the player, hides its
 * transponder and name, and writes memory flags for pursuit, battle and the encounter dialog. Any
 * throwable is logged and yields null.
 */
package org.mirinor.eidolon;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.FleetAssignment;
import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.util.Misc;

import java.util.List;

import org.lwjgl.util.vector.Vector2f;
import org.mirinor.dev.WHDevLogger;

public final class WHEidolonSpawner {

    private WHEidolonSpawner() {}

    /**
     * A null token returns null before anything is created.
     */
    public static CampaignFleetAPI spawnMirrorAmbushAt(SectorEntityToken token) {
        if (token == null) return null;
        return spawnMirrorAmbush(token.getContainingLocation(), token.getLocation());
    }

    /**
     * Returns null when the location is null, no creation system exists, the factory returns null,
     * or anything throws.
     */
    public static CampaignFleetAPI spawnMirrorAmbush(LocationAPI loc, org.lwjgl.util.vector.Vector2f at) {
        try {
            if (loc == null) return null;
            SectorAPI sector = Global.getSector();
            // The factory needs a StarSystemAPI, so hyperspace borrows another system and the
            // fleet is moved afterwards.
            StarSystemAPI sysForCreation = findCreationSystem(loc, sector);
            if (sysForCreation == null) {
                WHDevLogger.warn(WHEidolonSpawner.class, "spawnMirrorAmbush: no StarSystem available for fleet creation.");
                return null;
            }

            CampaignFleetAPI mirror = WHEidolonMirrorFleetFactory.createMirrorOfPlayer(sysForCreation);
            if (mirror == null) return null;

            ensureCommander(mirror, sector);

            // Move the fleet into the desired location regardless of its creation system.
            if (mirror.getContainingLocation() != loc) {
                // Removal from the creation system comes before the add; if removal throws, the
                // add still runs.
                try {
                    mirror.getContainingLocation().removeEntity(mirror);
                } catch (Throwable ignored) {
                    // Best-effort move.
                }
                loc.addEntity(mirror);
            }

            if (at == null) at = new org.lwjgl.util.vector.Vector2f(0f, 0f);
            // Offset of 700 on both axes: point (1000, -200) gives (1700, 500), and a null point
            // gives (700, 700).
            mirror.setLocation(at.x + 700f, at.y + 700f);
            // With no player fleet, this leaves the assignments the factory gave unchanged.
            assignInterception(mirror, sector.getPlayerFleet());
            configureAppearance(mirror);

            MemoryAPI m = mirror.getMemoryWithoutUpdate();
            m.set("$sawPlayerTransponderOn", true);

            // Must chase the player and not fly off elsewhere.
            setPursuitFlags(m);

            // Force aggression explicitly.
            Misc.setFlagWithReason(m, "$cfai_makeAggressive", "wh_eidolon", true, 999999f);

            // Prevent CFAI avoidance/roaming from overriding our interception on the player.
            m.set("$keepPursuingPlayer", true);
            m.set("$doNotTryToAvoidNearbyFleets", true);
            // Clears flags that would let the fleet hold back, turn non-aggressive or disengage,
            // in case the factory set them.
            m.unset("$cfai_holdVsStronger");
            m.unset("$cfai_makeNonAggressive");
            m.unset("$cfai_makeAllowDisengage");

            // Keep the fleet focused on the player.
            m.set("$cfai_doNotIgnorePlayer", true);
            m.set("$doNotGetSidetracked", true);
            m.set("$cfai_ignoreOtherFleets", true);
            m.set("$cfai_ignoredByOtherFleets", true);

            setBattleFlags(m);
            configureEncounterDialog(m);

            WHDevLogger.info(WHEidolonSpawner.class, "Eidolon mirror ambush spawned in " +
                    (loc instanceof StarSystemAPI ? ((StarSystemAPI) loc).getName() : "Hyperspace"));
            return mirror;

        } catch (Throwable t) {
            WHDevLogger.error(WHEidolonSpawner.class, "spawnMirrorAmbush error: " + t.getMessage());
            return null;
        }
    }

    /**
     * Returns the location itself when it is a system, else the sector's first system; it returns
     * null for a null sector, an empty list or a failed lookup.
     */
    private static StarSystemAPI findCreationSystem(LocationAPI location, SectorAPI sector) {
        if (location instanceof StarSystemAPI) {
            return (StarSystemAPI) location;
        }

        if (sector == null) return null;
        try {
            List<StarSystemAPI> systems = sector.getStarSystems();
            if (systems == null || systems.isEmpty()) return null;
            return systems.get(0);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * An existing commander is kept; a failure while creating the "remnant" person leaves the
     * fleet without one.
     */
    static void ensureCommander(CampaignFleetAPI mirror, SectorAPI sector) {
        if (mirror.getCommander() != null) return;

        try {
            PersonAPI commander = sector.getFaction("remnant").createRandomPerson();
            mirror.setCommander(commander);
        } catch (Throwable ignored) {
            // Best-effort only.
        }
    }

    static void assignInterception(CampaignFleetAPI mirror, CampaignFleetAPI player) {
        if (player == null) return;

        mirror.setAIMode(true);
        // Clearing first makes the intercept the only assignment, and its 999999 duration keeps it
        // in force.
        mirror.clearAssignments();
        mirror.addAssignment(FleetAssignment.INTERCEPT, player, 999999f, "closing in");
    }

    static void configureAppearance(CampaignFleetAPI mirror) {
        // Do not advertise directly.
        try { mirror.setTransponderOn(false); } catch (Throwable ignored) {}
        try { mirror.setNoFactionInName(true); } catch (Throwable ignored) {}
    }

    static void setPursuitFlags(MemoryAPI m) {
        // Make hostile + always pursue.
        m.set("$cfai_makeHostile", true);
        m.set("$cfai_makeAlwaysPursue", true);
        m.set("$pursuePlayer", true);
    }

    /**
     * Turns off reputation change, ship recovery and post-battle derelicts, and keeps the fleet
     * fighting and pursuing.
     */
    static void setBattleFlags(MemoryAPI m) {
        m.set("$noRepImpact", true);
        m.set("$core_fightToTheLast", true);
        m.set("$cfai_longPursuit", true);
        m.set("$noShipRecovery", true);
        m.set("$noShipDerelictsPostBattle", true);
        m.set("$cfai_makePreventDisengage", true);
    }

    /**
     * Each call stores a new config generator, so every spawned fleet gets its own.
     */
    static void configureEncounterDialog(MemoryAPI m) {
        // Custom fleet interaction dialog config generator (see WHEidolonLootFIDConfig)
        m.set("$fidConifgGen", new WHEidolonLootFIDConfig());
        m.set("$combatMusicSetId", "wh_eidolon_combat");
    }
}
