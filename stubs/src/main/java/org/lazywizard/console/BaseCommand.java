// Stand-in for the console mod's command type: the mod's commands implement it and the launcher runs them.
package org.lazywizard.console;

public interface BaseCommand {
    CommandResult runCommand(String args, CommandContext context);

    enum CommandResult {
        SUCCESS, ERROR, WRONG_CONTEXT
    }

    enum CommandContext {
        CAMPAIGN_MAP
    }
}
