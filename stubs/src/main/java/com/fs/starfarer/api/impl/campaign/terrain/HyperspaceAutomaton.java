// Stand-in for the engine API: on/off cells that change at random intervals and seed hyperspace storms.
package com.fs.starfarer.api.impl.campaign.terrain;

import com.fs.starfarer.api.util.IntervalUtil;
import com.fs.starfarer.api.util.Misc;

public class HyperspaceAutomaton {
    /** Share of cells that are on after a step. */
    private static final float ON_CHANCE = 0.05f;

    private final int[][] cells;
    private final IntervalUtil interval;

    public HyperspaceAutomaton(int width, int height, float minIntervalDays, float maxIntervalDays) {
        cells = new int[width][height];
        interval = new IntervalUtil(minIntervalDays, maxIntervalDays);
        step();
    }

    /** True when the interval elapsed and the cells changed. */
    public boolean advance(float days) {
        interval.advance(days);
        if (!interval.intervalElapsed()) return false;
        step();
        return true;
    }

    private void step() {
        for (int[] column : cells) {
            for (int y = 0; y < column.length; y++) {
                column[y] = Misc.random.nextFloat() < ON_CHANCE ? 1 : 0;
            }
        }
    }

    public int[][] getCells() {
        return cells;
    }

    public IntervalUtil getInterval() {
        return interval;
    }
}
