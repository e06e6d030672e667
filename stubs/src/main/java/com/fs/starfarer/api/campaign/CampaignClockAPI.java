// Stand-in for the engine API: the campaign clock.
package com.fs.starfarer.api.campaign;

import java.util.GregorianCalendar;

public interface CampaignClockAPI {
    long getTimestamp();

    CampaignClockAPI createClock(long timestamp);

    GregorianCalendar getCal();

    float getElapsedDaysSince(long timestamp);

    float convertToDays(float realSeconds);

    int getDay();

    int getMonth();

    int getCycle();

    String getDateString();

    float convertToSeconds(float days);

    float getSecondsPerDay();
}
