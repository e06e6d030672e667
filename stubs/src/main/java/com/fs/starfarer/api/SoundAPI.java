// Stand-in for the engine API: a playing sound.
package com.fs.starfarer.api;

public interface SoundAPI {
    void setLocation(float x, float y);

    void stop();
}
