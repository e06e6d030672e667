// Stand-in engine: the rules of rules.csv: the engine's own rows (stubs/src/main/resources/standin/),
// then the mods'. Columns id, trigger, conditions, script, text, options; conditions and script
// steps one a line. A rule fires on its trigger when all its conditions hold: it shows its text,
// runs its script and adds its options ("id:text", one a line). Conditions: "$key", "!$key",
// "$key == value" (also !=, <, >, <=, >=; the value may be a "$key"), or a rule command and its
// parameters. Script steps: "$key = value", "unset $key", "FireAll trigger", "FireBest trigger",
// or a rule command. A key may name a memory first: "$global.key", "$market.key"; else it is local.
// The engine's rows fire PopulateOptions (a dialog's menu, a comm link) and PopulateBarOptions (a
// market's bar), on which mods add their options.
package standin;

import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.impl.campaign.rulecmd.BaseCommandPlugin;
import com.fs.starfarer.api.util.Misc;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Rules {
    /** Triggers the stand-in fires: opening a dialog, a comm link with a person, picking an option. */
    public static final String OPEN = "OpenInteractionDialog";
    public static final String COMM_LINK = "OpenCommLink";
    public static final String OPTION = "DialogOptionSelected";

    private static final List<String> MEMORIES = List.of("global", "player", "entity", "local", "market", "faction",
            "person");
    private static final Pattern COMPARISON = Pattern.compile("(\\S+)\\s*(==|!=|<=|>=|<|>)\\s*(.+)");
    private static final Pattern ASSIGNMENT = Pattern.compile("(\\$\\S+)\\s*=\\s*(.+)");

    private Rules() {
    }

    private static List<String> lines(JSONObject rule, String column) {
        List<String> out = new ArrayList<>();
        for (String line : rule.optString(column, "").split("\n")) {
            if (!line.isBlank() && !line.strip().startsWith("#")) out.add(line.strip());
        }
        return out;
    }

    /**
     * Runs every matching rule in file order, or only the best one: the one with most conditions;
     * false when none matched.
     */
    public static boolean fire(InteractionDialogAPI dialog, Map<String, MemoryAPI> memoryMap, String trigger,
                               boolean all) {
        List<JSONObject> matching = new ArrayList<>();
        try {
            for (JSONObject rule : SettingsImpl.get().getMergedSpreadsheet("id", "data/campaign/rules.csv")) {
                if (!trigger.equals(rule.optString("trigger"))) continue;
                if (lines(rule, "conditions").stream().allMatch(c -> holds(rule, c, dialog, memoryMap))) {
                    matching.add(rule);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (matching.isEmpty()) return false;
        if (!all) {
            JSONObject best = matching.get(0);
            for (JSONObject rule : matching) {
                if (lines(rule, "conditions").size() > lines(best, "conditions").size()) best = rule;
            }
            matching = List.of(best);
        }
        for (JSONObject rule : matching) run(rule, dialog, memoryMap);
        return true;
    }

    private static void run(JSONObject rule, InteractionDialogAPI dialog, Map<String, MemoryAPI> memoryMap) {
        String text = rule.optString("text", "");
        if (dialog != null && !text.isBlank()) dialog.getTextPanel().addPara(text);
        for (String line : lines(rule, "script")) {
            String[] parts = line.split("\\s+", 2);
            Matcher assign = ASSIGNMENT.matcher(line);
            if (parts[0].equals("FireAll") || parts[0].equals("FireBest")) {
                fire(dialog, memoryMap, parts[1], parts[0].equals("FireAll"));
            } else if (parts[0].equals("unset")) {
                writable(parts[1], memoryMap).unset(key(parts[1]));
            } else if (assign.matches()) {
                writable(assign.group(1), memoryMap).set(key(assign.group(1)), value(assign.group(2), memoryMap));
            } else {
                command(rule, line, dialog, memoryMap);
            }
        }
        if (dialog == null) return;
        for (String option : lines(rule, "options")) {
            String[] parts = option.split(":", 2);
            dialog.getOptionPanel().addOption(parts.length > 1 ? parts[1] : parts[0], parts[0]);
        }
    }

    private static boolean holds(JSONObject rule, String condition, InteractionDialogAPI dialog,
                                 Map<String, MemoryAPI> memoryMap) {
        boolean negated = condition.startsWith("!");
        String test = negated ? condition.substring(1) : condition;
        if (!test.startsWith("$")) return command(rule, test, dialog, memoryMap) != negated;
        Matcher compare = COMPARISON.matcher(test);
        if (!compare.matches()) {
            Object value = get(test, memoryMap);
            return (value != null && !Boolean.FALSE.equals(value) && !"false".equals(value)) != negated;
        }
        Object left = get(compare.group(1), memoryMap);
        Object right = value(compare.group(3).strip(), memoryMap);
        String op = compare.group(2);
        Double a = number(left);
        Double b = number(right);
        boolean result;
        if ((left instanceof Number || right instanceof Number) && a != null && b != null) {
            int order = a.compareTo(b);
            result = switch (op) {
                case "==" -> order == 0;
                case "!=" -> order != 0;
                case "<" -> order < 0;
                case ">" -> order > 0;
                case "<=" -> order <= 0;
                default -> order >= 0;
            };
        } else {
            boolean equal = left != null && right != null && left.toString().equals(right.toString());
            result = op.equals("==") ? equal : op.equals("!=") && !equal;
        }
        return result != negated;
    }

    private static Double number(Object value) {
        if (value instanceof Number n) return n.doubleValue();
        try {
            return value == null ? null : Double.valueOf(value.toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Runs a rule command: a class of that name in the engine's package or a settings.json ruleCommandPackages one. */
    private static boolean command(JSONObject rule, String line, InteractionDialogAPI dialog,
                                   Map<String, MemoryAPI> memoryMap) {
        String[] parts = line.split("\\s+");
        List<String> packages = new ArrayList<>(List.of(BaseCommandPlugin.class.getPackageName()));
        try {
            JSONArray named = SettingsImpl.get().getMergedJSON("data/config/settings.json")
                    .optJSONArray("ruleCommandPackages", new JSONArray());
            for (int i = 0; i < named.length(); i++) packages.add(named.getString(i));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (String pkg : packages) {
            Class<?> type;
            try {
                type = Class.forName(pkg + "." + parts[0]);
            } catch (ClassNotFoundException e) {
                continue;
            }
            if (!BaseCommandPlugin.class.isAssignableFrom(type)) continue;
            List<Misc.Token> params = new ArrayList<>();
            for (int i = 1; i < parts.length; i++) params.add(new Misc.Token(parts[i]));
            BaseCommandPlugin plugin = (BaseCommandPlugin) SettingsImpl.newInstance(type.getName());
            return plugin.execute(rule.optString("id"), dialog, params, memoryMap);
        }
        throw new IllegalArgumentException("No rule command " + parts[0] + " (rule " + rule.optString("id") + ")");
    }

    /** A parameter's value: a "$key" read from memory, else the text itself. */
    public static String resolve(String token, Map<String, MemoryAPI> memoryMap) {
        if (!token.startsWith("$")) return token;
        Object value = get(token, memoryMap);
        return value == null ? null : value.toString();
    }

    private static Object get(String ref, Map<String, MemoryAPI> memoryMap) {
        MemoryAPI memory = memoryMap.get(memoryName(ref));
        return memory == null ? null : memory.get(key(ref));
    }

    private static MemoryAPI writable(String ref, Map<String, MemoryAPI> memoryMap) {
        MemoryAPI memory = memoryMap.get(memoryName(ref));
        if (memory == null) throw new IllegalStateException("No memory " + memoryName(ref) + " for " + ref);
        return memory;
    }

    private static String memoryName(String ref) {
        String name = ref.substring(1);
        int dot = name.indexOf('.');
        return dot > 0 && MEMORIES.contains(name.substring(0, dot)) ? name.substring(0, dot) : "local";
    }

    private static String key(String ref) {
        String name = ref.substring(1);
        int dot = name.indexOf('.');
        return "$" + (dot > 0 && MEMORIES.contains(name.substring(0, dot)) ? name.substring(dot + 1) : name);
    }

    /** A literal: true, false, a number, or text; a "$key" is read from memory. */
    private static Object value(String text, Map<String, MemoryAPI> memoryMap) {
        if (text.startsWith("$")) return get(text, memoryMap);
        if (text.equals("true") || text.equals("false")) return Boolean.valueOf(text);
        try {
            return Float.valueOf(text);
        } catch (NumberFormatException e) {
            return text;
        }
    }
}
