// Stand-in for the engine API: the choices of new-game creation and scripts to run once the game starts.
package com.fs.starfarer.api.characters;

import com.fs.starfarer.api.Script;
import com.fs.starfarer.api.impl.campaign.procgen.StarAge;

import java.util.ArrayList;
import java.util.List;

public class CharacterCreationData {
    private final List<Script> scripts = new ArrayList<>();
    private final List<String> startingVariants = new ArrayList<>();
    private String sectorSize = "normal";
    private StarAge sectorAge = StarAge.ANY;
    private long seed;

    public void addScript(Script script) {
        scripts.add(script);
    }

    public List<Script> getScripts() {
        return scripts;
    }

    public List<String> getStartingVariants() {
        return startingVariants;
    }

    public String getSectorSize() {
        return sectorSize;
    }

    public StarAge getSectorAge() {
        return sectorAge;
    }

    public long getSeed() {
        return seed;
    }

    public void setSeed(long seed) {
        this.seed = seed;
    }
}
