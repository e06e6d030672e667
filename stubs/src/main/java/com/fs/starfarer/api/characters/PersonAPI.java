// Stand-in for the engine API: a person (player, officer, contact, administrator).
package com.fs.starfarer.api.characters;

import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.PersonImportance;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;

public interface PersonAPI {
    String getId();

    void setId(String id);

    FullName getName();

    void setName(FullName name);

    String getNameString();

    FullName.Gender getGender();

    void setGender(FullName.Gender gender);

    String getPortraitSprite();

    void setPortraitSprite(String sprite);

    FactionAPI getFaction();

    void setFaction(String factionId);

    void setRankId(String rankId);

    String getPostId();

    void setPostId(String postId);

    void setImportance(PersonImportance importance);

    void setVoice(String voice);

    PersonalityAPI getPersonalityAPI();

    void setPersonality(String personality);

    boolean isPlayer();

    boolean isAICore();

    String getAICoreId();

    void setAICoreId(String id);

    MutableCharacterStatsAPI getStats();

    MemoryAPI getMemory();

    MemoryAPI getMemoryWithoutUpdate();

    MarketAPI getMarket();
}
