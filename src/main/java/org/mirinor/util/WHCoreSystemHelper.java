/*
 * Decides whether a star system counts as core, by its id or by its tags. isCoreSystem checks the
 * fixed id set, then ids registered at runtime, then three theme_core tags, then TAG_WH_CORE,
 * which markAsCore adds.
 */
package org.mirinor.util;

import com.fs.starfarer.api.campaign.StarSystemAPI;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class WHCoreSystemHelper {

    /**
     * The lookup is a case-sensitive exact match against getId(), so ids must appear here exactly
     * as the API returns them.
     */
    private static final Set<String> VANILLA_CORE_IDS = new HashSet<>(Arrays.asList(
            "askonia","al gebbar","arcadia","aztlan","canaan","corvus","duzahk","eos exodus",
            "galatia","hybrasil","isirah","kumari kandam","magec","mayasura","naraka",
            "penelope's star","samarra","thule","tia","tyle","valhalla","westernesse","yma","zagan"
    ));
    /**
     * A mutable static set shared by every caller. Entries stay until unregistered; null ids are
     * ignored.
     */
    private static final Set<String> EXTRA_CORE_IDS = new HashSet<>();
    public  static final String TAG_WH_CORE = "wh_core_like";

    private WHCoreSystemHelper() {}

    public static void registerCoreSystemId(String id) {
        if (id != null) EXTRA_CORE_IDS.add(id);
    }

    public static void unregisterCoreSystemId(String id) {
        if (id != null) EXTRA_CORE_IDS.remove(id);
    }

    public static void markAsCore(StarSystemAPI sys) {
        if (sys != null) sys.addTag(TAG_WH_CORE);
    }

    /**
     * If any id or tag lookup throws, the result is false instead of the exception.
     */
    public static boolean isCoreSystem(StarSystemAPI sys) {
        if (sys == null) return false;
        String id = safeId(sys);
        try {
            if (id != null && VANILLA_CORE_IDS.contains(id)) return true;
            if (id != null && EXTRA_CORE_IDS.contains(id)) return true;
            if (sys.hasTag("theme_core")
                    || sys.hasTag("theme_core_populated")
                    || sys.hasTag("theme_core_unpopulated")) return true;
            if (sys.hasTag(TAG_WH_CORE)) return true;
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * A throwing getId counts as no id, which skips both id sets.
     */
    private static String safeId(StarSystemAPI s) {
        try { return s.getId(); } catch (Throwable t) { return null; }
    }
}
