package org.mirinor.api;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.StarSystemAPI;

import org.lwjgl.util.vector.Vector2f;
import org.mirinor.dev.WHDevLogger;
import org.mirinor.util.WHCoreSystemHelper;
import org.mirinor.util.WHFixedSystemUtil;
import org.mirinor.util.WHSectorHelper;

/**
 * Public API for Wide Horizons map scaling
 */
public final class MiriNorAPI {

    private MiriNorAPI() {
        // Utility class
    }

    /**
     * Registers a coordinate position to be adjusted for Wide Horizons scaling
     *
     * @param systemId  System.
     * @param originalX Original X.
     * @param originalY Original Y.
     */
    public static void registerSystem(String systemId, float originalX, float originalY) {
        WHFixedSystemUtil.centerAndRegister(systemId, originalX, originalY);
    }

    /**
     * Registers a constellation to be adjusted for Wide Horizons scaling, preserving relative positions
     *
     * @param referenceSystemId System.
     * @param targetX           Constellation target X.
     * @param targetY           Constellation target Y.
     */
    public static void registerConstellation(String referenceSystemId, float targetX, float targetY) {
        WHFixedSystemUtil.centerAndRegisterConstellation(referenceSystemId, targetX, targetY);
    }

    /**
     * Registers a constellation at its current position
     *
     * @param referenceSystemId System.
     * @return Result reported by the fixed-system utility.
     */
    public static boolean registerConstellationAsIs(String referenceSystemId) {
        return WHFixedSystemUtil.registerConstellationAsIs(referenceSystemId);
    }

    /**
     * Registers the systems carrying a tag at their current positions
     *
     * @param tag System tag.
     * @return Result reported by the fixed-system utility.
     */
    public static boolean registerConstellationAsIsByTag(String tag) {
        return WHFixedSystemUtil.registerConstellationAsIsByTag(tag);
    }


    /**
     * Scales a position from the original sector size to the current one
     *
     * @param originalX Original X.
     * @param originalY Original Y.
     * @return Scaled position.
     */
    public static Vector2f getScaledPosition(float originalX, float originalY) {
        return getScaledPosition(originalX, originalY, false);
    }

    /**
     * Scales a position from the original sector size to the current one
     *
     * @param originalX Original X.
     * @param originalY Original Y.
     * @param coreWorld True to use core world scaling.
     * @return Scaled position.
     */
    public static Vector2f getScaledPosition(float originalX, float originalY, boolean coreWorld) {
        // Each axis scales on its own, so the map stretches if the aspect ratio changes. For
        // example, a sector width of 246000 gives scaleX 1.5, so an original X of 10000 becomes
        // 15000.
        float scaleX, scaleY;
        // Core mode divides the core sector size by the same original size, so core positions can
        // scale differently from the whole sector.
        if (coreWorld) {
            scaleX = WHSectorHelper.getCoreSectorWidth() / 164000f;
            scaleY = WHSectorHelper.getCoreSectorHeight() / 104000f;
        } else {
            scaleX = WHSectorHelper.getSectorWidth() / 164000f;
            scaleY = WHSectorHelper.getSectorHeight() / 104000f;
        }
        // A new vector is created on every call, so callers may modify the result.
        return new Vector2f(originalX * scaleX, originalY * scaleY);
    }

    /**
     * Retrieves the X-axis scaling factor from the original world to the current world
     *
     * @return The X-axis scaling factor; 1.0 indicates no change.
     */
    public static float getSectorScaleX() {
        // This uses the same divisor as getScaledPosition, so it matches the X factor used there;
        // 1.0 means the width is exactly 164000.
        return WHSectorHelper.getSectorWidth() / 164000f;
    }

    /**
     * Retrieves the Y-axis scaling factor from the original world to the current world
     *
     * @return The Y-axis scaling factor; 1.0 indicates no change.
     */
    public static float getSectorScaleY() {
        return WHSectorHelper.getSectorHeight() / 104000f;
    }

    /**
     * Retrieves the X-axis scaling factor used in core world mode
     *
     * @return The X-axis scaling factor; 1.0 indicates no change.
     */
    public static float getCoreScaleX() {
        return WHSectorHelper.getCoreSectorWidth() / 164000f;
    }

    /**
     * Retrieves the Y-axis scaling factor used in core world mode
     *
     * @return The Y-axis scaling factor; 1.0 indicates no change.
     */
    public static float getCoreScaleY() {
        return WHSectorHelper.getCoreSectorHeight() / 104000f;
    }

    /**
     * Registers a star system as a core world by its system ID
     *
     * @param systemId System ID.
     */
    public static void registerCoreSystem(String systemId) {
        // With no sector loaded or an unknown ID, nothing is registered and only a warning is
        // logged.
        StarSystemAPI sys = Global.getSector() != null ? Global.getSector().getStarSystem(systemId) : null;
        if (sys != null) {
            // Both the ID registry and the system itself are updated, so core status is recorded
            // in two places.
            WHCoreSystemHelper.registerCoreSystemId(systemId);
            WHCoreSystemHelper.markAsCore(sys);
            WHDevLogger.info(MiriNorAPI.class, "Registered core system via API: " + systemId);
        } else {
            WHDevLogger.warn(MiriNorAPI.class, "registerCoreSystem: system not found: " + systemId);
        }
    }

    /**
     * Removes a star system from the core world registry
     *
     * @param systemId System ID.
     */
    public static void unregisterCoreSystem(String systemId) {
        // The id leaves the registry even with no sector loaded; the tag is removed from the
        // system if it exists.
        WHCoreSystemHelper.unregisterCoreSystemId(systemId);
        StarSystemAPI sys = Global.getSector() != null ? Global.getSector().getStarSystem(systemId) : null;
        if (sys != null) sys.removeTag(WHCoreSystemHelper.TAG_WH_CORE);
    }

    /**
     * Checks if a star system is registered as a core world
     *
     * @param system Star system to check.
     * @return True if the system is a core world.
     */
    public static boolean isCoreSystem(StarSystemAPI system) {
        return WHCoreSystemHelper.isCoreSystem(system);
    }

}
