// Stand-in for the engine API: shifts a location's background colour for a while (never drawn here).
package com.fs.starfarer.api.util;

import java.awt.Color;

public interface ColorShifterAPI {
    void shift(Object source, Color to, float durIn, float durOut, float shift);
}
