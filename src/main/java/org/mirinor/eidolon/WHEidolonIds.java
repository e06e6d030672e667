package org.mirinor.eidolon;

/**
 * Central ID registry for the Eidolon mod.
 *
 * Goal:
 * - One place to change names / memory keys / tags.
 */
public final class WHEidolonIds {

    // Faction
    public static final String FACTION_ID = "eidolon";

    // Tags / flags
    static final String AURA_VARIANT_TAG = "wh_eidolonAura";
    /**
     * Read with getBoolean on the fleet's memory. Package-private, so only this package uses it.
     */
    static final String AURA_FLAG = "$wh_eidolonAura";                      // memory marker on fleet

    // Reputation gating / controls
    public static final String MEM_REP_LOCK  = "$wh_eidolon_rep_lock";
    public static final String MEM_REP_ALLOW = "$wh_eidolon_rep_allow";

    // Mirror cooldown
    public static final String MEM_MIRROR_COOLDOWN = "$wh_eidolon_mirror_cd";

    // Optional tags for special systems / stars
    public static final String TAG_VOID_STAR  = "wh_void_star";
    public static final String TAG_PULSE_STAR = "wh_pulse_star";

    /**
     * Holds constants only and is never instantiated.
     */
    private WHEidolonIds() {}
}
