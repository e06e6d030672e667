// Stand-in for the engine API: a fleet ability such as the transponder or sustained burn.
package com.fs.starfarer.api.characters;

public interface AbilityPlugin {
    String getId();

    void activate();

    void deactivate();

    boolean isActive();

    boolean isActiveOrInProgress();
}
