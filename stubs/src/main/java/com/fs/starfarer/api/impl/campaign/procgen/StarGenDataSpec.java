// Stand-in for the engine API: a star type of the procgen tables: how often, how big, how many orbits.
package com.fs.starfarer.api.impl.campaign.procgen;

import org.json.JSONArray;
import org.json.JSONObject;

public class StarGenDataSpec {
    private final String id;
    private final JSONArray frequency;
    private final float minRadius;
    private final float maxRadius;
    private final float probOrbits;
    private final float minOrbits;
    private final float maxOrbits;
    private final float habZoneStart;

    public StarGenDataSpec(JSONObject row) {
        id = row.getString("id");
        frequency = row.getJSONArray("frequency");
        JSONArray radius = row.getJSONArray("radius");
        minRadius = (float) radius.getDouble(0);
        maxRadius = (float) radius.getDouble(1);
        probOrbits = (float) row.getDouble("probOrbits");
        JSONArray orbits = row.getJSONArray("orbits");
        minOrbits = (float) orbits.getDouble(0);
        maxOrbits = (float) orbits.getDouble(1);
        habZoneStart = (float) row.getDouble("habZoneStart");
    }

    public String getId() {
        return id;
    }

    /** How often the star forms in a constellation of the age (YOUNG, AVERAGE, OLD). */
    public float getFrequency(StarAge age) {
        return (float) frequency.getDouble(Math.min(age.ordinal(), 2));
    }

    public float getMinRadius() {
        return minRadius;
    }

    public float getMaxRadius() {
        return maxRadius;
    }

    public float getProbOrbits() {
        return probOrbits;
    }

    public float getMinOrbits() {
        return minOrbits;
    }

    public float getMaxOrbits() {
        return maxOrbits;
    }

    public float getHabZoneStart() {
        return habZoneStart;
    }
}
