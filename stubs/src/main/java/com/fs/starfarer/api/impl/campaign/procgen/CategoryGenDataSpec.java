// Stand-in for the engine API: a category of the procgen tables and how often an orbit rolls it.
package com.fs.starfarer.api.impl.campaign.procgen;

import org.json.JSONObject;

public class CategoryGenDataSpec {
    private final String category;
    private final float frequency;
    private final JSONObject multipliers;

    public CategoryGenDataSpec(JSONObject row) {
        category = row.getString("category");
        frequency = (float) row.optDouble("frequency", 1);
        multipliers = row.optJSONObject("multipliers", new JSONObject());
    }

    public String getCategory() {
        return category;
    }

    public float getFrequency() {
        return frequency;
    }

    /** The weight factor for an age, star type, category or context name; 1 when the row names none. */
    public float getMultiplier(String key) {
        return (float) multipliers.optDouble(key, 1);
    }
}
