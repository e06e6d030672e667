/*
 * Checks that the vanilla hyperspace music set holds the mod's addition tracks only while
 * wh_hyperspaceMusicEnabled is on. tracks turns each item of a music set into text so whole lists
 * can be compared in order. Turning the setting on appends the two additions after the three base
 * tracks. Turning it off restores the base list exactly, so the additions are removed and not left
 * behind or doubled.
 */
package org.mirinor.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fs.starfarer.api.util.WeightedRandomPicker;
import com.fs.starfarer.loading.SpecStore;
import com.fs.starfarer.loading.specs.b;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mirinor.TestGame;

import standin.Launcher;

class WHHyperspaceMusicPoolTest {
    @TempDir
    Path common;

    /**
     * Items are compared by their text, in the picker's order, so the checks below fix both
     * content and order.
     */
    private static List<String> tracks(String set) {
        WeightedRandomPicker<?> picker = ((b) SpecStore.o00000(b.class, set)).o00000();
        return picker.getItems().stream().map(Object::toString).toList();
    }

    @Test
    void theHyperspacePoolHoldsTheModsTracksOnlyWhileTheSettingIsOn() throws Exception {
        Launcher launcher = TestGame.start(common);
        List<String> base = List.of("hyperspace_1.ogg", "hyperspace_2.ogg", "hyperspace_3.ogg");
        // The additions set lists the same file twice, and both entries are expected, so
        // duplicates must be kept.
        List<String> mods = List.of("sounds/wh_silence.wav", "sounds/wh_silence.wav");
        // Before the setting is ever turned on, the additions sit in their own set and the vanilla
        // set is unchanged.
        assertEquals(mods, tracks("wh_music_campaign_hyperspace_additions"));
        assertEquals(base, tracks("music_campaign_hyperspace"));

        TestGame.run(launcher, "setting wh_hyperspaceMusicEnabled true");
        // On: the three base tracks followed by the two additions, five items.
        assertEquals(Stream.concat(base.stream(), mods.stream()).toList(), tracks("music_campaign_hyperspace"));
        TestGame.run(launcher, "setting wh_hyperspaceMusicEnabled false");
        // Off again: back to exactly the three base tracks.
        assertEquals(base, tracks("music_campaign_hyperspace"));
    }
}
