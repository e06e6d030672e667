/*
 * Builds a hidden star system at the coordinates of the sector's Hybrasil system and removes its
 * jump points and nascent wells. applyIfMissing is the entry point. It reuses a system recognized
 * by id, tag or memory flag; when none is found, it creates one and fills it with a star, planets,
 * stations, terrain and salvageable debris. Both paths then run prepareHiddenRiftOnlySystem and
 * ensureChronoScript, so a system from an older save ends up with the same markers, position and
 * map data as a fresh one. That preparation sets the tags and memory flags, moves the system onto
 * Hybrasil's coordinates, resets the star's map data and deletes jump points and nascent wells.
 * The debris helpers check entity ids first, so calling them again does not add duplicates.
 */
package org.mirinor.world.systems;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.JumpPointAPI;
import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.impl.MusicPlayerPluginImpl;
import com.fs.starfarer.api.impl.campaign.procgen.StarAge;
import com.fs.starfarer.api.impl.campaign.terrain.BaseTiledTerrain;
import com.fs.starfarer.api.impl.campaign.terrain.MagneticFieldTerrainPlugin;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.lwjgl.util.vector.Vector2f;
import org.mirinor.dev.WHDevLogger;
import org.mirinor.eidolon.WHEidolonDebrisFieldTerrainPlugin;
import org.mirinor.world.effects.WHHybrasilEchoChronoScript;

/**
 * Creates the hidden Hybrasil Echo system at the position of vanilla Hybrasil
 * and keeps it cut off from hyperspace.
 */
public final class WHHybrasilEchoSystemGenerator {

    /**
     * Used as the system's optional unique id, as the first lookup key in
     * findExistingHybrasilEchoSystem and as the id handed to the chrono script. Its value matches
     * the tag constant below.
     */
    public static final String SYSTEM_ID = "wh_hybrasil_echo";
    public static final String SYSTEM_NAME = "Hybrasil Echo";
    /**
     * isHybrasilEchoSystem accepts this tag or the memory flag below as well as the unique id, so
     * the system is still recognized if only one of the three markers is present.
     */
    public static final String TAG_HYBRASIL_ECHO = "wh_hybrasil_echo";
    public static final String MEM_HYBRASIL_ECHO = "$wh_hybrasil_echo_system";
    /**
     * Star type id passed to initStar for the central star in generateSystem.
     */
    public static final String STATIC_NEUTRON_STAR_TYPE = "wh_static_neutron_star";
    public static final String MUSIC_SET_ID = "wh_hybrasil_echo_ambient";

    /**
     * Every member is static, so the class is never instantiated.
     */
    private WHHybrasilEchoSystemGenerator() {
    }

    /**
     * Returns null when no sector is loaded. On the reuse path the system is prepared again and
     * the script is added only if absent. Repeated calls therefore keep finding the same system
     * and never register a second chrono script.
     */
    public static StarSystemAPI applyIfMissing() {
        SectorAPI sector = Global.getSector();
        if (sector == null) {
            return null;
        }

        // Reuse an existing Hybrasil Echo instead of creating a second one.
        StarSystemAPI existing = findExistingHybrasilEchoSystem(sector);
        if (existing != null) {
            prepareHiddenRiftOnlySystem(existing);
            ensureChronoScript(sector);
            return existing;
        }

        return createSystem(sector);
    }

    /**
     * The location is chosen before the system exists, so it is created directly at Hybrasil's
     * coordinates, or at the origin when Hybrasil cannot be found. Preparation runs after
     * generateSystem so its jump point removal pass sees every entity added while populating.
     */
    private static StarSystemAPI createSystem(SectorAPI sector) {
        Vector2f loc = pickSystemLocation(findHybrasil(sector));
        StarSystemAPI system = sector.createStarSystem(SYSTEM_NAME);
        system.setOptionalUniqueId(SYSTEM_ID);
        system.addTag(TAG_HYBRASIL_ECHO);
        system.addTag("wh_black_star");
        system.addTag("theme_hidden");
        system.setProcgen(false);
        system.setAge(StarAge.OLD);
        system.setHasSystemwideNebula(false);
        // Writes the components into the system's own location vector instead of replacing the
        // vector.
        system.getLocation().set(loc.x, loc.y);
        // This memory flag is the third marker that isHybrasilEchoSystem checks, next to the
        // unique id and the tag.
        system.getMemoryWithoutUpdate().set(MEM_HYBRASIL_ECHO, true);

        generateSystem(system);
        prepareHiddenRiftOnlySystem(system);
        ensureChronoScript(sector);
        WHDevLogger.info(
                WHHybrasilEchoSystemGenerator.class,
                "Generated Hybrasil Echo at (" + Math.round(loc.x) + ", " + Math.round(loc.y) + ")."
        );
        return system;
    }

    /**
     * initStar must come before the six add methods, because each of them receives the star as an
     * orbit focus, directly or through bodies placed around it.
     */
    private static void generateSystem(StarSystemAPI system) {
        system.setBackgroundTextureFilename("graphics/backgrounds/wh_hybrasil_echo.jpg");
        system.setLightColor(new Color(125, 170, 255));

        // If loading the nebula throws anything, including a missing image, only a warning is
        // logged and generation continues without the nebula.
        try {
            Misc.addNebulaFromPNG(
                    "data/campaign/terrain/hybrasil_nebula.png",
                    0, 0,
                    system,
                    "terrain", "nebula_purple",
                    4, 4,
                    StarAge.OLD
            );
        } catch (Throwable t) {
            WHDevLogger.warn(
                    WHHybrasilEchoSystemGenerator.class,
                    "Could not add Hybrasil Echo nebula: " + t.getMessage()
            );
        }

        // Arguments are the star id, the star type, a radius of 255 and a corona size of 780.
        PlanetAPI star = system.initStar(
                "wh_hybrasil_echo_locked_eye",
                STATIC_NEUTRON_STAR_TYPE,
                255f,
                780f
        );
        star.setName("The Locked Eye");
        star.setCustomDescriptionId("wh_hybrasil_echo_locked_eye");
        // The music set is chosen through system memory under the music player's key. The literal
        // has the same value as MUSIC_SET_ID.
        system.getMemoryWithoutUpdate().set(MusicPlayerPluginImpl.MUSIC_SET_MEM_KEY, "wh_hybrasil_echo_ambient");

        addInnerNullforge(system, star);
        addEladaParallax(system, star);
        addCromCrucible(system, star);
        addBalarEye(system, star);
        addDonnExile(system, star);
        addOuterStaticCurtain(system, star);
    }

    /**
     * Innermost body: a barren planet at angle 10 with radius 110, orbiting 2150 units from the
     * star every 110 days. It gets a station, a debris field around that station, and two
     * salvageable debris entities orbiting the planet.
     */
    private static void addInnerNullforge(StarSystemAPI system, PlanetAPI star) {
        PlanetAPI planet = system.addPlanet(
                "wh_hybrasil_echo_culann_nullforge",
                star,
                "Culann Nullforge",
                "barren",
                10f,
                110f,
                2150f,
                110f
        );
        // The spec setters only take visual effect after applySpecChanges, so that call follows
        // the last setter.
        planet.getSpec().setTexture(Global.getSettings().getSpriteName("planets", "castiron"));
        planet.getSpec().setPlanetColor(new Color(175, 205, 235, 255));
        planet.getSpec().setAtmosphereColor(new Color(80, 35, 130, 65));
        planet.getSpec().setIconColor(new Color(170, 190, 255, 255));
        planet.applySpecChanges();
        planet.setCustomDescriptionId("wh_hybrasil_echo_culann_nullforge");
        // Creates the condition market that the following addCondition calls write into, so it has
        // to come before them.
        Misc.initConditionMarket(planet);
        planet.getMarket().addCondition("ruins_widespread");
        // Only the ruins condition is marked as surveyed; the other conditions keep their default
        // survey state.
        planet.getMarket().getFirstCondition("ruins_widespread").setSurveyed(true);
        planet.getMarket().addCondition("irradiated");
        planet.getMarket().addCondition("rare_ore_moderate");
        planet.getMarket().addCondition("thin_atmosphere");

        SectorEntityToken station = system.addCustomEntity(
                "wh_hybrasil_echo_nullforge_station",
                "Culann Nullforge",
                "station_side07",
                "neutral"
        );
        // The station circles the planet 250 units out, starting at angle 0, with a 30-day period
        // and facing the planet.
        station.setCircularOrbitPointingDown(planet, 0f, 250f, 30f);
        station.setInteractionImage("illustrations", "orbital");
        station.setCustomDescriptionId("wh_hybrasil_echo_nullforge_station");
        station.addTag("has_interaction_dialog");

        // orbitFocus is null here, so the 620-unit field is centered on the station and follows it
        // around the planet.
        addEidolonDebrisTerrain(
                system,
                station,
                "wh_hybrasil_echo_nullforge_debris_ring",
                "Nullforge Shatter-Ring",
                620f,
                0.35f,
                1.35f,
                null,
                0f,
                0f,
                100f
        );
        // The two debris entities sit at angles 70 and 245 on orbits of 540 and 700 units. Their
        // seeds, 260 and 220, are mixed into their salvage seeds.
        spawnEidolonDebris(
                system,
                "wh_hybrasil_echo_nullforge_debris_a",
                "Eidolon Remnants - Nullforge Outer Frame",
                planet,
                70f,
                540f,
                55f,
                140f,
                260L
        );
        spawnEidolonDebris(
                system,
                "wh_hybrasil_echo_nullforge_debris_b",
                "Eidolon Remnants - Nullforge Inner Frame",
                planet,
                245f,
                700f,
                67f,
                120f,
                220L
        );
    }

    /**
     * Gas giant at angle 20, 4750 units from the star on a 220-day orbit. It carries two dust ring
     * bands, a moon with three mirrors and debris, a second moon, and a relay that co-orbits the
     * star.
     */
    private static void addEladaParallax(StarSystemAPI system, PlanetAPI star) {
        PlanetAPI gas = system.addPlanet(
                "wh_hybrasil_echo_elada_parallax",
                star,
                "Elada Parallax",
                "gas_giant",
                20f,
                400f,
                4750f,
                220f
        );
        gas.getSpec().setPlanetColor(new Color(150, 210, 235, 255));
        gas.getSpec().setAtmosphereColor(new Color(145, 90, 210, 135));
        gas.getSpec().setCloudColor(new Color(210, 225, 255, 180));
        gas.getSpec().setGlowTexture(Global.getSettings().getSpriteName("hab_glows", "banded"));
        gas.getSpec().setGlowColor(new Color(120, 80, 255, 75));
        gas.getSpec().setUseReverseLightForGlow(true);
        gas.getSpec().setIconColor(new Color(190, 210, 255, 255));

// Called after the last spec setter so the colors and the glow texture above are applied together.
gas.applySpecChanges();
gas.setCustomDescriptionId("wh_hybrasil_echo_elada_parallax");

        // Both bands use the same texture at band indices 3 and 4, are 256 wide, and are centered
        // 875 and 1050 units from the giant. Each passes the "ring" terrain id.
        system.addRingBand(
                gas,
                "misc",
                "rings_dust0",
                256f,
                3,
                new Color(135, 105, 205, 160),
                256f,
                875f,
                33f,
                "ring",
                null
        );
        system.addRingBand(
                gas,
                "misc",
                "rings_dust0",
                256f,
                4,
                new Color(70, 45, 120, 175),
                256f,
                1050f,
                33f,
                "ring",
                null
        );

        // Eochu Breach orbits the giant 1550 units out every 40 days, and its mirrors and debris
        // field orbit the moon in turn.
        PlanetAPI eochuBreach = system.addPlanet(
                "wh_hybrasil_echo_eochu_breach",
                gas,
                "Eochu Breach",
                "tundra",
                30f,
                140f,
                1550f,
                40f
        );
        eochuBreach.getSpec().setGlowTexture(Global.getSettings().getSpriteName("hab_glows", "volturn"));
        eochuBreach.getSpec().setGlowColor(new Color(165, 150, 255, 210));
        eochuBreach.getSpec().setUseReverseLightForGlow(true);
eochuBreach.getSpec().setPlanetColor(new Color(175, 205, 235, 255));
eochuBreach.applySpecChanges();
eochuBreach.setCustomDescriptionId("wh_hybrasil_echo_eochu_breach");
eochuBreach.setInteractionImage("illustrations", "eochu_bres");

        // Angles 0, 120 and 240 space the three mirrors evenly around the moon.
        addChronoMirror(system, eochuBreach, "wh_hybrasil_echo_chrono_mirror1", 0f);
        addChronoMirror(system, eochuBreach, "wh_hybrasil_echo_chrono_mirror2", 120f);
        addChronoMirror(system, eochuBreach, "wh_hybrasil_echo_chrono_mirror3", 240f);

        // orbitFocus is the same moon that is passed as the main focus, so the field is centered
        // on the moon.
        addEidolonDebrisTerrain(
                system,
                eochuBreach,
                "wh_hybrasil_echo_eochu_debris_ring",
                "Chrono Mirror Wreckage",
                760f,
                0.50f,
                1.60f,
                eochuBreach,
                0f,
                0f,
                100f
        );
        spawnEidolonDebris(
                system,
                "wh_hybrasil_echo_eochu_debris_a",
                "Eidolon Remnants - Mirror Shards",
                eochuBreach,
                300f,
                430f,
                42f,
                100f,
                170L
        );

        // This rocky moon orbits the giant at 2050 units on a 56-day period, which places it
        // outside Eochu Breach at 1550.
        PlanetAPI oghm = system.addPlanet(
                "wh_hybrasil_echo_ogma_shard",
                gas,
                "Ogma Shard",
                "rocky_metallic",
                40f,
                100f,
                2050f,
                56f
        );
        oghm.getSpec().setPlanetColor(new Color(125, 135, 160, 255));
        oghm.applySpecChanges();
        oghm.setCustomDescriptionId("wh_hybrasil_echo_ogma_shard");

        SectorEntityToken relay = system.addCustomEntity(
                "wh_hybrasil_echo_elada_relay",
                "Elada Ghost Relay",
                "comm_relay_makeshift",
                "neutral"
        );
        // The relay orbits the star, not the giant, with the giant's radius of 4750 and period of
        // 220 days. Starting at 320 against the giant's 20, it stays 60 degrees away from the
        // giant.
        relay.setCircularOrbitPointingDown(system.getStar(), 320f, 4750f, 220f);
    }

    /**
     * Each mirror circles the center 220 units out on a 40-day period, facing it. All mirrors
     * share one name, description and tag; only their ids and starting angles differ.
     */
    private static void addChronoMirror(StarSystemAPI system, PlanetAPI center, String id, float angle) {
        SectorEntityToken mirror = system.addCustomEntity(id, "Eochu Breach Chrono Mirror", "stellar_mirror", "neutral");
        mirror.setCircularOrbitPointingDown(center, angle, 220f, 40f);
        mirror.setCustomDescriptionId("wh_hybrasil_echo_chrono_mirror");
        mirror.addTag("wh_chrono_mirror");
    }

    /**
     * Bombarded planet at angle 50, 7300 units out on a 340-day orbit. It gets its conditions, a
     * co-orbiting beacon, a 900-unit debris field and two debris entities.
     */
    private static void addCromCrucible(StarSystemAPI system, PlanetAPI star) {
        PlanetAPI planet = system.addPlanet(
                "wh_hybrasil_echo_crom_crucible",
                star,
                "Crom Crucible",
                "barren-bombarded",
                50f,
                180f,
                7300f,
                340f
        );
        planet.getSpec().setTexture(Global.getSettings().getSpriteName("planets", "barren03"));
        planet.getSpec().setPlanetColor(new Color(150, 195, 230, 255));
        planet.getSpec().setAtmosphereColor(new Color(70, 30, 125, 70));
        planet.applySpecChanges();
        planet.setCustomDescriptionId("wh_hybrasil_echo_crom_crucible");
        Misc.initConditionMarket(planet);
        planet.getMarket().addCondition("decivilized");
        planet.getMarket().addCondition("ruins_scattered");
        planet.getMarket().getFirstCondition("ruins_scattered").setSurveyed(true);
        planet.getMarket().addCondition("ore_moderate");
        planet.getMarket().addCondition("rare_ore_moderate");
        planet.getMarket().addCondition("hot");
        planet.getMarket().addCondition("thin_atmosphere");

        SectorEntityToken beacon = system.addCustomEntity(
                "wh_hybrasil_echo_crom_beacon",
                "Crom Time Beacon",
                "sensor_array_makeshift",
                "neutral"
        );
        // The beacon shares the planet's radius of 7300 and period of 340, so it stays 70 degrees
        // ahead of the planet's starting angle: 120 against 50.
        beacon.setCircularOrbitPointingDown(star, 120f, 7300f, 340f);

        addEidolonDebrisTerrain(
                system,
                planet,
                "wh_hybrasil_echo_crom_debris_ring",
                "Crucible Debris Curtain",
                900f,
                0.45f,
                1.80f,
                planet,
                0f,
                0f,
                100f
        );
        spawnEidolonDebris(
                system,
                "wh_hybrasil_echo_crom_debris_a",
                "Eidolon Remnants - Crucible Battlespace",
                planet,
                80f,
                850f,
                76f,
                150f,
                250L
        );
        // This second debris entity sits further out than the first, at 1180 against 850, and has
        // a higher sensor profile of 165.
        spawnEidolonDebris(
                system,
                "wh_hybrasil_echo_crom_debris_b",
                "Eidolon Remnants - Broken Echo Fleet",
                planet,
                225f,
                1180f,
                91f,
                165f,
                300L
        );
    }

    /**
     * Ice giant at angle 60, 11500 units out on an 820-day orbit. It gets a ring band, a magnetic
     * field, four moons, two co-orbiting nebulas, a buoy and a debris field.
     */
    private static void addBalarEye(StarSystemAPI system, PlanetAPI star) {
        PlanetAPI balar = system.addPlanet(
                "wh_hybrasil_echo_balar_eye",
                star,
                "Balar's Eye",
                "ice_giant",
                60f,
                340f,
                11500f,
                820f
        );
        balar.getSpec().setPlanetColor(new Color(210, 220, 245, 255));
        balar.getSpec().setGlowTexture(Global.getSettings().getSpriteName("hab_glows", "aurorae"));
        balar.getSpec().setGlowColor(new Color(120, 80, 255, 82));
        balar.getSpec().setUseReverseLightForGlow(true);
        balar.applySpecChanges();
        balar.setCustomDescriptionId("wh_hybrasil_echo_balar_eye");

        system.addRingBand(
                balar,
                "misc",
                "rings_ice0",
                256f,
                2,
                new Color(190, 185, 255, 190),
                256f,
                650f,
                21f,
                "ring",
                null
        );
        // The field's sizes follow Balar's radius. For a radius of 340, the first two arguments
        // are 510 and 255, and the inner and outer radii are 390 and 620.
        SectorEntityToken balarEachBuffer = system.addTerrain(
                "magnetic_field",
                new MagneticFieldTerrainPlugin.MagneticFieldParams(
                        balar.getRadius() + 170f,
                        (balar.getRadius() + 170f) / 2f,
                        balar,
                        balar.getRadius() + 50f,
                        balar.getRadius() + 50f + 230f,
                        new Color(45, 20, 100, 55),
                        0.65f,
                        new Color[]{
                                new Color(90, 60, 180),
                                new Color(120, 70, 200),
                                new Color(160, 120, 220),
                                new Color(95, 55, 160),
                                new Color(45, 0, 130),
                                new Color(20, 0, 130),
                                new Color(10, 0, 150)
                        }
                )
        );
        // An orbit radius of 0 keeps the field centered on Balar as the planet moves.
        balarEachBuffer.setCircularOrbit(balar, 0, 0, 100);

        // The four moons orbit Balar at 900, 1300, 1580 and 1800 units, with periods of 15, 30, 60
        // and 90 days.
        PlanetAPI ena = system.addPlanet("wh_hybrasil_echo_ena", balar, "Ena Afterimage", "rocky_ice", 0f, 70f, 900f, 15f);
        ena.getSpec().setGlowTexture(Global.getSettings().getSpriteName("hab_glows", "banded"));
        ena.getSpec().setGlowColor(new Color(120, 80, 255, 70));
        ena.getSpec().setUseReverseLightForGlow(true);
        ena.applySpecChanges();
        ena.setCustomDescriptionId("wh_hybrasil_echo_ena_afterimage");

        PlanetAPI cethlenn = system.addPlanet("wh_hybrasil_echo_cethlenn", balar, "Cethlenn Shiver", "cryovolcanic", 70f, 120f, 1300f, 30f);
        cethlenn.setCustomDescriptionId("wh_hybrasil_echo_cethlenn_shiver");

        PlanetAPI birog = system.addPlanet("wh_hybrasil_echo_birog", balar, "Birog Stillframe", "frozen", 140f, 80f, 1580f, 60f);
        birog.getSpec().setTexture(Global.getSettings().getSpriteName("planets", "frozen00"));
        birog.applySpecChanges();
        birog.setCustomDescriptionId("wh_hybrasil_echo_birog_stillframe");

        PlanetAPI cian = system.addPlanet("wh_hybrasil_echo_cian", balar, "Cian Impact", "barren-bombarded", 210f, 50f, 1800f, 90f);
        cian.getSpec().setTexture(Global.getSettings().getSpriteName("planets", "barren02"));
        cian.applySpecChanges();
        cian.setCustomDescriptionId("wh_hybrasil_echo_cian_impact");

        // Both nebulas use Balar's orbit radius and period, at angles 120 and 0. That places them
        // 60 degrees on either side of Balar's starting angle of 60, and the spacing holds over
        // time.
        SectorEntityToken balarPointOne = addMiniNebula(system, star, "wh_hybrasil_echo_balar_l4_nebula", 120f, 11500f, 820f);
        SectorEntityToken balarPointTwo = addMiniNebula(system, star, "wh_hybrasil_echo_balar_l5_nebula", 0f, 11500f, 820f);

        SectorEntityToken nav = system.addCustomEntity(
                "wh_hybrasil_echo_balar_nav",
                "Balar Static Buoy",
                "nav_buoy_makeshift",
                "neutral"
        );
        // The buoy uses the same angle, radius and period as the first nebula, so the two move
        // together.
        nav.setCircularOrbitPointingDown(star, 120f, 11500f, 820f);

        addEidolonDebrisTerrain(
                system,
                balar,
                "wh_hybrasil_echo_balar_debris_ring",
                "Balar Containment Fragments",
                1050f,
                0.58f,
                1.35f,
                balar,
                0f,
                0f,
                100f
        );
        spawnEidolonDebris(
                system,
                "wh_hybrasil_echo_balar_debris_a",
                "Eidolon Remnants - Balar Anchor",
                balar,
                320f,
                980f,
                140f,
                125f,
                210L
        );

        if (balarPointOne != null) {
            balarPointOne.addTag("wh_static_nebula");
        }
        if (balarPointTwo != null) {
            balarPointTwo.addTag("wh_static_nebula");
        }
    }

    /**
     * Builds a tiled nebula from the pattern string on a 10 by 10 grid and puts it on a circular
     * orbit around the star. The id is assigned after addTerrain so the terrain can be found under
     * the given id.
     */
    private static SectorEntityToken addMiniNebula(StarSystemAPI system, PlanetAPI star, String id, float angle, float orbitRadius, float orbitDays) {
        SectorEntityToken nebula = system.addTerrain(
                "nebula",
                new BaseTiledTerrain.TileParams(
                        "           x   xxxx    xxx      xx  xx    xxxxx     xxxxx x    xxxx   x  xxxxx    xxxxxxx     xxx   ",
                        10, 10,
                        "terrain", "nebula_purple", 4, 4, null
                )
        );
        nebula.setId(id);
        nebula.setCircularOrbit(star, angle, orbitRadius, orbitDays);
        return nebula;
    }

    /**
     * Planet at angle 180, 13050 units from the star on an 800-day orbit, with one debris entity
     * whose memory carries an extra flag.
     */
    private static void addDonnExile(StarSystemAPI system, PlanetAPI star) {
        PlanetAPI exile = system.addPlanet(
                "wh_hybrasil_echo_donn_exile",
                star,
                "Donn Exile",
                "barren",
                180f,
                140f,
                13050f,
                800f
        );
        exile.setCustomDescriptionId("wh_hybrasil_echo_donn_exile");
        exile.setInteractionImage("illustrations", "pirate_station");

        SectorEntityToken lostFleet = spawnEidolonDebris(
                system,
                "wh_hybrasil_echo_donn_debris_a",
                "Eidolon Remnants - Exile Cache",
                exile,
                40f,
                520f,
                80f,
                110f,
                190L
        );
        // spawnEidolonDebris returns null only when the system or focus is null, so this check
        // guards only that case.
        if (lostFleet != null) {
            lostFleet.getMemoryWithoutUpdate().set("$wh_hybrasil_echo_exit_hint", true);
        }
    }

    /**
     * A belt of 160 asteroids at 9000 units, 650 wide, with orbit periods between 260 and 430
     * days. Two dust bands at 9000 and 9650 overlay it, using the addRingBand overload without
     * terrain arguments.
     */
    private static void addOuterStaticCurtain(StarSystemAPI system, PlanetAPI star) {
        system.addAsteroidBelt(
                star,
                160,
                9000f,
                650f,
                260f,
                430f,
                "asteroid_belt",
                null
        );
        system.addRingBand(
                star,
                "misc",
                "rings_dust0",
                256f,
                3,
                new Color(70, 45, 110, 125),
                320f,
                9000f,
                360f
        );
        system.addRingBand(
                star,
                "misc",
                "rings_dust0",
                256f,
                3,
                new Color(120, 90, 190, 105),
                420f,
                9650f,
                360f
        );
    }

    /**
     * If an entity with this id already exists, it is returned unchanged, so repeat calls keep the
     * first orbit, sensor profile and salvage seed. New entities get discovery settings, two tags,
     * a salvage seed and a memory flag.
     */
    private static SectorEntityToken spawnEidolonDebris(
            StarSystemAPI system,
            String id,
            String name,
            SectorEntityToken focus,
            float orbitAngle,
            float orbitRadius,
            float orbitDays,
            float sensorProfile,
            long seed
    ) {
        if (system == null || focus == null) {
            return null;
        }

        SectorEntityToken existing = system.getEntityById(id);
        if (existing != null) {
            return existing;
        }

        SectorEntityToken debris = system.addCustomEntity(id, name, "wh_eidolon_debris", null);
        debris.setCircularOrbit(focus, orbitAngle, orbitRadius, orbitDays);
        debris.setDiscoverable(true);
        debris.setSensorProfile(sensorProfile);
        debris.setDiscoveryXP(180f);
        debris.addTag("wh_eidolon");
        debris.addTag("wh_hybrasil_echo_debris");
        MemoryAPI mem = debris.getMemoryWithoutUpdate();
        // 31L widens the hash to long before multiplying, so the product cannot overflow an int.
        // For example, a hash of 10 and a seed of 260 give 570. Equal seed arguments still produce
        // different salvage seeds for different ids unless their hashes collide.
        mem.set("$salvageSeed", id.hashCode() * 31L + seed);
        mem.set("$wh_hybrasil_echo_debris", true);
        return debris;
    }

    /**
     * When orbitFocus is null the terrain orbits starOrFocus instead. All callers pass an orbit
     * radius of 0, which keeps the field centered on its focus.
     */
    private static void addEidolonDebrisTerrain(
            StarSystemAPI system,
            SectorEntityToken starOrFocus,
            String id,
            String name,
            float radius,
            float innerMult,
            float pieceMult,
            SectorEntityToken orbitFocus,
            float orbitAngle,
            float orbitRadius,
            float orbitDays
    ) {
        // A null system or focus turns the call into a no-op.
        if (system == null || starOrFocus == null) {
            return;
        }

        // Creation is skipped when any entity already has this id, so reapplying keeps one field
        // per id.
        if (system.getEntityById(id) != null) {
            return;
        }

        WHEidolonDebrisFieldTerrainPlugin.Params params = new WHEidolonDebrisFieldTerrainPlugin.Params();
        params.outerRadius = radius;
        params.innerMult = innerMult;
        params.pieceMult = pieceMult;
        params.name = name;
        params.descId = "wh_eidolon_debris_field";

        SectorEntityToken terrain = system.addTerrain("wh_eidolon_debris_field", params);
        // The duplicate check above depends on this id being set right after creation.
        terrain.setId(id);

        if (orbitFocus != null) {
            terrain.setCircularOrbit(orbitFocus, orbitAngle, orbitRadius, orbitDays);
        } else {
            terrain.setCircularOrbit(starOrFocus, orbitAngle, orbitRadius, orbitDays);
        }
    }

    /**
     * First tries the id lookup. If that fails, it scans all systems for the base name "Hybrasil",
     * ignoring case and surrounding spaces and skipping null systems and names. Returns null when
     * neither finds a match.
     */
    private static StarSystemAPI findHybrasil(SectorAPI sector) {
        StarSystemAPI hybrasil = sector.getStarSystem("hybrasil");
        if (hybrasil != null) {
            return hybrasil;
        }

        for (StarSystemAPI system : sector.getStarSystems()) {
            if (system == null) {
                continue;
            }
            String baseName = system.getBaseName();
            if (baseName == null) {
                continue;
            }
            if ("Hybrasil".equalsIgnoreCase(baseName.trim())) {
                return system;
            }
        }
        return null;
    }

    private static Vector2f pickSystemLocation(StarSystemAPI vanillaHybrasil) {
        // Copies Hybrasil's vector, so the new system never shares its location object.
        if (vanillaHybrasil != null && vanillaHybrasil.getLocation() != null) {
            // Use the exact vanilla Hybrasil coordinate.
            return new Vector2f(vanillaHybrasil.getLocation());
        }

        WHDevLogger.warn(
                WHHybrasilEchoSystemGenerator.class,
                "Vanilla Hybrasil was not found. Hybrasil Echo will use the sector origin as fallback position."
        );
        // Fallback when Hybrasil or its location is missing. alignHybrasilEchoWithVanillaHybrasil
        // later moves the system if Hybrasil becomes findable.
        return new Vector2f(0f, 0f);
    }

    private static void ensureChronoScript(SectorAPI sector) {
        // The class check keeps at most one chrono script in the sector, whichever path calls
        // this.
        if (sector.hasScript(WHHybrasilEchoChronoScript.class)) {
            return;
        }

        sector.addScript(new WHHybrasilEchoChronoScript(SYSTEM_ID));
        WHDevLogger.info(
                WHHybrasilEchoSystemGenerator.class,
                "Registered WHHybrasilEchoChronoScript."
        );
    }


    /**
     * Ensures the system exists and is prepared so that it is not reachable
     * through generated jump points or nascent wells. The source system is not used.
     */
    public static StarSystemAPI getOrCreateForStaticRift(StarSystemAPI sourceSystem) {
        // Delegates entirely to applyIfMissing, so it also returns null when no sector is loaded.
        return applyIfMissing();
    }

    /**
     * Identifies Hybrasil Echo by its unique id, its tag or its memory flag.
     */
    public static boolean isHybrasilEchoSystem(StarSystemAPI system) {
        // Checks the unique id, then the tag, then the memory flag, and returns at the first
        // match.
        if (system == null) {
            return false;
        }

        if (SYSTEM_ID.equals(system.getOptionalUniqueId())) {
            return true;
        }

        if (system.hasTag(TAG_HYBRASIL_ECHO)) {
            return true;
        }

        MemoryAPI mem = system.getMemoryWithoutUpdate();
        return mem.getBoolean(MEM_HYBRASIL_ECHO);
    }

    /**
     * Marks Hybrasil Echo as hidden and cut off from hyperspace, aligns it with
     * vanilla Hybrasil and removes its generated jump points and nascent wells.
     */
    public static void prepareHiddenRiftOnlySystem(StarSystemAPI system) {
        // Runs on every applyIfMissing call. Each step writes fixed values, so a repeat call
        // restores the same markers, position and map state.
        if (system == null) {
            return;
        }

        system.setOptionalUniqueId(SYSTEM_ID);
        system.setBaseName(SYSTEM_NAME);
        system.setProcgen(false);
        system.setDoNotShowIntelFromThisLocationOnMap(Boolean.TRUE);
        system.setMaxRadiusInHyperspace(0f);

        system.addTag(TAG_HYBRASIL_ECHO);
        system.addTag("wh_black_star");
        system.addTag("wh_eidolon_system");
        system.addTag("theme_hidden");
        system.addTag("theme_unsafe");
        system.addTag("theme_special");
        system.addTag("system_cut_off_from_hyper");
        system.addTag("do_not_show_stranded_dialog");

        MemoryAPI mem = system.getMemoryWithoutUpdate();
        mem.set(MEM_HYBRASIL_ECHO, true);
        mem.set("$wh_eidolon_system", true);
        mem.set("$wh_hybrasil_echo_rift_only", true);

        // Position, star map data and hyperspace access are handled after the markers are set,
        // each through its own helper.
        alignHybrasilEchoWithVanillaHybrasil(system);
        hideHybrasilEchoMapMarkers(system);
        removeHybrasilEchoGeneratedMapAccess(system);
    }

    private static void alignHybrasilEchoWithVanillaHybrasil(StarSystemAPI hybrasilEcho) {
        SectorAPI sector = Global.getSector();
        // Leaves the system where it is when the sector, Hybrasil or either location is missing.
        if (sector == null || hybrasilEcho == null) {
            return;
        }

        StarSystemAPI vanillaHybrasil = findHybrasil(sector);
        if (vanillaHybrasil == null || vanillaHybrasil.getLocation() == null) {
            return;
        }

        Vector2f target = vanillaHybrasil.getLocation();
        Vector2f actual = hybrasilEcho.getLocation();
        if (actual == null) {
            return;
        }

        float distance = Misc.getDistance(actual, target);

        // One unit of tolerance. For example, the system at (100, 0) and Hybrasil at (100.5, 0)
        // are 0.5 apart, so nothing is moved or logged.
        if (distance <= 1f) {
            return;
        }

        // Copies the components instead of sharing Hybrasil's vector, so later changes to
        // Hybrasil's location do not move this system.
        hybrasilEcho.getLocation().set(target.x, target.y);
        WHDevLogger.info(
                WHHybrasilEchoSystemGenerator.class,
                "Aligned Hybrasil Echo with vanilla Hybrasil at ("
                        + Math.round(target.x) + ", " + Math.round(target.y) + ")."
        );
    }

    /**
     * Tries the id lookup first, then scans every system for any of the three markers. If neither
     * matches, it returns the id lookup result, which applyIfMissing then treats as existing when
     * it is non-null.
     */
    private static StarSystemAPI findExistingHybrasilEchoSystem(SectorAPI sector) {
        StarSystemAPI byId = sector.getStarSystem(SYSTEM_ID);
        if (isHybrasilEchoSystem(byId)) {
            return byId;
        }

        List<StarSystemAPI> systems = sector.getStarSystems();
        if (systems != null) {
            for (StarSystemAPI system : systems) {
                if (isHybrasilEchoSystem(system)) {
                    return system;
                }
            }
        }

        return byId;
    }

    private static void hideHybrasilEchoMapMarkers(StarSystemAPI system) {
        if (system == null) {
            return;
        }

        // The center gets the anchor tag and loses the hidden-on-map tag. The star also loses that
        // tag below.
        SectorEntityToken center = system.getCenter();
        if (center != null) {
            center.addTag("system_anchor");
            center.removeTag("star_hidden_on_map");
        }

        PlanetAPI star = system.getStar();
        if (star != null) {
            // Passing null resets the star's discoverable flag, sensor profile and discovery XP.
            star.setDiscoverable(null);
            star.setSensorProfile(null);
            star.setDiscoveryXP(null);
            star.removeTag("star_hidden_on_map");
            // Reapplying the description gives a reused system's star the same text that
            // generateSystem sets.
            star.setCustomDescriptionId("wh_hybrasil_echo_locked_eye");
        }
    }

    private static void removeHybrasilEchoGeneratedMapAccess(StarSystemAPI system) {
        if (system == null) {
            return;
        }

        // Each of the three removal passes has its own try block, so a failure in one is logged
        // and the later passes still run.
        try {
            // Iterates over a copy because removeEntity changes the system's entity list during
            // the loop.
            List<SectorEntityToken> allEntities = new ArrayList<SectorEntityToken>(system.getAllEntities());
            for (SectorEntityToken entity : allEntities) {
                if (entity instanceof JumpPointAPI) {
                    system.removeEntity(entity);
                }
            }
        } catch (Throwable t) {
            WHDevLogger.warn(
                    WHHybrasilEchoSystemGenerator.class,
                    "Could not remove Hybrasil Echo in-system jump points: " + t.getMessage()
            );
        }

        try {
            // Clears the jump points generated in hyperspace for this system; the next block does
            // the same for nascent wells.
            removeAutogeneratedHyperspaceEntities(system.getAutogeneratedJumpPointsInHyper());
        } catch (Throwable t) {
            WHDevLogger.warn(
                    WHHybrasilEchoSystemGenerator.class,
                    "Could not remove Hybrasil Echo hyperspace jump points: " + t.getMessage()
            );
        }

        try {
            removeAutogeneratedHyperspaceEntities(system.getAutogeneratedNascentWellsInHyper());
        } catch (Throwable t) {
            WHDevLogger.warn(
                    WHHybrasilEchoSystemGenerator.class,
                    "Could not remove Hybrasil Echo nascent wells: " + t.getMessage()
            );
        }
    }

    private static void removeAutogeneratedHyperspaceEntities(List<? extends SectorEntityToken> entities) {
        if (entities == null) {
            return;
        }

        // Iterates over a copy while removing each entity from whatever location holds it,
        // skipping null entries and entities with no location.
        for (SectorEntityToken entity : new ArrayList<SectorEntityToken>(entities)) {
            if (entity == null) {
                continue;
            }
            LocationAPI location = entity.getContainingLocation();
            if (location != null) {
                location.removeEntity(entity);
            }
        }

        // Empties the system's own list so it no longer refers to the removed entities. A throw
        // here reaches the caller's catch and is logged there.
        entities.clear();
    }
}
