package org.mirinor.campaign.missions.strange;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.FullName;
import com.fs.starfarer.api.characters.ImportantPeopleAPI;
import com.fs.starfarer.api.characters.PersonAPI;

import java.util.Locale;
import java.util.Map;
import java.util.Random;

/*
    Centralized store that:
      - persists the ONE randomized pick per slot across save/load via Global.getSector().getPersistentData()
      - mirrors values into the slot's MemoryAPI for your existing templates
      - can recreate a stable PersonAPI for targets on save load
 */
public final class WHStrangeCharactersStore {

    private WHStrangeCharactersStore() {}

    // Slot keys (choose stable names)
    public static final String SLOT_M1_CAPTAIN = "wh_m1_captain";
    public static final String SLOT_M2_AGENT = "wh_m2_agent";
    public static final String SLOT_M2_SCIENTIST = "wh_m2_scientist";

    // Internal key helpers
    private static String pdKey(String slot, String field) {
        // Example: slot "wh_m1_captain" with field "name" gives the key
        // "wh_charstore_wh_m1_captain_name".
        return "wh_charstore_" + slot + "_" + field;
    }

    private static final String F_NAME = "name";
    private static final String F_GENDER = "gender"; // "M"/"F"
    private static final String F_CHARID = "charId"; // characters sprite id (portrait)
    private static final String F_FACTION = "faction"; // factionId
    private static final String F_PERSON_ID  = "personId";  // campaign person.getId() for stable identity
    
    private static final String CHAR_M1_CAPTAIN_M = "wh_dorian_veynar";
    private static final String CHAR_M1_CAPTAIN_F = "wh_lira_kaelen";

    private static final String CHAR_AGENT_M = "wh_cassian_thorne";
    private static final String CHAR_AGENT_F = "wh_selene_varros";

    private static final String CHAR_SCI_M = "wh_dr._soren_kaito"; 
    private static final String CHAR_SCI_F = "wh_dr._yara_tenzhou";

    // region Generic API

    /** Save chosen character for a slot, and mirror into a MemoryAPI used by your dialog templates. */
    public static void save(String slot,
                            String name, FullName.Gender gender,
                            String charId, String factionId, String personId,
                            MemoryAPI mirrorMem, String mirrorPrefix) {

        // Name and gender are required. A null charId or personId is not written, so a value saved
        // earlier for that field stays.
        if (slot == null || name == null || gender == null) return;

        Map<String, Object> pd = persistentData();
        if (pd == null) return;

        // A missing faction is saved as "independent".
        String fac = factionId != null ? factionId : "independent";
        String mf  = genderToMF(gender);

        pd.put(pdKey(slot, F_NAME), name);
        pd.put(pdKey(slot, F_GENDER), mf);
        if (charId != null) pd.put(pdKey(slot, F_CHARID), charId);
        pd.put(pdKey(slot, F_FACTION), fac);
        if (personId != null) pd.put(pdKey(slot, F_PERSON_ID), personId);

        // Mirror to memory (so your existing %<prefix>Name / %<prefix>Gender works)
        mirror(mirrorMem, mirrorPrefix, name, mf, charId, fac, personId);
    }

    /** Recreate a stable PersonAPI based on what was saved in this slot. */
    public static PersonAPI recreate(String slot, String fallbackFactionId) {
        SectorAPI sector = Global.getSector();
        if (sector == null || slot == null) return null;

        Map<String, Object> pd = sector.getPersistentData();
        String name = readText(pd, slot, F_NAME);
        String mf = readText(pd, slot, F_GENDER);
        String charId = readText(pd, slot, F_CHARID);
        String facId = readText(pd, slot, F_FACTION);
        String personId = readText(pd, slot, F_PERSON_ID);

        // A saved name is what marks a slot as filled; isSaved and restoreSaved test the same
        // field.
        if (name == null) return null;

        // A missing or unrecognised gender is read as male. Only values starting with "F" or "f"
        // are read as female.
        boolean male = parseGenderMF(mf) == FullName.Gender.MALE;
        FullName.Gender gender = male ? FullName.Gender.MALE : FullName.Gender.FEMALE;

        // Splits at the first space only. For example, "Dr. Soren Kaito" gives first "Dr." and
        // last "Soren Kaito". A one-word name gives an empty last name.
        String[] parts = name.split(" ", 2);
        String first = parts.length > 0 ? parts[0] : name;
        String last = parts.length > 1 ? parts[1] : "";

        // The faction is chosen in this order: the saved faction, then the fallback, then
        // "independent". If the first faction is not found, the fallback is tried, but only when
        // it is a different id.
        String fid = facId != null ? facId : (fallbackFactionId != null ? fallbackFactionId : "independent");
        FactionAPI faction = sector.getFaction(fid);
        if (faction == null && fallbackFactionId != null && !fallbackFactionId.equals(fid)) {
            faction = sector.getFaction(fallbackFactionId);
        }
        if (faction == null) return null;

        // All other attributes come from createRandomPerson. Only the name, the portrait and the
        // id below are fixed by the slot.
        PersonAPI p = faction.createRandomPerson(gender);
        p.setName(new FullName(first, last, gender));

        // Use saved portrait sprite
        String portrait = resolvePortraitFromCharId(charId);
        if (portrait != null) p.setPortraitSprite(portrait);

        // Preserve stable identity (nice to have)
        if (personId != null) p.setId(personId);

        return p;
    }

    public static boolean isSaved(String slot) {
        return slot != null && readText(persistentData(), slot, F_NAME) != null;
    }

    public static void clear(String slot) {
        if (slot == null) return;
        Map<String, Object> pd = persistentData();
        if (pd == null) return;

        // Removes all five persisted fields. Values already mirrored into a MemoryAPI are left as
        // they are.
        pd.remove(pdKey(slot, F_NAME));
        pd.remove(pdKey(slot, F_GENDER));
        pd.remove(pdKey(slot, F_CHARID));
        pd.remove(pdKey(slot, F_FACTION));
        pd.remove(pdKey(slot, F_PERSON_ID));
    }

    // region Slot-specific convenience 

    /** If M1 captain not chosen yet, choose now and save. Then restore from store into mem. */
    public static void ensureM1CaptainPicked(MemoryAPI mem) {
        String slot = SLOT_M1_CAPTAIN;
        
        // If already saved, restore into whatever mission mem you pass in.
        if (restoreSaved(slot, mem, "$wh_m1_captain")) return;

        // The random pick is unseeded and differs from run to run. It stays stable only because
        // save persists it.
        Random r = new Random();
        boolean male = r.nextBoolean();

        String name = male ? "Dorian Veynar" : "Lira Kaelen";
        FullName.Gender gender = male ? FullName.Gender.MALE : FullName.Gender.FEMALE;
        String charId = male ? CHAR_M1_CAPTAIN_M: CHAR_M1_CAPTAIN_F;
        String personId = male ? "wh_m1_captain_dorian" : "wh_m1_captain_lira";

        save(slot, name, gender, charId, "independent", personId, mem, "$wh_m1_captain");
    }

    /*  Recreate M1 captain for campaign spawning / targeting (stable identity + portrait). */
    public static PersonAPI recreateM1Captain() {
        return recreate(SLOT_M1_CAPTAIN, "independent");
    }

    /** If M2 agent not chosen yet, choose now and save. Then restore from store into mem. */
    public static void ensureM2AgentPicked(MemoryAPI mem) {
        String slot = SLOT_M2_AGENT;
        if (restoreSaved(slot, mem, "$wh_m2_agent")) return;

        Random r = new Random();
        boolean male = r.nextBoolean();

        String name = male ? "Cassian Thorne" : "Selene Varros";
        FullName.Gender gender = male ? FullName.Gender.MALE : FullName.Gender.FEMALE;
        String charId = male ? CHAR_AGENT_M : CHAR_AGENT_F;
        String personId = male ? "wh_tt_agent_cassian" : "wh_tt_agent_selene";

        save(slot, name, gender, charId, "tritachyon", personId, mem, "$wh_m2_agent");
    }

    /* Recreate M2 agent for targeting (stable identity + portrait). */
    public static PersonAPI recreateM2Agent() {
        return recreate(SLOT_M2_AGENT, "tritachyon");
    }

    /** If M2 scientist not chosen yet, choose now and save. Then restore from store into mem. */
    public static void ensureM2ScientistPicked(MemoryAPI mem) {
        String slot = SLOT_M2_SCIENTIST;
        if (restoreSaved(slot, mem, "$wh_m2_scientist")) return;

        Random r = new Random();
        boolean male = r.nextBoolean();

        String name = male ? "Dr. Soren Kaito" : "Dr. Yara Tenzhou";
        FullName.Gender gender = male ? FullName.Gender.MALE : FullName.Gender.FEMALE;
        String charId = male ? CHAR_SCI_M: CHAR_SCI_F;
        String personId = male ? "wh_tt_sci_kaito" : "wh_tt_sci_tenzhou";

        save(slot, name, gender, charId, "tritachyon", personId, mem, "$wh_m2_scientist");
    }

    /*  Recreate M2 scientist for targeting (stable identity + portrait). */
    public static PersonAPI recreateM2Scientist() {
        return recreate(SLOT_M2_SCIENTIST, "tritachyon");
    }
    // endregion

    // region Stable restoration / generation

    /** Returns the stable campaign person ID saved for a slot, or null if never saved. */
    public static String getSavedPersonId(String slot) {
        return slot != null ? readText(persistentData(), slot, F_PERSON_ID) : null;
    }

    /**
     * Returns the saved NPC if they still exist in ImportantPeople (identity preserved), otherwise recreates a fresh one.
     * Use this whenever you need a PersonAPI to target/spawn.
     */
    public static PersonAPI getOrRecreate(String slot, String fallbackFactionId) {
        if (slot == null) return null;
        SectorAPI sector = Global.getSector();
        if (sector == null) return null;

        // Prefers the live ImportantPeople entry with the saved id. A missing entry or any
        // exception falls back to building a new person from the saved fields.
        try {
            ImportantPeopleAPI ip = sector.getImportantPeople();
            String personId = readText(sector.getPersistentData(), slot, F_PERSON_ID);
            if (ip != null && personId != null) {
                PersonAPI existing = ip.getPerson(personId);
                if (existing != null) return existing;
            }
        } catch (Throwable ignored) {}

        return recreate(slot, fallbackFactionId);
    }

    /** M2 agent: returns the stable campaign NPC if they still exist, otherwise recreates. */
    public static PersonAPI getOrRecreateM2Agent() {
        return getOrRecreate(SLOT_M2_AGENT, "tritachyon");
    }

    /** M2 scientist: returns the stable campaign NPC if they still exist, otherwise recreates. */
    public static PersonAPI getOrRecreateM2Scientist() {
        return getOrRecreate(SLOT_M2_SCIENTIST, "tritachyon");
    }

    // endregion

    // region Internals

    private static Map<String, Object> persistentData() {
        SectorAPI sector = Global.getSector();
        return sector != null ? sector.getPersistentData() : null;
    }

    private static String readText(Map<String, Object> pd, String slot, String field) {
        if (pd == null) return null;
        Object v = pd.get(pdKey(slot, field));
        // Values of any type other than String are treated as absent.
        return v instanceof String ? (String) v : null;
    }

    private static boolean restoreSaved(String slot, MemoryAPI mem, String mirrorPrefix) {
        // Without a sector there is no data, so this returns false. save then does nothing either,
        // and nothing is stored.
        Map<String, Object> pd = persistentData();
        String name = readText(pd, slot, F_NAME);
        if (name == null) return false;

        String mf = readText(pd, slot, F_GENDER);
        String charId = readText(pd, slot, F_CHARID);
        String fac = readText(pd, slot, F_FACTION);
        String personId = readText(pd, slot, F_PERSON_ID);

        mirror(mem, mirrorPrefix, name, mf, charId, fac, personId);
        return true;
    }

    private static void mirror(MemoryAPI mem, String prefix,
                               String name, String mf, String charId, String factionId, String personId) {
        // The name is always written. Other fields are written only when non-null, so older values
        // in mem are not cleared.
        if (mem == null || prefix == null) return;
        mem.set(prefix + "Name", name);
        if (mf != null) mem.set(prefix + "Gender", mf);
        if (charId != null) mem.set(prefix + "CharId", charId);
        if (factionId != null) mem.set(prefix + "Faction", factionId);
        if (personId != null) mem.set(prefix + "PersonId", personId);
    }

    private static String genderToMF(FullName.Gender g) {
        // Any gender other than FEMALE is stored as "M".
        return g == FullName.Gender.FEMALE ? "F" : "M";
    }

    private static FullName.Gender parseGenderMF(String mf) {
        if (mf == null) return FullName.Gender.MALE;
        String x = mf.toUpperCase(Locale.ROOT);
        return x.startsWith("F") ? FullName.Gender.FEMALE : FullName.Gender.MALE;
    }

    private static String resolvePortraitFromCharId(String charId) {
        if (charId == null) return null;

        try {
            // The sprite is looked up under the "characters" settings category first. If that
            // fails or returns null, a fixed path is built only for the M1 captain ids. Other ids
            // get null, and the portrait from createRandomPerson is kept.
            String spriteName = Global.getSettings().getSpriteName("characters", charId);
            if (spriteName != null) return spriteName;
        } catch (Throwable ignored) {}

        if (CHAR_M1_CAPTAIN_M.equals(charId) || CHAR_M1_CAPTAIN_F.equals(charId)) {
            return "graphics/portraits/characters/" + charId + ".png";
        }
        return null;
    }

    // endregion
}
