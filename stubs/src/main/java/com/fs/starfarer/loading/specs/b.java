// Stand-in for an engine internal: a music set, its tracks held in a picker.
package com.fs.starfarer.loading.specs;

import com.fs.starfarer.api.util.WeightedRandomPicker;
import com.fs.starfarer.loading.I;

import java.util.Random;

public class b {
    private final WeightedRandomPicker<I> tracks;

    /** The music player picks with its own random, apart from the campaign's. */
    public b(Random random) {
        tracks = new WeightedRandomPicker<>(random);
    }

    public WeightedRandomPicker<I> o00000() {
        return tracks;
    }
}
