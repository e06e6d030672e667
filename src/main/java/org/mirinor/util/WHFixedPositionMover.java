package org.mirinor.util;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.mirinor.dev.WHDevLogger;

/**
 * Registers and manages absolute and relative fixed-position objects
 * (e.g., star systems, entities) within the MiriNor ecosystem.
 *
 * Supports applying scale (with core handling), offsetting, and absolute positioning.
 */
public class WHFixedPositionMover {

    private static final Logger log = Global.getLogger(WHFixedPositionMover.class);

    /** All objects whose positions have been registered and may need correction. */
    private static final List<FixedObject> fixedObjects = new ArrayList<>();

    /**
     * Sector the registries belong to. When Global.getSector() returns a different
     * sector, both this registry and the relative position registry are reset.
     */
    private static SectorAPI registrySector;

    /**
     * Compares sectors by reference. On a change, including a change to null, both registries are
     * wiped, so tokens from an earlier sector are never moved. Returns the current sector, which
     * may be null.
     */
    static SectorAPI syncRegistrySector() {
        SectorAPI sector = Global.getSector();
        if (registrySector != sector) {
            registrySector = sector;
            clear();
            WHFixedRelativePositionManager.clear();
        }
        return sector;
    }

    /** @return true if no fixed objects are registered. */
    public static boolean isEmpty() {
        syncRegistrySector();
        return fixedObjects.isEmpty();
    }

    /**
     * Registers a fixed object (system or entity) for repositioning.
     * Prevents duplicate entries based on object reference.
     *
     * @param obj       The SectorEntityToken or StarSystemAPI
     * @param originalX Initial X coordinate
     * @param originalY Initial Y coordinate
     */
    public static void register(Object obj, float originalX, float originalY) {
        // Nothing is registered while there is no sector.
        if (syncRegistrySector() == null) return;

        // Prevent duplicate registration using reference equality
        for (FixedObject existing : fixedObjects) {
            // Reference equality, so the first registration's coordinates win and later
            // coordinates for the same object are dropped.
            if (existing.ref == obj) {
                WHDevLogger.warn("[FixedMover] Duplicate registration ignored for: " + getRefName(obj));
                return;
            }
        }
        // Originals are stored once, and every apply method computes from them, so calls never
        // compound. For example, (1000, -500) scaled by 2 and then by 3 ends at (3000, -1500), not
        // (6000, -3000).
        fixedObjects.add(new FixedObject(obj, originalX, originalY));
        // Do NOT apply the scale here.
    }

    /** Clears all tracked objects. */
    public static void clear() {
        fixedObjects.clear();
    }

    /**
     * Applies a scale with special handling for core worlds.
     * - Core worlds use the core scale factors.
     * - Other objects use the default scale factors.
     * Both scale their original position relative to the origin (0,0).
     *
     * @param coreScaleX Scale factor for core worlds on X axis
     * @param coreScaleY Scale factor for core worlds on Y axis
     * @param scaleX     Default scale factor for other objects on X axis
     * @param scaleY     Default scale factor for other objects on Y axis
     */
    public static void applyScale(float coreScaleX, float coreScaleY, float scaleX, float scaleY) {
        syncRegistrySector();
        WHDevLogger.info("[FixedMover] Applying scale (with core handling): " +
                "coreScale=(" + coreScaleX + "," + coreScaleY + "), " +
                "defaultScale=(" + scaleX + "," + scaleY + ")");

        // DEV MODE: Warn if duplicates exist
        if (Global.getSettings().isDevMode()) {
            // HashSet uses equals/hashCode, while register checks by reference, so the two checks
            // can disagree.
            Set<Object> seen = new HashSet<>();
            for (FixedObject o : fixedObjects) {
                if (!seen.add(o.ref)) {
                    WHDevLogger.warn("[FixedMover] Duplicate object in scale list: " + getRefName(o.ref));
                }
            }
        }
        for (FixedObject o : fixedObjects) {
            // An entity counts as core through its star system. A non-core scale is applied unless
            // isCoreSystem accepts that system.
            boolean isCore = isCoreWorld(o.ref);
            float newX = o.originalX * (isCore ? coreScaleX : scaleX);
            float newY = o.originalY * (isCore ? coreScaleY : scaleY);
            o.moveTo(newX, newY);
        }
        // Relative children are refreshed after their parents have moved, so they follow them.
        WHFixedRelativePositionManager.updateAll();
    }

    /**
     * Scales registered StarSystemAPI positions only, relative to the origin,
     * leaving registered entities untouched. Used by Performance Mode.
     */
    public static void applyPerformanceSystemPositionScale(float scaleX, float scaleY) {
        syncRegistrySector();
        WHDevLogger.info("[FixedMover] Applying Performance Mode system-position scale: "
                + "scale=(" + scaleX + "," + scaleY + ")");

        int movedSystems = 0;
        // Unlike the other apply methods, this one does not refresh relative placements afterward.
        for (FixedObject o : fixedObjects) {
            if (!(o.ref instanceof StarSystemAPI)) continue;
            float newX = o.originalX * scaleX;
            float newY = o.originalY * scaleY;
            o.moveTo(newX, newY);
            movedSystems++;
        }

        WHDevLogger.info("[FixedMover] Performance Mode system-position scaling complete. Moved systems: "
                + movedSystems);
    }

    /**
     * Offsets all registered objects from their original position by a given X/Y amount.
     *
     * @param offsetX Horizontal shift amount
     * @param offsetY Vertical shift amount
     */
    public static void applyOffset(float offsetX, float offsetY) {
        syncRegistrySector();
        for (FixedObject o : fixedObjects) {
            float newX = o.originalX + offsetX;
            float newY = o.originalY + offsetY;
            o.moveTo(newX, newY);
        }
        WHFixedRelativePositionManager.updateAll();
    }
    /**
     * Places all fixed objects at a fractional position within a total map area, with border clamping.
     *
     * @param fracX       Fractional X position (0 = center)
     * @param fracY       Fractional Y position (0 = center)
     * @param totalWidth  Total map width
     * @param totalHeight Total map height
     * @param margin      Distance from the border, where objects are not allowed to be placed
     */
    public static void moveToFraction(float fracX, float fracY, float totalWidth, float totalHeight, float margin) {
        // A fraction multiplies the full width, so 0.5 reaches the edge before clamping. With
        // width 10000 and margin 500, 0.3 gives 3000, and 0.6 gives 6000, which is clamped to
        // 4500. If the margin exceeds half the width, max wins and the result is -width/2 +
        // margin.
        float x = Math.max(-totalWidth / 2f + margin, Math.min(totalWidth / 2f - margin, fracX * totalWidth));
        float y = Math.max(-totalHeight / 2f + margin, Math.min(totalHeight / 2f - margin, fracY * totalHeight));
        applyAbsolute(x, y);
        WHFixedRelativePositionManager.updateAll();
    }

    /**
     * Moves all registered objects to an absolute world coordinate.
     *
     * @param x Absolute X coordinate in world space
     * @param y Absolute Y coordinate in world space
     */
    public static void applyAbsolute(float x, float y) {
        syncRegistrySector();
        for (FixedObject o : fixedObjects) {
            // Every registered object lands on the same point.
            o.moveTo(x, y);
        }
        WHFixedRelativePositionManager.updateAll();
    }

    /**
     * Internal helper class representing a fixed object and its metadata.
     */
    private static class FixedObject {
        final Object ref;       // SectorEntityToken or StarSystemAPI
        final float originalX;
        final float originalY;

        FixedObject(Object ref, float originalX, float originalY) {
            this.ref = ref;
            this.originalX = originalX;
            this.originalY = originalY;
        }

        /**
         * Moves the object to a given location and logs the movement.
         *
         * @param x New X coordinate
         * @param y New Y coordinate
         */
        void moveTo(float x, float y) {
            // References of any other type are ignored. Systems are moved by mutating the vector
            // returned by getLocation.
            if (ref instanceof SectorEntityToken) {
                SectorEntityToken token = (SectorEntityToken) ref;
                token.setLocation(x, y);
                String name = token.getName() != null ? token.getName() : token.getId();
                WHDevLogger.info("[FixedMover] Entity '" + name + "' moved to: (" + x + ", " + y + ")");
            } else if (ref instanceof StarSystemAPI) {
                StarSystemAPI system = (StarSystemAPI) ref;
                system.getLocation().set(x, y);
                WHDevLogger.info("[FixedMover] System '" + system.getBaseName() + "' moved to: (" + x + ", " + y + ")");
            }
        }
    }

    /**
     * Returns a list of all registered StarSystemAPI objects.
     * Only unique objects are returned (no duplicates).
     *
     * @return A list of unique StarSystemAPI instances.
     */
    public static List<StarSystemAPI> getRegisteredStarSystems() {
        syncRegistrySector();
        // Built through a HashSet, so the list order is not registration order.
        HashSet<StarSystemAPI> result = new HashSet<>();
        for (FixedObject o : fixedObjects) {
            if (o.ref instanceof StarSystemAPI) {
                StarSystemAPI sys = (StarSystemAPI) o.ref;
                result.add(sys);
            }
        }

        return new ArrayList<>(result);
    }

    /**
     * Checks whether a given StarSystemAPI is registered.
     *
     * @param sys The StarSystemAPI to check.
     * @return true if registered, false otherwise.
     */
    public static boolean isRegistered(StarSystemAPI sys) {
        if (sys == null) return false;
        // Any failure while reading the registry reports the system as not registered.
        try {
            List<StarSystemAPI> systems = getRegisteredStarSystems();
            for (StarSystemAPI s : systems) {
                if (s == sys) return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Determines if the object represents a configured core world.
     */
    private static boolean isCoreWorld(Object ref) {
        StarSystemAPI sys = null;
        if (ref instanceof StarSystemAPI) {
            sys = (StarSystemAPI) ref;
        } else if (ref instanceof SectorEntityToken) {
            sys = ((SectorEntityToken) ref).getStarSystem();
        }
        // A reference that is neither type passes null to isCoreSystem.
        return WHCoreSystemHelper.isCoreSystem(sys);
    }

    /**
     * Returns a human-readable name for a registered reference.
     */
    private static String getRefName(Object obj) {
        if (obj instanceof StarSystemAPI) {
            return ((StarSystemAPI) obj).getBaseName();
        } else if (obj instanceof SectorEntityToken) {
            SectorEntityToken token = (SectorEntityToken) obj;
            if (token.getName() != null) return token.getName();
            if (token.getId() != null) return token.getId();
        }
        return obj.getClass().getSimpleName();
    }
}
