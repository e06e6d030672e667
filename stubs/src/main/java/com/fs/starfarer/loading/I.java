// Stand-in for an engine internal: one music track of a music set.
package com.fs.starfarer.loading;

public class I {
    private final String file;

    public I(String file) {
        this.file = file;
    }

    @Override
    public String toString() {
        return file;
    }
}
