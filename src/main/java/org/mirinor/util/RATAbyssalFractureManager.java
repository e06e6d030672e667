/*
 * Moves the abyss content that the mod with id RAT_MOD_ID places in hyperspace to one point scaled
 * from the sector size. moveRATAbyssObjects is the public entry point. It returns at once when
 * that mod is disabled, computes a single target and picks legacy or current lookup rules from the
 * mod's version string. moveAbyss then moves items in a fixed order: tagged systems, the icon
 * system, terrain, the fracture, the entrance jump point, the spawners, the legacy gate and the
 * label, and it finishes by re-orbiting the warning beacons. Every move passes an EPSILON check,
 * so a second run leaves positions as they are, though it sets the beacon orbits again.
 */
package org.mirinor.util;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.ModSpecAPI;
import com.fs.starfarer.api.campaign.CampaignTerrainAPI;
import com.fs.starfarer.api.campaign.JumpPointAPI;
import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;

import org.mirinor.dev.WHDevLogger;

public class RATAbyssalFractureManager {

    /**
     * The same id serves both the enabled check and the mod spec lookup that reads the version.
     */
    private static final String RAT_MOD_ID = "assortment_of_things";
    /**
     * The version is compared exactly after trimming, so any other string takes the current path,
     * including the empty string returned on a failed read.
     */
    private static final String RAT_VERSION_2610 = "2.6.10";

    /**
     * Only the current path looks the fracture up by this entity id; the legacy path searches by
     * TYPE_ABYSS_FRACTURE instead.
     */
    private static final String CURRENT_FRACTURE_ID = "abyss_fracture_entrance";

    /**
     * These three values are compared against getCustomEntityType() of the hyperspace entities,
     * not against entity ids.
     */
    private static final String TYPE_ABYSS_FRACTURE = "rat_abyss_fracture";
    private static final String TYPE_WARNING_BEACON = "rat_abyss_warning_beacon";
    private static final String TYPE_PARTICLE_SPAWNER = "rat_abyss_in_hyper_particle_spawner";

    // Legacy RAT 2.6.10 gate object
    private static final String TYPE_OLD_ABYSS_GATE = "rat_abyss_gate";

    // Prefix of abyss terrain ids in hyperspace
    private static final String TERRAIN_DEPTHS_IN_HYPER = "rat_depths_in_hyper";

    // Dummy star id of the abyss icon system
    private static final String ABYSS_ICON_STAR_ID = "abyss_icon_star";

    // Tags used by RAT
    private static final String ABYSS_ENTRANCE_TAG = "rat_abyss_entrance";
    /**
     * The legacy path selects abyss systems by this tag and the current path by
     * CURRENT_ABYSS_SYSTEM_TAG; no run uses both.
     */
    private static final String OLD_ABYSS_SYSTEM_TAG = "rat_abyss_system";
    private static final String CURRENT_ABYSS_SYSTEM_TAG = "rat_abyssal_depths";

    /**
     * Tolerance in world units on each axis. An object within 0.5 of the target on both x and y
     * counts as already placed, so it is neither moved nor logged.
     */
    private static final float EPSILON = 0.5f;

    /**
     * A single target point in hyperspace coordinates that every moved object shares, apart from
     * the offset legacy gate.
     */
    private record AbyssTarget(float x, float y) {}

    /**
     * The width and height are treated as full extents centred on the origin, since the clamp uses
     * plus and minus half of each.
     */
    public static void moveRATAbyssObjects(float sectorWidth, float sectorHeight) {
        if (!isRATEnabled()) return;

        AbyssTarget target = getScaledAbyssTarget(sectorWidth, sectorHeight);

        // A failed or missing version read gives an empty string, which falls through to the
        // current logic.
        String ratVersion = getRATVersion();
        boolean useLegacy2610Logic = RAT_VERSION_2610.equals(ratVersion);

        if (useLegacy2610Logic) {
            WHDevLogger.info(RATAbyssalFractureManager.class,
                    "[RATCompat] Detected Random Assortment of Things 2.6.10. Using legacy abyss relocation.");
        } else {
            WHDevLogger.info(RATAbyssalFractureManager.class,
                    "[RATCompat] Detected Random Assortment of Things version '" + ratVersion + "'. Using current abyss relocation.");
        }

        moveAbyss(target, useLegacy2610Logic);
    }

    private static boolean isRATEnabled() {
        return Global.getSettings().getModManager().isModEnabled(RAT_MOD_ID);
    }

    /**
     * A null spec, a null version or any throwable all give an empty string instead of
     * propagating.
     */
    private static String getRATVersion() {
        try {
            ModSpecAPI spec = Global.getSettings().getModManager().getModSpec(RAT_MOD_ID);
            if (spec == null || spec.getVersion() == null) return "";
            return spec.getVersion().trim();
        } catch (Throwable t) {
            WHDevLogger.warn(RATAbyssalFractureManager.class,
                    "[RATCompat] Failed to read RAT version. Assuming current RAT behavior. Error: " + getMessage(t));
            return "";
        }
    }

    /**
     * Places the abyss proportionally to the sector size, clamped inside a safety margin.
     */
    private static AbyssTarget getScaledAbyssTarget(float sectorWidth, float sectorHeight) {
        // Worked example with width 100000 and height 80000. The raw target is (-46000, -39200).
        // The y bounds are [-38000, 38000], so y clamps to -38000 while x stays inside [-48000,
        // 48000]. After the offset the result is (-42000, -34000).
        float moveRatioX = -0.46f;
        float moveRatioY = -0.49f;
        float safeMargin = 2000f;

        float targetX = moveRatioX * sectorWidth;
        float targetY = moveRatioY * sectorHeight;

        targetX = Math.max(-sectorWidth / 2f + safeMargin, Math.min(sectorWidth / 2f - safeMargin, targetX));
        targetY = Math.max(-sectorHeight / 2f + safeMargin, Math.min(sectorHeight / 2f - safeMargin, targetY));

        // Fixed offset applied after clamping.
        float offset = 4000f;
        // The offset is added after the clamp and is not clamped again, so the final point can sit
        // up to 4000 past the margin bounds.
        targetX += offset;
        targetY += offset;

        return new AbyssTarget(targetX, targetY);
    }

    /**
     * The steps are ordered because step 4 needs the icon system found in step 1, and step 7 needs
     * the entrance or fracture found in steps 3 and 4.
     */
    private static void moveAbyss(AbyssTarget target, boolean useLegacy2610Logic) {
        LocationAPI hyperspace = Global.getSector().getHyperspace();
        // Prefixes every per-object log label so the log shows which lookup rules were used.
        String logTag = useLegacy2610Logic ? "RAT 2.6.10" : "Current RAT";

        if (hyperspace == null) {
            WHDevLogger.warn(RATAbyssalFractureManager.class,
                    "[RATCompat] Hyperspace not found. Skipping " + (useLegacy2610Logic ? "RAT 2.6.10" : "current RAT") + " abyss relocation.");
            return;
        }

        // 1) Move RAT abyss system/star objects first.
        // The jump point lookup below uses the abyss icon system found here.
        moveAbyssSystemsByTag(useLegacy2610Logic ? OLD_ABYSS_SYSTEM_TAG : CURRENT_ABYSS_SYSTEM_TAG, target);
        // May be null; findAbyssEntranceJumpPoint then skips the destination test and relies on
        // the tag and the name alone.
        StarSystemAPI abyssIconSystem = moveAbyssIconSystem(target);

        // 2) Move hyperspace terrain.
        moveTerrain(hyperspace, target);

        // 3) Move fracture.
        // RAT 2.6.10: found by custom type 'rat_abyss_fracture'.
        // Current RAT: found by entity id CURRENT_FRACTURE_ID.
        SectorEntityToken fracture = useLegacy2610Logic
                ? findFirstCustomEntityByType(hyperspace, TYPE_ABYSS_FRACTURE)
                : hyperspace.getEntityById(CURRENT_FRACTURE_ID);

        // A missing fracture is only logged, and the run goes on; the beacon can still orbit the
        // entrance.
        if (fracture != null) {
            moveEntity(fracture, target.x, target.y, logTag + " abyss fracture");
        } else {
            WHDevLogger.warn(RATAbyssalFractureManager.class,
                    useLegacy2610Logic
                            ? "[RATCompat] RAT 2.6.10 abyss fracture not found by custom type '" + TYPE_ABYSS_FRACTURE + "'."
                            : "[RATCompat] Current RAT fracture id '" + CURRENT_FRACTURE_ID + "' not found.");
        }

        // 4) Move the actual abyss entrance jump point.
        JumpPointAPI abyssEntrance = findAbyssEntranceJumpPoint(hyperspace, abyssIconSystem);
        // Only the legacy path warns when no entrance is found; the current path continues
        // silently.
        if (abyssEntrance != null) {
            moveEntity(abyssEntrance, target.x, target.y, logTag + " abyss entrance jump point");
        } else if (useLegacy2610Logic) {
            WHDevLogger.warn(RATAbyssalFractureManager.class,
                    "[RATCompat] RAT 2.6.10 abyss entrance jump point not found.");
        }

        // 5) Move custom objects around the fracture/abyss.
        moveCustomEntitiesByType(hyperspace, TYPE_PARTICLE_SPAWNER, target.x, target.y, logTag + " abyss particle spawner");

        // With the legacy rules, every gate goes to (target.x + 700, target.y - 300) instead of
        // the shared target.
        if (useLegacy2610Logic) {
            // The legacy gate sits at a fixed offset from the abyss target.
            moveCustomEntitiesByType(hyperspace, TYPE_OLD_ABYSS_GATE, target.x + 700f, target.y - 300f, "RAT 2.6.10 abyss gate");
        }

        // 6) Move the Orion-Perseus label to the abyss position.
        moveOrionPerseusLabel(hyperspace, target);

        // 7) The warning beacon orbits the abyss entrance, or the fracture if no entrance was found.
        placeBeacon(hyperspace, abyssEntrance != null ? abyssEntrance : fracture);
    }

    /**
     * Moves every system carrying the tag, not just the first one. A null tag does nothing.
     */
    private static void moveAbyssSystemsByTag(String abyssSystemTag, AbyssTarget target) {
        if (abyssSystemTag == null) return;

        for (StarSystemAPI sys : Global.getSector().getStarSystems()) {
            if (sys == null || !sys.hasTag(abyssSystemTag)) continue;
            if (!isDifferent(sys.getLocation().x, sys.getLocation().y, target.x, target.y)) continue;

            sys.getLocation().set(target.x, target.y);
            WHDevLogger.info(RATAbyssalFractureManager.class,
                    "[RATCompat] Abyss system '" + sys.getBaseName() + "' moved to: " + target.x + "," + target.y);
        }
    }

    /**
     * Returns the system even when it was already in place, so the jump point lookup still gets
     * it; returns null only when no system is found.
     */
    private static StarSystemAPI moveAbyssIconSystem(AbyssTarget target) {
        StarSystemAPI sys = findAbyssIconSystem();
        if (sys == null) {
            WHDevLogger.warn(RATAbyssalFractureManager.class,
                    "[RATCompat] Dummy system 'Abyssal Depths' was not found.");
            return null;
        }

        if (isDifferent(sys.getLocation().x, sys.getLocation().y, target.x, target.y)) {
            sys.getLocation().set(target.x, target.y);
            WHDevLogger.info(RATAbyssalFractureManager.class,
                    "[RATCompat] Dummy system 'Abyssal Depths' moved to: " + target.x + "," + target.y);
        }

        return sys;
    }

    /**
     * Returns the first system in iteration order that matches. For each system, the star id is
     * tested before the base name "Abyssal Depths".
     */
    private static StarSystemAPI findAbyssIconSystem() {
        for (StarSystemAPI sys : Global.getSector().getStarSystems()) {
            if (sys == null) continue;

            if (sys.getStar() != null && ABYSS_ICON_STAR_ID.equals(sys.getStar().getId())) {
                return sys;
            }

            String name = sys.getBaseName();
            if ("Abyssal Depths".equals(name)) {
                return sys;
            }
        }

        return null;
    }

    /**
     * Iterates a copy of the terrain list; every terrain whose id starts with the prefix goes to
     * the same target.
     */
    private static void moveTerrain(LocationAPI hyperspace, AbyssTarget target) {
        for (CampaignTerrainAPI terrain : hyperspace.getTerrainCopy()) {
            if (terrain == null || terrain.getId() == null) continue;

            String id = terrain.getId();
            boolean isAbyssTerrain = id.startsWith(TERRAIN_DEPTHS_IN_HYPER);

            if (!isAbyssTerrain) continue;
            if (!isDifferent(terrain.getLocation().x, terrain.getLocation().y, target.x, target.y)) continue;

            terrain.setLocation(target.x, target.y);
            WHDevLogger.info(RATAbyssalFractureManager.class,
                    "[RATCompat] Abyss terrain '" + id + "' moved to: " + target.x + "," + target.y);
        }
    }

    /**
     * Moves every entity of the given type to one point. The "none moved" info log fires both when
     * no entity has that type and when all of them were already within EPSILON.
     */
    private static void moveCustomEntitiesByType(LocationAPI hyperspace, String customType, float targetX, float targetY, String label) {
        int movedCount = 0;

        for (Object obj : hyperspace.getEntities(SectorEntityToken.class)) {
            if (!(obj instanceof SectorEntityToken entity)) continue;
            if (!customType.equals(entity.getCustomEntityType())) continue;

            if (moveEntity(entity, targetX, targetY, label)) {
                movedCount++;
            }
        }

        if (movedCount == 0) {
            WHDevLogger.info(RATAbyssalFractureManager.class,
                    "[RATCompat] No entities moved for custom type '" + customType + "'.");
        }
    }

    /**
     * The first matching entity in hyperspace iteration order wins; returns null when none has the
     * type.
     */
    private static SectorEntityToken findFirstCustomEntityByType(LocationAPI hyperspace, String customType) {
        for (Object obj : hyperspace.getEntities(SectorEntityToken.class)) {
            if (!(obj instanceof SectorEntityToken entity)) continue;
            if (customType.equals(entity.getCustomEntityType())) {
                return entity;
            }
        }
        return null;
    }

    /**
     * Priority order: a jump point with ABYSS_ENTRANCE_TAG returns immediately, even if an earlier
     * point matched another rule. Failing that, the first point leading into the icon system wins,
     * then the first named exactly "The Abyssal Depths", and otherwise null.
     */
    private static JumpPointAPI findAbyssEntranceJumpPoint(LocationAPI hyperspace, StarSystemAPI abyssIconSystem) {
        JumpPointAPI firstExactName = null;
        JumpPointAPI firstConnectedToAbyssIconSystem = null;

        for (SectorEntityToken token : hyperspace.getJumpPoints()) {
            if (!(token instanceof JumpPointAPI jp)) continue;

            if (jp.hasTag(ABYSS_ENTRANCE_TAG)) {
                return jp;
            }

            if (firstExactName == null && "The Abyssal Depths".equals(jp.getName())) {
                firstExactName = jp;
            }

            if (firstConnectedToAbyssIconSystem == null
                    && abyssIconSystem != null
                    && leadsToSystem(jp, abyssIconSystem)) {
                firstConnectedToAbyssIconSystem = jp;
            }
        }

        if (firstConnectedToAbyssIconSystem != null) return firstConnectedToAbyssIconSystem;
        return firstExactName;
    }

    /**
     * True when any destination token's containing location is the very same system object,
     * compared by reference.
     */
    private static boolean leadsToSystem(JumpPointAPI jp, StarSystemAPI targetSystem) {
        if (jp == null || targetSystem == null) return false;

        for (JumpPointAPI.JumpDestination dest : jp.getDestinations()) {
            if (dest == null || dest.getDestination() == null) continue;

            SectorEntityToken destinationToken = dest.getDestination();
            if (destinationToken.getContainingLocation() == targetSystem) {
                return true;
            }
        }

        return false;
    }

    /**
     * The parameter receives the entrance jump point when one was found, otherwise the fracture.
     * Every warning beacon is put in a circular orbit around it at angle 180, radius 320, with a
     * period of 120 days.
     */
    private static void placeBeacon(LocationAPI hyperspace, SectorEntityToken fracture) {
        if (fracture == null) {
            WHDevLogger.warn(RATAbyssalFractureManager.class,
                    "[RATCompat] Beacon orbit focus not found. Skipping beacon orbit update.");
            return;
        }

        for (Object obj : hyperspace.getEntities(SectorEntityToken.class)) {
            if (!(obj instanceof SectorEntityToken entity)) continue;
            if (!TYPE_WARNING_BEACON.equals(entity.getCustomEntityType())) continue;

            // A failure on one beacon is logged, and the loop goes on to the remaining beacons.
            try {
                entity.setCircularOrbit(fracture, 180f, 320f, 120f);
                WHDevLogger.info(RATAbyssalFractureManager.class,
                        "[RATCompat] Warning beacon placed in orbit around abyss entrance.");
            } catch (Throwable t) {
                WHDevLogger.warn(RATAbyssalFractureManager.class,
                        "[RATCompat] Failed to set warning beacon orbit: " + getMessage(t));
            }
        }
    }

    /**
     * Moves every entity whose name contains "Orion-Perseus"; an entity whose getName throws
     * counts as unnamed and is skipped.
     */
    private static void moveOrionPerseusLabel(LocationAPI hyperspace, AbyssTarget target) {
        for (Object obj : hyperspace.getEntities(SectorEntityToken.class)) {
            if (!(obj instanceof SectorEntityToken entity)) continue;

            String name = null;
            try {
                name = entity.getName();
            } catch (Throwable ignored) {
            }

            if (name == null || !name.contains("Orion-Perseus")) continue;
            moveEntity(entity, target.x, target.y, "Orion-Perseus Abyss label");
        }
    }

    /**
     * Returns true only when the entity was actually relocated, which lets callers count real
     * moves.
     */
    private static boolean moveEntity(SectorEntityToken entity, float targetX, float targetY, String label) {
        if (entity == null || entity.getLocation() == null) return false;
        if (!isDifferent(entity.getLocation().x, entity.getLocation().y, targetX, targetY)) return false;

        entity.setLocation(targetX, targetY);
        WHDevLogger.info(RATAbyssalFractureManager.class,
                "[RATCompat] " + label + " moved to: " + targetX + "," + targetY);
        return true;
    }

    /**
     * Returns true when either axis differs by more than EPSILON.
     */
    private static boolean isDifferent(float currentX, float currentY, float targetX, float targetY) {
        return Math.abs(currentX - targetX) > EPSILON || Math.abs(currentY - targetY) > EPSILON;
    }

    /**
     * Prefers the exception message and falls back to the simple class name, so log lines never
     * print "null".
     */
    private static String getMessage(Throwable t) {
        if (t == null) return "unknown";
        if (t.getMessage() != null) return t.getMessage();
        return t.getClass().getSimpleName();
    }
}
