package org.mirinor.campaign.entities;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignEngineLayers;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.combat.ViewportAPI;
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.api.impl.campaign.BaseCustomEntityPlugin;

import java.awt.Color;
import java.util.EnumSet;

import org.mirinor.dev.WHDevLogger;

/**
 * Lightweight FX-only plugin for the Dark Station overlay.
 * Draws small runtime-styled overlays aligned to the station graphic.
 * Designed to be inert until the station is marked powered via memory flag.
 */
public class WHDarkStationEntityPlugin extends BaseCustomEntityPlugin {

    // FX category for sprites used by this plugin
    private static final String CAT_FX = "fx";

    // Sprite identifiers (FX-only). Overrideable via memory params if needed.
    private String ID_BLINK_YELLOW = "wh_dark_station_blinkyellow";
    private String ID_BLINK_RED = "wh_dark_station_blinkred";
    private String ID_FLOOD = "wh_dark_station_floodlight";
    private String ID_WINDOWS = "wh_dark_station_windows";

    // FX parameters (tunable via memory)
    // Blink cycle: yellow around the middle of each period, red for the rest
    private float blinkPeriodSec = 1.1f;        // total period sec
    private float blinkFadeSec = 0.12f;         // crossfade time near switch point
    private float blinkSizeMult = 1f;           // sprite draw size scale (uses spec-derived base size)
    private float blinkAlphaMax = 1f;           // overall alpha cap
    private Color blinkYellowTint = new Color(255, 240, 60, 255);
    private Color blinkRedTint = new Color(255, 40, 40, 255);

    // Floodlight
    private float floodHz = 2.1f;               // jitter frequency
    private float floodBaseAlpha = 0.35f;       // 0..1
    private float floodJitter = 0.20f;          // amplitude
    private float floodSizeMult = 1.0f;         // scale
    private Color floodTint = new Color(255, 245, 220, 255);

    // Windows (always-on when powered)
    private float windowsAlpha = 0.95f;
    private float windowsSizeMult = 1.0f;
    private Color windowsTint = new Color(255, 235, 120, 255);

    // State
    private boolean powered = false;
    private boolean loggedFirstRender = false; // gate one-time render diagnostics
    private float timeSec = 0f;
    private float blinkT = 0f; // local accumulator within current period
    private boolean paramsApplied = false;

    // Transform parameters (configure via memory params as needed)
    // Defaults: no extra rotation so overlays face "forward" like bounds.
    private float angleOffsetDeg = 0f; // final = entity facing - 90 + offset

    // Sprites (transient; re-resolved lazily if null after deserialization)
    private transient SpriteAPI sprBlinkYellow;
    private transient SpriteAPI sprBlinkRed;
    private transient SpriteAPI sprFlood;
    private transient SpriteAPI sprWindows;

    // Derived transform cache (from spec or sprite template)
    private transient boolean baseTransformComputed = false;
    private transient float baseSpecW = -1f;
    private transient float baseSpecH = -1f;
    private transient float baseNormCX = 0.5f; // pivot normalized within sprite
    private transient float baseNormCY = 0.5f;

    // Debug: last applied angle
    private transient float lastAngleApplied = 0f;

    @Override
    public void init(SectorEntityToken entity, Object pluginParams) {
        // Sprite fields are transient, so they are loaded here and again by readResolve after a
        // save is loaded.
        super.init(entity, pluginParams);
        // Initialize sprites
        readResolve();
        // Ensure memory flag exists; default false if missing
        MemoryAPI mem = entity.getMemoryWithoutUpdate();
        // Writes an explicit false so the flag always exists in memory; the power state below
        // still reads false when it is missing.
        if (mem != null && !mem.contains(WHEntities.MEM_DARK_STATION_POWER_ON)) {
            mem.set(WHEntities.MEM_DARK_STATION_POWER_ON, false);
        }
        this.powered = (mem != null) && mem.getBoolean(WHEntities.MEM_DARK_STATION_POWER_ON);

        // One-time param load if present
        applyParamsFromMemory(mem);
    }

    /**
     * Serialization calls this after load; the sprite IDs are saved fields, so overrides from
     * params survive a load.
     */
    Object readResolve() {
        sprBlinkYellow = loadSpriteSmart(ID_BLINK_YELLOW);
        sprBlinkRed = loadSpriteSmart(ID_BLINK_RED);
        sprFlood = loadSpriteSmart(ID_FLOOD);
        sprWindows = loadSpriteSmart(ID_WINDOWS);
        return this;
    }

    private void ensureSprites() {
        if (sprBlinkYellow == null) sprBlinkYellow = loadSpriteSmart(ID_BLINK_YELLOW);
        if (sprBlinkRed == null) sprBlinkRed = loadSpriteSmart(ID_BLINK_RED);
        if (sprFlood == null) sprFlood = loadSpriteSmart(ID_FLOOD);
        if (sprWindows == null) sprWindows = loadSpriteSmart(ID_WINDOWS);
    }

    /**
     * Polled from both advance and render, so a memory flag change shows up within one frame; it
     * is logged only when the state flips.
     */
    private boolean refreshPower() {
        MemoryAPI mem = (entity != null) ? entity.getMemoryWithoutUpdate() : null;
        boolean p = (mem != null) && mem.getBoolean(WHEntities.MEM_DARK_STATION_POWER_ON);
        if (p != powered) {
            WHDevLogger.info(WHDarkStationEntityPlugin.class, "Power state changed: " + p);
            powered = p;
        }
        return powered;
    }

    @Override
    public void advance(float amount) {
        // The generator sets the params after addCustomEntity has run init, so they are read again here.
        if (!paramsApplied) { applyParamsFromMemory(entity.getMemoryWithoutUpdate()); paramsApplied = true; }
        // Track power state each frame; timers only run while powered
        if (!refreshPower()) return;
        // Timers freeze while unpowered, so the blink phase resumes where it stopped.
        if (amount <= 0f) return;
        timeSec += amount;
        // The period is at least 0.1 once loaded from params; the fallback only guards zero or
        // negative defaults.
        float per = blinkPeriodSec <= 0 ? 1f : blinkPeriodSec;
        blinkT += amount;
        while (blinkT > per) blinkT -= per;
    }

    @Override
    public EnumSet<CampaignEngineLayers> getActiveLayers() {
        // Render also checks this layer, so adding layers here would not draw anything extra.
        return EnumSet.of(CampaignEngineLayers.ABOVE_STATIONS);
    }

    @Override
    public void render(CampaignEngineLayers layer, ViewportAPI viewport) {
        if (layer != CampaignEngineLayers.ABOVE_STATIONS) return;
        if (!refreshPower()) return;
        ensureSprites();
        ensureBaseTransform();
        if (!loggedFirstRender) {
            WHDevLogger.info(WHDarkStationEntityPlugin.class, "Render started; FX sprites present: windows=" + (sprWindows != null) + ", flood=" + (sprFlood != null) + ", blinkY=" + (sprBlinkYellow != null) + ", blinkR=" + (sprBlinkRed != null) + "; specW=" + baseSpecW + ", specH=" + baseSpecH + ", normPivot=(" + baseNormCX + "," + baseNormCY + ")");
            loggedFirstRender = true;
        }

        float x = entity.getLocation().x;
        float y = entity.getLocation().y;
        float alphaMult = viewport.getAlphaMult();
        // The sprite angle is the entity facing minus 90 plus the offset; for example, facing 90
        // with offset 0 gives 0.
        float angle = entity.getFacing() - 90f + angleOffsetDeg;
        this.lastAngleApplied = angle;

        // Windows layer (always on when powered)
        if (sprWindows != null) {
            // The blend call is guarded so a failure there still leaves the sprite drawn.
            try { sprWindows.setNormalBlend(); } catch (Throwable ignored) {}
            sprWindows.setColor(windowsTint);
            sprWindows.setAlphaMult(clamp01(windowsAlpha) * alphaMult);
            applyStationTransform(sprWindows, windowsSizeMult, angle);
            sprWindows.renderAtCenter(x, y);
        }

        // Floodlight (jitter)
        if (sprFlood != null) {
            // Alpha is base + sin(2π·hz·t)·jitter, clamped to 0..1; with the defaults 0.35 ± 0.20
            // at 2.1 Hz it swings between 0.15 and 0.55.
            float a = clamp01(floodBaseAlpha + (float) Math.sin(timeSec * (2.0 * Math.PI) * clamp(floodHz, 0.05f, 30f)) * clamp01(floodJitter));
            try { sprFlood.setAdditiveBlend(); } catch (Throwable ignored) {}
            sprFlood.setColor(floodTint);
            sprFlood.setAlphaMult(a * alphaMult);
            applyStationTransform(sprFlood, floodSizeMult, angle);
            sprFlood.renderAtCenter(x, y);
        }

        // Blinking lights: yellow around mid-period, red otherwise, with sharper switching
        float per = blinkPeriodSec <= 0 ? 1f : blinkPeriodSec;
        float half = per * 0.5f;
        float dist = Math.abs(blinkT - half);
        // Fade is 1 at mid-period and falls to 0 at both ends of the period.
        float fade = clamp01(1f - (dist / Math.max(0.0001f, half)));
        // Use a small crossfade window pivoted at half-period to avoid both lights being fully on at once
        float fadeTime = clamp(blinkFadeSec, 0f, per * 0.499f);
        // This equals (half − dist) / fadeTime. Yellow is fully on for blinkT in [fadeTime, per −
        // fadeTime], and red ramps in and out around the wrap. With the defaults that is 0.12 to
        // 0.98 s. At fadeTime 0, sharp is always 1, so only yellow draws.
        float sharp = fadeTime <= 0f ? 1f : clamp01(fade * ((half) / fadeTime));

        // Yellow window centered at half period; principal hue is yellow
        float aYellow = sharp;
        // Red on the complement window
        float aRed = 1f - sharp;

        // aYellow + aRed is always 1, so the two lights crossfade and are never both at full
        // alpha.
        if (sprBlinkYellow != null && aYellow > 0f) {
            float a = clamp01(aYellow * blinkAlphaMax) * alphaMult;
            sprBlinkYellow.setAdditiveBlend();
            sprBlinkYellow.setColor(blinkYellowTint);
            sprBlinkYellow.setAlphaMult(a);
            applyStationTransform(sprBlinkYellow, blinkSizeMult, angle);
            sprBlinkYellow.renderAtCenter(x, y);
        }
        if (sprBlinkRed != null && aRed > 0f) {
            float a = clamp01(aRed * blinkAlphaMax) * alphaMult;
            sprBlinkRed.setAdditiveBlend();
            sprBlinkRed.setColor(blinkRedTint);
            sprBlinkRed.setAlphaMult(a);
            applyStationTransform(sprBlinkRed, blinkSizeMult, angle);
            sprBlinkRed.renderAtCenter(x, y);
        }
    }

    // --- Helpers ---
    private void ensureBaseTransform() {
        if (baseTransformComputed) return;
        // Set before the work, so a failure is never retried. Being transient, it is recomputed
        // once after a load.
        baseTransformComputed = true;
        // Try from spec first
        try {
            if (entity != null && entity.getCustomEntitySpec() != null) {
                baseSpecW = entity.getCustomEntitySpec().getSpriteWidth();
                baseSpecH = entity.getCustomEntitySpec().getSpriteHeight();
            }
        } catch (Throwable ignored) {}
        if (baseSpecW <= 0 || baseSpecH <= 0) {
            // fallback to 2x radius square
            float r = Math.max(64f, entity != null ? entity.getRadius() * 2f : 128f);
            baseSpecW = r;
            baseSpecH = r;
        }
        // Try to fetch base sprite template to derive pivot in pixels
        try {
            if (entity != null && entity.getCustomEntitySpec() != null) {
                String basePath = entity.getCustomEntitySpec().getSpriteName();
                if (basePath != null && basePath.length() > 0) {
                    SpriteAPI baseTpl = Global.getSettings().getSprite(basePath);
                    float tw = baseTpl != null ? baseTpl.getWidth() : baseSpecW;
                    float th = baseTpl != null ? baseTpl.getHeight() : baseSpecH;
                    float cx = baseTpl != null ? baseTpl.getCenterX() : (tw * 0.5f);
                    float cy = baseTpl != null ? baseTpl.getCenterY() : (th * 0.5f);
                    // Falls back to the spec size and then to 1, so the pivot division below never
                    // divides by zero.
                    if (tw <= 0) tw = baseSpecW; if (th <= 0) th = baseSpecH;
                    if (tw <= 0) tw = 1f; if (th <= 0) th = 1f;
                    // Normalize pivot to [0,1]
                    baseNormCX = clamp01(cx / tw);
                    baseNormCY = clamp01(cy / th);
                }
            }
        } catch (Throwable ignored) {}
        // Ensure sane defaults if derivation failed
        if (baseNormCX <= 0f && baseNormCY <= 0f) { baseNormCX = 0.5f; baseNormCY = 0.5f; }
        WHDevLogger.info(WHDarkStationEntityPlugin.class, "Computed base transform: specW=" + baseSpecW + ", specH=" + baseSpecH + ", normPivot=(" + baseNormCX + "," + baseNormCY + ")");
    }

    private void applyStationTransform(SpriteAPI s, float sizeMult, float angleDeg) {
        if (s == null) return;
        // The multiplier is clamped again here because the field defaults bypass the param clamps.
        float w = baseSpecW * clamp(sizeMult, 0.01f, 100f);
        float h = baseSpecH * clamp(sizeMult, 0.01f, 100f);
        s.setSize(w, h);
        // Convert normalized pivot to local pixel offsets
        s.setCenter(w * baseNormCX, h * baseNormCY);
        s.setAngle(angleDeg);
    }
    private void applyParamsFromMemory(MemoryAPI mem) {
        // Called from init and on the first frame; later param changes are not applied.
        if (mem == null || !mem.contains(WHEntities.MEM_DARK_STATION_PARAMS)) return;
        Object raw = mem.get(WHEntities.MEM_DARK_STATION_PARAMS);
        if (!(raw instanceof String)) return;
        String csv = (String) raw;
        // Format: key=value separated by ';'
        String[] parts = csv.split(";");
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i];
            if (p == null) continue;
            int eq = p.indexOf('=');
            // Skips entries with an empty key (no '=' or '=' first) or an empty value ('=' last).
            if (eq <= 0 || eq >= p.length() - 1) continue;
            String k = p.substring(0, eq).trim();
            String v = p.substring(eq + 1).trim();
            // Unknown keys are ignored. A repeated key keeps its last value. An unparsable number
            // keeps the current value.
            try {
                if ("blinkPeriod".equalsIgnoreCase(k)) blinkPeriodSec = clamp(parseFloatSafe(v, blinkPeriodSec), 0.1f, 30f);
                else if ("blinkFade".equalsIgnoreCase(k)) blinkFadeSec = clamp(parseFloatSafe(v, blinkFadeSec), 0f, 5f);
                else if ("blinkSize".equalsIgnoreCase(k)) blinkSizeMult = clamp(parseFloatSafe(v, blinkSizeMult), 0.1f, 10f);
                else if ("blinkAlpha".equalsIgnoreCase(k)) blinkAlphaMax = clamp01(parseFloatSafe(v, blinkAlphaMax));
                else if ("floodHz".equalsIgnoreCase(k)) floodHz = clamp(parseFloatSafe(v, floodHz), 0.05f, 30f);
                else if ("floodBase".equalsIgnoreCase(k)) floodBaseAlpha = clamp01(parseFloatSafe(v, floodBaseAlpha));
                else if ("floodJit".equalsIgnoreCase(k)) floodJitter = clamp01(parseFloatSafe(v, floodJitter));
                else if ("floodSize".equalsIgnoreCase(k)) floodSizeMult = clamp(parseFloatSafe(v, floodSizeMult), 0.1f, 10f);
                else if ("windowsAlpha".equalsIgnoreCase(k)) windowsAlpha = clamp01(parseFloatSafe(v, windowsAlpha));
                else if ("windowsSize".equalsIgnoreCase(k)) windowsSizeMult = clamp(parseFloatSafe(v, windowsSizeMult), 0.1f, 10f);
                else if ("blinkYellowTint".equalsIgnoreCase(k)) {
                    Color c = parseRGBA(v); if (c != null) blinkYellowTint = c;
                } else if ("blinkRedTint".equalsIgnoreCase(k)) {
                    Color c = parseRGBA(v); if (c != null) blinkRedTint = c;
                } else if ("floodTint".equalsIgnoreCase(k)) {
                    Color c = parseRGBA(v); if (c != null) floodTint = c;
                } else if ("windowsTint".equalsIgnoreCase(k)) {
                    Color c = parseRGBA(v); if (c != null) windowsTint = c;
                } else if ("sprBlinkYellow".equalsIgnoreCase(k)) {
                    // Reloads the sprite now; the new ID is a saved field, so ensureSprites and
                    // readResolve use it later too.
                    ID_BLINK_YELLOW = v; sprBlinkYellow = loadSpriteSmart(ID_BLINK_YELLOW);
                } else if ("sprBlinkRed".equalsIgnoreCase(k)) {
                    ID_BLINK_RED = v; sprBlinkRed = loadSpriteSmart(ID_BLINK_RED);
                } else if ("sprFlood".equalsIgnoreCase(k)) {
                    ID_FLOOD = v; sprFlood = loadSpriteSmart(ID_FLOOD);
                } else if ("sprWindows".equalsIgnoreCase(k)) {
                    ID_WINDOWS = v; sprWindows = loadSpriteSmart(ID_WINDOWS);
                } else if ("angleOffsetDeg".equalsIgnoreCase(k)) {
                    // Unlike the other numeric keys, this one is not clamped.
                    angleOffsetDeg = parseFloatSafe(v, angleOffsetDeg);
                }
            } catch (Throwable ignored) {}
        }
    }

    private SpriteAPI loadSpriteSmart(String idOrPath) {
        if (idOrPath == null || idOrPath.length() == 0) return null;
        // Accept forms:
        //  - "fx:wh_dark_station_blinkyellow" -> getSprite("fx", "wh_dark_station_blinkyellow")
        //  - "wh_dark_station_blinkyellow"    -> getSprite(CAT_FX, id)
        //  - raw path fallback: getSprite(path)
        int colon = idOrPath.indexOf(':');
        // The "cat:id" form is used only when the colon has text on both sides.
        if (colon > 0 && colon < idOrPath.length() - 1) {
            String cat = idOrPath.substring(0, colon);
            String id = idOrPath.substring(colon + 1);
            try { return Global.getSettings().getSprite(cat, id); } catch (Throwable ignored) {}
        }
        // The first call that does not throw decides the result, including a null return.
        try { return Global.getSettings().getSprite(CAT_FX, idOrPath); } catch (Throwable ignored) {}
        try { return Global.getSettings().getSprite(idOrPath); } catch (Throwable ignored) {}
        return null;
    }

    // --- Small utils ---
    private static float clamp01(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }

    private static float clamp(float v, float min, float max) {
        if (v < min) return min;
        if (v > max) return max;
        return v;
    }

    private static float parseFloatSafe(String s, float def) {
        // A null string throws inside the try, so it also yields the default.
        try { return Float.parseFloat(s.trim()); } catch (Throwable t) { return def; }
    }

    private static Color parseRGBA(String csv) {
        try {
            String[] p = csv.split(",");
            // Needs at least r,g,b; alpha defaults to 255, and extra components are ignored.
            if (p.length < 3) return null;
            int r = parse255(p[0]);
            int g = parse255(p[1]);
            int b = parse255(p[2]);
            int a = (p.length >= 4) ? parse255(p[3]) : 255;
            return new Color(r, g, b, a);
        } catch (Throwable t) {
            return null;
        }
    }

    private static int parse255(String s) {
        try {
            int v = Integer.parseInt(s.trim());
            if (v < 0) v = 0; if (v > 255) v = 255;
            return v;
        } catch (Throwable t) {
            // A bad component becomes 255 and out-of-range values are clamped; for example,
            // "300,-5,x" gives (255,0,255).
            return 255;
        }
    }
}
