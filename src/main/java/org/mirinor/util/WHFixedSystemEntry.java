package org.mirinor.util;

/**
 * Represents a configuration entry for a fixed system or constellation marker.
 * Each entry defines a named system or constellation and its spatial coordinates.
 */
public class WHFixedSystemEntry {
    private final String id;   // System or constellation name
    private final float x;     // X coordinate in the sector map
    private final float y;     // Y coordinate in the sector map
    private final Type type;  // Kind of entry

    /**
     * Defines whether this entry represents a system, constellation, or a rule to register.
     */
    public enum Type {
        /**
         * The REGISTER types carry no coordinates, and toString leaves them out.
         */
        SYSTEM,
        CONSTELLATION,
        CONSTELLATION_REGISTER,
        CONSTELLATION_REGISTER_BY_TAG,
    }

    /**
     * Creates a fixed entry with coordinates.
     */
    public WHFixedSystemEntry(String id, float x, float y, Type type) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.type = type;
    }

    /**
     * Creates a fixed entry without coordinates.
     * (Coordinates are defaulted to zero and ignored for REGISTER types.)
     */
    public WHFixedSystemEntry(String id, Type type) {
        // Coordinates are set to zero.
        this(id, 0f, 0f, type);
    }

    // --- Getters ---

    public String getId() {
        return id;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public Type getType() {
        return type;
    }

    /**
     * String representation for logging/debugging.
     */
    @Override
    public String toString() {
        // A switch expression over the enum must be exhaustive, so adding a Type constant fails to
        // compile until a case is added here.
        return switch (type) {
            case SYSTEM, CONSTELLATION -> String.format("WHFixedSystemEntry{id='%s', x=%.1f, y=%.1f, type=%s}",
                    id, x, y, type);
            case CONSTELLATION_REGISTER,
                 CONSTELLATION_REGISTER_BY_TAG ->
                    String.format("WHFixedSystemEntry{id='%s', type=%s}", id, type);
        };
    }
}
