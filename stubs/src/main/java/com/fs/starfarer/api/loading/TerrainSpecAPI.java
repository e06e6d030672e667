// Stand-in for the engine API: a terrain type from data/campaign/terrain.json.
package com.fs.starfarer.api.loading;

import org.json.JSONObject;

public interface TerrainSpecAPI {
    String getId();

    String getPluginClass();

    String getName();

    JSONObject getCustom();
}
