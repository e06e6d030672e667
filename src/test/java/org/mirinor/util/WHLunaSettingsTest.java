/*
 * Checks how saved LunaLib values for the MiriNor settings are normalised on start. A translated
 * radio label maps back to its English value, and a toggle saved as the string On becomes boolean
 * true both in memory and in the settings file. An unknown radio value falls back to its default.
 */
package org.mirinor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import lunalib.backend.ui.settings.LunaSettingsData;
import lunalib.backend.ui.settings.LunaSettingsLoader;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mirinor.TestGame;

class WHLunaSettingsTest {

    @TempDir
    Path common;

    /** Starts the game with these saved values; application load initializes the settings. */
    private JSONObject savedAfterStart(JSONObject saved) throws Exception {
        // The saved JSON is written into the temp common directory before launch, so the game
        // reads it as it starts; the returned object is the live settings map.
        TestGame.saveLuna(common, saved);
        TestGame.start(common);
        return LunaSettingsLoader.getSettings().get("MiriNor");
    }

    @Test
    void translatedRadioLabelResolvesToItsEnglishValue() throws Exception {
        JSONObject saved = savedAfterStart(new JSONObject());
        // A translation of the settings is loaded, and the player picks its second label.
        List<LunaSettingsData> definitions = LunaSettingsLoader.getSettingsData();
        LunaSettingsData english = definitions.stream()
                .filter(d -> d.getFieldID().equals("wh_generationMode")).findFirst().orElseThrow();
        // The replacement definition lists Spanish labels in the same order as the English
        // options, so Vainilla stands in the second English value's place.
        definitions.set(definitions.indexOf(english), new LunaSettingsData("MiriNor", "wh_generationMode",
                "Estilo", "Radio", "", "Realista", "Realista, Vainilla", 0, 0, english.getTab()));
        saved.put("wh_generationMode", "Vainilla");

        // Re-initialising after the definitions and the live value were edited makes the
        // translated label resolve.
        WHSectorHelper.initializeMiriNorSettings();
        assertEquals("Vanilla", WHLunaSettings.getRadio("wh_generationMode"));
        assertFalse(WHSectorHelper.isRealisticSystemGenEnabled());
    }

    @Test
    void toggleSavedAsOnBecomesBooleanTrue() throws Exception {
        JSONObject saved = savedAfterStart(new JSONObject().put("wh_enableDiscovery", "On"));
        // The conversion is written back, so the settings file on disk also holds true.
        assertEquals(Boolean.TRUE, saved.get("wh_enableDiscovery"));
        assertTrue(WHSectorHelper.isDiscoveryEnabled());
        assertTrue(new JSONObject(Files.readString(common.resolve("LunaSettings/MiriNor.json")))
                .getBoolean("wh_enableDiscovery"));
    }

    @Test
    void unresolvableSavedRadioFallsBackToItsDefault() throws Exception {
        JSONObject saved = savedAfterStart(new JSONObject().put("wh_scaleMultiplier", "gigantic"));
        // gigantic matches no option, so the default Vanilla is stored and the width is the
        // default 164000.
        assertEquals("Vanilla", saved.get("wh_scaleMultiplier"));
        assertEquals(164000f, WHSectorHelper.getSectorWidth());
    }
}
