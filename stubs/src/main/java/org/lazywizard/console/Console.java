// Stand-in for the console mod's output: what a command shows is printed by the launcher.
package org.lazywizard.console;

import standin.Out;

public final class Console {
    private Console() {
    }

    public static void showMessage(String message) {
        for (String line : message.split("\n", -1)) Out.print(line);
    }

    public static void showException(String message, Throwable t) {
        Out.print(message + ": " + t);
    }
}
