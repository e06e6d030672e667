// Stand-in for the engine API: plays sounds and music.
package com.fs.starfarer.api;

import org.lwjgl.util.vector.Vector2f;

public interface SoundPlayerAPI {
    SoundAPI playSound(String id, float pitch, float volume, Vector2f loc, Vector2f vel);

    void playLoop(String id, Object playingEntity, float pitch, float volume, Vector2f loc, Vector2f vel);

    void playLoop(String id, Object playingEntity, float pitch, float volume, Vector2f loc, Vector2f vel,
                  float fadeIn, float fadeOut);

    void playUISound(String id, float pitch, float volume);

    void playCustomMusic(int fadeOutSeconds, int fadeInSeconds, String musicId, boolean looping);

    String getCurrentMusicId();

    void applyLowPassFilter(float gain, float gainHF);
}
