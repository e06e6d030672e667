// Stand-in for the engine API: fires once per interval of random length between min and max.
package com.fs.starfarer.api.util;

public class IntervalUtil {
    private final float minInterval;
    private final float maxInterval;
    private float interval;
    private float elapsed;
    private boolean elapsedLastFrame;

    public IntervalUtil(float minInterval, float maxInterval) {
        this.minInterval = minInterval;
        this.maxInterval = maxInterval;
        pickInterval();
    }

    private void pickInterval() {
        interval = minInterval + (maxInterval - minInterval) * Misc.random.nextFloat();
    }

    public void advance(float amount) {
        elapsed += amount;
        elapsedLastFrame = elapsed >= interval;
        if (elapsedLastFrame) {
            elapsed -= interval;
            pickInterval();
        }
    }

    public boolean intervalElapsed() {
        return elapsedLastFrame;
    }

    public float getIntervalDuration() {
        return interval;
    }
}
