// Stand-in for the console mod's command list: the commands of each enabled mod's data/console/commands.csv.
package standin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;

import org.lazywizard.console.BaseCommand;

public final class ConsoleCommands {
    private ConsoleCommands() {
    }

    /** Runs the line in the campaign map if its first word is a listed command; false if it is none. */
    public static boolean run(String line) throws IOException {
        String[] parts = line.strip().split("\\s+", 2);
        String name = parts[0].toLowerCase(Locale.ROOT);
        String className = null;
        for (SettingsImpl.Mod mod : SettingsImpl.get().getEnabledMods()) {
            Path file = mod.folder() == null ? null : mod.folder().resolve("data/console/commands.csv");
            if (file == null || !Files.isRegularFile(file)) continue;
            for (Map<String, String> row : Csv.read(file)) {
                if (row.get("command").toLowerCase(Locale.ROOT).equals(name)) className = row.get("class");
            }
        }
        if (className == null) return false;
        BaseCommand command = (BaseCommand) SettingsImpl.newInstance(className);
        BaseCommand.CommandResult result = command.runCommand(parts.length > 1 ? parts[1] : "",
                BaseCommand.CommandContext.CAMPAIGN_MAP);
        if (result != BaseCommand.CommandResult.SUCCESS) Out.print("Command " + name + ": " + result);
        return true;
    }
}
