// Stand-in for the engine API: a faction and its relationships.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.FullName;
import com.fs.starfarer.api.characters.PersonAPI;

public interface FactionAPI {
    String getId();

    String getDisplayName();

    float getRelationship(String factionId);

    void setRelationship(String factionId, float relationship);

    void adjustRelationship(String factionId, float delta);

    float getTariffFraction();

    MemoryAPI getMemory();

    MemoryAPI getMemoryWithoutUpdate();

    PersonAPI createRandomPerson();

    PersonAPI createRandomPerson(FullName.Gender gender);

    String getCrest();

    boolean knowsIndustry(String industryId);

    void addKnownIndustry(String industryId);
}
