// Stand-in for LunaLib's settings loader: definitions from each enabled mod's
// data/config/LunaSettings.csv, saved values from LunaSettings/<modId>.json in the common folder.
package lunalib.backend.ui.settings;

import com.fs.starfarer.api.Global;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lazywizard.lazylib.JSONUtils;

import standin.Csv;
import standin.SettingsImpl;

public class LunaSettingsLoader {
    public static final LunaSettingsLoader INSTANCE = new LunaSettingsLoader();

    private static final List<LunaSettingsData> settingsData = new ArrayList<>();
    private static final Map<String, JSONUtils.CommonDataJSONObject> settings = new HashMap<>();
    private boolean hasLoaded;

    public boolean getHasLoaded() {
        return hasLoaded;
    }

    /** Reads every definition and saved value again, dropping what was loaded before. */
    public void load() {
        settingsData.clear();
        settings.clear();
        try {
            for (SettingsImpl.Mod mod : ((SettingsImpl) Global.getSettings()).getEnabledMods()) {
                Path file = mod.folder() == null ? null : mod.folder().resolve("data/config/LunaSettings.csv");
                if (file == null || !Files.isRegularFile(file)) continue;
                for (Map<String, String> row : Csv.read(file)) {
                    String type = row.get("fieldType");
                    settingsData.add(new LunaSettingsData(mod.id(), row.get("fieldID"), row.get("fieldName"), type,
                            row.get("fieldDescription"), parse(type, row.get("defaultValue")),
                            row.get("secondaryValue"), parseRange(row.get("minValue")),
                            parseRange(row.get("maxValue")), row.get("tab")));
                }
                settings.put(mod.id(), savedValues(mod.id()));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        hasLoaded = true;
    }

    public static JSONUtils.CommonDataJSONObject savedValues(String modId) throws IOException {
        return new JSONUtils.CommonDataJSONObject("LunaSettings/" + modId + ".json");
    }

    private static Object parse(String type, String text) {
        return switch (type) {
            case "Boolean" -> Boolean.valueOf(text.strip());
            case "Double" -> Double.valueOf(text.strip());
            case "Int" -> Integer.valueOf(text.strip());
            default -> text;
        };
    }

    private static double parseRange(String text) {
        return text == null || text.isBlank() ? 0.0 : Double.parseDouble(text.strip());
    }

    /** The live definition list; changes to it change what LunaLib shows. */
    public static List<LunaSettingsData> getSettingsData() {
        return settingsData;
    }

    /** Saved values per mod id. */
    public static Map<String, JSONUtils.CommonDataJSONObject> getSettings() {
        return settings;
    }
}
