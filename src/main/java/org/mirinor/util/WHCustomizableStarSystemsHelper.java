/*
 * Matches each system definition in the customizablestarsystems mod's merged JSON to a star system
 * in the current sector. For each match it passes the system's hyperspace position to
 * WHFixedSystemUtil.centerAndRegister. registerCssSystems walks the config keys and takes the
 * first star entity's name as the expected name. It tries registerByIdOrName first and uses
 * registerByCoordinates only when the definition gives no star name. Unmatched entries are logged,
 * while a JSON or IO failure ends the whole loop with a single error log.
 */
package org.mirinor.util;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.ModManagerAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;

import java.io.IOException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.lwjgl.util.vector.Vector2f;
import org.tranquility.customizablestarsystems.CSSUtil;
import org.mirinor.dev.WHDevLogger;

public class WHCustomizableStarSystemsHelper {

    public static void registerCssSystems() {
        ModManagerAPI modManager = Global.getSettings().getModManager();

        // With the mod disabled, nothing is read and nothing is registered.
        if (!modManager.isModEnabled("customizablestarsystems")) {
            WHDevLogger.info(WHCustomizableStarSystemsHelper.class, "[MiriNor] CSS mod not active, skipping registration of CSS systems");
            return;
        }

        try {
            JSONObject systems = CSSUtil.getMergedSystemJSON();
            SectorAPI sector = Global.getSector();
            int count = 0;

            Iterator<String> keys = systems.keys();
            while (keys.hasNext()) {
                String configId = keys.next();
                // getJSONObject throws when a value is not an object, which aborts all entries
                // that remain, not just this one.
                JSONObject definition = systems.getJSONObject(configId);

                String expectedName = getExpectedName(definition);

                boolean matched = registerByIdOrName(sector, configId, expectedName);

                // The coordinate fallback runs only when the definition names no star; a named but
                // unmatched system is reported as unmatched.
                if (!matched && expectedName == null) {
                    matched = registerByCoordinates(sector, definition);
                }

                if (matched) count++;
                if (!matched) {
                    WHDevLogger.warn(WHCustomizableStarSystemsHelper.class, "[MiriNor] Could not match CSS system: configId='" + configId + "' expectedName='" + expectedName + "'");
                }
            }

            WHDevLogger.info(WHCustomizableStarSystemsHelper.class, "[MiriNor] Registered " + count + " CSS systems for WH processing");

        } catch (JSONException | IOException e) {
            WHDevLogger.error(WHCustomizableStarSystemsHelper.class, "Failed to register CustomizableStarSystems systems", e);
        }
    }

    /**
     * Uses the first entity whose "entity" is "star" and which has a "name". A blank name becomes
     * null through safeTrim, and the search still stops there.
     */
    private static String getExpectedName(JSONObject definition) {
        String expectedName = null;
        JSONArray entities = definition.optJSONArray("entities");
        if (entities != null) {
            for (int i = 0; i < entities.length(); i++) {
                JSONObject ent = entities.optJSONObject(i);
                if ("star".equals(ent.optString("entity")) && ent.has("name")) {
                    expectedName = safeTrim(ent.optString("name", null));
                    break;
                }
            }
        }
        return expectedName;
    }

    /**
     * Registers at most one system per config entry and returns true after the first registration.
     * In dev mode every comparison is logged.
     */
    private static boolean registerByIdOrName(SectorAPI sector, String configId, String expectedName) {
        boolean devMode = Global.getSettings().isDevMode();

        // An id or exact name match wins over a prefix-word match; within each, the first system in
        // iteration order wins. A match with no usable location is skipped, and the search continues.
        StarSystemAPI prefixCandidate = null;
        for (StarSystemAPI sys : sector.getStarSystems()) {
            if (sys == null) continue;

            String actualName = safeTrim(sys.getName());
            String actualId   = sys.getId();

            if (devMode) {
                WHDevLogger.info(WHCustomizableStarSystemsHelper.class, "Checking system: id='" + actualId + "' name='" + actualName + "' vs configId='" + configId + "' expectedName='" + expectedName + "'");
            }

            boolean idMatch   = equalsIgnoreCase(configId, actualId);
            boolean nameExact = expectedName != null && equalsIgnoreCase(actualName, expectedName);
            // A prefix-word match needs the expected name followed by a non-letter or the end of
            // the text: "Tia" matches "Tia Prime" but not "Tiamat".
            boolean namePrefixWord = expectedName != null && startsWithWholeWordIgnoreCase(actualName, expectedName);

            if (!idMatch && !nameExact && namePrefixWord) {
                // A prefix-word match is held back until no id or exact name match is found.
                if (prefixCandidate == null && getSafeHyperspaceLocation(sys) != null) prefixCandidate = sys;
                continue;
            }

            if (idMatch || nameExact) {
                Vector2f loc = getSafeHyperspaceLocation(sys);
                if (loc == null) {
                    WHDevLogger.warn(WHCustomizableStarSystemsHelper.class, "[MiriNor] Matched CSS system has no usable hyperspace location: id='" + sys.getId() + "' name='" + actualName + "' - skipping.");
                    continue;
                }

                WHFixedSystemUtil.centerAndRegister(sys.getId(), loc.x, loc.y);

                // The label reports the strongest criterion that held: id, then exact name.
                String reason = idMatch ? "id" : "nameExact";
                WHDevLogger.info(WHCustomizableStarSystemsHelper.class, "[MiriNor] Registered CSS system match (" + reason + "): id='" + sys.getId() + "' name='" + actualName + "' at (" + loc.x + ", " + loc.y + ")");
                return true;
            }
        }
        if (prefixCandidate != null) {
            Vector2f loc = getSafeHyperspaceLocation(prefixCandidate);
            WHFixedSystemUtil.centerAndRegister(prefixCandidate.getId(), loc.x, loc.y);
            WHDevLogger.info(WHCustomizableStarSystemsHelper.class, "[MiriNor] Registered CSS system match (namePrefixWord): id='" + prefixCandidate.getId() + "' name='" + safeTrim(prefixCandidate.getName()) + "' at (" + loc.x + ", " + loc.y + ")");
            return true;
        }
        return false;
    }

    /**
     * Needs a "setLocation" array of exactly two values. The first system lying within 10 units of
     * it on both axes wins; non-numeric entries read as NaN, which makes every comparison false.
     */
    private static boolean registerByCoordinates(SectorAPI sector, JSONObject definition) {
        if (!definition.has("setLocation")) return false;

        JSONArray coords = definition.optJSONArray("setLocation");
        if (coords == null || coords.length() != 2) return false;

        float cx = (float) coords.optDouble(0);
        float cy = (float) coords.optDouble(1);

        for (StarSystemAPI sys : sector.getStarSystems()) {
            if (sys == null) continue;
            Vector2f pos = getSafeHyperspaceLocation(sys);
            if (pos == null) continue;

            if (Math.abs(pos.x - cx) < 10f && Math.abs(pos.y - cy) < 10f) {
                WHFixedSystemUtil.centerAndRegister(sys.getId(), pos.x, pos.y);
                WHDevLogger.warn(WHCustomizableStarSystemsHelper.class, "[Fallback] Registered by position match: id='" + sys.getId() + "' at (" + pos.x + ", " + pos.y + ")");
                return true;
            }
        }
        return false;
    }

    /**
     * Prefers the hyperspace anchor's location and falls back to the system's own location, which
     * can still be null.
     */
    private static Vector2f getSafeHyperspaceLocation(StarSystemAPI sys) {
        if (sys == null) return null;

        SectorEntityToken anchor = sys.getHyperspaceAnchor();
        return (anchor != null && anchor.getLocation() != null) ? anchor.getLocation() : sys.getLocation();
    }

    /**
     * Blank strings become null, so blank names behave exactly like missing ones in every
     * comparison.
     */
    private static String safeTrim(String s) {
        if (s == null) return null;
        String t = s.trim();
        return t.isEmpty() ? null : t;
    }

    /**
     * Null never equals anything, not even another null.
     */
    private static boolean equalsIgnoreCase(String a, String b) {
        return a != null && b != null && a.equalsIgnoreCase(b);
    }

    /**
     * Case-insensitive. A digit or punctuation mark after the prefix counts as a word boundary:
     * "Tia" matches "Tia2" and "Tia-B", but not "Tian".
     */
    private static boolean startsWithWholeWordIgnoreCase(String text, String prefix) {
        if (text == null || prefix == null) return false;

        int n = prefix.length();
        if (text.length() < n) return false;

        if (!text.regionMatches(true, 0, prefix, 0, n)) return false;

        if (text.length() == n) return true;

        char next = text.charAt(n);
        return !Character.isLetter(next);
    }
}
