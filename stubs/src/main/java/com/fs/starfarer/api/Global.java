// Stand-in for the engine's global access point: the launcher sets the settings and the sector.
package com.fs.starfarer.api;

import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.combat.CombatEngineAPI;

import org.apache.log4j.Logger;

public class Global {
    private static SettingsAPI settings;
    private static SectorAPI sector;
    private static FactoryAPI factory;
    private static SoundPlayerAPI soundPlayer;
    /**
     * Starts at TITLE and changes only through setCurrentState; the game reports the screen
     * actually shown, but this stub never updates the value by itself.
     */
    private static GameState currentState = GameState.TITLE;
    private static CombatEngineAPI combatEngine;

    public static SettingsAPI getSettings() {
        return settings;
    }

    public static SectorAPI getSector() {
        return sector;
    }

    public static FactoryAPI getFactory() {
        return factory;
    }

    public static SoundPlayerAPI getSoundPlayer() {
        return soundPlayer;
    }

    public static GameState getCurrentState() {
        return currentState;
    }

    public static void setFactory(FactoryAPI value) {
        factory = value;
    }

    public static void setSoundPlayer(SoundPlayerAPI value) {
        soundPlayer = value;
    }

    public static void setCurrentState(GameState value) {
        currentState = value;
    }

    public static Logger getLogger(Class<?> clazz) {
        return Logger.getLogger(clazz);
    }

    public static void setSettings(SettingsAPI value) {
        settings = value;
    }

    public static void setSector(SectorAPI value) {
        sector = value;
    }

    public static CombatEngineAPI getCombatEngine() {
        return combatEngine;
    }

    public static void setCombatEngine(CombatEngineAPI value) {
        combatEngine = value;
    }
}
