// Stand-in for the engine API: what the game is showing.
package com.fs.starfarer.api;

public enum GameState {
    TITLE, CAMPAIGN, COMBAT
}
