// Stand-in for the engine API: the picture an entity's dialog shows (type only; nothing is drawn).
package com.fs.starfarer.api;

public class InteractionDialogImageVisual {
}
