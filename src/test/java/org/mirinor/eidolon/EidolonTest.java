/*
 * Exercises the Eidolon faction in games started with the content add-on. It covers the player's
 * relation to the faction, held at -1, and the mirror fleets that dark-star systems and the ambush
 * call spawn as hostile copies of the player's fleet, with cloned captains. It also covers the
 * loot config that makes a fleet's ships unboardable and leaves Eidolon remnants instead of battle
 * debris, the jitter drawn on Eidolon ships, and the remnants ring near Magec. Each test builds
 * its own game through newGame, drives it with launcher commands such as goto, advance, combat and
 * status, and then inspects the sector through Global.
 */
package org.mirinor.eidolon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CampaignTerrainAPI;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.FullName;
import com.fs.starfarer.api.characters.OfficerDataAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.impl.campaign.terrain.DebrisFieldTerrainPlugin;
import com.fs.starfarer.api.util.Misc;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.util.vector.Vector2f;
import org.mirinor.TestGame;

import standin.Launcher;

class EidolonTest {

    @TempDir
    Path common;

    /**
     * Launches with the content add-on under the temp common directory, creates a new game, then
     * runs any extra commands in order; the game is then reachable through Global.getSector().
     */
    private Launcher newGame(String... commands) throws Exception {
        Launcher launcher = TestGame.start(common, "--mods", "MiriNorContent");
        TestGame.run(launcher, "newgame");
        TestGame.run(launcher, commands);
        return launcher;
    }

    /**
     * Dark stars are systems tagged as void or pulse stars; the index counts among them in the
     * sector's system order, so 0 and 1 are two different systems and an index past the count
     * throws.
     */
    private static StarSystemAPI darkStar(int index) {
        return Global.getSector().getStarSystems().stream()
                .filter(s -> s.hasTag("wh_void_star") || s.hasTag("wh_pulse_star")).toList().get(index);
    }

    /**
     * Mirrors are recognised by fleet name alone, so any fleet named Eidolon Echo in the location
     * is counted.
     */
    private static List<CampaignFleetAPI> mirrors(LocationAPI location) {
        return location.getFleets().stream().filter(f -> f.getName().equals("Eidolon Echo")).toList();
    }

    /**
     * Read afresh on each call, so it reflects whatever the last advance or load did.
     */
    private static float relation() {
        return Global.getSector().getPlayerFaction().getRelationship("eidolon");
    }

    @Test
    void relationWithTheEidolonIsLockedAtMinusOne() throws Exception {
        Launcher launcher = newGame();
        // The relation is -1 from the start of a new game.
        assertEquals(-1f, relation());
        Global.getSector().getPlayerFaction().setRelationship("eidolon", 0.5f);
        TestGame.run(launcher, "advance 0.1");
        // A relation set directly is back at -1 after the next short advance, so the lock is
        // reapplied while the game runs and not only when it is created.
        assertEquals(-1f, relation());

        // The lock flag and the relation are both changed after the save, so the load must restore
        // -1 either from the saved state or by reapplying the lock.
        TestGame.run(launcher, "save");
        Global.getSector().getMemoryWithoutUpdate().unset("$wh_eidolon_rep_lock");
        Global.getSector().getPlayerFaction().setRelationship("eidolon", 0.2f);
        TestGame.run(launcher, "load");
        assertEquals(-1f, relation());
    }

    @Test
    void aDarkStarSystemSendsAMirrorOfThePlayersFleet() throws Exception {
        Launcher launcher = newGame();
        StarSystemAPI system = darkStar(0);
        CampaignFleetAPI player = Global.getSector().getPlayerFleet();
        // Entering the system and advancing a tenth of a day is enough for the mirror to spawn.
        TestGame.run(launcher, "goto " + system.getId(), "advance 0.1");

        List<CampaignFleetAPI> mirrors = mirrors(system);
        assertEquals(1, mirrors.size());
        CampaignFleetAPI mirror = mirrors.get(0);
        assertEquals("eidolon", mirror.getFaction().getId());
        // The mirror appears within 3000 units of the player fleet.
        assertTrue(Misc.getDistance(player, mirror) < 3000f);
        List<FleetMemberAPI> originals = player.getFleetData().getMembersListCopy();
        List<FleetMemberAPI> copies = mirror.getFleetData().getMembersListCopy();
        // Copies keep the members' order and take the originals' names prefixed with Echo; the
        // new-game fleet holds a wolf and a hammerhead.
        assertEquals(List.of("Echo ISS wolf", "Echo ISS hammerhead"), copies.stream().map(FleetMemberAPI::getShipName).toList());
        for (int i = 0; i < copies.size(); i++) {
            ShipVariantAPI variant = copies.get(i).getVariant();
            // Each copy has its own variant object with the same hull, so the tags put on the copy
            // do not land on the player's ship.
            assertNotSame(originals.get(i).getVariant(), variant);
            assertEquals(originals.get(i).getHullSpec().getHullId(), copies.get(i).getHullSpec().getHullId());
            assertTrue(variant.hasTag("wh_eidolonAura") && variant.hasTag("unboardable"));
        }
        // The commander is a separate person from the player and also captains the first copy.
        assertNotSame(player.getCommander(), mirror.getCommander());
        assertSame(mirror.getCommander(), copies.get(0).getCaptain());
        MemoryAPI memory = mirror.getMemoryWithoutUpdate();
        for (String flag : List.of("$cfai_makeHostile", "$cfai_makeAlwaysPursue", "$cfai_makeAggressive", "$noRepImpact",
                "$noShipRecovery", "$cfai_makePreventDisengage", "$wh_eidolonAura")) {
            assertTrue(memory.getBoolean(flag), flag);
        }
        // The mirror carries the Eidolon loot config under this memory key; the pirate test below
        // shows that this entry alone drives the loot rules.
        assertInstanceOf(WHEidolonLootFIDConfig.class, memory.get("$fidConifgGen"));

        // After four days the mirror is reported at (2000, 0) with the wolf copy listed first, and
        // no second mirror has spawned in that time.
        List<String> shown = TestGame.run(launcher, "advance 4", "status");
        assertTrue(shown.stream().anyMatch(line -> line.startsWith("Fleet: Eidolon Echo at (2000, 0), [Echo ISS wolf: ")),
                shown::toString);
        assertEquals(1, mirrors(system).size());
    }

    @Test
    void aSystemSendsOneMirrorIn30Days() throws Exception {
        Launcher launcher = newGame();
        StarSystemAPI first = darkStar(0);
        StarSystemAPI second = darkStar(1);
        // Each dark system is entered once, so each has sent its one mirror.
        TestGame.run(launcher, "goto " + first.getId(), "advance 0.1", "goto " + second.getId(), "advance 0.1");
        assertEquals(1, mirrors(second).size());
        // Counting only the advances, the first mirror came at about 0.1 days. The clock then
        // reaches about 29.2, still under 30, so there is one mirror. The next 1.5 days take it to
        // about 30.7, and a second mirror is sent.
        TestGame.run(launcher, "goto " + first.getId(), "advance 29");
        assertEquals(1, mirrors(first).size());
        TestGame.run(launcher, "advance 1.5");
        assertEquals(2, mirrors(first).size());
    }

    @Test
    void theAmbushApiBringsAMirrorToTheTokensPlace() throws Exception {
        Launcher launcher = newGame();
        CampaignFleetAPI player = Global.getSector().getPlayerFleet();
        LocationAPI hyperspace = Global.getSector().getHyperspace();
        // A new game starts in hyperspace, so the ambush is placed there rather than in a star
        // system.
        assertSame(hyperspace, player.getContainingLocation());

        CampaignFleetAPI mirror = WHEidolonSpawner.spawnMirrorAmbushAt(player);
        assertSame(hyperspace, mirror.getContainingLocation());
        // No mirror was added to the first star system.
        assertEquals(List.of(), mirrors(Global.getSector().getStarSystems().get(0)));
        // The ambush is placed 700 units from the token along both x and y.
        assertEquals(new Vector2f(player.getLocation().x + 700f, player.getLocation().y + 700f), mirror.getLocation());
        MemoryAPI memory = mirror.getMemoryWithoutUpdate();
        for (String flag : List.of("$cfai_makeHostile", "$cfai_makeAggressive", "$keepPursuingPlayer",
                "$cfai_ignoreOtherFleets", "$cfai_ignoredByOtherFleets", "$noShipRecovery")) {
            assertTrue(memory.getBoolean(flag), flag);
        }
        // After two days the pursuing mirror sits exactly at the player's position.
        TestGame.run(launcher, "advance 2");
        assertEquals(player.getLocation(), mirror.getLocation());
        // A null token yields null rather than an exception.
        assertNull(WHEidolonSpawner.spawnMirrorAmbushAt(null));
    }

    @Test
    void theMirrorsCaptainsAreClonesOfTheOfficersAndThePlayer() throws Exception {
        // The two added wolves make four ships: index 1 gets an officer, index 2 an AI core and
        // index 3 a pirate person.
        Launcher launcher = newGame("addship wolf_standard", "addship wolf_standard");
        CampaignFleetAPI player = Global.getSector().getPlayerFleet();
        PersonAPI me = Global.getSector().getPlayerPerson();
        me.setName(new FullName("Ada", "Vell", FullName.Gender.FEMALE));
        List<FleetMemberAPI> ships = player.getFleetData().getMembersListCopy();
        PersonAPI officer = Global.getFactory().createPerson();
        officer.setName(new FullName("Bren", "Corr", FullName.Gender.MALE));
        officer.setPortraitSprite("graphics/portraits/officer.png");
        officer.getStats().setLevel(4);
        officer.getStats().setSkillLevel("helmsmanship", 2f);
        player.getFleetData().addOfficer(officer);
        ships.get(1).setCaptain(officer);
        PersonAPI core = Global.getFactory().createPerson();
        core.setAICoreId("alpha_core");
        core.setPortraitSprite("graphics/portraits/alpha.png");
        ships.get(2).setCaptain(core);
        // This captain is never added to the fleet's officers, and its copy ends up with no
        // captain.
        ships.get(3).setCaptain(Global.getSector().getFaction("pirates").createRandomPerson());

        List<FleetMemberAPI> copies =
                WHEidolonSpawner.spawnMirrorAmbushAt(player).getFleetData().getMembersListCopy();
        PersonAPI commander = copies.get(0).getCaptain();
        assertNotSame(me, commander);
        assertEquals("Ada Vell", commander.getName().getFullName());
        PersonAPI officerCopy = copies.get(1).getCaptain();
        assertNotSame(officer, officerCopy);
        assertEquals("Bren Corr", officerCopy.getName().getFullName());
        // Officer copies keep name, level and skills but take one of four Eidolon portraits.
        assertTrue(officerCopy.getPortraitSprite().matches("graphics/portraits/eidolon_portraits_0[0-3]\\.png"));
        assertEquals(4, officerCopy.getStats().getLevel());
        assertEquals(2f, officerCopy.getStats().getSkillsCopy().get(0).getLevel());
        PersonAPI coreCopy = copies.get(2).getCaptain();
        assertNotSame(core, coreCopy);
        assertEquals("alpha_core", coreCopy.getAICoreId());
        // AI-core copies keep both the core id and their own portrait.
        assertEquals("graphics/portraits/alpha.png", coreCopy.getPortraitSprite());
        assertNull(copies.get(3).getCaptain());
        Collection<PersonAPI> officers = copies.get(0).getFleetData().getOfficersCopy().stream()
                .map(OfficerDataAPI::getPerson).toList();
        // Only the commander, officer and core copies are registered as the mirror's officers.
        assertEquals(3, officers.size());
        assertTrue(officers.containsAll(List.of(commander, officerCopy, coreCopy)));
    }

    @Test
    void beatingAMirrorLeavesEidolonRemnantsInsteadOfTheBattlesDebris() throws Exception {
        Launcher launcher = newGame();
        StarSystemAPI system = darkStar(0);
        // Renovatio and Origo ships join the player fleet before the combat command resolves the
        // encounter with the mirror.
        TestGame.run(launcher, "goto " + system.getId(), "advance 0.1", "addship renovatio_standard",
                "addship origo_standard");
        List<String> shown = TestGame.run(launcher, "combat 300");

        assertTrue(shown.stream().anyMatch(line -> line.startsWith("Encounter: won; lost: [")
                && line.contains("Echo ISS wolf") && line.contains("Echo ISS hammerhead")), shown::toString);
        // No Echo ship is offered for recovery and no reputation change is reported, so the
        // relation stays at -1.
        assertTrue(shown.stream().noneMatch(line -> line.startsWith("Recoverable: ") && line.contains("Echo")));
        assertTrue(shown.stream().noneMatch(line -> line.startsWith("Reputation")));
        assertEquals(-1f, relation());
        assertEquals(List.of(), mirrors(system));
        CampaignFleetAPI player = Global.getSector().getPlayerFleet();
        List<SectorEntityToken> remnants = system.getAllEntities().stream()
                .filter(e -> "wh_eidolon_debris".equals(e.getCustomEntityType())).toList();
        assertEquals(1, remnants.size());
        SectorEntityToken remnant = remnants.get(0);
        assertEquals("Eidolon Remnants", remnant.getName());
        float distance = Misc.getDistance(player.getLocation(), remnant.getLocation());
        // The remnants land 100 to 150 units from the player fleet; the bounds leave 0.1 for float
        // rounding.
        assertTrue(distance >= 99.9f && distance <= 150.1f, "distance " + distance);
        assertInstanceOf(Long.class, remnant.getMemoryWithoutUpdate().get("$salvageSeed"));
        assertInstanceOf(WHEidolonDebrisEntityPlugin.class, remnant.getCustomPlugin());
        int pieces = ((Collection<?>) TestGame.field(remnant.getCustomPlugin(), "pieces")).size();
        // The remnants' plugin holds between 12 and 56 pieces.
        assertTrue(pieces >= 12 && pieces <= 56, "pieces " + pieces);
        // No ordinary debris field sourced from the battle is left in the system.
        assertTrue(system.getAllEntities().stream().noneMatch(e -> e instanceof CampaignTerrainAPI t
                && t.getPlugin() instanceof DebrisFieldTerrainPlugin debris
                && debris.params.source == DebrisFieldTerrainPlugin.DebrisFieldSource.BATTLE));
    }

    @Test
    void theLootRulesMakeEveryEnemyShipUnboardableWhenTheBattleIsCreated() throws Exception {
        Launcher launcher = newGame("spawn pirates wolf_standard hammerhead_balanced");
        CampaignFleetAPI player = Global.getSector().getPlayerFleet();
        CampaignFleetAPI pirates = player.getContainingLocation().getFleets().stream()
                .filter(f -> f.getFaction().getId().equals("pirates")).findFirst().orElseThrow();
        // An ordinary pirate fleet is given the loot config, showing that the rules follow this
        // memory entry rather than the faction.
        pirates.getMemoryWithoutUpdate().set("$fidConifgGen", new WHEidolonLootFIDConfig());
        List<ShipVariantAPI> before =
                pirates.getFleetData().getMembersListCopy().stream().map(FleetMemberAPI::getVariant).toList();
        FactionAPI faction = pirates.getFaction();
        float relation = Global.getSector().getPlayerFaction().getRelationship(faction.getId());
        List<String> shown = TestGame.run(launcher, "combat 1");

        assertTrue(pirates.getMemoryWithoutUpdate().getBoolean("$noShipRecovery"));
        List<FleetMemberAPI> members = pirates.getFleetData().getMembersListCopy();
        for (int i = 0; i < members.size(); i++) {
            // By the time combat is created, every pirate member has a new variant tagged
            // unboardable, while every player ship stays boardable.
            assertNotSame(before.get(i), members.get(i).getVariant());
            assertTrue(members.get(i).getVariant().hasTag("unboardable"));
        }
        for (FleetMemberAPI member : player.getFleetData().getMembersListCopy()) {
            assertFalse(member.getVariant().hasTag("unboardable"));
        }
        assertTrue(shown.stream().noneMatch(line -> line.startsWith("Reputation")), shown::toString);
        // The relation with the pirates is unchanged, and no remnants entity appears for a fleet
        // that is not a mirror.
        assertEquals(relation, Global.getSector().getPlayerFaction().getRelationship(faction.getId()));
        assertTrue(player.getContainingLocation().getAllEntities().stream()
                .noneMatch(e -> "wh_eidolon_debris".equals(e.getCustomEntityType())));
    }

    @Test
    void eidolonFleetsHereJitterEveryOneToTwoSeconds() throws Exception {
        Launcher launcher = newGame("spawn eidolon wolf_standard", "spawn pirates wolf_standard", "advance 1");
        List<String> shown = TestGame.run(launcher, "status");

        // Status reports the pulse count with the jitter parameters: 7 copies, range 12, circular,
        // brightness 1 and colour 80,40,160.
        Matcher eidolon = Pattern.compile("Fleet: Eidolon Fleet .*\\[ISS wolf: jitter (\\d+) \\(7 copies, range 12.0, "
                + "circular, brightness 1.0, colour 80,40,160\\)]").matcher(String.join("\n", shown));
        assertTrue(eidolon.find(), shown::toString);
        int pulses = Integer.parseInt(eidolon.group(1));
        // Pulse intervals are random, so only a range is asserted; the pirate fleet in the same
        // location reports zero.
        assertTrue(pulses >= 4 && pulses <= 8, "pulses " + pulses);
        assertTrue(shown.stream().anyMatch(line -> line.matches("Fleet: Pirates Fleet .*\\[ISS wolf: jitter 0]")),
                shown::toString);
    }

    @Test
    void theRemnantsRingAroundTheMagecStationComesFromTerrainJson() throws Exception {
        newGame();
        // The ring is looked up by its id in the magec system.
        SectorEntityToken ring = Global.getSector().getStarSystem("magec").getEntityById("wh_magec_tt_ftt_eidolon_terrain");
        WHEidolonDebrisFieldTerrainPlugin plugin =
                assertInstanceOf(WHEidolonDebrisFieldTerrainPlugin.class, ((CampaignTerrainAPI) ring).getPlugin());
        assertEquals("Eidolon Remnants", plugin.getTerrainName());
        // The effect radii 900 and 495 come from the terrain definition.
        assertEquals(900f, plugin.getMaxEffectRadius(null));
        assertEquals(495f, plugin.getMinEffectRadius(null));
        Vector2f center = ring.getLocation();
        // containsPoint pads the point by the given radius. A point 400 out reaches the 495 inner
        // edge with 100 of padding but not with 50. A point 900 out sits on the outer edge, and
        // one 960 out stays beyond it even with 50.
        assertFalse(plugin.containsPoint(new Vector2f(center.x + 400f, center.y), 50f));
        assertTrue(plugin.containsPoint(new Vector2f(center.x + 400f, center.y), 100f));
        assertTrue(plugin.containsPoint(new Vector2f(center.x, center.y - 900f), 0f));
        assertFalse(plugin.containsPoint(new Vector2f(center.x, center.y - 960f), 50f));
    }
}
