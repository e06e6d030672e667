package org.mirinor.eidolon;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.fleet.FleetMemberViewAPI;
import com.fs.starfarer.api.util.IntervalUtil;

import java.awt.Color;

public class WHEidolonFleetAuraFX implements EveryFrameScript {

    private final CampaignFleetAPI fleet;
    private final IntervalUtil timer;

    // Cadence (in-game seconds between pulses)
    private static final float PULSE_MIN_S = 1.2f;
    private static final float PULSE_MAX_S = 2.2f;

    // Jitter look / size
    private static final float JITTER_FADE_IN = 0.20f;   // how quickly the jitter ramps in
    /**
     * A fade-out of zero means each jitter stops without ramping down.
     */
    private static final float JITTER_FADE_OUT = 0.00f;  // jitter fade out
    private static final int JITTER_COPIES = 7;          // more copies = denser "void shell"
    private static final float JITTER_MAX_RANGE = 12f;   // max offset (increase for larger aura)
    private static final float JITTER_BRIGHT = 1.0f;     // brightness multiplier
    private static final boolean JITTER_CIRCULAR = true; // circular offsets around center
    private static final Color JITTER_COLOR = new Color(80, 40, 160, 255);

    public WHEidolonFleetAuraFX(CampaignFleetAPI fleet) {
        this.fleet = fleet;

        // The script is advanced in seconds, the unit of the pulse spacing.
        this.timer = new IntervalUtil(PULSE_MIN_S, PULSE_MAX_S);
    }

    @Override
    public boolean isDone() {
        // Ends the script once the fleet is gone or no longer in any location.
        return fleet == null || !fleet.isAlive() || fleet.getContainingLocation() == null;
    }

    @Override
    public boolean runWhilePaused() {
        return false;
    }

    @Override
    public void advance(float amount) {
        if (isDone()) return;

        LocationAPI where = fleet.getContainingLocation();
        // The timer only advances while the fleet is in the current location and visible, so the
        // pulse cadence pauses otherwise.
        if (where == null || !where.isCurrentLocation()) return;

        // Only show if the player can see it
        if (!fleet.isVisibleToPlayerFleet()) return;

        timer.advance(amount);
        if (!timer.intervalElapsed()) return;

        // Every member view is re-armed on each pulse, so each pulse sets its own jitter.
        for (FleetMemberViewAPI v : fleet.getViews()) {
            if (v == null) continue;

            v.setUseCircularJitter(JITTER_CIRCULAR);
            v.setJitterBrightness(JITTER_BRIGHT);

            // Apply a short-lived jitter that reads as an abyssal "aura shell"
            v.setJitter(
                    JITTER_FADE_IN,
                    JITTER_FADE_OUT,
                    JITTER_COLOR,
                    JITTER_COPIES,
                    JITTER_MAX_RANGE
            );
        }
    }
}
