package org.mirinor;

import com.fs.starfarer.api.Global;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import lunalib.backend.ui.settings.LunaSettingsLoader;

import org.json.JSONObject;
import org.lazywizard.lazylib.JSONUtils;

import standin.SectorImpl;
import standin.SettingsImpl;

/** Starts the stand-in from the repository root, with LunaLib's saved values in a test folder. */
public final class TestGame {
    private TestGame() {
    }

    /** Saves LunaLib values for mod MiriNor, as the settings screen would. */
    public static void saveLuna(Path common, JSONObject values) throws IOException {
        Path file = common.resolve("LunaSettings/MiriNor.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, values.toString());
    }

    /** Loads the mods and LunaLib, with no sector yet. */
    public static void start(Path common, String... mods) throws IOException {
        Global.setSettings(new SettingsImpl(Path.of("."), List.of(mods), true));
        Global.setSector(null);
        JSONUtils.setCommonFolder(common);
        LunaSettingsLoader.INSTANCE.load();
    }

    public static SectorImpl newSector() {
        SectorImpl sector = new SectorImpl();
        Global.setSector(sector);
        return sector;
    }
}
