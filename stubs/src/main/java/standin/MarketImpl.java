// Stand-in engine: a market with its conditions, industries, submarkets, people and comm directory.
// Conditions, industries and submarkets get the plugins their rows of market_conditions.csv,
// industries.csv and submarkets.csv name; conditions and industries apply to the market's stats.
package standin;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.CommDirectoryAPI;
import com.fs.starfarer.api.campaign.CommDirectoryEntryAPI;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.SubmarketPlugin;
import com.fs.starfarer.api.campaign.econ.Industry;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.econ.MarketConditionAPI;
import com.fs.starfarer.api.campaign.econ.MarketConditionPlugin;
import com.fs.starfarer.api.campaign.econ.MarketImmigrationModifier;
import com.fs.starfarer.api.campaign.econ.MutableMarketStatsAPI;
import com.fs.starfarer.api.campaign.econ.SubmarketAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.MutableStat;
import com.fs.starfarer.api.combat.StatBonus;
import com.fs.starfarer.api.impl.campaign.econ.impl.BaseIndustry;
import com.fs.starfarer.api.impl.campaign.population.PopulationComposition;
import com.fs.starfarer.api.impl.campaign.submarkets.BaseSubmarketPlugin;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * A market's conditions, industries and submarkets are created by class name from their spec rows
 * and then initialised against this market. A condition's plugin is applied when it is added and
 * unapplied when it is removed. An industry is initialised, listed and then applied; a submarket
 * is listed before its plugin's init sees it. advance ticks only the industries and then the
 * submarket plugins.
 */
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
    private final StatBonus accessibility = new StatBonus();
    private final MutableStat hazard = new MutableStat(1f);
    private final DynamicStats dynamic = new DynamicStats();
    private final List<MarketImmigrationModifier> immigrationModifiers = new ArrayList<>();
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
        private MarketConditionPlugin plugin;

        Condition(String id) {
            this.id = id;
        }

        @Override
        public MarketConditionPlugin getPlugin() {
            return plugin;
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

    private record Submarket(String getSpecId, String getName, MarketAPI getMarket, SubmarketPlugin getPlugin)
            implements SubmarketAPI {
        @Override
        public CargoAPI getCargo() {
            return getPlugin.getCargo();
        }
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

    /**
     * Gives the same memory object as getMemoryWithoutUpdate with no update step first, whereas
     * the game refreshes the market's memory before returning it.
     */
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
        Condition condition = new Condition(conditionId);
        conditions.add(condition);
        JSONObject spec = SettingsImpl.get().specRow("data/campaign/market_conditions.csv", conditionId);
        if (spec != null && !spec.optString("plugin").isEmpty()) {
            condition.plugin = (MarketConditionPlugin) SettingsImpl.newInstance(spec.getString("plugin"));
            condition.plugin.init(this, condition);
            condition.plugin.apply(conditionId);
        }
        return conditionId;
    }

    public List<MarketConditionAPI> getConditions() {
        return new ArrayList<>(conditions);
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
        for (Condition condition : conditions) {
            if (condition.id.equals(conditionId) && condition.plugin != null) condition.plugin.unapply(conditionId);
        }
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
        Industry industry = getIndustry(industryId);
        if (industry != null) industry.unapply();
        industries.remove(industry);
    }

    /** Made from its row of industries.csv, working at once, as the economy's own markets are. */
    @Override
    public void addIndustry(String industryId) {
        JSONObject spec = SettingsImpl.get().specRow("data/campaign/industries.csv", industryId);
        if (spec == null) throw new IllegalArgumentException("No industry " + industryId);
        BaseIndustry industry = (BaseIndustry) SettingsImpl.newInstance(spec.getString("plugin"));
        industry.init(industryId, this);
        industries.add(industry);
        industry.apply();
    }

    @Override
    public List<Industry> getIndustries() {
        return new ArrayList<>(industries);
    }

    @Override
    public void addSubmarket(String submarketId) {
        if (hasSubmarket(submarketId)) return;
        JSONObject spec = SettingsImpl.get().specRow("data/campaign/submarkets.csv", submarketId);
        SubmarketPlugin plugin = spec == null || spec.optString("plugin").isEmpty() ? new BaseSubmarketPlugin()
                : (SubmarketPlugin) SettingsImpl.newInstance(spec.getString("plugin"));
        Submarket submarket = new Submarket(submarketId, spec == null ? submarketId : spec.optString("name"), this,
                plugin);
        submarkets.add(submarket);
        plugin.init(submarket);
    }

    @Override
    public List<SubmarketAPI> getSubmarketsCopy() {
        return new ArrayList<>(submarkets);
    }

    @Override
    public MutableMarketStatsAPI getStats() {
        return () -> dynamic;
    }

    public DynamicStats getDynamic() {
        return dynamic;
    }

    @Override
    public StatBonus getAccessibilityMod() {
        return accessibility;
    }

    @Override
    public MutableStat getHazard() {
        return hazard;
    }

    @Override
    public void addImmigrationModifier(MarketImmigrationModifier modifier) {
        immigrationModifiers.add(modifier);
    }

    @Override
    public void removeImmigrationModifier(MarketImmigrationModifier modifier) {
        immigrationModifiers.remove(modifier);
    }

    /** The colonists the market draws: a weight of its size, changed by each immigration modifier. */
    public PopulationComposition getIncoming() {
        PopulationComposition incoming = new PopulationComposition();
        incoming.getWeight().setBaseValue(size);
        for (MarketImmigrationModifier modifier : new ArrayList<>(immigrationModifiers)) {
            modifier.modifyIncoming(this, incoming);
        }
        return incoming;
    }

    /** One frame of time for the industries and the submarkets. */
    public void advance(float amount) {
        for (Industry industry : getIndustries()) ((BaseIndustry) industry).advance(amount);
        for (Submarket submarket : new ArrayList<>(submarkets)) submarket.getPlugin().advance(amount);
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
