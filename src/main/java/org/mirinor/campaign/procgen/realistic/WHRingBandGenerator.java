/*
 * Adds rings and debris to a star system: asteroid belts with two flanking ring bands around a
 * star, ring bands around gas giants and other planets, ringlets beside a giant's orbit, and a
 * pair of asteroid-field terrains. Every placement goes through pickFreeRingRadius. It walks
 * outward and inward from a wanted radius and asks isAnnulusFree, which checks the system's outer
 * limit, then planet clearance via hitsBodies and separation, then every existing ring found by
 * ringEntities. Each creator keeps a local list of the tokens it has just added and passes it as
 * the ignore list. That way a band is not rejected by its own siblings. Band widths are also
 * written to entity memory under "$wh_ringWidth", so ringWidth can recover them for tokens whose
 * type it cannot read directly.
 */
package org.mirinor.campaign.procgen.realistic;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignTerrainAPI;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.RingBandAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.impl.campaign.terrain.AsteroidFieldTerrainPlugin;
import com.fs.starfarer.api.impl.campaign.terrain.BaseRingTerrain;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

@SuppressWarnings({"unused"})
public final class WHRingBandGenerator {

    // Has only static members, so the class is never instantiated.
    private WHRingBandGenerator() {}

    // Sprite category passed to addRingBand. specialGasSpriteExists also uses it to probe for the
    // special sprite.
    private static final String CAT_MISC = "misc";
    private static final String SPR_DUST = "rings_dust0";
    private static final String SPR_ICE = "rings_ice0";
    private static final String SPR_ASTEROIDS = "rings_asteroids0";
    private static final String SPR_SPECIAL_GAS = "rings_special0";

    // Texture width passed to every addRingBand call. It is also the band width of the two bands
    // that flank a star belt.
    private static final float PX = 256f;

    // Upper cap on the limit read from system memory by outerSystemLimit.
    private static final float MAX_STAR_CENTERED_RADIUS = 30000f;

    // Clearance between a band and a planet, and between rings around different foci.
    private static final float GAP_SMALL = 200f;
    // Padding used by annulusCutsOrbit around both edges of an annulus.
    private static final float GAP_MEDIUM = 400f;
    // Padding added to both annuli in annulusOverlaps, so two rings on the same focus need more
    // than 1600 between their edges.
    private static final float GAP_LARGE = 800f;

    public static void addStarBeltWithBands(
            StarSystemAPI system,
            SectorEntityToken starOrCenter,
            float beltOrbitRadius,
            float beltRadiusWidth,
            float orbitDaysMin,
            float orbitDaysMax,
            Random rnd,
            String terrainName
    ) {
        addStarBeltWithBands(system, starOrCenter, beltOrbitRadius, beltRadiusWidth,
                orbitDaysMin, orbitDaysMax, rnd, terrainName, false);
    }

    public static void addStarBeltWithBands(
            StarSystemAPI system,
            SectorEntityToken starOrCenter,
            float beltOrbitRadius,
            float beltRadiusWidth,
            float orbitDaysMin,
            float orbitDaysMax,
            Random rnd,
            String terrainName,
            boolean coloredBands
    ) {
        addStarBeltWithBandsFrostAware(system, starOrCenter, beltOrbitRadius, beltRadiusWidth,
                orbitDaysMin, orbitDaysMax, rnd, terrainName, coloredBands, Float.NaN);
    }

    public static void addStarBeltWithBandsFrostAware(
            StarSystemAPI system,
            SectorEntityToken starOrCenter,
            float beltOrbitRadius,
            float beltRadiusWidth,
            float orbitDaysMin,
            float orbitDaysMax,
            Random rnd,
            String terrainName,
            boolean coloredBands,
            float frostLineSU
    ) {
        // Missing inputs make the call a no-op rather than an error.
        if (system == null || starOrCenter == null || rnd == null) return;

        // Guarantees a period range of at least one day. For example, min 100 and max 90 become
        // 100..101.
        if (orbitDaysMax <= orbitDaysMin + 1f) orbitDaysMax = orbitDaysMin + 1f;

        float lim = outerSystemLimit(system);
        float halfW = beltRadiusWidth * 0.5f;
        // Pulls the belt inward so that its outer edge sits on the system limit rather than beyond
        // it.
        if (beltOrbitRadius + halfW > lim) beltOrbitRadius = lim - halfW;

        // For a belt centred close to the star, the width is capped from the system limit. The
        // belt is then re-centred no closer than 2000.
        if (beltOrbitRadius < 2000f) {
            float maxOuter = lim - 2000f;
            float maxW = Math.max(400f, maxOuter * 2f);
            if (beltRadiusWidth > maxW) {
                beltRadiusWidth = maxW;
                halfW = beltRadiusWidth * 0.5f;
                beltOrbitRadius = Math.max(2000f, lim - halfW);
            }
        }

        // Bands must keep 600 from the star surface and 600 inside the limit. A span of at least
        // 200 is forced even when the two bounds cross.
        float starR = getStarRadiusSafe(starOrCenter);
        float minMid = starR + 600f;
        float maxMid = outerSystemLimit(system) - 600f;
        if (maxMid < minMid + 200f) maxMid = minMid + 200f;

        // The belt itself has no ignore list, so it must clear every ring and planet already in
        // the system. If no free slot is found, neither the belt nor its bands are created.
        Float slot = pickFreeRingRadius(system, starOrCenter, beltOrbitRadius,
                beltRadiusWidth, minMid, maxMid);
        if (slot == null) return;
        beltOrbitRadius = slot;

        int nAsteroids = 80 + rnd.nextInt(50);
        SectorEntityToken beltToken = system.addAsteroidBelt(
                starOrCenter, nAsteroids, beltOrbitRadius, beltRadiusWidth,
                orbitDaysMin, orbitDaysMax, "asteroid_belt", terrainName
        );
        // Records the belt's width so ringWidth still has a value if the returned token is not a
        // recognised ring type.
        storeRingWidth(beltToken, beltRadiusWidth);

        List<SectorEntityToken> bandsAdded = new ArrayList<>();
        // The belt is placed on the ignore list so the flanking bands, which overlap it on
        // purpose, are not rejected by it.
        if (beltToken != null) bandsAdded.add(beltToken);

        // A NaN frost line means no frost information, which always gives the dust sprite for the
        // inner band.
        boolean isOuter = !Float.isNaN(frostLineSU)
                && beltOrbitRadius >= frostLineSU;

        String s0 = isOuter ? SPR_ICE : SPR_DUST;
        String s1 = SPR_ASTEROIDS;

        Color c0 = coloredBands ? pickNearWhite(s0, rnd) : Color.white;
        Color c1 = coloredBands ? pickNearWhite(s1, rnd) : Color.white;

        // Inner band target is 10% of the belt width inside the belt's midline. For width 2000 and
        // radius 8000 that is 7800.
        float inR = beltOrbitRadius - beltRadiusWidth * 0.10f;
        Float slotInner = pickFreeRingRadius(system, starOrCenter, inR, PX, minMid,
                maxMid, bandsAdded);
        if (slotInner != null) {
            // Uses the mean of the period range. The outer band below uses 0.48 of the sum, i.e.
            // 96% of the mean.
            float period = sanitizeDays((orbitDaysMin + orbitDaysMax) * 0.5f, 60f);
            SectorEntityToken inner = addSafeRingBand(system, starOrCenter, s0, c0, PX, slotInner,
                    period, rnd);
            if (inner != null) bandsAdded.add(inner);
        }

        // Outer band target is 12% of the width outside the midline. It is tested against both the
        // belt and the inner band, if one was added.
        float outR = beltOrbitRadius + beltRadiusWidth * 0.12f;
        Float slotOuter = pickFreeRingRadius(system, starOrCenter, outR, PX, minMid,
                maxMid, bandsAdded);
        if (slotOuter != null) {
            float period = sanitizeDays((orbitDaysMin + orbitDaysMax) * 0.48f, 60f);
            SectorEntityToken outer = addSafeRingBand(system, starOrCenter, s1, c1, PX, slotOuter,
                    period, rnd);
            if (outer != null) bandsAdded.add(outer);
        }
    }

    public static void addGasGiantRings(StarSystemAPI system, PlanetAPI gasGiant, Random rnd,
                                         boolean colored) {
        if (system == null || gasGiant == null || rnd == null) return;

        // The inner bound is at least 2.2 planet radii and at least 200 above the surface. The
        // outer bound is at least 2.9 radii and 400 beyond the inner. For radius 300 the zone is
        // 660..1060, so bands are placed in 710..1010.
        float roche = Math.max(rocheInnerSU(gasGiant), gasGiant.getRadius() + GAP_SMALL);
        float rocheOuter = Math.max(roche + 400f, rocheOuterSU(gasGiant));

        float minR = roche + 50f;
        float maxR = rocheOuter - 50f;
        if (maxR <= minR) return;

        // Two to four bands are attempted. Each may be skipped, so fewer can appear.
        int n = 2 + rnd.nextInt(3);

        List<SectorEntityToken> bandsAdded = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            String sprite;

            // When the special sprite is missing, the && short-circuits and only one random draw
            // is taken for this choice instead of two. This shifts every later value from the same
            // Random.
            if (specialGasSpriteExists() && rnd.nextFloat() < 0.08f) {
                sprite = SPR_SPECIAL_GAS;
            } else if (rnd.nextFloat() < 0.35f) {
                sprite = SPR_ICE;
            } else {
                sprite = SPR_DUST;
            }

            Color c = colored ? pickNearWhite(sprite, rnd) : Color.white;

            float bandW = 200f + rnd.nextFloat() * 120f;
            float usable = (maxR - minR) - bandW;
            // A band wider than the whole zone is skipped rather than shrunk.
            if (usable < 0f) continue;

            // Spreads the band centres evenly across the usable span. For minR 710, width 250,
            // usable 50 and n=2, the first band targets 710+125+12.5 = 847.5.
            float r = minR + bandW * 0.5f + (i + 0.5f) * usable / n;

            Float slot = pickFreeRingRadius(system, gasGiant, r, bandW, minR, maxR, bandsAdded);
            if (slot == null) continue;

            float days = sanitizeDays(60f + rnd.nextFloat() * 40f, 60f);
            SectorEntityToken added;
            // Only the last band may be registered as "ring" terrain, on a coin flip.
            if (i == n - 1 && rnd.nextFloat() < 0.5f) {
                added = addSafeRingBand(system, gasGiant, sprite, c, bandW, slot, days, rnd, "ring");
            } else {
                added = addSafeRingBand(system, gasGiant, sprite, c, bandW, slot, days, rnd);
            }
            if (added != null)
                bandsAdded.add(added);
        }
    }

    public static void addPlanetRings(StarSystemAPI system, PlanetAPI planet, Random rnd,
                                      boolean colored) {
        if (system == null || planet == null || rnd == null) return;

        float pr = planet.getRadius();
        // Planets of radius 20 or less get no rings.
        if (pr <= 20f) return;

        // Rings sit in a fixed 280-wide zone starting 120 above the surface. Bands are 220..300
        // wide, so usable space is at most 60 and at least -20, in which case the band is skipped.
        float rIn = Math.max(pr + 120f, 1f);
        float rOut = rIn + 280f;

        float minR = rIn;
        float maxR = rOut;

        int n = 1 + rnd.nextInt(2);

        List<SectorEntityToken> bandsAdded = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // The sprite is the same for every band around the same planet.
            String sprite = isColdWorld(planet) ? SPR_ICE : SPR_DUST;
            Color c = colored ? pickNearWhite(sprite, rnd) : Color.white;
            float bandW = 220f + rnd.nextFloat() * 80f;

            float usable = (maxR - minR) - bandW;
            if (usable < 0f) continue;

            float mid = minR + bandW * 0.5f + (i + 0.5f) * usable / n;

            Float slot = pickFreeRingRadius(system, planet, mid, bandW, rIn, maxR, bandsAdded);
            if (slot == null) continue;

            float days = sanitizeDays(80f + rnd.nextFloat() * 80f, 80f);

            SectorEntityToken added = addSafeRingBand(system, planet, sprite, c, bandW, slot, days, rnd);
            if (added != null)
                bandsAdded.add(added);
        }
    }

    public static void addTrojanRinglets(StarSystemAPI system, SectorEntityToken star, PlanetAPI giant, Random rnd, boolean colored) {
        if (system == null || star == null || giant == null || rnd == null) return;
        // Only works when the giant orbits the given star directly. That keeps the giant's orbit
        // radius comparable with the star-centred band radii.
        if (giant.getOrbitFocus() != star) return;

        float giantOrbitR;
        float giantDays;
        // The orbit getters are wrapped in case the giant has no circular orbit. Any throw ends
        // the call without adding anything.
        try {
            giantOrbitR = giant.getCircularOrbitRadius();
            giantDays = giant.getCircularOrbitPeriod();
        } catch (Throwable t) {
            return;
        }
        if (!isFinitePositive(giantOrbitR)) return;

        float starR = getStarRadiusSafe(star);
        float minMid = starR + 600f;
        float maxMid = outerSystemLimit(system) - 600f;

        // The distance from the giant's orbit clears the giant's radius by 500..800. This keeps
        // the band outside the 200 body clearance used by hitsBodies.
        float offset = giant.getRadius() + 500f + rnd.nextFloat() * 300f;
        String sprite = SPR_ASTEROIDS;

        int nn = 1 + rnd.nextInt(2);
        boolean startLeading = rnd.nextBoolean();

        List<SectorEntityToken> bandsAdded = new ArrayList<>();
        for (int i = 0; i < nn; i++) {
            // The first band goes inside or outside the giant's orbit at random. A second band, if
            // any, goes on the opposite side.
            boolean leading = (i == 0) ? startLeading : !startLeading;
            float desired = giantOrbitR + (leading ? -offset : offset);

            float w = 100f + rnd.nextFloat() * 70f;
            Float slot = pickFreeRingRadius(system, star, desired, w, minMid, maxMid, bandsAdded);
            if (slot == null) continue;

            float days;
            if (isFinitePositive(giantDays)) {
                // Kepler's third law scales the giant's period to the band radius. A giant at 5000
                // with 365 days gives a band at 5700 about 365 × 1.14^1.5 ≈ 444 days.
                days = giantDays * (float) Math.pow(slot / giantOrbitR, 1.5);
            } else {
                // Fallback period when the giant's period is unusable: one day per 22 units of
                // radius.
                days = slot / 22f;
            }
            Color c = colored ? pickNearWhite(sprite, rnd) : Color.white;

            SectorEntityToken added = addSafeRingBand(system, star, sprite, c, w, slot, days, rnd, "ring");
            if (added != null)
                bandsAdded.add(added);
        }
    }

    public static void addLagrangeFields(
            StarSystemAPI system,
            float preferredRadius,
            float clearance,
            int minCountBase,
            int maxCountBase,
            float sizeMin,
            float sizeMax,
            String firstFieldName,
            String secondFieldName
    ) {
        addLagrangeFieldsReturning(system, preferredRadius, clearance, minCountBase,
                maxCountBase, sizeMin, sizeMax, firstFieldName, secondFieldName);
    }

    public static SectorEntityToken[] addLagrangeFieldsReturning(
            StarSystemAPI system,
            float preferredRadius,
            float clearance,
            int minCountBase,
            int maxCountBase,
            float sizeMin,
            float sizeMax,
            String firstFieldName,
            String secondFieldName
    ) {
        // Returns null, not an empty array, when there is no system.
        if (system == null) return null;

        // Inner radius is kept in 64..160 and outer radius in inner+48..260, so the fields are
        // small rings. No orbit or location is set here; the caller positions the returned tokens.
        float inner = clamp(preferredRadius, 64f, 160f);
        float outer = clamp(clearance, inner + 48f, 260f);

        float area = (float) (Math.PI * ((outer * outer) - (inner * inner)));
        float density = 0.000035f;

        // Within those bounds the area times density is at most about 7 (inner 64, outer 260 gives
        // 199,500 × 0.000035 ≈ 6.98). The clamp therefore lifts count to 10.
        int projected = Math.round(area * density);
        int count = clamp(projected, 10, 24);

        // With count 10, minC lands in 8..10 and maxC in 13..20.
        int minC = clamp(minCountBase, 8, count);
        int maxC = clamp(maxCountBase, Math.max(minC + 3, count + 3), count + 10);

        float size0 = clamp(sizeMin, 3f, 7f);
        // The size floor is at least two above size0 and never below 7. The upper size is capped
        // at 9.
        float size1 = clamp(sizeMax, Math.max(size0 + 2f, 7f), 9f);

        AsteroidFieldTerrainPlugin.AsteroidFieldParams p0 =
                new AsteroidFieldTerrainPlugin.AsteroidFieldParams(
                        inner, outer, minC, maxC, size0, size1,
                        firstFieldName
                );
        // Both fields share the same parameters and differ only in name.
        SectorEntityToken l0 = system.addTerrain("asteroid_field", p0);

        AsteroidFieldTerrainPlugin.AsteroidFieldParams p1 =
                new AsteroidFieldTerrainPlugin.AsteroidFieldParams(
                        inner, outer, minC, maxC, size0, size1,
                        secondFieldName
                );
        SectorEntityToken l1 = system.addTerrain("asteroid_field", p1);

        return new SectorEntityToken[]{l0, l1};
    }

    /* ═════════════════ Roche limit ═════════════════ */

    private static float rocheInnerSU(PlanetAPI primary) {
        return 2.2f * primary.getRadius();
    }

    private static float rocheOuterSU(PlanetAPI primary) {
        return 2.9f * primary.getRadius();
    }

    /* ═════════════════ planet-type helpers ═════════════════ */

    private static boolean isColdWorld(PlanetAPI p) {
        try {
            // Matches by substring of the lower-cased planet type id. A missing spec or any other
            // throw counts as not cold.
            String id = p.getSpec().getPlanetType();
            if (id == null) return false;
            id = id.toLowerCase(Locale.ROOT);

            return id.contains("ice") || id.contains("frozen") || id.contains("tundra");
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean specialGasSpriteExists() {
        try {
            // Treats any throw from the sprite lookup as the sprite being absent.
            Global.getSettings().getSpriteName(CAT_MISC, SPR_SPECIAL_GAS);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    private static int clamp8(int v) {
        return Math.max(0, Math.min(v, 255));
    }

    // Starts from a base tint chosen by sprite-name substring. Each channel then moves by a random
    // -5..+5 and is clamped to 0..255. A null Random leaves the base colour unchanged.
    private static Color pickNearWhite(String sprite, Random rnd) {
        String s = sprite.toLowerCase(Locale.ROOT);

        Color base;
        if (s.contains("ice")) base = new Color(235, 242, 255, 255);
        else if (s.contains("asteroids")) base = new Color(240, 240, 240, 255);
        else base = new Color(250, 245, 235, 255);

        int jitter = 5;
        int r = clamp8(base.getRed() + (rnd != null ? rnd.nextInt(jitter * 2 + 1) - jitter : 0));
        int g = clamp8(base.getGreen() + (rnd != null ? rnd.nextInt(jitter * 2 + 1) - jitter : 0));
        int b = clamp8(base.getBlue() + (rnd != null ? rnd.nextInt(jitter * 2 + 1) - jitter : 0));
        return new Color(r, g, b, base.getAlpha());
    }

    /* ═════════════════ geometry & clamps ═════════════════ */

    private static float getStarRadiusSafe(SectorEntityToken focus) {
        try {
            // Only planet tokens, which include stars, report a radius here. Any other focus, such
            // as a system centre, counts as radius 0.
            if (!(focus instanceof PlanetAPI)) return 0f;
            float r = focus.getRadius();
            return r > 0f ? r : 0f;
        } catch (Throwable t) {
            return 0f;
        }
    }

    private static float outerSystemLimit(StarSystemAPI system) {
        try {
            // The limit comes from system memory. A missing, non-numeric, non-finite or
            // non-positive value, or any throw, gives the default 20000.
            if (system == null || !system.getMemoryWithoutUpdate().contains("$wh_realisticOrbitLimit")) {
                return 20000f;
            }
            Object value = system.getMemoryWithoutUpdate().get("$wh_realisticOrbitLimit");
            if (!(value instanceof Number)) {
                return 20000f;
            }
            float l = ((Number) value).floatValue();
            if (!Float.isFinite(l) || l <= 0f) {
                return 20000f;
            }
            return Math.min(MAX_STAR_CENTERED_RADIUS, l);
        } catch (Throwable t) {
            return 20000f;
        }
    }

    private static boolean annulusOverlaps(float midA, float widthA, float midB, float widthB) {
        float gapSU = GAP_LARGE;
        float inA  = midA - widthA * 0.5f - gapSU;
        float outA = midA + widthA * 0.5f + gapSU;
        float inB  = midB - widthB * 0.5f - gapSU;
        float outB = midB + widthB * 0.5f + gapSU;
        // Both annuli are widened by 800 on each side before the interval test. Radius 5000 width
        // 400 and radius 6700 width 400 overlap, because their edges are only 1300 apart.
        return !(outA < inB) && !(outB < inA);
    }

    private static boolean annulusCutsOrbit(float mid, float width, float sma) {
        float gapSU = GAP_MEDIUM;
        float in  = mid - width * 0.5f - gapSU;
        float out = mid + width * 0.5f + gapSU;
        // True when the orbit radius falls within the annulus widened by 400 on each side.
        return sma >= in && sma <= out;
    }

    private static boolean annulusHitsBody(
            float mid,
            float width,
            float focusOrbitRadius,
            float bodyRadius
    ) {
        float gap = GAP_SMALL;
        float a0 = mid - width * 0.5f - gap;
        float a1 = mid + width * 0.5f + gap;
        float b0 = focusOrbitRadius - bodyRadius;
        float b1 = focusOrbitRadius + bodyRadius;
        // Interval overlap of the annulus, padded by 200, with the body's span around its orbit
        // radius.
        return !(a1 < b0) && !(b1 < a0);
    }

    // Width comes from the band itself, then from ring or asteroid-belt terrain backed by
    // BaseRingTerrain, then from the value stored in memory. 0 means not a ring, and callers skip
    // it.
    static float ringWidth(SectorEntityToken entity) {
        if (entity instanceof RingBandAPI) {
            return ((RingBandAPI) entity).getBandWidthInEngine();
        }
        if (entity instanceof CampaignTerrainAPI) {
            CampaignTerrainAPI terrain = (CampaignTerrainAPI) entity;
            if (("ring".equals(terrain.getType())
                    || "asteroid_belt".equals(terrain.getType()))
                    && terrain.getPlugin() instanceof BaseRingTerrain) {
                return ((BaseRingTerrain) terrain.getPlugin()).params.bandWidthInEngine;
            }
        }
        return hasStoredRingWidth(entity) ? getStoredRingWidth(entity) : 0f;
    }

    static float ringRadius(SectorEntityToken entity) {
        if (entity instanceof RingBandAPI) {
            return ((RingBandAPI) entity).getMiddleRadius();
        }
        if (entity instanceof CampaignTerrainAPI
                && ((CampaignTerrainAPI) entity).getPlugin() instanceof BaseRingTerrain) {
            return ((BaseRingTerrain) ((CampaignTerrainAPI) entity).getPlugin()).params.middleRadius;
        }
        // For a non-ring entity, its circular orbit radius stands in as the ring radius.
        return entity.getCircularOrbitRadius();
    }

    static SectorEntityToken ringFocus(SectorEntityToken entity) {
        return entity instanceof RingBandAPI ? ((RingBandAPI) entity).getFocus()
                : entity.getOrbitFocus();
    }

    // Starts from all entities and adds ring bands and terrain not already present. Each contains
    // check is a linear scan.
    static List<SectorEntityToken> ringEntities(StarSystemAPI system) {
        List<SectorEntityToken> out = new ArrayList<>(system.getAllEntities());
        List<RingBandAPI> bands = system.getEntities(RingBandAPI.class);
        for (RingBandAPI band : bands) {
            if (!out.contains(band)) {
                out.add(band);
            }
        }
        for (CampaignTerrainAPI terrain : system.getTerrainCopy()) {
            if (!out.contains(terrain)) {
                out.add(terrain);
            }
        }
        return out;
    }

    // Returns {smallest, largest} possible distance between a and b, walking both orbit chains
    // up to their common focus.
    private static float[] separation(SectorEntityToken a, SectorEntityToken b) {
        List<SectorEntityToken> pa = new ArrayList<>();
        // Collects a's chain of foci up to the root. The contains check stops the walk if a focus
        // loop would repeat.
        for (SectorEntityToken e = a; e != null; e = e.getOrbitFocus()) {
            if (pa.contains(e)) {
                break;
            }
            pa.add(e);
        }
        List<SectorEntityToken> pb = new ArrayList<>();
        SectorEntityToken common = null;
        for (SectorEntityToken e = b; e != null; e = e.getOrbitFocus()) {
            // The first entity in b's chain that is already in either chain becomes the common
            // focus. Orbits at and above it are shared and do not affect the distance.
            if (pa.contains(e) || pb.contains(e)) {
                common = e;
                break;
            }
            pb.add(e);
        }
        float min = 0f;
        float max = 0f;
        for (SectorEntityToken e : pa) {
            if (e == common) {
                break;
            }
            if (e.getOrbitFocus() == null) {
                continue;
            }
            float r = Math.abs(e.getCircularOrbitRadius());
            // The variable min actually accumulates the sum of orbit radii below the common focus,
            // which is the largest possible distance. The variable max keeps the single largest
            // radius. Root entities have no focus and are skipped.
            min += r;
            max = Math.max(max, r);
        }
        for (SectorEntityToken e : pb) {
            if (e.getOrbitFocus() == null) {
                continue;
            }
            float r = Math.abs(e.getCircularOrbitRadius());
            min += r;
            max = Math.max(max, r);
        }
        // With no shared focus, the two roots' current straight-line distance is added as one more
        // leg.
        if (common == null && !pa.isEmpty() && !pb.isEmpty()) {
            SectorEntityToken ac = pa.get(pa.size() - 1);
            SectorEntityToken bc = pb.get(pb.size() - 1);
            float dx = ac.getLocation().x - bc.getLocation().x;
            float dy = ac.getLocation().y - bc.getLocation().y;
            float r = (float) Math.sqrt(dx * dx + dy * dy);
            min += r;
            max = Math.max(max, r);
        }
        // Smallest distance = largest leg minus all the others, floored at 0. For legs 5000 and
        // 800 the result is {4200, 5800}. When both arguments are the same entity, both chains end
        // at once and the result is {0, 0}.
        return new float[]{Math.max(0f, 2f * max - min), min};
    }

    private static boolean hitsBodies(
            StarSystemAPI system,
            SectorEntityToken focus,
            float mid,
            float width,
            List<SectorEntityToken> ignoredEntities
    ) {
        for (PlanetAPI planet : system.getPlanets()) {
            if (ignoredEntities != null && ignoredEntities.contains(planet)) {
                continue;
            }
            float[] range = separation(focus, planet);
            // For the focus itself the range is {0, 0} and no gap is used, so the band is rejected
            // only when its inner edge reaches within the body's radius.
            float gap = planet == focus ? 0f : GAP_SMALL;
            // Rejects when the band's radial span, padded by 200, can meet the planet's surface
            // anywhere in the range of possible distances.
            if (mid + width * 0.5f + gap >= range[0] - planet.getRadius()
                    && mid - width * 0.5f - gap <= range[1] + planet.getRadius()) {
                return true;
            }
        }
        return false;
    }

    static boolean isAnnulusFree(
            StarSystemAPI system,
            SectorEntityToken focus,
            float mid,
            float width,
            List<SectorEntityToken> ignoredEntities
    ) {
        float absoluteMin = 0f;
        SectorEntityToken primary = focus;
        int guard = 0;
        // Sums orbit radii up the focus chain, at most 16 levels, to find the band's farthest
        // possible distance from the root.
        while (primary != null && primary.getOrbitFocus() != null && guard++ < 16) {
            absoluteMin += Math.abs(primary.getCircularOrbitRadius());
            primary = primary.getOrbitFocus();
        }
        // The system limit is enforced only when the chain ends at the system's star or centre.
        if ((primary == system.getStar() || primary == system.getCenter())
                && absoluteMin + mid + width * 0.5f > outerSystemLimit(system)) {
            return false;
        }
        if (hitsBodies(system, focus, mid, width, ignoredEntities)) {
            return false;
        }
        for (SectorEntityToken entity : ringEntities(system)) {
            if (ignoredEntities != null && ignoredEntities.contains(entity)) {
                continue;
            }
            float otherWidth = ringWidth(entity);
            SectorEntityToken otherFocus = ringFocus(entity);
            if (otherWidth <= 0f || otherFocus == null) {
                continue;
            }
            float otherMid = ringRadius(entity);
            // Rings on the same focus are compared directly by radius.
            if (focus == otherFocus) {
                if (annulusOverlaps(mid, width, otherMid, otherWidth)) {
                    return false;
                }
                continue;
            }
            float[] range = separation(focus, otherFocus);
            float outerA = mid + width * 0.5f;
            float outerB = otherMid + otherWidth * 0.5f;
            float innerA = Math.max(0f, mid - width * 0.5f);
            float innerB = Math.max(0f, otherMid - otherWidth * 0.5f);
            // rangeMin is the smallest focus distance at which the annuli can still touch. It is
            // positive only when one annulus's hole is larger than the other's outer edge.
            float rangeMin = Math.max(0f, Math.max(innerA - outerB, innerB - outerA));
            // Rejects when the foci can come close enough for the outer edges to touch and far
            // enough for the holes not to separate them, both with a 200 margin.
            if (range[0] <= outerA + outerB + GAP_SMALL
                    && range[1] + GAP_SMALL >= rangeMin) {
                return false;
            }
        }
        return true;
    }

    static float getOrbitalFamilyExtent(StarSystemAPI system, SectorEntityToken focus, int depth) {
        if (depth <= 0) {
            // A depth of 0 or less returns the focus radius without building the ring list.
            return Math.max(0f, focus.getRadius());
        }
        return getOrbitalFamilyExtent(system, focus, depth, ringEntities(system));
    }

    private static float getOrbitalFamilyExtent(
            StarSystemAPI system,
            SectorEntityToken focus,
            int depth,
            List<SectorEntityToken> ringEntities
    ) {
        float extent = Math.max(0f, focus.getRadius());
        if (depth <= 0) {
            return extent;
        }
        for (PlanetAPI child : system.getPlanets()) {
            if (child == focus || child.getOrbitFocus() != focus) {
                continue;
            }
            // A child contributes its orbit radius plus its own extent, found recursively with one
            // less level of depth.
            extent = Math.max(extent,
                    child.getCircularOrbitRadius()
                            + getOrbitalFamilyExtent(system, child, depth - 1, ringEntities));
        }
        for (SectorEntityToken entity : ringEntities) {
            if (!(ringWidth(entity) > 0f) || ringFocus(entity) != focus) {
                continue;
            }
            extent = Math.max(extent, ringRadius(entity) + ringWidth(entity) * 0.5f);
        }
        return extent;
    }

    static float primaryClearance(
            StarSystemAPI system,
            SectorEntityToken primary,
            float radius,
            PlanetAPI allowedParent
    ) {
        // Starts from the gap above the primary's surface. Each sibling family and ring on the
        // primary can only lower it, so a negative result means the radius falls inside something.
        float clearance = radius - primary.getRadius();
        for (PlanetAPI planet : system.getPlanets()) {
            if (planet == allowedParent || planet == primary
                    || planet.getOrbitFocus() != primary) {
                continue;
            }
            clearance = Math.min(clearance,
                    Math.abs(radius - planet.getCircularOrbitRadius())
                            - getOrbitalFamilyExtent(system, planet, 8));
        }
        for (SectorEntityToken entity : ringEntities(system)) {
            if (!(ringWidth(entity) > 0f) || ringFocus(entity) != primary) {
                continue;
            }
            clearance = Math.min(clearance,
                    Math.abs(radius - ringRadius(entity)) - ringWidth(entity) * 0.5f);
        }
        return clearance;
    }

    static int countBodyOverlaps(StarSystemAPI system) {
        int count = 0;
        for (SectorEntityToken entity : ringEntities(system)) {
            float width = ringWidth(entity);
            SectorEntityToken focus = ringFocus(entity);
            if (width <= 0f || focus == null) {
                continue;
            }
            // For a black-hole focus, the focus is ignored, so a band inside its radius is not
            // counted.
            List<SectorEntityToken> ignored = focus instanceof PlanetAPI
                    && ((PlanetAPI) focus).getSpec().isBlackHole()
                    ? Collections.singletonList(focus) : null;
            boolean conflict = hitsBodies(system, focus, ringRadius(entity), width, ignored);
            for (PlanetAPI planet : system.getPlanets()) {
                if (conflict) {
                    break;
                }
                // Each child planet is treated as a body whose radius is its whole orbital family
                // extent.
                if (planet == focus || planet.getOrbitFocus() != focus) {
                    continue;
                }
                conflict = annulusHitsBody(ringRadius(entity), width,
                        planet.getCircularOrbitRadius(),
                        getOrbitalFamilyExtent(system, planet, 8));
            }
            if (conflict) {
                count++;
            }
        }
        return count;
    }

    private static Float pickFreeRingRadius(
            StarSystemAPI system,
            SectorEntityToken focus,
            float orbitRadius,
            float ringWidth,
            float minMid,
            float maxMid
    ) {
        return pickFreeRingRadius(
                system,
                focus,
                orbitRadius,
                ringWidth,
                minMid,
                maxMid,
                Collections.<SectorEntityToken>emptyList()
        );
    }

    private static Float pickFreeRingRadius(
            StarSystemAPI system,
            SectorEntityToken focus,
            float orbitRadius,
            float ringWidth,
            float minMid,
            float maxMid,
            List<SectorEntityToken> ignoredEntities
    ) {
        final float STEP = 100f;
        final int TRIES = 25;

        for (int i = 0; i < TRIES; i++) {
            float offs = 0f;
            if (i > 0) {
                // Offsets run 0, +100, -100, +200, -200 … up to ±1200, so outward is tried before
                // inward at each distance.
                int k = (i + 1) / 2;
                offs = (i % 2 == 1 ? 1f : -1f) * (k * STEP);
            }

            float mid = orbitRadius + offs;

            // Candidates whose edges fall outside minMid..maxMid are skipped without running the
            // costlier overlap test.
            if (mid - 0.5f * ringWidth < minMid) continue;
            if (mid + 0.5f * ringWidth > maxMid) continue;
            if (isAnnulusFree(system, focus, mid, ringWidth, ignoredEntities)) return mid;
        }
        return null;
    }

    private static boolean isFinitePositive(float v) {
        return Float.isFinite(v) && v > 0f;
    }

    private static float sanitizeDays(float days, float fallbackDays) {
        return (!Float.isFinite(days) || days <= 0f) ? fallbackDays : days;
    }

    /* ═════════════════ ring creators + safety ═════════════════ */

    private static SectorEntityToken addSafeRingBand(
            StarSystemAPI system,
            SectorEntityToken focus,
            String sprite,
            Color color,
            float bandW,
            float orbitR,
            float orbitDays,
            Random rnd
    ) {
        if (system == null || focus == null || rnd == null) return null;

        if (!isFinitePositive(bandW)) return null;
        if (!isFinitePositive(orbitR)) return null;

        orbitDays = sanitizeDays(orbitDays, 60f);

        try {
            // The texture index 0..3 consumes one value from the Random, even if the call then
            // throws.
            SectorEntityToken token = system.addRingBand(
                    focus, CAT_MISC, sprite, PX, rnd.nextInt(4), color,
                    bandW, orbitR, orbitDays
            );
            // Stores the requested width even when the token is a ring band, whose width ringWidth
            // would read directly.
            storeRingWidth(token, bandW);
            return token;
        } catch (Throwable t) {
            return null;
        }
    }

    private static SectorEntityToken addSafeRingBand(
            StarSystemAPI system,
            SectorEntityToken focus,
            String sprite,
            Color color,
            float bandW,
            float orbitR,
            float orbitDays,
            Random rnd,
            String terrainId
    ) {
        if (system == null || focus == null || rnd == null) return null;

        if (!isFinitePositive(bandW)) return null;
        if (!isFinitePositive(orbitR)) return null;

        orbitDays = sanitizeDays(orbitDays, 60f);

        try {
            // Same as the overload above, but it also registers terrain of the given id, with a
            // null name.
            SectorEntityToken token = system.addRingBand(
                    focus, CAT_MISC, sprite, PX, rnd.nextInt(4), color,
                    bandW, orbitR, orbitDays, terrainId, null
            );
            storeRingWidth(token, bandW);
            return token;
        } catch (Throwable t) {
            return null;
        }
    }

    private static void storeRingWidth(SectorEntityToken token, float bandWidth) {
        if (token == null) return;
        try {
            token.getMemoryWithoutUpdate().set("$wh_ringWidth", bandWidth);
        } catch (Throwable ignored) {}
    }

    private static float getStoredRingWidth(SectorEntityToken token) {
        // 600 is returned when the value is absent or unreadable. A stored value that is not a
        // Float fails the cast and also returns 600.
        final float FALLBACK = 600f;
        if (token == null) return FALLBACK;
        try {
            if (!token.getMemoryWithoutUpdate().contains("$wh_ringWidth")) {
                return FALLBACK;
            }
            return (Float) token.getMemoryWithoutUpdate().get("$wh_ringWidth");
        } catch (Throwable t) {
            return FALLBACK;
        }
    }

    private static boolean hasStoredRingWidth(SectorEntityToken token) {
        if (token == null) return false;
        try {
            return token.getMemoryWithoutUpdate().contains("$wh_ringWidth");
        } catch (Throwable t) {
            return false;
        }
    }

    /* ═════════════════ utils ═════════════════ */

    private static int clamp(int v, int lo, int hi) {
        // Returns lo when v is below it, otherwise v capped at hi.
        return v < lo ? lo : Math.min(v, hi);
    }

    private static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : Math.min(v, hi);
    }
}
