/*
 * Checks how WHSectorHelper turns the MiriNor LunaLib settings into sector sizes. It covers the
 * overall scale multiplier, the separate core-world multiplier, and Performance Mode with its own
 * size. It also covers the replacement of a manual size that can't be used, and whether strange
 * spreading exists without the content add-on. startWith saves the settings before launching, so
 * they are in place when the game loads them.
 */
package org.mirinor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fs.starfarer.api.Global;

import java.nio.file.Path;

import lunalib.backend.ui.settings.LunaSettingsLoader;
import lunalib.lunaSettings.LunaSettings;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mirinor.TestGame;

import standin.Launcher;

class WHSectorHelperTest {

    @TempDir
    Path common;

    private Launcher startWith(JSONObject saved, String... options) throws Exception {
        TestGame.saveLuna(common, saved);
        return TestGame.start(common, options);
    }

    @Test
    void newGameKeepsTheLunaSizesItWasMadeWith() throws Exception {
        Launcher launcher = startWith(new JSONObject().put("wh_scaleMultiplier", "150%"));
        TestGame.run(launcher, "newgame");
        // 150% of the default 164000 gives 246000 wide, and 156000 high means a default height of
        // 104000; the game's sectorWidth setting is updated to match.
        assertEquals(246000f, WHSectorHelper.getSectorWidth());
        assertEquals(156000f, WHSectorHelper.getSectorHeight());
        assertEquals(246000f, Global.getSettings().getFloat("sectorWidth"));

        // A changed and reported multiplier of 200% does not resize a running game: after save and
        // load the sizes made at new game are kept.
        LunaSettingsLoader.getSettings().get("MiriNor").put("wh_scaleMultiplier", "200%");
        LunaSettings.reportSettingsChanged("MiriNor");
        TestGame.run(launcher, "save", "load");
        assertEquals(246000f, WHSectorHelper.getSectorWidth());
        assertEquals(156000f, WHSectorHelper.getSectorHeight());

        // With no sector the live setting applies again: 200% of 164000 is 328000.
        Global.setSector(null);
        assertEquals(328000f, WHSectorHelper.getSectorWidth());
    }

    @Test
    void performanceModeUsesItsOwnSizeAndWiderCells() throws Exception {
        // In Performance Mode the performance size of 200% is used in place of the 50% multiplier,
        // the core width equals the full width, and constellations are 4000 against the 2000 seen
        // in scaling mode.
        startWith(new JSONObject().put("wh_sectorGenerationMode", "Performance Mode")
                .put("wh_performanceSize", "200%").put("wh_scaleMultiplier", "50%"));
        assertTrue(WHSectorHelper.isPerformanceMode());
        assertEquals(328000f, WHSectorHelper.getSectorWidth());
        assertEquals(328000f, WHSectorHelper.getCoreSectorWidth());
        assertEquals(4000f, WHSectorHelper.getConstellationSize());
    }

    @Test
    void scalingModeScalesCoreWorldsOnTheirOwn() throws Exception {
        startWith(new JSONObject().put("wh_scaleMultiplier", "200%").put("wh_coreWorldScaleMultiplier", "50%"));
        assertFalse(WHSectorHelper.isPerformanceMode());
        // The core multiplier applies on its own: 50% of 164000 is 82000 and of 104000 is 52000,
        // while the whole sector is 200% of the default.
        assertEquals(328000f, WHSectorHelper.getSectorWidth());
        assertEquals(82000f, WHSectorHelper.getCoreSectorWidth());
        assertEquals(52000f, WHSectorHelper.getCoreSectorHeight());
        assertEquals(2000f, WHSectorHelper.getConstellationSize());
        assertEquals(600, WHSectorHelper.getConstellationCount());
    }

    @Test
    void validationReplacesAnUnusableManualSize() throws Exception {
        startWith(new JSONObject().put("wh_sectorGenerationMode", "Performance Mode")
                .put("wh_performanceSize", "Manual").put("wh_sectorWidth", 0).put("wh_sectorHeight", 200000));
        // The width of 0 is replaced by the default 164000 while the usable height of 200000
        // stays, and the replacement is also written to the wh_sectorWidth game setting.
        WHSectorHelper.validateSectorSettings();
        assertEquals(164000f, WHSectorHelper.getSectorWidth());
        assertEquals(200000f, WHSectorHelper.getSectorHeight());
        assertEquals(164000f, Global.getSettings().getFloat("wh_sectorWidth"));
    }

    @Test
    void contentOffHidesStrangeSpreading() throws Exception {
        // Without the content add-on the option is dropped from the definitions and stays off even
        // when saved as true; with the add-on and nothing saved it is on.
        startWith(new JSONObject().put(WHLunaSettings.STRANGE_SPREADING, true));
        assertTrue(LunaSettingsLoader.getSettingsData().stream()
                .noneMatch(d -> d.getFieldID().equals(WHLunaSettings.STRANGE_SPREADING)));
        assertFalse(WHSectorHelper.isStrangeHyperspaceEnabled());

        startWith(new JSONObject(), "--mods", "MiriNorContent");
        assertTrue(WHSectorHelper.isStrangeHyperspaceEnabled());
    }
}
