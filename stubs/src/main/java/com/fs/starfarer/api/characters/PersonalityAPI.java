// Stand-in for the engine API: how an officer fights.
package com.fs.starfarer.api.characters;

public interface PersonalityAPI {
    String getId();
}
