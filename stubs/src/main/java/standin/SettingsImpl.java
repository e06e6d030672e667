// Stand-in engine: the enabled mods, their merged settings.json and their data files.
package standin;

import com.fs.starfarer.api.ModManagerAPI;
import com.fs.starfarer.api.ModSpecAPI;
import com.fs.starfarer.api.SettingsAPI;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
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
    private final JSONObject settings = new JSONObject();
    private final boolean devMode;

    /**
     * Reads the mod_info.json of the root folder and of its direct subfolders, then enables the
     * root mod, the named mods and every dependency of an enabled mod.
     */
    public SettingsImpl(Path root, Collection<String> modIds, boolean devMode) throws IOException {
        this.devMode = devMode;
        Mod rootMod = readMod(root);
        try (Stream<Path> children = Files.list(root)) {
            for (Path child : children.sorted().toList()) {
                if (Files.isRegularFile(child.resolve("mod_info.json"))) {
                    readMod(child);
                }
            }
        }
        Deque<String> pending = new ArrayDeque<>();
        pending.add(rootMod.id());
        pending.addAll(modIds);
        while (!pending.isEmpty()) {
            String id = pending.poll();
            if (id.isBlank() || enabled.containsKey(id)) continue;
            Mod mod = installed.computeIfAbsent(id, key -> new Mod(key, null, "", List.of()));
            enabled.put(id, mod);
            pending.addAll(mod.dependencies());
        }
        for (Mod mod : enabled.values()) {
            Path file = mod.folder() == null ? null : mod.folder().resolve("data/config/settings.json");
            if (file != null && Files.isRegularFile(file)) {
                merge(settings, new JSONObject(Files.readString(file)));
            }
        }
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

    public Collection<Mod> getEnabledMods() {
        return enabled.values();
    }

    public JSONObject getSettingsJson() {
        return settings;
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
