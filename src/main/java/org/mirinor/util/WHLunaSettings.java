/*
 * Rewrites the mod's LunaLib settings so that each radio option, whatever text a translated
 * definition shows, maps to a fixed English value, and so that on/off settings become real Boolean
 * fields. initialize must run first: it edits the loaded definition list in place and resolves
 * every saved radio label to an internal value, trying the label map saved on the last run, then
 * the current labels, then a case-insensitive English match. It then writes back the current
 * label, stores the new label maps under a reserved key and saves only if something changed. The
 * resolved label maps are cached in radioOptions, which getRadio reads; getBoolean reads saved
 * toggles directly, and every problem is logged once per key.
 */
package org.mirinor.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lunalib.backend.ui.settings.LunaSettingsData;
import lunalib.backend.ui.settings.LunaSettingsLoader;
import lunalib.lunaSettings.LunaSettings;

import org.json.JSONObject;
import org.lazywizard.lazylib.JSONUtils;
import org.mirinor.dev.WHDevLogger;

/** Resolves LunaLib radio selections to safe fixed English values. */
@SuppressWarnings("unchecked")
public final class WHLunaSettings {

    /**
     * Mod id used to pick this mod's entry from the loader's settings map and to match definitions
     * in find and in the strange-spreading filter.
     */
    private static final String MOD_ID = "MiriNor";
    /**
     * Reserved settings key under which initialize stores, per radio id, a JSON object mapping
     * each displayed label to its English value, so a label saved under an older translation can
     * still be resolved on the next run.
     */
    private static final String RADIO_LABELS_KEY = "_wh_radioLabels";
    public static final String STRANGE_SPREADING = "wh_enableStrangeHyperspace";

    /**
     * Each radio lists its id, display name, English default, the id of the definition after which
     * a missing definition is inserted, the tab used when that anchor is absent, and then the
     * English values in display order. Order matters: the n-th label in a definition's option list
     * maps to the n-th value here, so a translated list must have exactly as many entries.
     */
    private static final List<RadioSetting> RADIOS = List.of(
            new RadioSetting("wh_sectorGenerationMode", "Sector Generation Mode", "Scaling Mode", "wh_sectorModeHeader",
                    "Sector", "Scaling Mode", "Performance Mode"),
            new RadioSetting("wh_scaleMultiplier", "Sector Size", "Vanilla", "wh_generalHeader", "Sector",
                    "50%", "75%", "90%", "Vanilla", "125%", "150%", "175%", "200%", "225%", "250%", "300%"),
            new RadioSetting("wh_coreWorldScaleMultiplier", "Core World Scale", "Auto", "wh_coreWorldHeader",
                    "Sector", "Auto", "50%", "75%", "90%", "Vanilla", "125%", "150%", "175%", "200%", "225%",
                    "250%", "300%"),
            new RadioSetting("constellationCount", "Constellation Count", "Auto", "wh_procgenHeader", "Sector",
                    "Auto", "150", "200", "250", "300", "350", "Custom"),
            new RadioSetting("wh_performanceSize", "Performance Sector Size", "Vanilla", "wh_performanceHeader",
                    "Performance Mode", "Vanilla", "125%", "150%", "175%", "200%", "225%", "250%", "300%",
                    "Manual"),
            new RadioSetting("wh_generationMode", "Generation Style", "Realistic", "wh_realisticHeader",
                    "System Generation", "Realistic", "Vanilla"));

    /**
     * Each toggle lists its id, its default, and whether a Radio-typed definition of it lists On
     * before Off; for example wh_discoveryOnlyProcgen defaults to off but its labels run On, Off.
     */
    private static final List<ToggleSetting> TOGGLES = List.of(
            new ToggleSetting("wh_enable_constellation_scaling", true, true),
            new ToggleSetting("wh_useVanillaHyperTextures", false, false),
            new ToggleSetting("wh_disableHyperspaceStorms", false, false),
            new ToggleSetting("wh_disableSlipstreams", false, false),
            new ToggleSetting("wh_enableDiscovery", false, false),
            new ToggleSetting("wh_discoveryShowGenericMessage", false, false),
            new ToggleSetting("wh_discoveryAffectsBeacons", true, true),
            new ToggleSetting("wh_hideProcgenSystems", true, true),
            new ToggleSetting("wh_discoveryOnlyProcgen", false, true),
            new ToggleSetting(STRANGE_SPREADING, true, true));

    /**
     * Filled by initialize with one entry per radio id; until then getRadio returns null for every
     * id.
     */
    private static final Map<String, RadioOptions> radioOptions = new HashMap<>();
    /**
     * Keys already warned about, so repeated calls log each problem only once.
     */
    private static final Set<String> warnings = new HashSet<>();

    private WHLunaSettings() {
    }

    /**
     * The loader is triggered only when it reports no earlier load, so repeated calls do not load
     * again.
     */
    public static void ensureLoaded() {
        if (!LunaSettingsLoader.INSTANCE.getHasLoaded()) {
            LunaSettingsLoader.INSTANCE.load();
        }
    }

    /**
     * Must run before getRadio is used; passing false hides the strange-spreading setting and
     * skips its toggle handling.
     */
    public static void initialize(boolean strangeSpreadingEnabled) {
        ensureLoaded();
        // Later removals, insertions and replacements all act on this list object, so they change
        // the list the loader returned.
        List<LunaSettingsData> definitions = LunaSettingsLoader.getSettingsData();
        if (!strangeSpreadingEnabled) {
            // Avoid showing its setting when its content is unavailable.
            definitions.removeIf(setting ->
                MOD_ID.equals(setting.getModID()) && STRANGE_SPREADING.equals(setting.getFieldID()));
        }
        JSONUtils.CommonDataJSONObject settings =
                ((Map<String, JSONUtils.CommonDataJSONObject>)
                        (Map<?, ?>) LunaSettingsLoader.getSettings()).get(MOD_ID);
        // With no saved entry for the mod, refresh is asked to create one and the map is read
        // again. If it is still null, radio definitions are still prepared, but no saved values
        // are touched.
        if (settings == null) {
            LunaSettings.SettingsCreator.refresh(MOD_ID);
            settings = ((Map<String, JSONUtils.CommonDataJSONObject>)
                    (Map<?, ?>) LunaSettingsLoader.getSettings()).get(MOD_ID);
        }

        boolean changed = false;
        try {
            // The saved label map links each displayed radio label to its fixed value.
            JSONObject previousRadioLabels = settings == null
                    ? null
                    : settings.optJSONObject(RADIO_LABELS_KEY);
            JSONObject currentRadioLabels = new JSONObject();
            // A missing map, or one whose radio count differs from RADIOS (for example after a
            // radio is added), forces the map to be rewritten even if every per-radio comparison
            // matches.
            boolean radioLabelsChanged = previousRadioLabels == null
                    || previousRadioLabels.length() != RADIOS.size();

            for (RadioSetting setting : RADIOS) {
                // Done even without saved settings, because it also fixes the definition list and
                // fills radioOptions for getRadio.
                RadioOptions options = prepareRadio(definitions, setting);
                radioOptions.put(setting.id(), options);
                if (settings == null) {
                    continue;
                }

                Object saved = settings.opt(setting.id());
                JSONObject previousLabels = previousRadioLabels == null
                        ? null
                        : previousRadioLabels.optJSONObject(setting.id());
                // The previous label map is tried first: after a language change the saved text
                // may be an old label that no longer appears among the current ones.
                String value = resolvePreviousRadio(options, previousLabels, saved);
                if (value == null) {
                    value = resolveRadio(options, saved);
                }

                if (value == null) {
                    if (settings.has(setting.id())) {
                        warnOnce(setting.id() + ".value", "Invalid saved selection for " + setting.id());
                    }
                    // A key that exists but cannot be resolved falls back to the English default
                    // in RADIOS, while an absent key takes the default the definition itself
                    // declares, which may differ. For example, an absent constellationCount whose
                    // definition defaults to its third label gives "200".
                    value = settings.has(setting.id()) ? setting.defaultValue() : options.declaredDefault();
                }

                // Never null here, since every value reaching this point is a key of
                // labelsByValue. The saved entry is replaced by the current label for that value,
                // so getRadio, which does not consult the previous map, can read it later.
                String storedLabel = options.labelsByValue().get(value);
                if (!storedLabel.equals(saved)) {
                    settings.put(setting.id(), storedLabel);
                    changed = true;
                }
                // The full current label map is recorded for every radio, so the next run can
                // translate labels saved now.
                currentRadioLabels.put(setting.id(), new JSONObject(options.valuesByLabel()));
                if (!sameRadioLabels(options, previousLabels)) {
                    radioLabelsChanged = true;
                }
            }

            // settings is checked because the loop above may have run without saved settings.
            if (settings != null && radioLabelsChanged) {
                settings.put(RADIO_LABELS_KEY, currentRadioLabels);
                changed = true;
            }

            for (ToggleSetting setting : TOGGLES) {
                // Matches the definition removed at the start, so no missing-definition warning is
                // logged for it.
                if (!strangeSpreadingEnabled && STRANGE_SPREADING.equals(setting.id())) {
                    continue;
                }

                LunaSettingsData definition = find(definitions, setting.id());
                if (definition == null) {
                    warnOnce(setting.id(), "Missing Boolean definition for " + setting.id());
                    continue;
                }

                Object saved = settings == null ? null : settings.opt(setting.id());
                Boolean value = readToggle(saved);
                // A toggle still declared as Radio may hold a translated On/Off label that
                // readToggle does not know, so the label's position decides the value. For
                // example, with onFirst true, labels An, Aus and a saved Aus, the index is 1, so
                // the value is false.
                if ("Radio".equals(definition.getFieldType())) {
                    String[] fixedValues = setting.onFirst()
                            ? new String[]{"On", "Off"}
                            : new String[]{"Off", "On"};
                    List<String> labels = parseOptions(definition, fixedValues);
                    if (value == null && saved instanceof String label && labels != null) {
                        int labelIndex = labels.indexOf(label.strip());
                        if (labelIndex >= 0) {
                            value = (labelIndex == 0) == setting.onFirst();
                        }
                    }
                }

                // The definition always becomes a Boolean with the hard-coded default and no
                // option text, whatever type it had before.
                replaceDefinition(definitions, definition,
                        copy(definition, "Boolean", setting.defaultValue(), ""));

                // A saved Boolean is left as it is. Anything else, including a missing key, is
                // replaced by the resolved or default Boolean, so afterwards every handled toggle
                // holds a Boolean.
                if (settings != null && !(saved instanceof Boolean)) {
                    if (value == null && settings.has(setting.id())) {
                        warnOnce(setting.id() + ".value", "Invalid saved Boolean for " + setting.id());
                    }
                    settings.put(setting.id(), value == null ? setting.defaultValue() : value);
                    changed = true;
                }
            }

            // changed is only set where settings is non-null, so save is never reached with null
            // settings.
            if (changed) {
                settings.save();
            }
        } catch (Exception ex) {
            // Any failure stops the remaining updates; definition edits already made stay in place
            // and nothing is saved.
            warnOnce("settings", "Could not update LunaLib settings: " + ex);
        }
    }

    /**
     * Returns the English value for a radio id, or null for ids that initialize did not prepare.
     * Only current labels and English values are matched, and an unresolvable or missing saved
     * value yields the English default from RADIOS rather than the declared default.
     */
    public static String getRadio(String id) {
        RadioOptions options = radioOptions.get(id);
        if (options == null) {
            return null;
        }
        JSONUtils.CommonDataJSONObject settings =
                ((Map<String, JSONUtils.CommonDataJSONObject>)
                        (Map<?, ?>) LunaSettingsLoader.getSettings()).get(MOD_ID);
        String value = settings == null ? null : resolveRadio(options, settings.opt(id));
        return value == null ? options.defaultValue() : value;
    }

    /**
     * Unlike getRadio, this loads settings itself and needs no initialize; a missing mod entry, or
     * any saved value readToggle cannot interpret, gives the fallback.
     */
    public static boolean getBoolean(String id, boolean fallback) {
        ensureLoaded();
        JSONUtils.CommonDataJSONObject settings =
                ((Map<String, JSONUtils.CommonDataJSONObject>)
                        (Map<?, ?>) LunaSettingsLoader.getSettings()).get(MOD_ID);
        Boolean value = settings == null ? null : readToggle(settings.opt(id));
        return value == null ? fallback : value;
    }

    /**
     * Builds the label/value maps for one radio and leaves the definition list holding a Radio
     * definition whose options and default are the resolved labels. When the definition is missing
     * or its options cannot be matched, the English values serve as the labels.
     */
    private static RadioOptions prepareRadio(List<LunaSettingsData> definitions, RadioSetting setting) {
        LunaSettingsData definition = find(definitions, setting.id());
        List<String> labels = parseOptions(definition, setting.values());
        String declaredDefault = setting.defaultValue();

        if (labels == null) {
            warnOnce(setting.id(), "Invalid or missing Radio definition for "
                    + setting.id() + "; using English options");
            labels = List.of(setting.values());
        } else {
            // parseOptions only returns labels that contain the stripped default label, so indexOf
            // is non-negative here. For example, a Sector Size definition whose fifth option is
            // its default gives declaredDefault "125%".
            String defaultLabel = ((String) definition.getDefaultValue()).strip();
            declaredDefault = setting.values()[labels.indexOf(defaultLabel)];
        }

        Map<String, String> valuesByLabel = new HashMap<>();
        Map<String, String> labelsByValue = new HashMap<>();
        // Labels and values are paired by position; validateOptions has made the labels unique and
        // the English values are distinct, so neither map loses an entry.
        for (int i = 0; i < labels.size(); ++i) {
            valuesByLabel.put(labels.get(i), setting.values()[i]);
            labelsByValue.put(setting.values()[i], labels.get(i));
        }

        String defaultText = labelsByValue.get(declaredDefault);
        String optionText = String.join(", ", labels);
        // A missing definition is created and inserted just after its anchor, taking the anchor's
        // tab; with no anchor it goes at the end, under the tab from RADIOS.
        if (definition == null) {
            LunaSettingsData anchor = find(definitions, setting.anchor());
            String tab = anchor == null ? setting.tab() : anchor.getTab();
            definition = new LunaSettingsData(MOD_ID, setting.id(), setting.name(), "Radio", "", defaultText,
                    optionText, 0.0, 0.0, tab);
            definitions.add(anchor == null ? definitions.size() :
                    definitions.indexOf(anchor) + 1, definition);
        } else {
            replaceDefinition(definitions, definition, copy(definition, "Radio", defaultText, optionText));
        }
        return new RadioOptions(Map.copyOf(valuesByLabel), Map.copyOf(labelsByValue),
                setting.defaultValue(), declaredDefault);
    }

    /**
     * Extra separator characters that a translated option list may use in place of the ASCII
     * comma.
     */
    private static final String ALTERNATE_COMMAS = "，、،";

    /**
     * Returns the option labels only if every reading of the option text that passes
     * validateOptions gives the same list; otherwise it returns null, which makes prepareRadio
     * fall back to English.
     */
    private static List<String> parseOptions(LunaSettingsData definition, String[] expectedValues) {
        if (definition == null || !"Radio".equals(definition.getFieldType())
                || !(definition.getSecondaryValue() instanceof String optionText)
                || !(definition.getDefaultValue() instanceof String defaultLabel)) {
            return null;
        }

        // The -1 limit keeps trailing empty pieces, so "a,b," splits into three parts and is
        // rejected for its empty label instead of being read as two.
        List<String> ascii = validateOptions(optionText.split(",", -1), expectedValues, defaultLabel.strip());
        if (ascii != null) {
            return ascii;
        }

        // Try every combination of alternate separators together with the ASCII comma.
        List<String> parsed = null;
        // With three alternate characters the masks run from 1 to 7. Each set bit adds that
        // character next to the comma in a regex character class, so every combination is tried.
        for (int mask = 1; mask < (1 << ALTERNATE_COMMAS.length()); ++mask) {
            String delimiter = ",";
            for (int i = 0; i < ALTERNATE_COMMAS.length(); ++i) {
                if ((mask & (1 << i)) != 0) {
                    delimiter += ALTERNATE_COMMAS.charAt(i);
                }
            }

            List<String> candidate = validateOptions(
                    optionText.split("[" + delimiter + "]", -1), expectedValues, defaultLabel.strip());
            if (candidate != null) {
                if (parsed != null && !parsed.equals(candidate)) {
                    // Different separator sets give different options; refuse the ambiguity.
                    return null;
                }
                parsed = candidate;
            }
        }
        return parsed;
    }

    /**
     * Accepts a split only if it has one label per expected value, no label is empty or repeated
     * after stripping, no label equals (ignoring case) the English value of another position, and
     * the default label is among them. The cross-position check keeps resolveRadio's English
     * fallback from mapping a label to the wrong value: a Sector Size list whose first label is
     * "vanilla" is refused, because Vanilla belongs to the fourth position.
     */
    private static List<String> validateOptions(String[] labels, String[] expectedValues, String defaultLabel) {
        if (labels.length != expectedValues.length) {
            return null;
        }

        List<String> actual = new ArrayList<>(labels.length);
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < labels.length; ++i) {
            String label = labels[i].strip();
            if (label.isEmpty() || !seen.add(label)) {
                return null;
            }
            for (int other = 0; other < expectedValues.length; ++other) {
                if (other != i && expectedValues[other].equalsIgnoreCase(label)) {
                    return null;
                }
            }
            actual.add(label);
        }
        return seen.contains(defaultLabel) ? actual : null;
    }

    /**
     * Looks up the saved label in the map stored on the previous run; the result counts only if it
     * is still one of this radio's English values.
     */
    private static String resolvePreviousRadio(RadioOptions options, JSONObject previousLabels, Object saved) {
        if (previousLabels == null || !(saved instanceof String localizedLabel)) {
            return null;
        }
        Object value = previousLabels.opt(localizedLabel.strip());
        return value instanceof String internalValue && options.labelsByValue().containsKey(internalValue)
                ? internalValue
                : null;
    }

    /**
     * True only when the stored map has the same size and every current label maps to the same
     * value, so any relabelling or reordering causes the map to be rewritten.
     */
    private static boolean sameRadioLabels(RadioOptions options, JSONObject previousLabels) {
        if (previousLabels == null
                || previousLabels.length() != options.valuesByLabel().size()) {
            return false;
        }
        for (Map.Entry<String, String> entry : options.valuesByLabel().entrySet()) {
            if (!entry.getValue().equals(previousLabels.opt(entry.getKey()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tries the label as saved, then stripped, then as an English value ignoring case. For
     * example, a saved " 150% " resolves through the stripped lookup if "150%" is the current
     * label, and otherwise through the English match.
     */
    private static String resolveRadio(RadioOptions options, Object saved) {
        if (!(saved instanceof String label)) {
            return null;
        }
        String exact = options.valuesByLabel().get(label);
        if (exact != null) {
            return exact;
        }
        String cleanLabel = label.strip();
        exact = options.valuesByLabel().get(cleanLabel);
        if (exact != null) {
            return exact;
        }
        for (String english : options.labelsByValue().keySet()) {
            if (english.equalsIgnoreCase(cleanLabel)) {
                return english;
            }
        }
        return null;
    }

    /**
     * Accepts a Boolean, or a string that is On, Off, true or false in any case with surrounding
     * space; anything else, including null, gives null.
     */
    private static Boolean readToggle(Object saved) {
        if (saved instanceof Boolean value) {
            return value;
        }
        if (!(saved instanceof String value)) {
            return null;
        }
        value = value.strip();
        if ("On".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value)) {
            return true;
        }
        if ("Off".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
            return false;
        }
        return null;
    }

    /**
     * Returns the first definition with this mod id and field id, or null.
     */
    private static LunaSettingsData find(List<LunaSettingsData> settings, String id) {
        return settings.stream()
                .filter(setting -> MOD_ID.equals(setting.getModID()) && id.equals(setting.getFieldID()))
                .findFirst()
                .orElse(null);
    }

    /**
     * Keeps the source's id, name, description, range and tab, and replaces only the type, default
     * and option text.
     */
    private static LunaSettingsData copy(LunaSettingsData source, String type, Object defaultValue,
                                         String secondaryValue) {
        return new LunaSettingsData(source.getModID(), source.getFieldID(), source.getFieldName(),
                type, source.getFieldDescription(), defaultValue, secondaryValue,
                source.getMinValue(), source.getMaxValue(), source.getTab());
    }

    /**
     * Relies on equals, so an unchanged copy leaves the list untouched. The old definition must be
     * in the list, and it always comes from find on the same list.
     */
    private static void replaceDefinition(List<LunaSettingsData> definitions, LunaSettingsData oldOne,
                                          LunaSettingsData newOne) {
        if (!newOne.equals(oldOne)) {
            definitions.set(definitions.indexOf(oldOne), newOne);
        }
    }

    /**
     * Per-setting warnings use the bare id for definition problems and the id plus .value for
     * value problems, so each kind is logged once.
     */
    private static void warnOnce(String key, String message) {
        if (warnings.add(key)) {
            WHDevLogger.warn(WHLunaSettings.class, message);
        }
    }

    private record RadioSetting(String id, String name, String defaultValue, String anchor,
                                String tab, String... values) {
    }

    private record ToggleSetting(String id, boolean defaultValue, boolean onFirst) {
    }

    /**
     * valuesByLabel maps each displayed label to its English value and labelsByValue does the
     * reverse; defaultValue is the fallback from RADIOS and declaredDefault is the value of the
     * definition's own default label.
     */
    private record RadioOptions(Map<String, String> valuesByLabel,
                                Map<String, String> labelsByValue, String defaultValue,
                                String declaredDefault) {
    }
}
