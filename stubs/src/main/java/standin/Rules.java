// Stand-in engine: the rules of data/campaign/rules.csv. A rule fires on its trigger when all its
// conditions hold; it runs its script, shows its text and adds its options. Conditions: "$key",
// "!$key", "$key == value", "$key != value"; script lines: "$key = value", "unset $key",
// "FireAll trigger", "FireBest trigger". A key may name a memory first: "$global.key", "$player.key".
package standin;

import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Rules {
    private Rules() {
    }

    private static List<JSONObject> rules() {
        List<JSONObject> out = new ArrayList<>();
        try {
            JSONArray rows = SettingsImpl.get().getMergedSpreadsheetDataForMod("id", "data/campaign/rules.csv", "MiriNor");
            for (int i = 0; i < rows.length(); i++) out.add(rows.getJSONObject(i));
        } catch (IOException e) {
            return out;
        }
        return out;
    }

    private static List<String> lines(JSONObject rule, String column) {
        List<String> out = new ArrayList<>();
        for (String line : rule.optString(column, "").split("\n")) {
            if (!line.isBlank() && !line.strip().startsWith("#")) out.add(line.strip());
        }
        return out;
    }

    /** Runs the best matching rule, or every one with all; false when none matched. */
    public static boolean fire(InteractionDialogAPI dialog, Map<String, MemoryAPI> memoryMap, String trigger,
                               boolean all) {
        List<JSONObject> matching = new ArrayList<>();
        for (JSONObject rule : rules()) {
            if (!trigger.equals(rule.optString("trigger"))) continue;
            if (lines(rule, "conditions").stream().allMatch(c -> holds(c, memoryMap))) matching.add(rule);
        }
        if (matching.isEmpty()) return false;
        matching.sort(Comparator.comparingInt((JSONObject r) -> lines(r, "conditions").size()).reversed());
        for (JSONObject rule : all ? matching : matching.subList(0, 1)) run(rule, dialog, memoryMap);
        return true;
    }

    private static void run(JSONObject rule, InteractionDialogAPI dialog, Map<String, MemoryAPI> memoryMap) {
        for (String line : lines(rule, "script")) {
            String[] parts = line.split("\\s+", 2);
            switch (parts[0]) {
                case "FireAll" -> fire(dialog, memoryMap, parts[1], true);
                case "FireBest" -> fire(dialog, memoryMap, parts[1], false);
                case "unset" -> memory(parts[1], memoryMap).unset(key(parts[1]));
                default -> {
                    String[] assign = line.split("\\s*=\\s*", 2);
                    memory(assign[0], memoryMap).set(key(assign[0]), value(assign[1]));
                }
            }
        }
        String text = rule.optString("text", "");
        if (dialog != null && !text.isBlank()) dialog.getTextPanel().addPara(text);
        if (dialog == null) return;
        for (String option : lines(rule, "options")) {
            String[] parts = option.split(":", 2);
            dialog.getOptionPanel().addOption(parts.length > 1 ? parts[1] : parts[0], parts[0]);
        }
    }

    private static boolean holds(String condition, Map<String, MemoryAPI> memoryMap) {
        String[] compare = condition.split("\\s*(==|!=)\\s*", 2);
        if (compare.length == 2) {
            Object value = memory(compare[0], memoryMap).get(key(compare[0]));
            boolean equal = value != null && value.toString().equals(value(compare[1]).toString());
            return condition.contains("!=") != equal;
        }
        boolean negated = condition.startsWith("!");
        String ref = negated ? condition.substring(1) : condition;
        return memory(ref, memoryMap).getBoolean(key(ref)) != negated;
    }

    private static MemoryAPI memory(String ref, Map<String, MemoryAPI> memoryMap) {
        String name = ref.substring(1);
        int dot = name.indexOf('.');
        String which = dot > 0 && memoryMap.containsKey(name.substring(0, dot)) ? name.substring(0, dot) : "local";
        MemoryAPI memory = memoryMap.get(which);
        if (memory == null) throw new UncheckedIOException(new IOException("No memory " + which + " for " + ref));
        return memory;
    }

    private static String key(String ref) {
        String name = ref.substring(1);
        int dot = name.indexOf('.');
        return "$" + (dot > 0 && List.of("global", "player", "entity", "market", "faction", "person", "local")
                .contains(name.substring(0, dot)) ? name.substring(dot + 1) : name);
    }

    private static Object value(String text) {
        if (text.equals("true") || text.equals("false")) return Boolean.valueOf(text);
        try {
            return Float.valueOf(text);
        } catch (NumberFormatException e) {
            return text;
        }
    }
}
