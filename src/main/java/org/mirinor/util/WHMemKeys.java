/*
 * Holds string key constants grouped by area in nested classes that cannot be instantiated. Only
 * Discovery defines keys: memory flags for entities and systems, entity tags, and persistent data
 * keys for discovered anchors and systems.
 */
package org.mirinor.util;

public final class WHMemKeys {
    private WHMemKeys() {}

    public static final class Settings {
        private Settings() {}
    }

    public static final class Slipstream {
        private Slipstream() {}

    }

    public static final class Discovery {
        private Discovery() {}
        public static final String MEM_ENTITY_DISCOVERED = "$wh_discovered";
        public static final String MEM_SYSTEM_DISCOVERED =  "$wh_sys_discovered";
        public static final String TAG_ENTITY_DISCOVERED = "wh_discovered_by_mirinor";
        public static final String TAG_ENTITY_HIDDEN = "wh_hidden_by_mirinor";
        public static final String PD_DISCOVERED_ANCHORS = "wh_disc_discoveredAnchors";
        public static final String PD_DISCOVERED_SYSTEMS = "wh_disc_discoveredSystems";
    }
}
