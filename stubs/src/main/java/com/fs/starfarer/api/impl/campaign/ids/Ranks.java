// Stand-in for the engine API: rank and post ids of people.
package com.fs.starfarer.api.impl.campaign.ids;

public class Ranks {
    public static final String AGENT = "agent";
    public static final String CITIZEN = "citizen";
    public static final String EXECUTIVE = "executive";
    public static final String SENIOR_EXECUTIVE = "seniorExecutive";
    public static final String SPACE_CAPTAIN = "spaceCaptain";
    public static final String SPACE_COMMANDER = "spaceCommander";
    public static final String SPECIAL_AGENT = "specialAgent";
    public static final String POST_AGENT = "agent";
    public static final String POST_OFFICER = "officer";
    public static final String POST_PORTMASTER = "portmaster";
    public static final String POST_SECURITY_CHIEF = "securityChief";
    public static final String POST_STATION_COMMANDER = "stationCommander";
    public static final String POST_SUPPLY_MANAGER = "supplyManager";
}
