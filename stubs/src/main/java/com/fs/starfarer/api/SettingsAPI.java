// Stand-in for the engine's settings and mod-data access.
package com.fs.starfarer.api;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;

public interface SettingsAPI {
    ModManagerAPI getModManager();

    boolean isDevMode();

    JSONArray getMergedSpreadsheetDataForMod(String idColumn, String path, String masterMod)
            throws IOException, JSONException;

    float getFloat(String key);

    int getInt(String key);

    void setFloat(String key, Float value);
}
