// Stand-in for an engine internal: a music set, its tracks held in a picker.
package com.fs.starfarer.loading.specs;

import com.fs.starfarer.api.util.WeightedRandomPicker;
import com.fs.starfarer.loading.I;

public class b {
    private final WeightedRandomPicker<I> tracks = new WeightedRandomPicker<>();

    public WeightedRandomPicker<I> o00000() {
        return tracks;
    }
}
