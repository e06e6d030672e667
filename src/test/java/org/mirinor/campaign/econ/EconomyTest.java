/*
 * Checks the economy plug-ins of the content add-on on one new game shared by all tests. JUnit
 * does not run the tests in source order, and cargo, colonies and stock carry over, so each test
 * sets up the items and colonies it moves and checks only what it changed. Tests act through
 * console commands (interact, buy, sell, option, colonize, build, install, condition, advance) and
 * then read markets, cargo and memory. The subjects are the field test station in magec and its
 * specials submarket, cube prices, the Eidolon Server Hub with its build gating and core slots,
 * the remote hub condition, and the hub blueprint's icon.
 */
package org.mirinor.campaign.econ;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.CargoStackAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.SpecialItemData;
import com.fs.starfarer.api.campaign.econ.InstallableIndustryItemPlugin;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.api.impl.campaign.ids.Ranks;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mirinor.TestGame;
import org.mirinor.campaign.items.WHEidolonIndustryBlueprintItemPlugin;
import org.mirinor.campaign.missions.strange.WHStrangeCharactersStore;
import org.mirinor.campaign.submarkets.WHTTFieldTestStationSpecialsSubmarketPlugin;
import org.mirinor.util.WHText;

import standin.Launcher;

/** The economy plug-ins on one new game with the content add-on; each test sets up what it moves. */
class EconomyTest {
    /**
     * Ids shared by console commands and direct lookups, so one change here updates both.
     */
    private static final String STATION = "wh_magec_tt_ftt_station_entity";
    private static final String SPECIALS = "wh_tt_ftt_specials";
    private static final String HUB = "wh_eidolon_hub";

    @TempDir
    static Path common;

    private static Launcher launcher;

    @BeforeAll
    static void newGame() throws Exception {
        launcher = TestGame.start(common, "--mods", "MiriNorContent");
        TestGame.run(launcher, "newgame");
    }

    private static List<String> run(String... commands) throws IOException {
        return TestGame.run(launcher, commands);
    }

    private static CargoAPI cargo() {
        return Global.getSector().getPlayerFleet().getCargo();
    }

    /**
     * Items are added with null data; held then looks up the same id-and-null-data pair, so both
     * helpers must agree on the data.
     */
    private static void give(String item, int count) {
        cargo().addSpecial(new SpecialItemData(item, null), count);
    }

    private static float held(String item) {
        return cargo().getQuantity(CargoAPI.CargoItemType.SPECIAL, new SpecialItemData(item, null));
    }

    private static MarketAPI market(String id) {
        return Global.getSector().getEconomy().getMarket(id);
    }

    /**
     * Starting from a base of 0, the result is the market's current flat total for that stat, e.g.
     * two +1 modifiers give 2.
     */
    private static float mod(MarketAPI market, String stat) {
        return market.getStats().getDynamic().getMod(stat).computeEffective(0f);
    }

    /**
     * Counts magec entities with this exact id, which lets the tests check that something stands
     * exactly once.
     */
    private static long count(String id) {
        return Global.getSector().getStarSystem("magec").getAllEntities().stream()
                .filter(entity -> id.equals(entity.getId())).count();
    }

    @Test
    void theFieldTestStationStandsOnceInMagecWithItsMarketStaffTerrainAndSubmarket() throws Exception {
        // Reloads first, so the "exactly once" checks below also cover duplicates that a load
        // could create.
        run("load");
        assertEquals(1, count(STATION));
        assertEquals(1, count("wh_magec_tt_ftt_dust"));
        assertEquals(1, count("wh_magec_tt_ftt_eidolon_terrain"));
        MarketAPI market = market("wh_magec_tt_ftt_station_market");
        assertEquals(1, Global.getSector().getEconomy().getMarketsCopy().stream().filter(m -> m == market).count());
        assertSame(market, Global.getSector().getEntityById(STATION).getMarket());
        assertTrue(market.isHidden());
        assertEquals("tritachyon", market.getFactionId());
        PersonAPI commander = market.getAdmin();
        // The admin is the person saved for wh_m2_scientist, and their post is station commander.
        assertEquals(WHStrangeCharactersStore.getSavedPersonId("wh_m2_scientist"), commander.getId());
        assertEquals(Ranks.POST_STATION_COMMANDER, commander.getPostId());
        // The station market has five people, counting the commander.
        assertEquals(5, market.getPeopleCopy().size());
        assertInstanceOf(WHTTFieldTestStationSpecialsSubmarketPlugin.class, market.getSubmarket(SPECIALS).getPlugin());
        // Interacting lists both submarkets, with the specials market under its display name.
        assertTrue(run("interact " + STATION).contains("[submarkets] storage (Storage), " + SPECIALS + " (Special Projects)"));
        run("option 2");
    }

    @Test
    void theSpecialsSubmarketStocksItsListRestocksAfterAWeekAndRefusesOtherGoods() throws Exception {
        List<String> shown = run("interact " + STATION, "buy " + SPECIALS);
        // The listing is compared from its "Special Projects" header onward: a 20% tariff, every
        // item at 0 credits, and these stock counts in this order.
        assertEquals(List.of("Special Projects, tariff 20%", "  1 wh_strange_decoder: 0 credits",
                "  1 wh_strange_decoder_calibrated: 0 credits", "  2 wh_strange_decoder_hyper: 0 credits",
                "  2 wh_strange_decoder_pulse: 0 credits", "  2 wh_strange_decoder_void: 0 credits",
                "  1 wh_strange_quantum_cube_trade: 0 credits", "  1 wh_void_quantum_cube_trade: 0 credits",
                "  1 wh_hyper_quantum_cube_trade: 0 credits", "  1 wh_pulse_quantum_cube_trade: 0 credits"),
                shown.subList(shown.indexOf("Special Projects, tariff 20%"), shown.size()));
        run("buy " + SPECIALS + " wh_strange_decoder_hyper");
        // Buying one of the two hyper decoders puts exactly one in cargo and leaves one in stock.
        assertEquals(1f, held("wh_strange_decoder_hyper"));

        String refusal = "This exchange only accepts Tri-Tachyon special projects hardware.";
        give("wh_strange_quantum_cube", 1);
        assertEquals(List.of(refusal), run("sell " + SPECIALS + " supplies"));
        // Ordinary goods and the plain cube, which is not a trade variant, are refused with the
        // same message.
        assertEquals(List.of(refusal), run("sell " + SPECIALS + " wh_strange_quantum_cube"));
        // A refused sale leaves the cube in cargo.
        assertEquals(1f, held("wh_strange_quantum_cube"));

        run("option 2", "advance 6");
        // After 6 days the stock still shows one hyper decoder.
        assertTrue(run("interact " + STATION, "buy " + SPECIALS).contains("  1 wh_strange_decoder_hyper: 0 credits"));
        run("option 2", "advance 2");
        // At 8 days, past a week, the stock is back to two.
        assertTrue(run("interact " + STATION, "buy " + SPECIALS).contains("  2 wh_strange_decoder_hyper: 0 credits"));
        run("option 2");
    }

    @Test
    void aCubeFetchesItsBasePriceOnlyInATriTachyonBlackMarket() throws Exception {
        String cube = "wh_void_quantum_cube_trade";
        give(cube, 3);
        float credits = cargo().getCredits().get();
        List<String> shown = run("interact baetis", "sell open_market " + cube, "sell black_market " + cube);
        // At baetis the open market pays 0 for a cube and the black market pays 20000, the cube's
        // base price.
        assertEquals(List.of("Sold 1 " + cube + " for 0 credits", "Sold 1 " + cube + " for 20000 credits"),
                shown.subList(shown.size() - 2, shown.size()));
        // The black market at sindria also pays 0, so only the black market at baetis pays.
        assertTrue(run("option 2", "interact sindria", "sell black_market " + cube).contains("Sold 1 " + cube + " for 0 credits"));
        run("option 2");
        // Across the three sales, credits rise by exactly 20000.
        assertEquals(credits + 20000f, cargo().getCredits().get());
    }

    @Test
    void theHubIsBuiltOnceLearnedAndEachCoreAppliesItsEffectsUntilTakenOut() throws Exception {
        run("colonize corvus_ii");
        MarketAPI market = market("corvus_ii_market");
        String build = "build corvus_ii_market " + HUB;
        // The hub is missing from the build menu until its discovered flag is set in persistent
        // data.
        assertEquals(List.of("The build menu of Corvus II does not list " + HUB), run(build));
        Global.getSector().getPersistentData().put(HUB + ":discovered", true);
        // Discovered but not known: the hub is listed as needing its blueprint.
        assertEquals(List.of("Eidolon Server Hub: " + WHText.get("hub.unavailable.blueprint")), run(build));
        Global.getSector().getPlayerFaction().addKnownIndustry(HUB);
        // Once the player faction knows the industry, the build starts and takes 30 days.
        assertEquals("Building Eidolon Server Hub: 30 days", run(build).get(0));

        List<String> cores = List.of("wh_hub_core_echo", "wh_hub_core_phase", "wh_hub_core_quantum", "wh_hub_core_sing");
        for (String core : cores) give(core, 1);
        run("install corvus_ii_market " + HUB + " 1 wh_hub_core_echo");
        // A core installed during construction adds nothing yet.
        assertEquals(0f, mod(market, "max_industries"));
        List<String> built = run("advance 30");
        assertTrue(built.contains("[message] Eidolon Server Hub completed at Corvus II"), built::toString);
        assertEquals(1f, mod(market, "max_industries"));
        // On completion the echo core gives +1 max industries and +1 heavy patrols.
        assertEquals(1f, mod(market, "patrol_num_heavy_mod"));

        List<String> shown = null;
        for (int slot = 2; slot <= 4; slot++) {
            // Slots 2 to 4 get cores 1 to 3 of the list (phase, quantum, singularity), so all four
            // slots end up filled.
            shown = run("install corvus_ii_market " + HUB + " " + slot + " " + cores.get(slot - 1));
        }
        assertTrue(shown.containsAll(List.of("Installed Singularity Core: " + WHText.get("hub.item.singularity"),
                "Corvus II (corvus_ii_market, player, size 3): stability 7.0, accessibility 0%, hazard 75%, immigration 4.50",
                "  max_industries +4.00", "  patrol_num_heavy_mod +1.00", "  production_quality_mod +0.25")), shown::toString);
        assertTrue(shown.get(shown.size() - 1).endsWith("[graphics/icons/industry/wh_eidolon_hub_sing.png]"));
        // With all four cores, accessibility from a base of 0.5 rises by 0.1 to 0.6.
        assertEquals(0.6f, market.getAccessibilityMod().computeEffective(0.5f), 1e-6f);

        run("install corvus_ii_market " + HUB + " 1 none");
        // Removing a core returns it to cargo.
        assertEquals(1f, held("wh_hub_core_echo"));
        assertEquals(3f, mod(market, "max_industries"));
        // Without echo, max industries drops from 4 to 3 and heavy patrols go to 0, so the heavy
        // patrol bonus comes from echo alone.
        assertEquals(0f, mod(market, "patrol_num_heavy_mod"));
        for (int slot = 2; slot <= 4; slot++) run("install corvus_ii_market " + HUB + " " + slot + " none");
        assertEquals(0f, mod(market, "max_industries"));
        assertEquals(0.5f, market.getAccessibilityMod().computeEffective(0.5f), 1e-6f);
        assertEquals(5f, market.getStability().getModifiedValue());
        // With every slot empty, the market is back to 0.5 accessibility, stability 5 and hazard
        // 1, which shows as 100%.
        assertEquals(1f, market.getHazard().getModifiedValue());
        assertTrue(run("install corvus_ii_market " + HUB + " 1 none").contains(
                "Corvus II (corvus_ii_market, player, size 3): stability 5.0, accessibility 0%, hazard 100%, immigration 3.00"));
    }

    @Test
    void eachSlotOfEachHubKeepsItsOwnCoreTakesOnlyHubCoresAndCountsACoreTypeOnce() throws Exception {
        run("colonize aztlan_ii", "colonize canaan_ii");
        MarketAPI first = market("aztlan_ii_market");
        MarketAPI second = market("canaan_ii_market");
        first.addIndustry(HUB);
        second.addIndustry(HUB);
        give("wh_hub_core_echo", 2);
        give("wh_strange_decoder", 1);
        run("install aztlan_ii_market " + HUB + " 2 wh_hub_core_echo");
        // Each hub slot's core is kept in the market's memory under this prefix followed by the
        // slot number.
        String slotKey = "$wh_hub_slot_aztlan_ii_market_" + HUB + "_";
        assertEquals("wh_hub_core_echo", first.getMemoryWithoutUpdate().get(slotKey + 2));
        assertEquals(1f, mod(first, "max_industries"));
        assertEquals(0f, mod(second, "max_industries"));
        for (InstallableIndustryItemPlugin slot : second.getIndustry(HUB).getInstallableItems()) {
            // The second colony's hub keeps empty slots while the first is changed.
            assertNull(slot.getCurrentlyInstalledItemData());
        }

        assertEquals(List.of(WHText.f("hub.slot.menu_title", "3"), WHText.get("hub.slot.no_items")),
                run("install aztlan_ii_market " + HUB + " 3 wh_strange_decoder"));
        first.getIndustry(HUB).getInstallableItems().get(1).setCurrentlyInstalledItemData(
                new SpecialItemData("wh_strange_decoder", null));
        // Setting an item straight on the plugin of index 1 (slot 2) leaves that slot's memory
        // record unchanged.
        assertEquals("wh_hub_core_echo", first.getMemoryWithoutUpdate().get(slotKey + 2));

        run("install aztlan_ii_market " + HUB + " 3 wh_hub_core_echo");
        assertEquals("wh_hub_core_echo", first.getMemoryWithoutUpdate().get(slotKey + 3));
        // A second echo in slot 3 is recorded, yet max industries stays at 1 because the same core
        // type counts once.
        assertEquals(1f, mod(first, "max_industries"));
    }

    @Test
    void theRemoteHubConditionAddsFifteenPercentAccessibilityWhileItHolds() throws Exception {
        List<String> shown = run("colonize askonia_ii", "condition askonia_ii_market wh_remote_colony_hub");
        MarketAPI market = market("askonia_ii_market");
        // The condition adds 0.15 accessibility while it is on the market.
        assertEquals(0.15f, market.getAccessibilityMod().computeEffective(0f), 1e-6f);
        // The tooltip shows the description and the accessibility line, with its %s replaced by
        // 15%.
        assertTrue(shown.contains("  Condition: Remote Colony Hub [graphics/icons/conditions/comm_relay.png] "
                + WHText.get("remote_hub.tooltip.desc") + " "
                + WHText.get("remote_hub.tooltip.accessibility").replace("%s", "15%")), shown::toString);
        market.removeCondition("wh_remote_colony_hub");
        // Removing the condition takes the bonus back to 0.
        assertEquals(0f, market.getAccessibilityMod().computeEffective(0f));
    }

    @Test
    void theHubBlueprintIsDrawnWithItsOwnIcon() {
        give("wh_eidolon_hub_bp", 1);
        CargoStackAPI stack = cargo().getStacksCopy().stream().filter(each -> each.isSpecialStack()
                && each.getSpecialDataIfSpecial().getId().equals("wh_eidolon_hub_bp")).findFirst().orElseThrow();
        assertInstanceOf(WHEidolonIndustryBlueprintItemPlugin.class, stack.getPlugin())
                .render(10f, 20f, 48f, 40f, 0.5f, 1f, null);
        SpriteAPI icon = Global.getSettings().getSprite("graphics/icons/industry/wh_eidolon_hub.png");
        assertEquals(48f, icon.getWidth());
        // The sprite keeps the size the render call gave it, so the checks read back 48 by 40.
        assertEquals(40f, icon.getHeight());
    }
}
