/*
 * Extends the pulsar beam terrain with a configurable rotation rate and an on/off strobe of the
 * beam colour. init copies the extra values from WHPulsarParams, and advance adds elapsed game
 * seconds to tSec. Whenever the beam colour is requested, getPulsarColorForAngle turns tSec into
 * either a visible or a hidden alpha.
 */
package org.mirinor.world.effects;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignEngineLayers;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.impl.campaign.terrain.PulsarBeamTerrainPlugin;
import com.fs.starfarer.api.impl.campaign.terrain.StarCoronaTerrainPlugin;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;
import java.util.EnumSet;

/**
 * Pulsar terrain plugin with optional per-system rotation and strobe.
 * Use in place of PulsarBeamTerrainPlugin when you need override of rotation/strobe.
 * 
 * Parameters:
 *    rotationDegPerSec: override rotation speed in degrees per second
 * 	  strobeHz: blink rate; 0=solid
 *    duty: 0..1; fraction of each strobe cycle the beam is visible
 */
public class WHPulsarBeamTerrainPlugin extends PulsarBeamTerrainPlugin {
    /**
     * Corona parameters plus the three values that init copies; passing plain CoronaParams instead
     * gives no rotation override and a solid beam.
     */
    public static class WHPulsarParams extends StarCoronaTerrainPlugin.CoronaParams {
        public float rotationDegPerSec;
        public float strobeHz;
        public float duty; // 0..1 visible fraction

        public WHPulsarParams(float bandWidthInEngine, float middleRadius, SectorEntityToken relatedEntity, float windBurnLevel, float flareProbability, float crLossMult, float rotationDegPerSec, float strobeHz, float duty) {
            super(bandWidthInEngine, middleRadius, relatedEntity, windBurnLevel, flareProbability, crLossMult);
            this.rotationDegPerSec = rotationDegPerSec;
            this.strobeHz = strobeHz;
            this.duty = duty;
        }
    }

    protected float tSec = 0f; // accumulate scaled time
    protected float rotationDegPerSec = 0f;
    protected float strobeHz = 0f;
    protected float duty = 1f;

    @Override
    public void init(String terrainId, SectorEntityToken entity, Object param) {
        super.init(terrainId, entity, param);

        if (param instanceof WHPulsarParams) {
            WHPulsarParams p = (WHPulsarParams) param;
            this.rotationDegPerSec = p.rotationDegPerSec;
            this.strobeHz = p.strobeHz;
            // Duty is clamped to 0.01..0.99, so a strobing beam is never fully on or fully off;
            // the default duty of 1 applies only when no WHPulsarParams are given.
            this.duty = Math.max(0.01f, Math.min(0.99f, p.duty));
        } else {
            this.rotationDegPerSec = 0f;
            this.strobeHz = 0f;
            this.duty = 1f;
        }

        // A zero rate keeps the rotation set by super.init; any other rate, given per second, is
        // multiplied by 86400, the number of seconds in a day.
        if (this.rotationDegPerSec != 0f) {
            this.pulsarRotation = rotationDegPerSec * 86400f;
        }
    }

    @Override
    public EnumSet<CampaignEngineLayers> getActiveLayers() {
        return EnumSet.of(CampaignEngineLayers.TERRAIN_7);
    }

    @Override
    public void advance(float amount) {
        super.advance(amount);

        // Uses clock seconds when a sector exists; otherwise amount is treated as days and
        // multiplied by 86400.
        float dt = Global.getSector() != null ? Global.getSector().getClock().convertToSeconds(amount) : (amount * 86400f);
        tSec += dt;
    }

    @Override
    public Color getPulsarColorForAngle(float angle) {
        Color c = Color.WHITE;
        if (params != null && params.relatedEntity instanceof PlanetAPI) {
            PlanetAPI p = (PlanetAPI) params.relatedEntity;
            c = p.getSpec().getCoronaColor();
        }

        float aMul = 1f;
        if (strobeHz > 0f) {
            // Example: at 2 Hz with duty 0.25 and tSec 10.1, the phase is 20.2 and its fraction
            // 0.2 is below 0.25, so alpha is 200; at tSec 10.3 the fraction 0.6 hides the beam
            // with alpha 0. The angle argument has no effect on the result.
            float p = tSec * strobeHz;
            float frac = p - (float) Math.floor(p);
            aMul = (frac < duty) ? 1f : 0f;
        }

        int a = Math.round(200f * aMul);
        if (a < 0) a = 0;
        if (a > 255) a = 255;

        return Misc.setAlpha(c, a);
    }
}
