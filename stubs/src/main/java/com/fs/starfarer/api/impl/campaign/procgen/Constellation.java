// Stand-in for the engine API: a named group of star systems.
package com.fs.starfarer.api.impl.campaign.procgen;

import com.fs.starfarer.api.campaign.StarSystemAPI;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.util.vector.Vector2f;

public class Constellation {
    private final List<StarSystemAPI> systems = new ArrayList<>();
    private final StarAge age;
    private final Vector2f location = new Vector2f();
    private String name;

    public Constellation(String name, StarAge age) {
        this.name = name;
        this.age = age;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public StarAge getAge() {
        return age;
    }

    /** Where in hyperspace the constellation was placed. */
    public Vector2f getLocation() {
        return location;
    }

    public List<StarSystemAPI> getSystems() {
        return systems;
    }
}
