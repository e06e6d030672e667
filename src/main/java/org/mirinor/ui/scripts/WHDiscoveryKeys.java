package org.mirinor.ui.scripts;

/**
 * Single source of truth for discovery-related keys/tags used across the mod.
 * Keep these centralized to avoid typos and drift between scripts.
 */
public final class WHDiscoveryKeys {
    /**
     * Holds only constants, so it cannot be instantiated.
     */
    private WHDiscoveryKeys() {}

    // Persistent data keys — namespaced to avoid collisions with other mods.
    public static final String PD_DISCOVERED_ANCHORS = "wh_disc_discoveredAnchors";
    /**
     * These strings key data stored in saves. Renaming one leaves earlier saves' discovery lists
     * unread.
     */
    public static final String PD_DISCOVERED_SYSTEMS = "wh_disc_discoveredSystems";

    // Entity discovery keys
    public static final String MEM_DISCOVERED = "$wh_discovered";
    /**
     * Tags and persistent keys have no "$" prefix, while memory keys do.
     */
    public static final String TAG_WH_DISCOVERED = "wh_discovered_by_mirinor";
    public static final String TAG_WH_HIDDEN = "wh_hidden_by_mirinor";

    // System discovery keys
    public static final String MEM_SYS_DISCOVERED = "$wh_sys_discovered";
}
