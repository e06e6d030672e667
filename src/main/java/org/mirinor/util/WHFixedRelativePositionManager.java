package org.mirinor.util;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.SectorEntityToken;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.lwjgl.util.vector.Vector2f;
import org.mirinor.dev.WHDevLogger;

/**
 * Manages relationships between fixed objects and their reference anchors.
 * Allows objects to be placed relative to entities at a specific offset.
 */
public class WHFixedRelativePositionManager {
    private static final Logger log = Global.getLogger(WHFixedRelativePositionManager.class);

    /**
     * Represents a relative placement between two entities.
     */
    private static class RelativeObject {
        /**
         * The offset is copied, so later changes to the caller's vector do not shift the
         * placement.
         */
        public final SectorEntityToken child;   // The object that is attached to a referenced position
        public final SectorEntityToken parent;  // The object being referenced
        public final Vector2f offset;          // Relative offset in X and Y from parent

        public RelativeObject(SectorEntityToken child, SectorEntityToken parent, Vector2f offset) {
            this.child = child;
            this.parent = parent;
            this.offset = new Vector2f(offset);
        }
    }

    /** List of all active relative placements currently being tracked. */
    private static final List<RelativeObject> relativeObjects = new ArrayList<>();

    /**
     * Clears all relative object placements.
     * Should be called whenever the sector or dataset is reset.
     */
    public static void clear() {
        relativeObjects.clear();
        WHDevLogger.info("[FixedRelative] Cleared all relative position entries.");
    }

    /**
     * Registers a relative placement between a child and a parent object.
     * Avoids adding duplicate entries and ignores invalid or zero-offset entries.
     *
     * @param child  The entity to be placed relative to the parent
     * @param parent The reference entity
     * @param offset The relative offset from the parent's location
     */
    public static void attachRelative(SectorEntityToken child, SectorEntityToken parent, Vector2f offset) {
        // The sync runs first, so entries from an earlier sector are cleared before the duplicate
        // check.
        if (WHFixedPositionMover.syncRegistrySector() == null) return;
        if (child == null || parent == null || offset == null) {
            WHDevLogger.warn("[FixedRelative] Tried to attach with nulls: child=" + child + ", parent=" + parent);
            return;
        }
        // A zero offset is never stored. Such a child is not tracked and will not follow its
        // parent.
        if (offset.lengthSquared() == 0f) {
            log.debug("[FixedRelative] Skipped attach: offset is zero.");
            return;
        }

        // Prevent duplicate entries by comparing child/parent/offset
        for (RelativeObject existing : relativeObjects) {
            // An entry counts as a duplicate only when child, parent and offset all match. The
            // same child with another parent or offset gets a second entry, and in updateAll the
            // later entry's position wins.
            if (existing.child == child && existing.parent == parent && existing.offset.equals(offset)) {
                log.debug("[FixedRelative] Duplicate attachment ignored for child=" + child.getId());
                return;
            }
        }

        relativeObjects.add(new RelativeObject(child, parent, offset));
        String childId = child.getId() != null ? child.getId() : "<no id>";
        String parentId = parent.getId() != null ? parent.getId() : "<no id>";
        String parentType = parent.getCustomEntityType() != null
                ? parent.getCustomEntityType()
                : parent.getClass().getSimpleName();
        WHDevLogger.info("[FixedRelative] Attached '" + childId + "' relative to '" + parentId
                + "' (" + parentType + ") with offset (" + offset.x + ", " + offset.y + ")");
    }

    /**
     * Updates the position of all child objects based on their current parent's location plus offset.
     * This should be called whenever parent objects may have moved or at the end of a placement session.
     */
    public static void updateAll() {
        WHFixedPositionMover.syncRegistrySector();
        if (relativeObjects.isEmpty()) {
            log.debug("[FixedRelative] No relative objects to update.");
            return;
        }

        // Child position is the parent's current location plus the offset. For example, a parent
        // at (1000, 200) with offset (-50, 30) gives (950, 230). Entries are processed in list
        // order, so a chained parent must be listed before its children, or they read its old
        // location.
        for (RelativeObject entry : relativeObjects) {
            if (entry.child != null && entry.parent != null) {
                Vector2f parentLoc = entry.parent.getLocation();
                // A child whose parent has no location keeps its current position.
                if (parentLoc == null) {
                    WHDevLogger.warn("[FixedRelative] Parent has no location set, skipping.");
                    continue;
                }
                float x = parentLoc.x + entry.offset.x;
                float y = parentLoc.y + entry.offset.y;
                entry.child.setLocation(x, y);

                String childId = entry.child.getId() != null ? entry.child.getId() : "<no id>";
                String parentId = entry.parent.getId() != null ? entry.parent.getId() : "<no id>";
                WHDevLogger.info("[FixedRelative] '" + childId + "' repositioned relative to '" + parentId + "' → new position: (" + x + ", " + y + ")");
            } else {
                WHDevLogger.warn("[FixedRelative] Skipped null entry (child or parent missing).");
            }
        }
    }

    /**
     * @return true if no relative objects are currently being tracked.
     */
    public static boolean isEmpty() {
        WHFixedPositionMover.syncRegistrySector();
        return relativeObjects.isEmpty();
    }

    /**
     * Logs every tracked relative placement in dev mode.
     */
    public static void logAllRelativeObjects(String phase) {
        // The sync runs even outside dev mode, so a sector change still clears the registries
        // here.
        WHFixedPositionMover.syncRegistrySector();
        if (!Global.getSettings().isDevMode()) return;
        for (RelativeObject entry : relativeObjects) {
            String childId = (entry.child != null && entry.child.getId() != null) ? entry.child.getId() : "<no id>";
            String parentId = (entry.parent != null && entry.parent.getId() != null) ? entry.parent.getId() : "<no id>";
            Vector2f parentLoc = entry.parent != null ? entry.parent.getLocation() : null;
            Vector2f childLoc = entry.child != null ? entry.child.getLocation() : null;
            WHDevLogger.info(String.format("[DEBUG][REL][%s] child='%s' parent='%s' offset=(%.1f, %.1f) parentLoc=%s childLoc=%s",
                    phase,
                    childId,
                    parentId,
                    entry.offset.x, entry.offset.y,
                    parentLoc != null ? "(" + parentLoc.x + "," + parentLoc.y + ")" : "null",
                    childLoc != null ? "(" + childLoc.x + "," + childLoc.y + ")" : "null"
            ));
        }
    }
}
