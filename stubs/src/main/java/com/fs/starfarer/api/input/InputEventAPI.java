// Stand-in for the engine API: a key or mouse event (the stand-in sends none).
package com.fs.starfarer.api.input;

public interface InputEventAPI {
}
