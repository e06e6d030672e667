// Stand-in engine: the sector the engine builds before the mod runs: factions, the core systems and
// the content of other enabled mods (stubs/src/main/resources/standin/), and the player's fleet.
package standin;

import com.fs.starfarer.api.campaign.JumpPointAPI;
import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.characters.FullName;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.impl.campaign.intel.TimedIntel;
import com.fs.starfarer.api.impl.campaign.procgen.CategoryGenDataSpec;
import com.fs.starfarer.api.impl.campaign.procgen.PlanetGenDataSpec;
import com.fs.starfarer.api.impl.campaign.procgen.StarGenDataSpec;
import com.fs.starfarer.api.impl.campaign.procgen.TerrainGenDataSpec;
import com.fs.starfarer.api.impl.campaign.terrain.BaseTiledTerrain;
import com.fs.starfarer.loading.I;
import com.fs.starfarer.loading.SpecStore;
import com.fs.starfarer.loading.specs.b;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Content {
    private static JSONObject procgen;
    private static final Map<Class<?>, Map<String, Object>> genSpecs = new HashMap<>();

    private Content() {
    }

    /** The stand-in's content for a mod id, or null if it has none. */
    public static JSONObject forMod(String modId) {
        return resource("/standin/mods/" + modId + ".json");
    }

    static JSONObject resource(String name) {
        try (InputStream in = Content.class.getResourceAsStream(name)) {
            return in == null ? null : new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The engine's procgen tables: star types, categories, planet types, terrain rows, names, nebulae. */
    public static JSONObject procgen() {
        if (procgen == null) procgen = resource("/standin/procgen.json");
        return procgen;
    }

    /** The rows of the procgen tables as the engine's spec objects, by id. */
    public static Map<String, Object> genSpecs(Class<?> type) {
        if (genSpecs.isEmpty()) {
            for (String[] table : new String[][]{{"stars", "id"}, {"categories", "category"}, {"planets", "id"},
                    {"terrain", "id"}}) {
                for (Object row : procgen().getJSONArray(table[0])) {
                    JSONObject json = (JSONObject) row;
                    Object spec = switch (table[0]) {
                        case "stars" -> new StarGenDataSpec(json);
                        case "categories" -> new CategoryGenDataSpec(json);
                        case "planets" -> new PlanetGenDataSpec(json);
                        default -> new TerrainGenDataSpec(json);
                    };
                    genSpecs.computeIfAbsent(spec.getClass(), key -> new LinkedHashMap<>())
                            .put(json.getString(table[1]), spec);
                }
            }
        }
        return genSpecs.getOrDefault(type, Map.of());
    }

    public static String version(String modId) {
        JSONObject content = forMod(modId);
        return content == null ? "" : content.optString("version", "");
    }

    /** The base sector, then the content of every enabled mod the stand-in has content for. */
    private static List<JSONObject> enabledContent() {
        List<JSONObject> all = new ArrayList<>();
        all.add(resource("/standin/sector.json"));
        for (SettingsImpl.Mod mod : SettingsImpl.get().getEnabledMods()) {
            JSONObject content = forMod(mod.id());
            if (content != null) all.add(content);
        }
        return all;
    }

    public static JSONObject cssSystems() {
        JSONObject merged = new JSONObject();
        for (JSONObject content : enabledContent()) {
            JSONObject css = content.optJSONObject("cssSystems");
            if (css != null) css.keySet().forEach(key -> merged.put(key, css.get(key)));
        }
        return merged;
    }

    /** Music sets of sounds.json, base then mods, into the spec store; their tracks are picked with the random. */
    public static void loadMusic(Random random) throws IOException {
        JSONObject music = SettingsImpl.get().getMergedJSON("data/config/sounds.json").optJSONObject("music");
        if (music == null) return;
        for (String setId : music.keySet()) {
            b set = new b(random);
            for (Object file : music.getJSONArray(setId)) set.o00000().add(new I(file.toString()));
            SpecStore.put(b.class, setId, set);
        }
    }

    public static void buildBase(SectorImpl sector) throws IOException {
        for (JSONObject content : enabledContent()) {
            for (Object faction : content.optJSONArray("factions", new JSONArray())) {
                addFaction(sector, (JSONObject) faction);
            }
        }
        for (SettingsImpl.Mod mod : SettingsImpl.get().getEnabledMods()) {
            Path folder = mod.folder() == null ? null : mod.folder().resolve("data/world/factions");
            if (folder == null || !Files.isDirectory(folder)) continue;
            try (Stream<Path> files = Files.list(folder)) {
                for (Path file : files.filter(f -> f.toString().endsWith(".faction")).sorted().toList()) {
                    addFaction(sector, new JSONObject(Files.readString(file)));
                }
            }
        }
        for (JSONObject content : enabledContent()) {
            JSONArray systems = content.optJSONArray("systems");
            for (int i = 0; systems != null && i < systems.length(); i++) addSystem(sector, systems.getJSONObject(i));
        }
        JSONObject css = cssSystems();
        for (Iterator<String> it = css.keys(); it.hasNext(); ) {
            String id = it.next();
            JSONObject definition = css.getJSONObject(id);
            JSONObject star = definition.getJSONArray("entities").getJSONObject(0);
            JSONArray at = definition.getJSONArray("setLocation");
            addSystem(sector, new JSONObject().put("id", id).put("name", star.getString("name"))
                    .put("star", star.getString("type")).put("location", at));
        }
        for (JSONObject content : enabledContent()) {
            JSONArray entities = content.optJSONArray("hyperspace");
            for (int i = 0; entities != null && i < entities.length(); i++) {
                addToHyperspace(sector, entities.getJSONObject(i));
            }
        }
        // Bounties and other timed intel that are up when the game starts.
        for (JSONObject content : enabledContent()) {
            for (Object posted : content.optJSONArray("intel", new JSONArray())) {
                JSONObject json = (JSONObject) posted;
                TimedIntel intel = (TimedIntel) SettingsImpl.newInstance(json.getString("class"));
                intel.setDuration((float) json.getDouble("days"));
                sector.getIntelManager().addIntel(intel);
                sector.addScript(intel);
            }
        }
    }

    private static void addFaction(SectorImpl sector, JSONObject faction) {
        sector.addFaction(new FactionImpl(faction.getString("id"), faction.getString("displayName"),
                (float) faction.optDouble("tariff", 0.3)));
    }

    private static void addSystem(SectorImpl sector, JSONObject json) {
        StarSystemImpl system = (StarSystemImpl) sector.createStarSystem(json.getString("name"));
        system.id = json.getString("id");
        JSONArray at = json.getJSONArray("location");
        system.getLocation().set((float) at.getDouble(0), (float) at.getDouble(1));
        if (json.has("uniqueId")) system.setOptionalUniqueId(json.getString("uniqueId"));
        for (Object tag : json.optJSONArray("tags", new JSONArray())) {
            system.addTag(tag.toString());
        }
        PlanetAPI star = system.initStar(json.optString("starId", system.getId() + "_star"), json.getString("star"),
                500f, 300f);
        JSONArray planets = json.optJSONArray("planets");
        for (int i = 0; planets != null && i < planets.length(); i++) {
            JSONObject p = planets.getJSONObject(i);
            PlanetAPI planet = system.addPlanet(p.getString("id"), star, p.getString("name"), p.getString("type"),
                    i * 90f, 150f, 2500f + 1500f * i, 120f + 60f * i);
            if (!p.has("faction")) continue;
            MarketImpl market = new MarketImpl(p.getString("id") + "_market", p.getString("name"), p.getInt("size"));
            market.setFactionId(p.getString("faction"));
            market.setPrimaryEntity(planet);
            market.addSubmarket("open_market");
            market.addSubmarket("black_market");
            market.addIndustry("population");
            planet.setMarket(market);
            planet.setFaction(p.getString("faction"));
            sector.getEconomy().addMarket(market, false);
            for (Object entry : p.optJSONArray("people", new JSONArray())) {
                JSONObject row = (JSONObject) entry;
                PersonImpl person = new PersonImpl(row.getString("id"));
                person.setName(new FullName(row.getString("first"), row.getString("last"), FullName.Gender.ANY));
                person.setFaction(p.getString("faction"));
                person.setRankId(row.getString("rank"));
                person.setPostId(row.getString("post"));
                market.addPerson(person);
            }
        }
        // Stations and other entities, each orbiting the planet or star it names.
        for (Object entry : json.optJSONArray("entities", new JSONArray())) {
            JSONObject e = (JSONObject) entry;
            SectorEntityToken entity = system.addCustomEntity(e.getString("id"), e.getString("name"),
                    e.getString("type"), e.optString("faction", null));
            entity.setCircularOrbit(system.getEntityById(e.getString("orbits")), 0f, 400f, 30f);
        }
        // Terrain of the system's own, such as a cloud of hyperspace terrain: w by h tiles, all clouds.
        for (Object entry : json.optJSONArray("terrain", new JSONArray())) {
            JSONObject t = (JSONObject) entry;
            int w = t.getInt("w");
            int h = t.getInt("h");
            system.addTerrain(t.getString("type"), new BaseTiledTerrain.TileParams("x".repeat(w * h), w, h, "terrain",
                    t.getString("type"), 4, 4, null));
        }
        system.autogenerateHyperspaceJumpPoints(sector.getHyperspace());
    }

    private static void addToHyperspace(SectorImpl sector, JSONObject json) {
        LocationAPI hyper = sector.getHyperspace();
        JSONArray at = json.getJSONArray("location");
        SectorEntityToken entity = switch (json.getString("kind")) {
            case "custom" -> hyper.addCustomEntity(json.getString("id"), json.optString("name", null),
                    json.getString("type"), "neutral");
            case "terrain" -> hyper.addTerrain(json.getString("type"), new BaseTiledTerrain.TileParams(
                    "xxxx", 2, 2, "terrain", json.getString("type"), 4, 4, null));
            default -> {
                JumpPointImpl jump = new JumpPointImpl(json.getString("id"), json.getString("name"));
                StarSystemAPI to = sector.getStarSystem(json.getString("destination"));
                jump.addDestination(new JumpPointAPI.JumpDestination(to.getCenter(), to.getBaseName()));
                hyper.addEntity(jump);
                yield jump;
            }
        };
        entity.setId(json.getString("id"));
        for (Object tag : json.optJSONArray("tags", new JSONArray())) {
            entity.addTag(tag.toString());
        }
        entity.setLocation((float) at.getDouble(0), (float) at.getDouble(1));
    }

    /** The starting ships (two, unless a custom start chose others), some cargo and credits, in hyperspace at the given point. */
    public static FleetImpl playerFleet(SectorImpl sector, float x, float y, List<String> variants) {
        FleetImpl fleet = new FleetImpl("player_fleet", "Your Fleet", "player", false);
        fleet.setNoFactionInName(true);
        fleet.setCommander(sector.getPlayerPerson());
        for (String variant : variants.isEmpty() ? List.of("wolf_standard", "hammerhead_balanced") : variants) {
            FleetMemberAPI member = new FleetMemberImpl(Ships.variant(variant));
            fleet.getFleetData().addFleetMember(member);
        }
        fleet.getFleetData().getMembersListCopy().get(0).setCaptain(sector.getPlayerPerson());
        fleet.getCargo().getCredits().add(20000f);
        fleet.getCargo().addFuel(150f);
        fleet.getCargo().addSupplies(60f);
        fleet.getCargo().addCrew(60);
        sector.getHyperspace().addEntity(fleet);
        fleet.setLocation(x, y);
        sector.setPlayerFleet(fleet);
        return fleet;
    }

    /** The hyperspace tiles the engine starts from: a vanilla-sized grid of clouds at random. */
    public static BaseTiledTerrain.TileParams hyperspaceTiles(long seed) {
        int w = 820;
        int h = 520;
        Random random = new Random(seed);
        StringBuilder tiles = new StringBuilder(w * h);
        for (int i = 0; i < w * h; i++) tiles.append(random.nextFloat() < 0.5f ? 'x' : ' ');
        return new BaseTiledTerrain.TileParams(tiles.toString(), w, h, "terrain", "hyperspace", 4, 4, "Hyperspace");
    }
}
