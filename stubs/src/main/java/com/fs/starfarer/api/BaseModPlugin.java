// Stand-in for the engine API: a mod's entry point; every hook does nothing unless overridden.
package com.fs.starfarer.api;

public abstract class BaseModPlugin {
    public void onApplicationLoad() throws Exception {
    }

    public void onNewGame() {
    }

    public void onNewGameAfterProcGen() {
    }

    public void onNewGameAfterEconomyLoad() {
    }

    public void onGameLoad(boolean newGame) {
    }

    public void beforeGameSave() {
    }

    public void afterGameSave() {
    }

    public void onGameSaveFailed() {
    }
}
