// Stand-in for the engine API: a person's level, skills and dynamic stats.
package com.fs.starfarer.api.characters;

import com.fs.starfarer.api.util.DynamicStatsAPI;

import java.util.List;

public interface MutableCharacterStatsAPI {
    interface SkillLevelAPI {
        SkillSpecAPI getSkill();

        float getLevel();
    }

    int getLevel();

    void setLevel(int level);

    List<SkillLevelAPI> getSkillsCopy();

    void setSkillLevel(String skillId, float level);

    DynamicStatsAPI getDynamic();
}
