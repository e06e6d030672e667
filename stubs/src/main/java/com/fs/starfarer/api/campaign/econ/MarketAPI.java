// Stand-in for the engine API: a market (colony or station) or the condition holder of a planet.
package com.fs.starfarer.api.campaign.econ;

import com.fs.starfarer.api.campaign.CommDirectoryAPI;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.MutableStat;
import com.fs.starfarer.api.combat.StatBonus;

import java.util.List;
import java.util.Set;

public interface MarketAPI {
    enum MarketInteractionMode {
        LOCAL, REMOTE
    }

    String getId();

    String getName();

    void setName(String name);

    int getSize();

    void setSize(int size);

    String getFactionId();

    void setFactionId(String factionId);

    FactionAPI getFaction();

    SectorEntityToken getPrimaryEntity();

    void setPrimaryEntity(SectorEntityToken entity);

    Set<SectorEntityToken> getConnectedEntities();

    StarSystemAPI getStarSystem();

    MemoryAPI getMemory();

    MemoryAPI getMemoryWithoutUpdate();

    boolean isHidden();

    boolean isInHyperspace();

    void setHidden(Boolean hidden);

    boolean isPlanetConditionMarketOnly();

    void setPlanetConditionMarketOnly(boolean value);

    void setEconGroup(String group);

    void setHasSpaceport(boolean value);

    void setUseStockpilesForShortages(boolean value);

    MutableStat getTariff();

    MutableStat getStability();

    PersonAPI getAdmin();

    void setAdmin(PersonAPI admin);

    void addPerson(PersonAPI person);

    List<PersonAPI> getPeopleCopy();

    CommDirectoryAPI getCommDirectory();

    String addCondition(String conditionId);

    MarketConditionAPI getCondition(String conditionId);

    MarketConditionAPI getFirstCondition(String conditionId);

    void removeCondition(String conditionId);

    boolean hasCondition(String conditionId);

    Industry getIndustry(String industryId);

    boolean hasIndustry(String industryId);

    void removeIndustry(String industryId, MarketInteractionMode mode, boolean forUpgrade);

    void addIndustry(String industryId);

    List<Industry> getIndustries();

    void addSubmarket(String submarketId);

    SubmarketAPI getSubmarket(String submarketId);

    boolean hasSubmarket(String submarketId);

    List<SubmarketAPI> getSubmarketsCopy();

    MutableMarketStatsAPI getStats();

    StatBonus getAccessibilityMod();

    MutableStat getHazard();

    void addImmigrationModifier(MarketImmigrationModifier modifier);

    void removeImmigrationModifier(MarketImmigrationModifier modifier);
}
