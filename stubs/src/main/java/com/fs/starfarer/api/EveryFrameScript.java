// Stand-in for the engine API: a script advanced every frame.
package com.fs.starfarer.api;

public interface EveryFrameScript {
    boolean isDone();

    boolean runWhilePaused();

    void advance(float amount);
}
