/*
 * Builds one dark-star system inside a given constellation. The public generate methods run the
 * steps in a fixed order: pick a hyperspace location, create and name the system, and set up the
 * star as either the Void variant ("wh_dark_star_01") or the Pulse variant (any other id). It then
 * adds an abyss terrain, planets and moons, a dock station, lootable wrecks, debris, rings and
 * nebula clouds, a gate, a hyperspace terrain and a probe, and finally clears hyperspace nebula
 * around the system. Every random draw comes from the shared StarSystemGenerator.random, so the
 * call order of the steps fixes the resulting layout. The planet array returned by
 * addPlanetsAndMoons is what addConstructionDock uses to choose the station's host.
 */
package org.mirinor.world.systems;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.impl.MusicPlayerPluginImpl;
import com.fs.starfarer.api.impl.campaign.DerelictShipEntityPlugin;
import com.fs.starfarer.api.impl.campaign.procgen.Constellation;
import com.fs.starfarer.api.impl.campaign.procgen.NebulaEditor;
import com.fs.starfarer.api.impl.campaign.procgen.StarSystemGenerator;
import com.fs.starfarer.api.impl.campaign.procgen.themes.SalvageSpecialAssigner;
import com.fs.starfarer.api.impl.campaign.terrain.BaseTiledTerrain;
import com.fs.starfarer.api.impl.campaign.terrain.DebrisFieldTerrainPlugin;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.api.util.WeightedRandomPicker;

import java.awt.Color;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.apache.log4j.Logger;
import org.lwjgl.util.vector.Vector2f;
import org.mirinor.campaign.terrain.WHHyperspaceTerrainPlugin;
import org.mirinor.dev.WHDevLogger;
import org.mirinor.intel.WHDarkStarIntel;
import org.mirinor.world.effects.WHAbyssInSystemTerrainPlugin;
import org.mirinor.world.effects.WHPulseStarMotes;
import org.mirinor.world.effects.WHVoidStarMotes;
import org.mirinor.world.gates.WHDarkStarGateBuilder;

/**
 * Dark Star System Generator
 * <p>
 * Este generador crea sistemas especiales con estrellas oscuras (Void y Pulse).
 *
 * El proceso está dividido en fases:
 * 1. Preparación y validación
 * 2. Configuración de la estrella oscura
 * 3. Generación de planetas y lunas
 * 4. Elementos orbitales (restos y estaciones abandonadas)
 * 5. Cinturones de asteroides y campos de escombros
 * 6. Puertas y terrenos especiales
 * 7. Limpieza y finalización
 */
public class WHDarkStarSystemGenerator {

    /**
     * Used only by addWrecks for debug dumps of wreck memory. The other steps log through
     * WHDevLogger or through Global.getLogger.
     */
    private static final Logger log = Global.getLogger(WHDarkStarSystemGenerator.class);

    /**
     * configureDarkStar applies this as the system light color when the star id is exactly
     * wh_dark_star_01.
     */
    public static final Color VOID_LIGHT_COLOR = new Color(50, 20, 100, 255);
    /**
     * Applied as the light color for every star id other than wh_dark_star_01, so an unrecognised
     * forced id also gets it.
     */
    public static final Color PULSE_LIGHT_COLOR = new Color(100, 30, 60, 255);

    // Nombres para sistemas, planetas y lunas
    private static final String[] DARK_NAMES = {
            "Dravon", "Zykra", "Tharnis", "Karnyx", "Myrren", "Volneth", "Qorak",
            "Saryx", "Tornyx", "Lurath", "Azrion", "Kraxen", "Vuldros", "Zorthul",
            "Grakos", "Eknor", "Tarnok", "Ykrath", "Velshan", "Norys", "Vorath",
            "Zevrik", "Khurn", "Droska", "Ulmar", "Feryx", "Marnok", "Orythus",
            "Kryth", "Duskar", "Zhentar", "Krelos", "Varnoth", "Xerak", "Zemnor",
            "Thoryn", "Darnex", "Obrath", "Querax", "Yssrak"
    };

    /**
     * Genera un sistema de estrella oscura en la constelación especificada.
     *
     * Por defecto, selecciona aleatoriamente entre Void (50%) o Pulse (50%).
     * Para forzar un tipo específico, utilizar el método con parámetro starType.
     *
     * @param constellation La constelación donde se creará el sistema
     */
    public void generate(Constellation constellation) {
        // Utilizar el método principal con starType nulo (aleatorio)
        generate(constellation, null);
    }

    /**
     * Genera un sistema de estrella oscura en la constelación especificada,
     * con control sobre el tipo de estrella a crear.
     * <p>
     * FASE 1: Preparación y validación
     *
     * @param constellation La constelación donde se creará el sistema
     * @param starType Opcional: forzar crear un tipo específico ("wh_dark_star_01" o "wh_dark_star_02").
     *                 Si es null, se selecciona aleatoriamente con 50% de probabilidad para cada tipo.
     */
    public void generate(Constellation constellation, String starType) {
        // Logging: Indicador visual del inicio de generación
        WHDevLogger.info(WHDarkStarSystemGenerator.class,
                "=== Generating Dark Star System for constellation: " + constellation.getName() + " ====");

        // Inicialización de generador aleatorio
        Random random = StarSystemGenerator.random;

        // FASE 1: Preparación y validación
        // Seleccionar ubicación del sistema (distancia mínima inicial de 15k)
        Vector2f loc = pickSystemLocation(constellation, random);

        // Escoger nombre del sistema de manera aleatoria
        String name = pickRandomName(random);

        // Crear sistema central y marcar como completado para evitar generación repetida
        StarSystemAPI system = Global.getSector().createStarSystem(name);
        // The flag is read on the system just created. If it is already set, generate returns
        // before any location, star or content is added.
        if (system.getMemoryWithoutUpdate().getBoolean("$wh_gen_done")) return;
        // Set at once, before any content is added, so a second pass over the same system memory
        // stops at the check above.
        system.getMemoryWithoutUpdate().set("$wh_gen_done", true);

        // Establecer ubicación y logging de posición
        system.getLocation().set(loc);
        WHDevLogger.info("Created system '" + name + "' at location: " + loc);

        // Marcar el sistema como "Dark Star" y desactivar neblina del sistema
        system.getMemoryWithoutUpdate().set("$wh_dark_star_system", true);
        // With the system-wide nebula off, the dark look comes from the background, the light
        // color and the nebula cloud terrains added in addDebrisAndClouds.
        system.setHasSystemwideNebula(false);

        // FASE 2: Configuración de la estrella oscura
        // Usar el tipo proporcionado como parámetro o escoger aleatoriamente
        String starId = starType != null ? starType : pickRandomDarkStarType();

        // Logging adicional si se forzó un tipo específico
        if (starType != null) {
            // The forced id is used unchecked. An unknown value gets the fallback bg1 background
            // and the Void abyss settings, but Pulse light, terrain, wrecks, clouds, gate,
            // hyperspace terrain and probe, because most branches test only for wh_dark_star_01.
            WHDevLogger.info("Forcing Dark Star type: " + starType);
        }

        // Crear estrella con ID único
        String uid = Misc.genUID();
        // genUID makes the star entity id differ between dark-star systems. The same uid later
        // names the hyperspace probe, so the star and its probe share the suffix.
        String starInternalId = "wh_dark_star_" + uid; // ID interno con UID
        // The spec id goes in as the star type, with 240 as the star radius and 900 as the corona
        // size. The star is then given the system's name.
        PlanetAPI star = system.initStar(starInternalId, starId, 240f, 900f);
        star.setName(name);

        // Configurar características únicas según tipo de estrella
        configureDarkStar(system, star, starId, random);

        // FASE 3: Generación de planetas y lunas
        addSystemAbyss(system, star, starId);
        // The returned array holds only the main planets, in order of increasing orbit, and no
        // moons. addConstructionDock depends on it to find its host.
        PlanetAPI[] planetList = addPlanetsAndMoons(system, star, name, random);

        // FASE 3.1: Estación Podrida del Dique de Construcción
        addConstructionDock(system, planetList, random);

        // FASE 4: Elementos orbitales (restos y estaciones abandonadas)
        addWrecks(system, star, starId, random);

        // FASE 5: Cinturones de asteroides y campos de escombros
        addDebrisAndClouds(system, star, starId, random);

        // FASE 6: Puertas y terrenos especiales
        addAnomalyGate(system, starId, random);
        // The hyperspace terrain id is built from the star id, which carries the uid from above.
        addHyperspaceTerrain(system, star, starId);
        addHyperspaceProbe(system, star, starId, uid, random);

        // FASE 7: Limpieza y finalización
        if (Global.getSettings().isDevMode()) {
            // Only in dev mode: dumps every entity's custom plugin class and memory keys.
            logSystemEntities(system);
        }

        // Runs after all entities exist. cleanup then clears hyperspace nebula around the system's
        // location, out to its hyperspace radius.
        system.generateAnchorIfNeeded();
        cleanup(system);
    }


    /**
     * Selecciona una ubicación válida para el sistema en la constelación,
     * reduciendo la distancia mínima a otros sistemas si no encuentra sitio.
     */
    private Vector2f pickSystemLocation(Constellation constellation, Random random) {
        // Each candidate is the constellation center plus an offset in a 10000 by 10000 square,
        // that is from -5000 to just under 5000 on each axis.
        Vector2f base = constellation.getLocation();
        Vector2f loc = null;

        // Configuración inicial de búsqueda
        float minDistance = 15000f;
        // There are up to 4 rounds of 50 tries. The minimum distance shrinks by 20% after each
        // failed round: 15000, 12000, 9600 and then 7680.
        int maxPlacementAttempts = 50;
        int maxDistanceReductionSteps = 4;

        // Intentar encontrar una ubicación con distancia mínima
        for (int step = 0; step < maxDistanceReductionSteps; step++) {
            WHDevLogger.info(WHDarkStarSystemGenerator.class,
                    "Searching for system location. Attempting with min distance: " + minDistance);

            for (int i = 0; i < maxPlacementAttempts; i++) {
                // nextFloat returns a value in [0,1). Subtracting 0.5 and scaling by 10000 gives
                // an offset in [-5000, 5000).
                Vector2f offset = new Vector2f((random.nextFloat() - 0.5f) * 10000f,
                        (random.nextFloat() - 0.5f) * 10000f);
                Vector2f potentialLoc = Vector2f.add(base, offset, null);

                boolean tooClose = false;
                // The new system is created only after this method returns, so only systems that
                // already exist are checked.
                for (StarSystemAPI otherSystem : Global.getSector().getStarSystems()) {
                    float dist = Misc.getDistance(potentialLoc, otherSystem.getLocation());
                    // A single neighbour closer than the current minimum rejects the candidate.
                    if (dist < minDistance) {
                        tooClose = true;
                        break;
                    }
                }

                if (!tooClose) {
                    loc = potentialLoc;
                    break;
                }
            }

            // Leaves the outer loop on success. Otherwise the minimum shrinks for the next round,
            // and after the last failed round the shrunk value is no longer used.
            if (loc != null) break;
            minDistance *= 0.8f;
            WHDevLogger.info(
                    "Could not find location in " + maxPlacementAttempts + " attempts. "
                            + "Reducing min distance to " + minDistance);
        }

        // Fallback: ubicación sin verificar distancia
        if (loc == null) {
            WHDevLogger.warn(
                    "Could not find a suitable location for a new Dark Star System after all attempts. "
                            + "Placing without distance check as a fallback.");

            // The fallback draws one more offset from the same square and does not check it at
            // all, so it can land close to another system.
            Vector2f offset = new Vector2f((random.nextFloat() - 0.5f) * 10000f,
                    (random.nextFloat() - 0.5f) * 10000f);
            loc = Vector2f.add(base, offset, null);
        }

        return loc;
    }

    /**
     * Configura las características únicas de la estrella oscura.
     */
    private void configureDarkStar(StarSystemAPI system, PlanetAPI star, String starId, Random random) {
        // --- Selección de fondo según tipo de estrella ---
        if ("wh_dark_star_01".equals(starId)) {
            // Chosen by exact id. An id that is neither known value falls to the last branch and
            // gets the bg1 image.
            system.setBackgroundTextureFilename("graphics/backgrounds/wh_dark_bg1.jpg");
            WHDevLogger.info(WHDarkStarSystemGenerator.class, "Set background: wh_dark_bg1 for VOID");
        } else if ("wh_dark_star_02".equals(starId)) {
            system.setBackgroundTextureFilename("graphics/backgrounds/wh_dark_bg2.jpg");
            WHDevLogger.info(WHDarkStarSystemGenerator.class, "Set background: wh_dark_bg2 for PULSE");
        } else {
            system.setBackgroundTextureFilename("graphics/backgrounds/wh_dark_bg1.jpg");
            WHDevLogger.info(WHDarkStarSystemGenerator.class, "Set background: wh_dark_bg1 (fallback)");
        }

        // Each branch adds exactly one entry, so the pick below always returns that branch's music
        // id.
        WeightedRandomPicker<String> musicSet = new WeightedRandomPicker<>(random);

        // Configuración según tipo de estrella (específico para cada tipo)
        if (starId.equals("wh_dark_star_01")) { // Void
            system.setLightColor(VOID_LIGHT_COLOR);
            system.addTag("wh_void_star");

            // Attached with an orbit radius of 0 around the star, so the terrain stays centred on
            // the star. The period of 100 days has no visible effect.
            SectorEntityToken fx = system.addTerrain("wh_void_star_terrain", null);
            fx.setCircularOrbit(star, 0, 0, 100);

            WHVoidStarMotes.ensureRegistered(star);

            Global.getLogger(getClass()).info("Registered WHVoidStarMotes");

            // Void and Pulse stars get separate description ids, set on the star rather than on
            // the system.
            star.setCustomDescriptionId("wh_darkstar_void_system");
            musicSet.add("wh_dark_ambient_1");
        } else { // Pulse
            system.setLightColor(PULSE_LIGHT_COLOR);
            system.addTag("wh_pulse_star");

            SectorEntityToken fx = system.addTerrain("wh_pulse_star_terrain", null);
            fx.setCircularOrbit(star, 0, 0, 100);

            WHPulseStarMotes.ensureRegistered(star);

            Global.getLogger(getClass()).info("Registered WHPulseStarMotes");

            star.setCustomDescriptionId("wh_darkstar_pulse_system");
            // The single music id added in either branch becomes the system's music set through
            // the music player's memory key just below.
            musicSet.add("wh_dark_ambient_2");
        }

        // Configurar música ambiental
        system.getMemoryWithoutUpdate().set(
                MusicPlayerPluginImpl.MUSIC_SET_MEM_KEY,
                musicSet.pick());
    }

    /**
     * Añade el entity wh_system_abyss al sistema para afectar movimiento y efecto.
     */
    private void addSystemAbyss(StarSystemAPI system, PlanetAPI star, String starId) {
        float baseRadius = system.getMaxRadiusInHyperspace();
        // Uses at least 4700, otherwise 90% of the system's hyperspace radius. For example, 6000
        // gives 5400, while 4000 gives 3600 and so 4700.
        float abyssRadius = Math.max(4700f, baseRadius * 0.90f);

        WHAbyssInSystemTerrainPlugin.Params abyssParams = new WHAbyssInSystemTerrainPlugin.Params(abyssRadius, "Darkstar Abyss");
        // Only wh_dark_star_02 gets the harsher Pulse multipliers: speed 0.65 against 0.75, sensor
        // 0.70 against 0.80 and detected range 0.60 against 0.70. Any other id takes the Void
        // values. Overlay alpha is 0 in both cases.
        if ("wh_dark_star_02".equals(starId)) {
            abyssParams.speedMult = 0.65f;
            abyssParams.sensorRangeMult = 0.70f;
            abyssParams.detectedRangeMult = 0.60f;
            abyssParams.maxOverlayAlpha = 0.00f;
            abyssParams.falloffFrac = 0.20f;
        } else {
            abyssParams.speedMult = 0.75f;
            abyssParams.sensorRangeMult = 0.80f;
            abyssParams.detectedRangeMult = 0.70f;
            abyssParams.maxOverlayAlpha = 0.00f;
            abyssParams.falloffFrac = 0.22f;
        }

        SectorEntityToken abyss = system.addTerrain("wh_system_abyss", abyssParams);
        // The zero-radius orbit keeps the abyss centred on the star.
        abyss.setCircularOrbit(star, 0, 0, 100);
    }

    /**
     * Adds 2 to 10 planets on evenly spaced rings, then gives every planet except the largest up
     * to two moons. Planets and moons share one name set and one type picker. Returns the main
     * planets only.
     */
    private PlanetAPI[] addPlanetsAndMoons(StarSystemAPI system, PlanetAPI star, String name, Random random) {
        // Variedad de planetas: de 2 a 10, según aleatoriedad
        int minPlanets = 2;
        int maxPlanets = 10;
        // nextInt(9) gives 0 to 8, so the count is 2 to 10 inclusive.
        int numPlanets = minPlanets + random.nextInt(maxPlanets - minPlanets + 1);

        // Starts at -1. The first planet always replaces it, because every planet radius is at
        // least 90.
        int largestPlanetIndex = -1;
        float largestRadius = 0f;

        WeightedRandomPicker<String> planetTypePicker = new WeightedRandomPicker<>(random);
        planetTypePicker.add("barren", 3f);
        planetTypePicker.add("barren-bombarded", 2f);
        planetTypePicker.add("rocky_metallic", 2f);
        planetTypePicker.add("irradiated", 1f);
        planetTypePicker.add("toxic", 1f);

        // Conjunto de nombres usados para evitar repeticiones
        Set<String> usedNames = new HashSet<>();
        // Seeding the set with the system name keeps any planet or moon from sharing it.
        usedNames.add(name); // No reutiliza el nombre del sistema

        float baseOrbit = 3500f;
        PlanetAPI[] planetList = new PlanetAPI[numPlanets];

        // Añadir planetas principales
        for (int i = 0; i < numPlanets; i++) {
            String type = planetTypePicker.pick();
            String pname = pickUnusedName(random, usedNames);
            float angle = random.nextFloat() * 360f;
            // The radius falls in [90, 160).
            float size = 90f + random.nextFloat() * 70f;
            // The rings are 1400 apart and the periods 110 days apart. Planet 0 sits at 3500 with
            // 250 days, and planet 9 at 16100 with 1240 days.
            float orbit = baseOrbit + i * 1400f;
            float days = 250f + i * 110f;

            PlanetAPI planet = system.addPlanet(
                    null,
                    star,
                    pname,
                    type,
                    angle,
                    size,
                    orbit,
                    days
            );

            planet.setFaction("neutral");
            // The type passes through getStandardizedPlanetType, so for example barren-bombarded
            // gives wh_dark_planet_bombarded.
            String descId = "wh_dark_planet_" + getStandardizedPlanetType(type);
            planet.setCustomDescriptionId(descId);

            // Ruinas en el 70% de los planetas
            if (random.nextFloat() < 0.7f) {
                // The 70% roll is made even when the planet has no market, and the condition is
                // only added if a market exists.
                if (planet.getMarket() != null) {
                    planet.getMarket().addCondition("ruins_scattered");
                }
            }

            planetList[i] = planet;

            // IMPORTANTE: Rastrear el planeta más grande
            if (planet.getRadius() > largestRadius) {
                largestRadius = planet.getRadius();
                largestPlanetIndex = i;
            }
        }

        // Añadir lunas
        for (int i = 0; i < numPlanets; i++) {
            // Omitir el planeta más grande
            if (i == largestPlanetIndex) {
                continue;
            }

            PlanetAPI planet = planetList[i];
            int moonCount = 0;

            // 50% of planets get no moon, 35% get one and 15% get two (0.5 × 0.3).
            if (random.nextFloat() < 0.5f) {
                moonCount = 1;
                if (random.nextFloat() < 0.3f) {
                    moonCount++;
                }
            }

            for (int m = 0; m < moonCount; m++) {
                String moonType = planetTypePicker.pick();
                String moonName = pickUnusedName(random, usedNames);
                float moonAngle = random.nextFloat() * 360f;
                float moonSize = 30f + random.nextFloat() * 20f;
                // Measured from the planet's center: the planet radius plus 200 to 300. Each
                // further moon adds 200 and up to 50 more, so with radius 120 the first moon
                // orbits at 320 to 470.
                float baseMoonOrbit = planet.getRadius() + 200f + random.nextFloat() * 100f;
                float moonOrbit = baseMoonOrbit + m * 200f + random.nextFloat() * 50f;
                // Moons orbit in 30 to 50 days, much faster than any planet.
                float moonDays = 30f + random.nextFloat() * 20f;

                PlanetAPI moon = system.addPlanet(
                        null,
                        planet,
                        moonName,
                        moonType,
                        moonAngle,
                        moonSize,
                        moonOrbit,
                        moonDays
                );
                moon.setFaction("neutral");
                String moonDescId = "wh_dark_planet_" + getStandardizedPlanetType(moonType);
                moon.setCustomDescriptionId(moonDescId);

                // Moons have a lower ruins chance than planets, 40% against 70%, and again only
                // when a market exists.
                if (random.nextFloat() < 0.4f) {
                    if (moon.getMarket() != null) {
                        moon.getMarket().addCondition("ruins_scattered");
                    }
                }
            }
        }

        // Only slots 0 to numPlanets-1 are filled, one per main planet, and none is null.
        return planetList;
    }

    /**
     * Genera la estación podrida: "Ancient Construction Dock"
     * - Ubicada en una órbita del planeta con mayor radio
     * - Contiene datos para el plugin de luces nocturnas mediante memoria
     *   $wh_darkstation_power_on=false y $wh_darkstation_params=...
     */
    private void addConstructionDock(StarSystemAPI system, PlanetAPI[] planetList, Random random) {
        // Elegir planeta objetivo: el de mayor radio
        PlanetAPI stationHost = planetList[0];
        // Reads index 0 without a length check. generate always supplies at least 2 planets.
        float largest = planetList[0].getRadius();
        for (PlanetAPI p : planetList) {
            if (p.getRadius() > largest) {
                stationHost = p;
                largest = p.getRadius();
            }
        }

        // Crear entidad de estación (custom)
        String id = "wh_dark_station_" + Misc.genUID();
        // The name is shown as given, and the custom entity type wh_dark_station selects its
        // plugin and sprite.
        SectorEntityToken station = system.addCustomEntity(
                id,
                "Ancient Construction Dock",
                "wh_dark_station",
                "neutral"
        );

        // Orbitar el planeta elegido
        float stationAngle = random.nextFloat() * 360f;
        // The station orbits 250 to 400 from the host's center, with a period of 20 to 30 days.
        float stationOrbitRadius = 250f + random.nextFloat() * 150f;
        float stationOrbitDays = 20f + random.nextFloat() * 10f;
        station.setCircularOrbit(stationHost, stationAngle, stationOrbitRadius, stationOrbitDays);

        // Descubrimiento y datos
        station.setDiscoverable(true);
        station.setCustomDescriptionId("wh_dark_station");
        // Preparar para descubrimiento manual: sin flags de visibilidad automáticos
        station.getMemoryWithoutUpdate().unset("$discovered");
        station.getMemoryWithoutUpdate().unset("$visibleOnMap");
        station.getMemoryWithoutUpdate().unset("$wh_force_visible");
        station.setSensorProfile(60f);
        station.setDiscoveryXP(200f);
        station.getMemoryWithoutUpdate().unset("$alwaysVisible");
        station.getMemoryWithoutUpdate().unset("$everVisibleOnMap");


        // Interacción: diálogo para activación/oscurecimiento
        station.addTag("has_interaction_dialog");

        // Datos para el plugin de luces nocturnas (apagado por defecto)
        station.getMemoryWithoutUpdate().set("$wh_darkstation_power_on", false);

        // Parámetros exportados con formato "clave=valor;clave=valor"
        station.getMemoryWithoutUpdate().set(
                "$wh_darkstation_params",
                "sprBlinkYellow=wh_dark_station_blinkyellow;sprBlinkRed=wh_dark_station_blinkred;" +
                        "sprFlood=wh_dark_station_floodlight;sprWindows=wh_dark_station_windows;" +
                        "windowsAlpha=0.95;windowsSize=1.05;floodSize=1.90;blinkSize=1.45;angleOffsetDeg=0"
        );
    }



    /**
     * Añade restos y estaciones derelictas en órbita de la estrella.
     * Como máximo se coloca una nave nodriza por sistema.
     */
    private void addWrecks(StarSystemAPI system, PlanetAPI star, String starId, Random random) {
        // Only derelict_mothership is limited to one per system, and only the Pulse pool contains
        // it.
        boolean mothershipPlaced = false;
        String[] wrackPool;
        int minWracks, maxWracks;
        if (starId.equals("wh_dark_star_01")) {
            wrackPool = new String[]{"derelict_probe", "station_sporeship_derelict", "orbital_habitat_remnant", "station_research_remnant"};
            // The Void pool makes 2 to 4 wrecks and the Pulse pool 3 to 5, each drawn uniformly
            // from a four-entry pool.
            minWracks = 2;
            maxWracks = 4;
        } else {
            wrackPool = new String[]{"derelict_survey_ship", "derelict_mothership", "station_mining_remnant", "wreck"};
            minWracks = 3;
            maxWracks = 5;
        }
        int wracks = minWracks + random.nextInt(maxWracks - minWracks + 1);
        for (int i = 0; i < wracks; i++) {
            String type = wrackPool[random.nextInt(wrackPool.length)];
            if ("derelict_mothership".equals(type)) {
                if (mothershipPlaced) {
                    // Decrementing i redraws this slot, so the total still reaches `wracks`. The
                    // loop ends because three of the four Pulse types are never refused.
                    i--;
                    continue;
                }
                mothershipPlaced = true;
            }
            // The id combines the system id, the slot index and a fresh UID. A redrawn slot reuses
            // its index but gets a new UID.
            String wrackId = system.getId() + "_dark_wreck_" + i + "_" + Misc.genUID();
            // spawnLootableEntity sets the orbit, sensor profile, discovery state and salvage
            // specials. This loop only adds $customType afterwards.
            SectorEntityToken wrack = spawnLootableEntity(system, wrackId, type, star, random);

            if ("derelict_probe".equals(type)) {
                wrack.getMemoryWithoutUpdate().set("$customType", "derelict_probe");
            } else if ("derelict_mothership".equals(type)) {
                wrack.getMemoryWithoutUpdate().set("$customType", "derelict_mothership");
            } else if ("derelict_survey_ship".equals(type)) {
                // The survey ship maps to derelict_ship, and the four station types below all map
                // to derelict_station. wreck and any unmatched type end up as wreck.
                wrack.getMemoryWithoutUpdate().set("$customType", "derelict_ship");
            } else if ("wreck".equals(type)) {
                wrack.getMemoryWithoutUpdate().set("$customType", "wreck");
            } else if ("station_research_remnant".equals(type) ||
                    "station_mining_remnant".equals(type) ||
                    "station_sporeship_derelict".equals(type) ||
                    "orbital_habitat_remnant".equals(type)) {
                wrack.getMemoryWithoutUpdate().set("$customType", "derelict_station");
            } else {
                wrack.getMemoryWithoutUpdate().set("$customType", "wreck");
            }

            // The key dump runs only when debug logging is enabled for this class's logger.
            if (log.isDebugEnabled()) {
                log.debug(
                        "- Memory of " + wrack.getId() + ": "
                                + String.valueOf(wrack.getMemoryWithoutUpdate().getKeys())
                );
            }
        }
    }

    /**
     * Adds 3 to 6 debris fields, a likely asteroid belt, possible dust rings and 11 to 19 nebula
     * clouds. All are centred on the star, and the clouds are tinted by star type.
     */
    private void addDebrisAndClouds(StarSystemAPI system, PlanetAPI star, String starId, Random random) {
        int minDebris = 3, maxDebris = 6;
        int debrisCount = minDebris + random.nextInt(maxDebris - minDebris + 1);
        for (int i = 0; i < debrisCount; i++) {
            float debrisAngle = random.nextFloat() * 360f;
            // Fields lie 4500 to 6500 from the star, which overlaps the 4200 to 6000 band used for
            // wrecks.
            float debrisDist = 4500f + random.nextFloat() * 2000f;
            Vector2f direction = Misc.getUnitVectorAtDegreeAngle(debrisAngle);
            // scale changes direction in place and returns it as the base Vector type, hence the
            // cast. The null destination makes add return a new vector.
            Vector2f pos = Vector2f.add(star.getLocation(), (Vector2f) direction.scale(debrisDist), null);
            // Size is drawn in [120, 200) and density in [0.5, 1.0). The last two arguments are
            // fixed for every field.
            DebrisFieldTerrainPlugin.DebrisFieldParams debrisParams =
                    new DebrisFieldTerrainPlugin.DebrisFieldParams(
                            120f + random.nextFloat() * 80f,
                            0.5f + random.nextFloat() * 0.5f,
                            999999f,
                            100f
                    );
            debrisParams.source = DebrisFieldTerrainPlugin.DebrisFieldSource.MIXED;
            debrisParams.baseSalvageXP = 200;
            SectorEntityToken debris = Misc.addDebrisField(system, debrisParams, random);
            // The field's position is overwritten after creation with the point computed above,
            // and no orbit is set on it.
            debris.getLocation().set(pos.x, pos.y);
            debris.setDiscoverable(true);
            // Preparar para descubrimiento manual
            debris.getMemoryWithoutUpdate().unset("$discovered");
            debris.getMemoryWithoutUpdate().unset("$visibleOnMap");
            // A profile of 25 makes debris harder to detect than the station (60) or any wreck (50
            // to 120).
            debris.setSensorProfile(25f);
            debris.setDiscoveryXP(100f);
            debris.getMemoryWithoutUpdate().unset("$alwaysVisible");
            debris.getMemoryWithoutUpdate().unset("$everVisibleOnMap");
        }
        // There is a 90% chance of a 120-asteroid belt at 7500 to 8500, with a dark-grey dust band
        // at the same distance.
        if (random.nextFloat() < 0.9f) {
            float beltDist = 7500f + random.nextFloat() * 1000f;
            system.addAsteroidBelt(
                    star, 120, beltDist, 600f, 250f, 400f, "asteroid_belt", null);
            system.addRingBand(star, "misc", "rings_dust0", 256f, 3, java.awt.Color.darkGray, 256f, beltDist, 360f);
        }
        if (random.nextFloat() < 0.6f) {
            // When the 60% roll passes, this adds one or two tinted dust bands from 9000 outward.
            // The second band is pushed 600 further out.
            int dustRings = 1 + random.nextInt(2);
            for (int i = 0; i < dustRings; i++) {
                float ringDist = 9000f + random.nextFloat() * 1500f + i * 600f;
                float ringWidth = 320f + random.nextFloat() * 180f;
                system.addRingBand(star, "misc", "rings_dust0", 256f, 3, new java.awt.Color(110, 80, 170, 100), ringWidth, ringDist, 360f);
            }
        }

        WeightedRandomPicker<String> cloudSpritePicker = new WeightedRandomPicker<>(random);
        // Only wh_dark_star_01 draws purple and violet sprites. Every other id draws crimson ones.
        if (starId.equals("wh_dark_star_01")) {
            cloudSpritePicker.add("nebula_purple", 2f);
            cloudSpritePicker.add("nebula_purple_darker", 1.3f);
            cloudSpritePicker.add("nebula_purple_lighter", 1.3f);
            cloudSpritePicker.add("nebula_violet", 1.7f);
            cloudSpritePicker.add("nebula_violet_darker", 1.1f);
            cloudSpritePicker.add("nebula_violet_lighter", 1.1f);
        } else {
            cloudSpritePicker.add("nebula_crimson", 2f);
            cloudSpritePicker.add("nebula_crimson_darker", 1.2f);
            cloudSpritePicker.add("nebula_crimson_lighter", 1.2f);
        }

        int minClouds = 11, maxClouds = 19;
        // The count is 11 to 19, since nextInt(9) returns 0 to 8.
        int numClouds = minClouds + random.nextInt(maxClouds - minClouds + 1);
        for (int i = 0; i < numClouds; i++) {
            float angle = random.nextFloat() * 360f;
            // The distance grows by 300 per index. Cloud 0 lies at 8200 to 9600 and cloud 18 at
            // 13600 to 15000, so later clouds spread outward.
            float dist = 8200f + random.nextFloat() * 1400f + i * 300f;
            String spriteId = cloudSpritePicker.pick();
            // Each cloud is a small tiled nebula terrain using the sprite picked for it.
            SectorEntityToken cloud = system.addTerrain("nebula",
                    new BaseTiledTerrain.TileParams(
                            " xx  xxxx xxxx  xx  ",
                            4, 4,
                            "terrain",
                            spriteId,
                            4, 4, null
                    ));
            // Clouds orbit the star at their own angle with a period of 650 to 850 days.
            cloud.setCircularOrbit(star, angle, dist, 650f + random.nextFloat() * 200f);
        }
    }


    /**
     * Genera la puerta de anomalía en coordenadas random lejos del centro del sistema
     */
    private void addAnomalyGate(StarSystemAPI system, String starId, Random random) {
        // This is the system's hyperspace position, passed to the builder as the gate's outside
        // anchor.
        Vector2f hyLoc = system.getLocation();
        float gateDist = 9800f;
        float gateAngle = random.nextFloat() * 360f;
        // The in-system gate point lies 9800 from the system origin at a random angle, which puts
        // it inside the nebula cloud band.
        Vector2f sysLoc = Misc.getUnitVectorAtDegreeAngle(gateAngle);
        sysLoc.scale(gateDist);

        // Usar el gestor centralizado de compuertas para dark stars
        if (starId.equals("wh_dark_star_01")) {
            WHDarkStarGateBuilder.createGateWithOverlays(
                system,
                sysLoc,
                hyLoc, // Ubicación del sistema en hiperespacio
                "wh_void",
                "Horizon Vortex Void",
                system.getName(),
                "wh_void_gate_anomaly_in",
                "wh_void_gate_anomaly_out"
            );
        } else {
            WHDarkStarGateBuilder.createGateWithOverlays(
                system,
                sysLoc,
                hyLoc, // Ubicación del sistema en hiperespacio
                "wh_pulse",
                "Horizon Vortex Pulse",
                system.getName(),
                "wh_pulse_gate_anomaly_in",
                "wh_pulse_gate_anomaly_out"
            );
        }
    }


    private void addHyperspaceTerrain(StarSystemAPI system, PlanetAPI star, String starId) {
        // Both the terrain type and the id prefix depend only on whether the star is Void. The id
        // gets the star id appended, so it differs per system.
        String hyperspaceTerrainType = starId.equals("wh_dark_star_01") ? "wh_void_star_hyperspace" : "wh_pulse_star_hyperspace";
        String hyperspaceTerrainId = (starId.equals("wh_dark_star_01") ? "wh_void_star_" : "wh_pulse_star_") + star.getId();
        SectorEntityToken terrain = Global.getSector().getHyperspace().addTerrain(hyperspaceTerrainType, null);
        terrain.setId(hyperspaceTerrainId);
        // The terrain is placed at the system's hyperspace position, so it sits on the system's
        // map location.
        terrain.getLocation().set(system.getLocation().x, system.getLocation().y);
        WHDevLogger.info("-> Hyperspace terrain '" + terrain.getId() + "' set at: " + terrain.getLocation());
    }

    /**
     * Instancia una sonda en hiperespacio con sensor profile alto, tag especial y acceso al intel.
     */
    private void addHyperspaceProbe(StarSystemAPI system, PlanetAPI star, String starId, String uid, Random random) {
        // Any exception during probe creation is only logged, so the remaining steps in generate
        // still run.
        try {
            boolean isVoid = "wh_dark_star_01".equals(starId);

            // Tipo y nombre de la sonda según el tipo de estrella
            String probeType = isVoid ? "wh_void_probe" : "wh_pulse_probe";
            String probeName = isVoid ? "Drifting Sensor Pod" : "Residual Pulse Emitter";

            // Generar posición aleatoria cerca del centro del sistema en hiperespacio
            Vector2f dir = Misc.getUnitVectorAtDegreeAngle(random.nextFloat() * 360f);
            // The probe lies 300 to 900 from the system's hyperspace position, in a random
            // direction.
            float probeDist = 300f + random.nextFloat() * 600f;
            dir.scale(probeDist);
            // Passing a new destination vector leaves the system's own location vector unchanged.
            Vector2f probeLoc = Vector2f.add(system.getLocation(), dir, new Vector2f());

            SectorEntityToken probe = Global.getSector().getHyperspace().addCustomEntity(
                    "wh_dark_probe_" + uid,
                    probeName,
                    probeType,
                    "neutral"
            );

            probe.setLocation(probeLoc.x, probeLoc.y);
            probe.setDiscoverable(true);
            // This profile is far higher than any in-system wreck, so the probe is easy to spot in
            // hyperspace.
            probe.setSensorProfile(500f); // Alto
            probe.addTag("has_interaction_dialog");
            probe.addTag("wh_dark_probe");

            probe.getMemoryWithoutUpdate().set("$wh_dark_probe", true);
            probe.getMemoryWithoutUpdate().set("$wh_dark_star_type", isVoid ? "void" : "pulse");
            // The memory holds the intel object itself, built from the star and this probe, for
            // later interaction code to read.
            probe.getMemoryWithoutUpdate().set("$wh_dark_intel", new WHDarkStarIntel(star, probe));

            WHDevLogger.info(WHDarkStarSystemGenerator.class, "Probe created: id=" + probe.getId()
                            + " | type=" + (isVoid ? "void" : "pulse")
                            + " | location=" + probe.getLocation()
                            + " | intel=" + (probe.getMemoryWithoutUpdate().get("$wh_dark_intel") != null));

        } catch (Exception e) {
            WHDevLogger.error(WHDarkStarSystemGenerator.class,
                    "Failed to spawn hyperspace probe for " + star.getId(), e);
        }
    }

    /**
     * Walks every entity in the system, logging the plugin class where one exists and every memory
     * key with its value.
     */
    private void logSystemEntities(StarSystemAPI system) {
        for (SectorEntityToken token : system.getAllEntities()) {
            if (token.getCustomPlugin() != null) {
                WHDevLogger.info("Custom plugin: "
                        + token.getCustomPlugin().getClass().getName()
                        + " on entity " + token.getId());
            }
            for (String key : token.getMemoryWithoutUpdate().getKeys()) {
                WHDevLogger.info("Memory key on " + token.getId() + ": " + key + " -> "
                        + token.getMemoryWithoutUpdate().get(key));
            }
        }
    }

    private void cleanup(StarSystemAPI system) {
        // The cast requires the hyperspace terrain plugin to be a WHHyperspaceTerrainPlugin.
        // Otherwise a ClassCastException leaves this method, and nothing here catches it.
        WHHyperspaceTerrainPlugin plugin =
                (WHHyperspaceTerrainPlugin) Misc.getHyperspaceTerrain().getPlugin();
        NebulaEditor editor = new NebulaEditor(plugin);
        // The margin is 1.6 tiles. For example, a tile size of 200 gives a margin of 320.
        float minRadius = plugin.getTileSize() * 1.6f;
        float radius = system.getMaxRadiusInHyperspace();
        // The first pass clears a full circle out to the system's hyperspace radius plus half the
        // margin.
        editor.clearArc(
                system.getLocation().x,
                system.getLocation().y,
                0f,
                radius + minRadius * 0.5f,
                0f,
                360f
        );
        // The second pass reaches a full margin beyond the radius and passes the extra 0.25
        // argument to the editor.
        editor.clearArc(
                system.getLocation().x,
                system.getLocation().y,
                0f,
                radius + minRadius,
                0f,
                360f,
                0.25f
        );
    }

    private String pickRandomDarkStarType() {
        // Draws from the same StarSystemGenerator.random as generate, so the choice stays in the
        // seeded sequence. The two types are equally likely.
        return StarSystemGenerator.random.nextFloat() < 0.5 ? "wh_dark_star_01" : "wh_dark_star_02";
    }


    private String getStandardizedPlanetType(String type) {
        // Estandariza la definición del tipo de planeta
        if ("barren-bombarded".equals(type)) return "bombarded";
        if ("rocky_metallic".equals(type)) return "metallic";
        return type;
    }

    private String pickUnusedName(Random random, Set<String> used) {
        int attempts = 0;
        // Up to 100 random draws from the 40 names. If they all hit used names, "Unnamed" is
        // returned but never added to the set, so more than one body can carry it.
        while (attempts < 100) {
            String name = DARK_NAMES[random.nextInt(DARK_NAMES.length)];
            if (!used.contains(name)) {
                used.add(name);
                return name;
            }
            attempts++;
        }
        return "Unnamed";
    }

    private String pickRandomName(Random random) {
        // The name is not checked against existing systems, so two systems can share a name.
        return DARK_NAMES[random.nextInt(DARK_NAMES.length)];
    }

    private static boolean needsDerelictShipData(String type) {
        // True only for the type "wreck", so only that type gets derelict ship data and the
        // derelict faction.
        return "wreck".equals(type) ||
                "wreck".equals(type);
    }

    public static SectorEntityToken spawnLootableEntity(
            StarSystemAPI system,
            String id,
            String type,
            PlanetAPI focus,
            Random random) {

        float angle = random.nextFloat() * 360f;
        // Every lootable orbits the given focus at 4200 to 6000, with a fixed period of 240 days.
        float dist = 4200f + random.nextFloat() * 1800f;
        SectorEntityToken token;

        if (needsDerelictShipData(type)) {
            // A random derelict ship of the MEDIUM tier is generated for the derelict faction and
            // passed as the entity's plugin data.
            DerelictShipEntityPlugin.DerelictType tier = DerelictShipEntityPlugin.DerelictType.MEDIUM;
            DerelictShipEntityPlugin.DerelictShipData data =
                    DerelictShipEntityPlugin.createRandom("derelict", tier, random);
            token = system.addCustomEntity(id, null, type, "derelict", data);
        } else {
            token = system.addCustomEntity(id, null, type, "neutral");
        }

        token.setDiscoverable(true);

        // >>> IMPORTANTE: empezar invisibles y sin semillas de descubrimiento temprano
        token.getMemoryWithoutUpdate().unset("$discovered");
        // Clearing these keys makes each lootable start undiscovered and off the map until sensors
        // reveal it.
        token.getMemoryWithoutUpdate().unset("$visibleOnMap");
        token.getMemoryWithoutUpdate().unset("$wh_force_visible");
        token.getMemoryWithoutUpdate().unset("$alwaysVisible");
        token.getMemoryWithoutUpdate().unset("$everVisibleOnMap");

        // The default profile is 60. Large remnants use 120, the sporeship 110, the survey ship 80
        // and the probe 50, so bigger wrecks are detected from farther away.
        float profile = 60f;
        if ("derelict_mothership".equals(type) ||
                "station_mining_remnant".equals(type) ||
                "station_research_remnant".equals(type) ||
                "orbital_habitat_remnant".equals(type)) {
            profile = 120f;
        }
        if ("station_sporeship_derelict".equals(type)) profile = 110f;
        if ("derelict_survey_ship".equals(type)) profile = 80f;
        if ("derelict_probe".equals(type)) profile = 50f;
        token.setSensorProfile(profile);

        // Every lootable gives the same 150 discovery XP, whatever its type.
        token.setDiscoveryXP(150f);

        token.setCircularOrbit(focus, angle, dist, 240f);

        // Salvage specials are assigned only after the orbit and profile are set, using the same
        // random so the result stays part of the seeded sequence.
        SalvageSpecialAssigner.assignSpecials(token, true, random);

        return token;
    }
}
