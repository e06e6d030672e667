// Stand-in for LunaLib's settings access: listeners, value getters and definitions added by code.
package lunalib.lunaSettings;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import lunalib.backend.ui.settings.LunaSettingsData;
import lunalib.backend.ui.settings.LunaSettingsLoader;

import org.json.JSONObject;

public class LunaSettings {
    private static final List<LunaSettingsListener> listeners = new ArrayList<>();

    public static boolean hasSettingsListenerOfClass(Class<?> type) {
        return listeners.stream().anyMatch(type::isInstance);
    }

    public static void addSettingsListener(LunaSettingsListener listener) {
        listeners.add(listener);
    }

    /** What the settings screen does after saving a mod's values: every listener is told. */
    public static void reportSettingsChanged(String modID) {
        for (LunaSettingsListener listener : new ArrayList<>(listeners)) listener.settingsChanged(modID);
    }

    /** The saved value if it is a number, else the definition's default, else null. */
    public static Double getDouble(String modID, String fieldID) {
        Object value = value(modID, fieldID);
        return value instanceof Number number ? number.doubleValue() : null;
    }

    public static Integer getInt(String modID, String fieldID) {
        Object value = value(modID, fieldID);
        return value instanceof Number number ? number.intValue() : null;
    }

    private static Object value(String modID, String fieldID) {
        JSONObject saved = LunaSettingsLoader.getSettings().get(modID);
        Object value = saved == null ? null : saved.opt(fieldID);
        if (value instanceof Number) return value;
        LunaSettingsData definition = find(modID, fieldID);
        return definition == null ? null : definition.getDefaultValue();
    }

    private static LunaSettingsData find(String modID, String fieldID) {
        return LunaSettingsLoader.getSettingsData().stream()
                .filter(data -> data.getModID().equals(modID) && data.getFieldID().equals(fieldID))
                .findFirst().orElse(null);
    }

    /** Adds settings fields from code; a field with the same id is replaced in place. */
    public static class SettingsCreator {
        public static void addRadio(String modID, String fieldID, String fieldName, String fieldDescription,
                                    String defaultValue, String options, String tab) {
            add(new LunaSettingsData(modID, fieldID, fieldName, "Radio", fieldDescription, defaultValue, options,
                    0.0, 0.0, tab));
        }

        public static void addHeader(String modID, String fieldID, String title, String tab) {
            add(new LunaSettingsData(modID, fieldID, title, "Header", "", "", "", 0.0, 0.0, tab));
        }

        public static void addBoolean(String modID, String fieldID, String fieldName, String fieldDescription,
                                      boolean defaultValue, String tab) {
            add(new LunaSettingsData(modID, fieldID, fieldName, "Boolean", fieldDescription, defaultValue, "",
                    0.0, 0.0, tab));
        }

        private static void add(LunaSettingsData data) {
            List<LunaSettingsData> all = LunaSettingsLoader.getSettingsData();
            LunaSettingsData old = find(data.getModID(), data.getFieldID());
            if (old == null) {
                all.add(data);
            } else {
                all.set(all.indexOf(old), data);
            }
        }

        /** Makes sure a mod with settings fields has its saved values loaded. */
        public static void refresh(String modID) {
            boolean hasFields = LunaSettingsLoader.getSettingsData().stream().anyMatch(d -> d.getModID().equals(modID));
            if (!hasFields || LunaSettingsLoader.getSettings().containsKey(modID)) return;
            try {
                LunaSettingsLoader.getSettings().put(modID, LunaSettingsLoader.savedValues(modID));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
