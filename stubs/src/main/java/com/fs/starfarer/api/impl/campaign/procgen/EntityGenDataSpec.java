// Stand-in for the engine API: a row of the procgen tables: what may orbit where, and how often.
package com.fs.starfarer.api.impl.campaign.procgen;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class EntityGenDataSpec {
    private final String id;
    private final String category;
    private final float frequency;
    private final float habOffsetMin;
    private final float habOffsetMax;
    private final float[] ageOffsets = new float[3];
    private final JSONObject multipliers;
    private final Set<String> tags = new HashSet<>();

    public EntityGenDataSpec(JSONObject row) {
        id = row.getString("id");
        category = row.getString("category");
        frequency = (float) row.optDouble("frequency", 1);
        JSONArray offset = row.getJSONArray("habOffset");
        habOffsetMin = (float) offset.getDouble(0);
        habOffsetMax = (float) offset.getDouble(1);
        JSONArray ages = row.optJSONArray("ageOffset");
        for (int i = 0; ages != null && i < 3; i++) ageOffsets[i] = (float) ages.getDouble(i);
        multipliers = row.optJSONObject("multipliers", new JSONObject());
        for (Object tag : row.optJSONArray("tags", new JSONArray())) tags.add(tag.toString());
    }

    public String getId() {
        return id;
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

    public boolean hasTag(String tag) {
        return tags.contains(tag);
    }

    public float getHabOffsetMin() {
        return habOffsetMin;
    }

    public float getHabOffsetMax() {
        return habOffsetMax;
    }

    public float getHabOffsetYOUNG() {
        return ageOffsets[0];
    }

    public float getHabOffsetAVERAGE() {
        return ageOffsets[1];
    }

    public float getHabOffsetOLD() {
        return ageOffsets[2];
    }
}
