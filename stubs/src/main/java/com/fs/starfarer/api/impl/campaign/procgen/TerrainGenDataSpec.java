// Stand-in for the engine API: a terrain row of the procgen tables (rings and belts).
package com.fs.starfarer.api.impl.campaign.procgen;

import org.json.JSONObject;

public class TerrainGenDataSpec extends EntityGenDataSpec {
    public TerrainGenDataSpec(JSONObject row) {
        super(row);
    }
}
