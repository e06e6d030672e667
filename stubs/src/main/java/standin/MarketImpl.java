// Stand-in engine: a market with its conditions, industries, submarkets, people and comm directory.
package standin;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.CommDirectoryAPI;
import com.fs.starfarer.api.campaign.CommDirectoryEntryAPI;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.econ.Industry;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.econ.MarketConditionAPI;
import com.fs.starfarer.api.campaign.econ.SubmarketAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.MutableStat;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class MarketImpl implements MarketAPI {
    private final String id;
    private String name;
    private int size;
    private String factionId = "neutral";
    private SectorEntityToken primaryEntity;
    private final Set<SectorEntityToken> connectedEntities = new LinkedHashSet<>();
    private final MemoryImpl memory = new MemoryImpl();
    private boolean hidden;
    private boolean planetConditionMarketOnly;
    private String econGroup;
    private boolean hasSpaceport;
    private boolean useStockpilesForShortages;
    private final MutableStat tariff = new MutableStat(0f);
    private final MutableStat stability = new MutableStat(5f);
    private PersonAPI admin;
    private final List<PersonAPI> people = new ArrayList<>();
    private final Directory directory = new Directory();
    private final List<Condition> conditions = new ArrayList<>();
    private final List<Industry> industries = new ArrayList<>();
    private final List<Submarket> submarkets = new ArrayList<>();

    public MarketImpl(String id, String name, int size) {
        this.id = id;
        this.name = name;
        this.size = size;
        memory.set("$id", id);
    }

    private static final class Condition implements MarketConditionAPI {
        private final String id;
        private boolean surveyed;

        Condition(String id) {
            this.id = id;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public void setSurveyed(boolean surveyed) {
            this.surveyed = surveyed;
        }
    }

    private record Submarket(String getSpecId, CargoAPI getCargo) implements SubmarketAPI {
    }

    private record Entry(EntryType getType, Object getEntryData) implements CommDirectoryEntryAPI {
    }

    private static final class Directory implements CommDirectoryAPI {
        private final List<CommDirectoryEntryAPI> entries = new ArrayList<>();

        @Override
        public List<CommDirectoryEntryAPI> getEntriesCopy() {
            return new ArrayList<>(entries);
        }

        @Override
        public CommDirectoryEntryAPI getEntryForPerson(String personId) {
            for (CommDirectoryEntryAPI entry : entries) {
                if (entry.getEntryData() instanceof PersonAPI person && person.getId().equals(personId)) return entry;
            }
            return null;
        }

        @Override
        public void addPerson(PersonAPI person) {
            addPerson(person, entries.size());
        }

        @Override
        public void addPerson(PersonAPI person, int index) {
            entries.add(Math.max(0, Math.min(index, entries.size())),
                    new Entry(CommDirectoryEntryAPI.EntryType.PERSON, person));
        }
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int getSize() {
        return size;
    }

    @Override
    public void setSize(int size) {
        this.size = size;
    }

    @Override
    public String getFactionId() {
        return factionId;
    }

    @Override
    public void setFactionId(String factionId) {
        this.factionId = factionId;
    }

    @Override
    public FactionAPI getFaction() {
        return Global.getSector().getFaction(factionId);
    }

    @Override
    public SectorEntityToken getPrimaryEntity() {
        return primaryEntity;
    }

    @Override
    public void setPrimaryEntity(SectorEntityToken entity) {
        primaryEntity = entity;
        connectedEntities.add(entity);
    }

    @Override
    public Set<SectorEntityToken> getConnectedEntities() {
        return connectedEntities;
    }

    @Override
    public StarSystemAPI getStarSystem() {
        return primaryEntity == null ? null : primaryEntity.getStarSystem();
    }

    @Override
    public MemoryAPI getMemory() {
        return memory;
    }

    @Override
    public MemoryAPI getMemoryWithoutUpdate() {
        return memory;
    }

    @Override
    public boolean isInHyperspace() {
        return primaryEntity != null && primaryEntity.getContainingLocation() != null
                && primaryEntity.getContainingLocation().isHyperspace();
    }

    @Override
    public boolean isHidden() {
        return hidden;
    }

    @Override
    public void setHidden(Boolean hidden) {
        this.hidden = Boolean.TRUE.equals(hidden);
    }

    @Override
    public boolean isPlanetConditionMarketOnly() {
        return planetConditionMarketOnly;
    }

    @Override
    public void setPlanetConditionMarketOnly(boolean value) {
        planetConditionMarketOnly = value;
    }

    @Override
    public void setEconGroup(String group) {
        econGroup = group;
    }

    @Override
    public void setHasSpaceport(boolean value) {
        hasSpaceport = value;
    }

    @Override
    public void setUseStockpilesForShortages(boolean value) {
        useStockpilesForShortages = value;
    }

    @Override
    public MutableStat getTariff() {
        return tariff;
    }

    @Override
    public MutableStat getStability() {
        return stability;
    }

    @Override
    public PersonAPI getAdmin() {
        return admin;
    }

    @Override
    public void setAdmin(PersonAPI admin) {
        this.admin = admin;
        if (admin instanceof PersonImpl person) person.setMarket(this);
    }

    @Override
    public void addPerson(PersonAPI person) {
        if (!people.contains(person)) people.add(person);
        if (person instanceof PersonImpl impl) impl.setMarket(this);
    }

    @Override
    public List<PersonAPI> getPeopleCopy() {
        return new ArrayList<>(people);
    }

    @Override
    public CommDirectoryAPI getCommDirectory() {
        return directory;
    }

    @Override
    public String addCondition(String conditionId) {
        conditions.add(new Condition(conditionId));
        return conditionId;
    }

    @Override
    public MarketConditionAPI getCondition(String conditionId) {
        return getFirstCondition(conditionId);
    }

    @Override
    public MarketConditionAPI getFirstCondition(String conditionId) {
        for (Condition condition : conditions) {
            if (condition.id.equals(conditionId)) return condition;
        }
        return null;
    }

    @Override
    public void removeCondition(String conditionId) {
        conditions.removeIf(condition -> condition.id.equals(conditionId));
    }

    @Override
    public boolean hasCondition(String conditionId) {
        return getFirstCondition(conditionId) != null;
    }

    @Override
    public Industry getIndustry(String industryId) {
        for (Industry industry : industries) {
            if (industry.getId().equals(industryId)) return industry;
        }
        return null;
    }

    @Override
    public boolean hasIndustry(String industryId) {
        return getIndustry(industryId) != null;
    }

    @Override
    public void removeIndustry(String industryId, MarketInteractionMode mode, boolean forUpgrade) {
        industries.removeIf(industry -> industry.getId().equals(industryId));
    }

    @Override
    public void addSubmarket(String submarketId) {
        if (!hasSubmarket(submarketId)) submarkets.add(new Submarket(submarketId, new CargoImpl(null)));
    }

    @Override
    public SubmarketAPI getSubmarket(String submarketId) {
        for (Submarket submarket : submarkets) {
            if (submarket.getSpecId().equals(submarketId)) return submarket;
        }
        return null;
    }

    @Override
    public boolean hasSubmarket(String submarketId) {
        return getSubmarket(submarketId) != null;
    }

    @Override
    public String toString() {
        return name + " (" + id + ", " + factionId + ", size " + size + ")";
    }
}
