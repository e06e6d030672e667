// Stand-in engine: a faction; relationships are kept on both sides.
package standin;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.FullName;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.util.Misc;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FactionImpl implements FactionAPI {
    private static final String[] FIRST = {"Ada", "Bren", "Cass", "Dara", "Emil", "Fen", "Gale", "Hiro", "Ines", "Jun"};
    private static final String[] LAST = {"Arden", "Brook", "Corr", "Doyle", "Ember", "Frost", "Grey", "Hale", "Ivo", "Juno"};

    private final String id;
    private final String displayName;
    private final Map<String, Float> relationships = new HashMap<>();
    private final MemoryImpl memory = new MemoryImpl();
    private final float tariffFraction;
    private final Set<String> knownIndustries = new HashSet<>();

    public FactionImpl(String id, String displayName, float tariffFraction) {
        this.id = id;
        this.displayName = displayName;
        this.tariffFraction = tariffFraction;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public float getRelationship(String factionId) {
        if (id.equals(factionId)) return 1f;
        return relationships.getOrDefault(factionId, 0f);
    }

    @Override
    public void setRelationship(String factionId, float relationship) {
        float value = Math.max(-1f, Math.min(1f, relationship));
        relationships.put(factionId, value);
        FactionAPI other = Global.getSector().getFaction(factionId);
        if (other instanceof FactionImpl impl) impl.relationships.put(id, value);
    }

    @Override
    public void adjustRelationship(String factionId, float delta) {
        setRelationship(factionId, getRelationship(factionId) + delta);
    }

    @Override
    public float getTariffFraction() {
        return tariffFraction;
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
    public PersonAPI createRandomPerson() {
        return createRandomPerson(Misc.random.nextBoolean() ? FullName.Gender.MALE : FullName.Gender.FEMALE);
    }

    @Override
    public PersonAPI createRandomPerson(FullName.Gender gender) {
        PersonImpl person = new PersonImpl(Misc.genUID());
        // Names come from the two fixed lists here, not from the faction's name sets as in the
        // game.
        person.setName(new FullName(FIRST[Misc.random.nextInt(FIRST.length)], LAST[Misc.random.nextInt(LAST.length)],
                gender));
        person.setFaction(id);
        // The portrait path is built from the id and gender here, while the game picks one from
        // the faction's portrait lists.
        person.setPortraitSprite("graphics/portraits/" + id + "_" + gender.name().toLowerCase() + ".png");
        return person;
    }

    @Override
    public String getCrest() {
        // The path is built from the id here, while the game reads the crest from the faction's
        // spec.
        return "graphics/factions/crest_" + id + ".png";
    }

    @Override
    public boolean knowsIndustry(String industryId) {
        return knownIndustries.contains(industryId);
    }

    @Override
    public void addKnownIndustry(String industryId) {
        knownIndustries.add(industryId);
    }
}
