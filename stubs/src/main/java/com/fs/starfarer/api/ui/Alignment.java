// Stand-in for the engine API: how a heading's text lines up.
package com.fs.starfarer.api.ui;

public enum Alignment {
    MID
}
