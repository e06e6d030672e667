// Stand-in engine: a person, with level, skills and memory.
package standin;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.PersonImportance;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.FullName;
import com.fs.starfarer.api.characters.MutableCharacterStatsAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.characters.PersonalityAPI;
import com.fs.starfarer.api.characters.SkillSpecAPI;
import com.fs.starfarer.api.util.DynamicStatsAPI;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PersonImpl implements PersonAPI {
    private String id;
    private FullName name = new FullName("", "", FullName.Gender.ANY);
    private String portraitSprite;
    private String factionId = "neutral";
    private String rankId;
    private String postId;
    private PersonImportance importance = PersonImportance.MEDIUM;
    private String voice;
    private String personality = "steady";
    private String aiCoreId;
    private boolean player;
    private MarketAPI market;
    private final Stats stats = new Stats();
    private final MemoryImpl memory = new MemoryImpl();

    public PersonImpl(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public FullName getName() {
        return name;
    }

    @Override
    public void setName(FullName name) {
        this.name = name;
    }

    @Override
    public String getNameString() {
        return name.getFullName();
    }

    @Override
    public FullName.Gender getGender() {
        return name.getGender();
    }

    @Override
    public void setGender(FullName.Gender gender) {
        name.setGender(gender);
    }

    @Override
    public String getPortraitSprite() {
        return portraitSprite;
    }

    @Override
    public void setPortraitSprite(String sprite) {
        portraitSprite = sprite;
    }

    @Override
    public FactionAPI getFaction() {
        return Global.getSector().getFaction(factionId);
    }

    @Override
    public void setFaction(String factionId) {
        this.factionId = factionId;
    }

    @Override
    public void setRankId(String rankId) {
        this.rankId = rankId;
    }

    @Override
    public String getPostId() {
        return postId;
    }

    @Override
    public void setPostId(String postId) {
        this.postId = postId;
    }

    @Override
    public void setImportance(PersonImportance importance) {
        this.importance = importance;
    }

    @Override
    public void setVoice(String voice) {
        this.voice = voice;
    }

    @Override
    public PersonalityAPI getPersonalityAPI() {
        return () -> personality;
    }

    @Override
    public void setPersonality(String personality) {
        this.personality = personality;
    }

    @Override
    public boolean isPlayer() {
        return player;
    }

    public void setPlayer(boolean player) {
        this.player = player;
    }

    @Override
    public boolean isAICore() {
        return aiCoreId != null;
    }

    @Override
    public String getAICoreId() {
        return aiCoreId;
    }

    @Override
    public void setAICoreId(String id) {
        aiCoreId = id;
    }

    @Override
    public MutableCharacterStatsAPI getStats() {
        return stats;
    }

    @Override
    public MemoryAPI getMemory() {
        return memory;
    }

    @Override
    public MemoryAPI getMemoryWithoutUpdate() {
        return memory;
    }

    /** The market that holds the person, as its administrator or one of its people. */
    @Override
    public MarketAPI getMarket() {
        return market;
    }

    public void setMarket(MarketAPI market) {
        this.market = market;
    }

    @Override
    public String toString() {
        return name.getFullName();
    }

    /** Level, skill levels and dynamic stats of a person. */
    public static class Stats implements MutableCharacterStatsAPI {
        private int level = 1;
        private final Map<String, Float> skills = new LinkedHashMap<>();
        private final DynamicStats dynamic = new DynamicStats();

        @Override
        public int getLevel() {
            return level;
        }

        @Override
        public void setLevel(int level) {
            this.level = level;
        }

        @Override
        public List<SkillLevelAPI> getSkillsCopy() {
            List<SkillLevelAPI> out = new ArrayList<>();
            for (Map.Entry<String, Float> skill : skills.entrySet()) {
                SkillSpecAPI spec = skill::getKey;
                float value = skill.getValue();
                out.add(new SkillLevelAPI() {
                    @Override
                    public SkillSpecAPI getSkill() {
                        return spec;
                    }

                    @Override
                    public float getLevel() {
                        return value;
                    }
                });
            }
            return out;
        }

        @Override
        public void setSkillLevel(String skillId, float level) {
            if (level <= 0f) skills.remove(skillId);
            else skills.put(skillId, level);
        }

        @Override
        public DynamicStatsAPI getDynamic() {
            return dynamic;
        }
    }
}
