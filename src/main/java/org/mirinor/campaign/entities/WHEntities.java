package org.mirinor.campaign.entities;

public class WHEntities {
    // World custom-spawned entity IDs
    public static final String STATION_SPORESHIP_DERELICT = "station_sporeship_derelict";
    public static final String PULSE_PROBE = "wh_pulse_probe";
    public static final String VOID_PROBE = "wh_void_probe";
    public static final String BLACK_PROJECT_DEBRIS = "wh_black_project_debris";

    // Memory flag to gate FX for the dark station entity
    // $wh_darkstation_power_on -> boolean
    public static final String MEM_DARK_STATION_POWER_ON = "$wh_darkstation_power_on";

    // Optional serialized parameters for the Dark Station FX (key=value;...)
    public static final String MEM_DARK_STATION_PARAMS = "$wh_darkstation_params";
}
