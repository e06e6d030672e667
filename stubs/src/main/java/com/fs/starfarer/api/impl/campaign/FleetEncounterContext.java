// Stand-in for the engine API: the state of an encounter between the player's fleet and others.
package com.fs.starfarer.api.impl.campaign;

import com.fs.starfarer.api.campaign.BattleAPI;

public class FleetEncounterContext {
    // Set by the encounter's dialog.
    BattleAPI battle;
    boolean playerWon;

    public BattleAPI getBattle() {
        return battle;
    }

    public boolean didPlayerWinMostRecentBattleOfEncounter() {
        return playerWon;
    }
}
