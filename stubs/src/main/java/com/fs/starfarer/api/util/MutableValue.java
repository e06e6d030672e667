// Stand-in for the engine API: a number that is added to and taken from, such as credits.
package com.fs.starfarer.api.util;

public class MutableValue {
    private float value;

    public MutableValue(float value) {
        this.value = value;
    }

    public float get() {
        return value;
    }

    public void set(float value) {
        this.value = value;
    }

    public void add(float amount) {
        value += amount;
    }
}
