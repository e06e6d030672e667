// Stand-in for an engine internal: how one fleet member is drawn on the campaign map (never drawn here).
package com.fs.starfarer.campaign.fleet;

import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberViewAPI;

import java.awt.Color;

import org.lwjgl.util.vector.Vector2f;

public class CampaignFleetMemberView implements FleetMemberViewAPI {
    private final FleetMemberAPI member;
    private final CampaignFleetAPI fleet;
    private float facing;
    // The jitter last asked for, and how many times.
    private int jitters;
    private Color jitterColor;
    private int jitterCopies;
    private float jitterRange;
    private float jitterBrightness = 1f;
    private boolean circularJitter;

    public CampaignFleetMemberView(CampaignFleetAPI fleet, FleetMemberAPI member) {
        this.fleet = fleet;
        this.member = member;
    }

    @Override
    public FleetMemberAPI getMember() {
        return member;
    }

    public Vector2f getAbsoluteLocation() {
        return fleet.getLocation();
    }

    public Vector2f getAbsoluteVelocity() {
        return fleet.getVelocity();
    }

    public float getScaleMult() {
        return 1f;
    }

    public float getExtraAlphaMult() {
        return 1f;
    }

    public void setFacing(float facing) {
        this.facing = facing;
    }

    /**
     * The fade-in and fade-out times are ignored here, and nothing is drawn, unlike the engine,
     * which shows the jitter on the map; only the call count and the last colour, copies and range
     * are kept, for toString.
     */
    @Override
    public void setJitter(float in, float out, Color color, int copies, float range) {
        jitters++;
        jitterColor = color;
        jitterCopies = copies;
        jitterRange = range;
    }

    @Override
    public void setJitterBrightness(float brightness) {
        jitterBrightness = brightness;
    }

    @Override
    public void setUseCircularJitter(boolean circular) {
        circularJitter = circular;
    }

    /** The member and the jitter it was given, as it would be drawn. */
    @Override
    public String toString() {
        return member.getShipName() + ": jitter " + jitters + (jitters == 0 ? "" : " (" + jitterCopies + " copies, range "
                + jitterRange + (circularJitter ? ", circular" : "") + ", brightness " + jitterBrightness + ", colour "
                + jitterColor.getRed() + "," + jitterColor.getGreen() + "," + jitterColor.getBlue() + ")");
    }
}
