// Stand-in for the engine's global access point: the launcher sets the settings and the sector.
package com.fs.starfarer.api;

import com.fs.starfarer.api.campaign.SectorAPI;

import org.apache.log4j.Logger;

public class Global {
    private static SettingsAPI settings;
    private static SectorAPI sector;

    public static SettingsAPI getSettings() {
        return settings;
    }

    public static SectorAPI getSector() {
        return sector;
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
}
