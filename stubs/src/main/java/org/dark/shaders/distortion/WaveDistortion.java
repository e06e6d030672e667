// Stand-in for GraphicsLib: a ripple of the screen around a point (kept, never drawn).
package org.dark.shaders.distortion;

import org.lwjgl.util.vector.Vector2f;

/**
 * Only stores what it is given, unlike GraphicsLib, where the ripple advances, fades and expires
 * over its lifetime; nothing here advances.
 */
public class WaveDistortion {
    private final Vector2f location;
    private final Vector2f velocity;
    private float size;
    private float intensity;
    private float lifetime;
    private boolean flipped;
    private float fadeOutIntensity;
    private float fadeOutSize;

    public WaveDistortion(Vector2f location, Vector2f velocity) {
        this.location = location;
        this.velocity = velocity;
    }

    public void setSize(float size) {
        this.size = size;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    public void setLifetime(float lifetime) {
        this.lifetime = lifetime;
    }

    public void flip(boolean flipped) {
        this.flipped = flipped;
    }

    public void fadeOutIntensity(float time) {
        fadeOutIntensity = time;
    }

    public void fadeOutSize(float time) {
        fadeOutSize = time;
    }
}
