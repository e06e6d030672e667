// Stand-in for the engine API: a skill.
package com.fs.starfarer.api.characters;

public interface SkillSpecAPI {
    String getId();
}
