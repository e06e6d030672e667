// Stand-in engine: the campaign clock; a timestamp counts milliseconds of game time since cycle 1, 10 seconds
// of play a day.
package standin;

import com.fs.starfarer.api.campaign.CampaignClockAPI;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class Clock implements CampaignClockAPI {
    public static final float SECONDS_PER_DAY = 10f;
    private static final long MS_PER_DAY = 24L * 60 * 60 * 1000;
    private static final long EPOCH = new GregorianCalendar(1, Calendar.JANUARY, 1).getTimeInMillis();
    /** The first day of a new game: cycle 206, month 3, day 1. */
    public static final long START = new GregorianCalendar(206, Calendar.MARCH, 1).getTimeInMillis() - EPOCH;

    private final GregorianCalendar cal = new GregorianCalendar();

    public Clock(long timestamp) {
        cal.setTimeInMillis(timestamp + EPOCH);
    }

    public void advance(float days) {
        cal.setTimeInMillis(cal.getTimeInMillis() + (long) (days * MS_PER_DAY));
    }

    @Override
    public long getTimestamp() {
        return cal.getTimeInMillis() - EPOCH;
    }

    @Override
    public CampaignClockAPI createClock(long timestamp) {
        return new Clock(timestamp);
    }

    @Override
    public GregorianCalendar getCal() {
        return cal;
    }

    @Override
    public float getElapsedDaysSince(long timestamp) {
        return (getTimestamp() - timestamp) / (float) MS_PER_DAY;
    }

    @Override
    public float convertToDays(float realSeconds) {
        return realSeconds / SECONDS_PER_DAY;
    }

    @Override
    public float convertToSeconds(float days) {
        return days * SECONDS_PER_DAY;
    }

    @Override
    public float getSecondsPerDay() {
        return SECONDS_PER_DAY;
    }

    @Override
    public int getDay() {
        return cal.get(Calendar.DAY_OF_MONTH);
    }

    @Override
    public int getMonth() {
        return cal.get(Calendar.MONTH) + 1;
    }

    @Override
    public int getCycle() {
        return cal.get(Calendar.YEAR);
    }

    @Override
    public String getDateString() {
        return "c." + getCycle() + " " + getMonth() + "/" + getDay();
    }
}
