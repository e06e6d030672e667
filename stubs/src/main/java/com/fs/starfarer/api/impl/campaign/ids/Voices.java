// Stand-in for the engine API: voice ids of people.
package com.fs.starfarer.api.impl.campaign.ids;

public class Voices {
    public static final String BUSINESS = "business";
    public static final String SOLDIER = "soldier";
    public static final String SPACER = "spacer";
}
