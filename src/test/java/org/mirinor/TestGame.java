package org.mirinor;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.json.JSONObject;

import standin.Launcher;
import standin.Out;

/** Starts the stand-in as the launcher does, with LunaLib's saved values in a test folder. */
public final class TestGame {
    private TestGame() {
    }

    /** Saves LunaLib values for mod MiriNor, as the settings screen would. */
    public static void saveLuna(Path common, JSONObject values) throws IOException {
        Path file = common.resolve("LunaSettings/MiriNor.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, values.toString());
    }

    /** The launcher's start with the given options: application load, no game yet. */
    public static Launcher start(Path common, String... options) throws Exception {
        List<String> args = new ArrayList<>(List.of("--common", common.toString()));
        args.addAll(List.of(options));
        Out.take();
        return new Launcher(Path.of("."), args.toArray(String[]::new));
    }

    /** Collects every message logged from now on. */
    public static List<String> captureLog() {
        List<String> messages = new ArrayList<>();
        Logger.getRootLogger().addAppender(new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                messages.add(event.getRenderedMessage());
            }

            @Override
            public void close() {
            }

            @Override
            public boolean requiresLayout() {
                return false;
            }
        });
        return messages;
    }

    /** Runs launcher commands and returns what they showed. */
    public static List<String> run(Launcher launcher, String... commands) throws IOException {
        for (String command : commands) launcher.run(command);
        return Out.take();
    }

    /** A private field's value: state the mod keeps to itself and only draws. */
    public static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
