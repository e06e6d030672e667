/*
 * Supplies text by id from two CSV tables merged across mods by the game settings, each loaded
 * lazily into a map on first use. get returns mission text with literal "\n" turned into newlines;
 * for an unknown id it returns a visible "!!id!!" marker and warns once per id. f passes the
 * result of get through String.format. getLuna reads the second table and falls back to the
 * caller's value for a missing or blank entry. reload drops both maps and the warned set but
 * eagerly reloads only the mission text.
 */
package org.mirinor.util;

import com.fs.starfarer.api.Global;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mirinor.dev.WHDevLogger;

/**
 * Loads mission and UI strings from CSV files.
 */
public final class WHText {
    private static final String MOD_ID = "MiriNor";
    private static final String MISSION_TEXT_PATH = "data/strings/wh_mission_text.csv";
    private static final String LUNA_TEXT_PATH = "data/strings/wh_luna_text.csv";
    private static Map<String, String> missionText;
    private static Map<String, String> lunaText;
    /**
     * Ids already warned about; reload clears it, so the warnings can repeat after a reload.
     */
    private static final Set<String> missingLogged = new HashSet<>();

    private WHText() {}

    public static String get(String id) {
        ensureMissionTextLoaded();
        String value = missionText.get(id);
        if (value == null) {
            if (!missingLogged.contains(id)) {
                missingLogged.add(id);
                WHDevLogger.warn(WHText.class, "Missing mission text id: " + id);
            }
            return "!!" + id + "!!";
        }
        return value.replace("\\n", "\n");
    }

    public static String getLuna(String id, String fallback) {
        if (lunaText == null) {
            // The second table is requested under the mod id with "Content" appended.
            lunaText = loadText(LUNA_TEXT_PATH, MOD_ID + "Content");
        }
        String value = lunaText.getOrDefault(id, "").trim();
        return value.isEmpty() ? fallback : value.replace("\\n", "\n");
    }

    public static String f(String id, Object... args) {
        String raw = get(id);
        try {
            // Locale.ROOT keeps number formatting independent of the user's locale; a bad pattern
            // or argument mismatch returns the unformatted text.
            return String.format(Locale.ROOT, raw, args);
        } catch (Throwable t) {
            WHDevLogger.warn(WHText.class, "Failed to format mission text id: " + id + " - " + t.getMessage());
            return raw;
        }
    }

    public static void reload() {
        missionText = null;
        lunaText = null;
        missingLogged.clear();
        ensureMissionTextLoaded();
    }

    private static void ensureMissionTextLoaded() {
        if (missionText == null) {
            missionText = loadText(MISSION_TEXT_PATH, MOD_ID);
        }
    }

    private static Map<String, String> loadText(String path, String modId) {
        Map<String, String> entries = new HashMap<>();
        try {
            JSONArray rows = Global.getSettings().getMergedSpreadsheetDataForMod("id", path, modId);
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                // Rows with a blank id are skipped, and a later row with a duplicate id overwrites
                // the earlier one.
                String id = row.optString("id", "").trim();
                if (id.length() > 0) {
                    String text = row.optString("text", "");
                    entries.put(id, text);
                }
            }
            WHDevLogger.info(WHText.class, "Loaded " + entries.size() + " text entries from " + path);
        } catch (Throwable t) {
            WHDevLogger.error(WHText.class, "Failed to load text from " + path, t);
        }
        return entries;
    }
}
