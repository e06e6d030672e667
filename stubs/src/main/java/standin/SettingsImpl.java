// Stand-in engine: the enabled mods, their merged settings.json and their data files.
package standin;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.ModManagerAPI;
import com.fs.starfarer.api.ModSpecAPI;
import com.fs.starfarer.api.SettingsAPI;
import com.fs.starfarer.api.campaign.BaseCustomUIPanelPlugin;
import com.fs.starfarer.api.campaign.CustomEntitySpecAPI;
import com.fs.starfarer.api.campaign.SpecialItemSpecAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.api.loading.Description;
import com.fs.starfarer.api.loading.TerrainSpecAPI;
import com.fs.starfarer.api.ui.CustomPanelAPI;
import com.fs.starfarer.api.ui.LabelAPI;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsImpl implements SettingsAPI, ModManagerAPI {

    /** A mod the launcher knows: from a mod_info.json, or only named on the command line. */
    public record Mod(String id, Path folder, String version, List<String> dependencies) implements ModSpecAPI {
        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getVersion() {
            return version;
        }
    }

    private final Map<String, Mod> installed = new LinkedHashMap<>();
    /** Enabled mods in load order: the root mod first. */
    private final Map<String, Mod> enabled = new LinkedHashMap<>();
    private final JSONObject settings;
    private final Map<String, JSONObject> mergedFiles = new HashMap<>();
    private final Map<String, Map<String, JSONObject>> mergedSheets = new HashMap<>();
    private final Map<String, SpriteAPI> sprites = new HashMap<>();
    /** The files the engine's own data names: its art and sounds, present without a mod. */
    private final Set<String> engineFiles = new HashSet<>();
    private final boolean devMode;

    /**
     * Reads the mod_info.json of the root folder, of its direct subfolders and of those of
     * examples/, then enables the root mod, the named mods and every dependency of an enabled mod.
     */
    public SettingsImpl(Path root, Collection<String> modIds, boolean devMode) throws IOException {
        this.devMode = devMode;
        settings = baseJSON("settings.json");
        Mod rootMod = readMod(root);
        for (Path folder : List.of(root, root.resolve("examples"))) {
            if (!Files.isDirectory(folder)) continue;
            try (Stream<Path> children = Files.list(folder)) {
                for (Path child : children.sorted().toList()) {
                    if (Files.isRegularFile(child.resolve("mod_info.json"))) readMod(child);
                }
            }
        }
        Deque<String> pending = new ArrayDeque<>();
        pending.add(rootMod.id());
        pending.addAll(modIds);
        while (!pending.isEmpty()) {
            String id = pending.poll();
            if (id.isBlank() || enabled.containsKey(id)) continue;
            Mod mod = installed.computeIfAbsent(id, key -> new Mod(key, null, Content.version(key), List.of()));
            enabled.put(id, mod);
            pending.addAll(mod.dependencies());
        }
        for (Mod mod : enabled.values()) {
            Path file = mod.folder() == null ? null : mod.folder().resolve("data/config/settings.json");
            if (file != null && Files.isRegularFile(file)) {
                merge(settings, new JSONObject(Files.readString(file)));
            }
        }
        checkModFiles();
    }

    /** A data value that names an image or a sound file. */
    private static final Pattern FILE = Pattern.compile(".+\\.(png|jpe?g|wav|ogg)");
    /** The spreadsheets whose "icon" or "image" column names a file. */
    private static final List<String> ICON_SHEETS = List.of("data/campaign/industries.csv",
            "data/campaign/special_items.csv", "data/campaign/market_conditions.csv");

    /**
     * As the engine's loader does: each file that an enabled mod's graphics, sounds, custom entities,
     * terrains, hulls, weapons and icon columns name must be in that mod's folder, unless the engine's
     * own data names it.
     */
    private void checkModFiles() throws IOException {
        for (String name : List.of("settings.json", "sounds.json", "custom_entities.json", "terrain.json",
                "procgen.json")) {
            namedFiles(baseJSON(name), engineFiles);
        }
        for (String sheet : ICON_SHEETS) {
            try (InputStream in = SettingsImpl.class.getResourceAsStream("/standin/" + Path.of(sheet).getFileName())) {
                if (in != null) iconFiles(Csv.read(new InputStreamReader(in, StandardCharsets.UTF_8)), engineFiles);
            }
        }
        for (Mod mod : enabled.values()) {
            if (mod.folder() == null) continue;
            List<String> named = new ArrayList<>();
            List<Path> files = new ArrayList<>();
            for (String path : List.of("data/config/sounds.json", "data/config/custom_entities.json",
                    "data/campaign/terrain.json")) {
                files.add(mod.folder().resolve(path));
            }
            for (String folder : List.of("data/hulls", "data/weapons")) {
                if (!Files.isDirectory(mod.folder().resolve(folder))) continue;
                try (Stream<Path> list = Files.list(mod.folder().resolve(folder))) {
                    list.filter(f -> f.toString().endsWith(".ship") || f.toString().endsWith(".wpn")).sorted()
                            .forEach(files::add);
                }
            }
            for (Path file : files) {
                if (Files.isRegularFile(file)) namedFiles(new JSONObject(Files.readString(file)), named);
            }
            Path settingsFile = mod.folder().resolve("data/config/settings.json");
            if (Files.isRegularFile(settingsFile)) {
                namedFiles(new JSONObject(Files.readString(settingsFile)).opt("graphics"), named);
            }
            for (String sheet : ICON_SHEETS) {
                Path file = mod.folder().resolve(sheet);
                if (Files.isRegularFile(file)) iconFiles(Csv.read(file), named);
            }
            for (String path : named) {
                if (!engineFiles.contains(path) && !Files.isRegularFile(mod.folder().resolve(path))) {
                    throw new IOException("Mod " + mod.id() + ": file not found: " + path);
                }
            }
        }
    }

    /** The file names among a data file's values, at any depth. */
    private static void namedFiles(Object value, Collection<String> into) {
        if (value instanceof JSONObject object) {
            for (String key : object.keySet()) namedFiles(object.get(key), into);
        } else if (value instanceof JSONArray array) {
            for (Object item : array) namedFiles(item, into);
        } else if (value instanceof String text && FILE.matcher(text).matches()) {
            into.add(text);
        }
    }

    private static void iconFiles(List<Map<String, String>> rows, Collection<String> into) {
        for (Map<String, String> row : rows) {
            for (String column : List.of("icon", "image")) {
                if (!row.getOrDefault(column, "").isEmpty()) into.add(row.get(column));
            }
        }
    }

    /** Whether the engine's data names the file or an enabled mod's folder holds it. */
    public boolean fileExists(String path) {
        return engineFiles.contains(path) || enabled.values().stream()
                .anyMatch(mod -> mod.folder() != null && Files.isRegularFile(mod.folder().resolve(path)));
    }

    private Mod readMod(Path folder) throws IOException {
        JSONObject info = new JSONObject(Files.readString(folder.resolve("mod_info.json")));
        List<String> dependencies = new ArrayList<>();
        JSONArray deps = info.optJSONArray("dependencies");
        for (int i = 0; deps != null && i < deps.length(); i++) {
            dependencies.add(deps.getJSONObject(i).getString("id"));
        }
        Mod mod = new Mod(info.getString("id"), folder, info.optString("version", ""), dependencies);
        installed.put(mod.id(), mod);
        return mod;
    }

    /** Objects are merged key by key; any other value of a later mod replaces the earlier one. */
    private static void merge(JSONObject into, JSONObject from) {
        for (String key : from.keySet()) {
            Object value = from.get(key);
            if (value instanceof JSONObject object && into.opt(key) instanceof JSONObject existing) {
                merge(existing, object);
            } else {
                into.put(key, value);
            }
        }
    }

    /** The settings of the running host. */
    public static SettingsImpl get() {
        return (SettingsImpl) Global.getSettings();
    }

    /** Makes an object of a class a data file names. */
    public static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + className, e);
        }
    }

    /** The stand-in's own copy of a file the engine ships, from stubs/src/main/resources/standin/. */
    private static JSONObject baseJSON(String name) throws IOException {
        try (InputStream in = SettingsImpl.class.getResourceAsStream("/standin/" + name)) {
            return in == null ? new JSONObject() : new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The engine's copy of the file merged with every enabled mod's, later mods winning. */
    public JSONObject getMergedJSON(String path) throws IOException {
        JSONObject merged = baseJSON(Path.of(path).getFileName().toString());
        for (Mod mod : enabled.values()) {
            Path file = mod.folder() == null ? null : mod.folder().resolve(path);
            if (file != null && Files.isRegularFile(file)) merge(merged, new JSONObject(Files.readString(file)));
        }
        return merged;
    }

    /** Merged once per file; the mods do not change while the game runs. */
    private JSONObject merged(String path) {
        return mergedFiles.computeIfAbsent(path, key -> {
            try {
                return getMergedJSON(key);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    public TerrainSpecAPI getTerrainSpec(String id) {
        JSONObject spec = merged("data/campaign/terrain.json").optJSONObject(id);
        if (spec == null) throw new IllegalArgumentException("Unknown terrain " + id);
        return new TerrainSpecAPI() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public String getPluginClass() {
                return spec.getString("pluginClass");
            }

            @Override
            public String getName() {
                return spec.optString("name", id);
            }

            @Override
            public JSONObject getCustom() {
                return spec.optJSONObject("custom") == null ? new JSONObject() : spec.getJSONObject("custom");
            }
        };
    }

    /** The type's name and sprite as custom_entities.json gives them. */
    @Override
    public CustomEntitySpecAPI getCustomEntitySpec(String type) {
        JSONObject spec = customEntitySpec(type);
        return new CustomEntitySpecAPI() {
            @Override
            public String getDefaultName() {
                return spec.optString("defaultName", type);
            }

            @Override
            public String getSpriteName() {
                return spec.optString("spriteName", null);
            }

            @Override
            public float getSpriteWidth() {
                return (float) spec.optDouble("spriteWidth", 0);
            }

            @Override
            public float getSpriteHeight() {
                return (float) spec.optDouble("spriteHeight", 0);
            }
        };
    }

    public JSONObject customEntitySpec(String type) {
        JSONObject spec = merged("data/config/custom_entities.json").optJSONObject(type);
        if (spec == null) throw new IllegalArgumentException("Unknown custom entity type " + type);
        return spec;
    }

    /** The file from the first enabled mod that has it, or null. */
    public JSONObject loadJSONFromAnyMod(String path) throws IOException {
        for (Mod mod : enabled.values()) {
            Path file = mod.folder() == null ? null : mod.folder().resolve(path);
            if (file != null && Files.isRegularFile(file)) return new JSONObject(Files.readString(file));
        }
        return null;
    }

    @Override
    public JSONObject loadJSON(String path, String modId) throws IOException, JSONException {
        Mod mod = enabled.get(modId);
        if (mod == null || mod.folder() == null) throw new IOException("Mod " + modId + " is not enabled");
        return new JSONObject(Files.readString(mod.folder().resolve(path)));
    }

    /** The stand-in draws nothing, so there is nothing to load into; a file that is not there fails. */
    @Override
    public void loadTexture(String path) throws IOException {
        if (!fileExists(path)) throw new IOException("Texture " + path + " not found");
    }

    /** One sprite a file, loaded on first use; null, with a warning, for a file that is not there. */
    @Override
    public SpriteAPI getSprite(String path) {
        if (!fileExists(path)) {
            Global.getLogger(SettingsImpl.class).warn("Sprite file " + path + " not found");
            return null;
        }
        return sprites.computeIfAbsent(path, Ui.Sprite::new);
    }

    @Override
    public SpriteAPI getSprite(String category, String key) {
        return new Ui.Sprite(getSpriteName(category, key));
    }

    /** The path under graphics.category.key in the merged settings.json; an id none holds fails. */
    @Override
    public String getSpriteName(String category, String key) {
        JSONObject graphics = settings.optJSONObject("graphics");
        JSONObject byKey = graphics == null ? null : graphics.optJSONObject(category);
        String path = byKey == null ? null : byKey.optString(key, null);
        if (path == null) {
            throw new IllegalArgumentException("Sprite " + category + "/" + key + " not found in settings.json graphics");
        }
        return path;
    }

    /** Whether the engine's or an enabled mod's sounds.json defines the id under "sounds" or "music". */
    public boolean definesSound(String section, String id) {
        JSONObject defined = merged("data/config/sounds.json").optJSONObject(section);
        return defined != null && defined.has(id);
    }

    /** A colour of settings.json, as [r, g, b, a]. */
    @Override
    public Color getColor(String id) {
        JSONArray rgba = settings.getJSONArray(id);
        return new Color(rgba.getInt(0), rgba.getInt(1), rgba.getInt(2), rgba.optInt(3, 255));
    }

    /** A row of data/strings/descriptions.csv, or null. */
    @Override
    public Description getDescription(String id, Description.Type type) {
        for (Mod mod : enabled.values()) {
            Path file = mod.folder() == null ? null : mod.folder().resolve("data/strings/descriptions.csv");
            if (file == null || !Files.isRegularFile(file)) continue;
            try {
                for (Map<String, String> row : Csv.read(file)) {
                    if (!id.equals(row.get("id")) || !type.name().equals(row.get("type"))) continue;
                    Description description = new Description(id, type);
                    for (int i = 1; i <= 5; i++) description.setText(i, row.get("text" + i));
                    return description;
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return null;
    }

    @Override
    public ShipVariantAPI getVariant(String variantId) {
        return Ships.variant(variantId);
    }

    @Override
    public LabelAPI createLabel(String text, String font) {
        return new Ui.Label(text);
    }

    @Override
    public CustomPanelAPI createCustom(float width, float height, BaseCustomUIPanelPlugin plugin) {
        Ui.Panel panel = new Ui.Panel(new Ui.Position(width, height));
        plugin.positionChanged(panel.getPosition());
        return panel;
    }

    public Collection<Mod> getEnabledMods() {
        return enabled.values();
    }

    @Override
    public ModManagerAPI getModManager() {
        return this;
    }

    @Override
    public boolean isModEnabled(String id) {
        return enabled.containsKey(id);
    }

    @Override
    public ModSpecAPI getModSpec(String id) {
        return installed.get(id);
    }

    @Override
    public boolean isDevMode() {
        return devMode;
    }

    /**
     * The master mod's rows come first, then those of the other enabled mods in load order; a row
     * whose id is already present replaces that row.
     */
    @Override
    public JSONArray getMergedSpreadsheetDataForMod(String idColumn, String path, String masterMod)
            throws IOException, JSONException {
        if (!isModEnabled(masterMod)) {
            throw new IOException("Mod " + masterMod + " is not enabled");
        }
        List<Mod> order = new ArrayList<>();
        order.add(enabled.get(masterMod));
        enabled.values().stream().filter(mod -> !mod.id().equals(masterMod)).forEach(order::add);

        Map<String, JSONObject> byId = new LinkedHashMap<>();
        List<JSONObject> rows = new ArrayList<>();
        boolean found = false;
        for (Mod mod : order) {
            Path file = mod.folder() == null ? null : mod.folder().resolve(path);
            if (file == null || !Files.isRegularFile(file)) continue;
            found = true;
            for (Map<String, String> row : Csv.read(file)) {
                JSONObject json = new JSONObject(row);
                String id = row.getOrDefault(idColumn, "");
                JSONObject previous = id.isEmpty() ? null : byId.get(id);
                if (previous != null) {
                    rows.set(rows.indexOf(previous), json);
                } else {
                    rows.add(json);
                }
                if (!id.isEmpty()) byId.put(id, json);
            }
        }
        if (!found) {
            throw new IOException("Spreadsheet " + path + " not found in any enabled mod");
        }
        return new JSONArray(rows);
    }

    /**
     * The engine's copy of a spreadsheet (from stubs/src/main/resources/standin/), then the rows of
     * every enabled mod, the root mod first; a row replaces an earlier one of the same id.
     */
    public List<JSONObject> getMergedSpreadsheet(String idColumn, String path) throws IOException {
        Map<String, JSONObject> byId = new LinkedHashMap<>();
        try (InputStream in = SettingsImpl.class.getResourceAsStream("/standin/" + Path.of(path).getFileName())) {
            if (in != null) {
                for (Map<String, String> row : Csv.read(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                    byId.put(row.get(idColumn), new JSONObject(row));
                }
            }
        }
        // Other mods the stand-in has content for hold their rows under the file's name.
        for (Mod mod : enabled.values()) {
            JSONObject content = mod.folder() == null ? Content.forMod(mod.id()) : null;
            JSONArray rows = content == null ? null : content.optJSONArray(Path.of(path).getFileName().toString());
            for (int i = 0; rows != null && i < rows.length(); i++) {
                byId.put(rows.getJSONObject(i).optString(idColumn), rows.getJSONObject(i));
            }
        }
        if (enabled.values().stream().anyMatch(mod -> mod.folder() != null
                && Files.isRegularFile(mod.folder().resolve(path)))) {
            JSONArray rows = getMergedSpreadsheetDataForMod(idColumn, path, enabled.keySet().iterator().next());
            for (int i = 0; i < rows.length(); i++) {
                byId.put(rows.getJSONObject(i).optString(idColumn), rows.getJSONObject(i));
            }
        }
        return new ArrayList<>(byId.values());
    }

    /** The row of that id in a spreadsheet merged as above, or null; merged once per file. */
    public JSONObject specRow(String path, String id) {
        return mergedSheets.computeIfAbsent(path, key -> {
            Map<String, JSONObject> byId = new HashMap<>();
            try {
                for (JSONObject row : getMergedSpreadsheet("id", key)) byId.put(row.optString("id"), row);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return byId;
        }).get(id);
    }

    @Override
    public SpecialItemSpecAPI getSpecialItemSpec(String itemId) {
        JSONObject row = specRow("data/campaign/special_items.csv", itemId);
        if (row == null) return null;
        return new SpecialItemSpecAPI() {
            @Override
            public String getId() {
                return itemId;
            }

            @Override
            public String getName() {
                return row.optString("name", itemId);
            }

            @Override
            public float getBasePrice() {
                return row.optString("base price").isEmpty() ? 0f : Float.parseFloat(row.getString("base price"));
            }

            @Override
            public String getIconName() {
                return row.optString("icon");
            }
        };
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Collection<T> getAllSpecs(Class<T> type) {
        return (Collection<T>) Content.genSpecs(type).values();
    }

    @Override
    public Object getSpec(Class<?> type, String id, boolean nullOnNotFound) {
        Object spec = Content.genSpecs(type).get(id);
        if (spec == null && !nullOnNotFound) throw new IllegalArgumentException("No " + type.getSimpleName() + " " + id);
        return spec;
    }

    @Override
    public float getFloat(String key) {
        return (float) settings.getDouble(key);
    }

    @Override
    public int getInt(String key) {
        return settings.getInt(key);
    }

    @Override
    public void setFloat(String key, Float value) {
        settings.put(key, value);
    }
}
