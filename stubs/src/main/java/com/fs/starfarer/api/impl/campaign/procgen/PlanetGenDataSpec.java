// Stand-in for the engine API: a planet type of the procgen tables, with its size, colours and moons.
package com.fs.starfarer.api.impl.campaign.procgen;

import java.awt.Color;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads a planet type's radius range, moon chance and moon-count range from a table row; its
 * colour range is fixed, not read.
 */
public class PlanetGenDataSpec extends EntityGenDataSpec {
    private final float minRadius;
    private final float maxRadius;
    private final float probOrbits;
    private final float minOrbits;
    private final float maxOrbits;
    private final Color minColor;
    private final Color maxColor;

    public PlanetGenDataSpec(JSONObject row) {
        super(row);
        JSONArray radius = row.getJSONArray("radius");
        minRadius = (float) radius.getDouble(0);
        maxRadius = (float) radius.getDouble(1);
        probOrbits = (float) row.optDouble("probOrbits", 0.25);
        JSONArray orbits = row.getJSONArray("orbits");
        minOrbits = (float) orbits.getDouble(0);
        maxOrbits = (float) orbits.getDouble(1);
        minColor = new Color(170, 170, 170);
        maxColor = Color.WHITE;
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

    public Color getMinColor() {
        return minColor;
    }

    public Color getMaxColor() {
        return maxColor;
    }
}
