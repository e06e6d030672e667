// Stand-in for the engine API: shared helpers for distances, colours, markets, flags and terrain.
package com.fs.starfarer.api.util;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CampaignTerrainAPI;
import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.impl.campaign.procgen.StarAge;
import com.fs.starfarer.api.impl.campaign.terrain.DebrisFieldTerrainPlugin;
import com.fs.starfarer.api.impl.campaign.terrain.HyperspaceTerrainPlugin;

import java.awt.Color;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.lwjgl.util.vector.Vector2f;

public class Misc {
    public static final Vector2f ZERO = new Vector2f();
    public static Random random = new Random();

    public static String genUID() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }

    public static Random getRandom(long seed, int level) {
        Random r = new Random(seed);
        for (int i = 0; i < level; i++) r.nextLong();
        return new Random(r.nextLong());
    }

    public static float getDistance(Vector2f a, Vector2f b) {
        return getDistance(a.x, a.y, b.x, b.y);
    }

    public static float getDistance(float x1, float y1, float x2, float y2) {
        return (float) Math.hypot(x2 - x1, y2 - y1);
    }

    public static float getDistance(SectorEntityToken a, SectorEntityToken b) {
        return getDistance(a.getLocation(), b.getLocation());
    }

    public static Vector2f getUnitVectorAtDegreeAngle(float degrees) {
        double radians = Math.toRadians(degrees);
        return new Vector2f((float) Math.cos(radians), (float) Math.sin(radians));
    }

    public static Color interpolateColor(Color from, Color to, float progress) {
        float p = Math.max(0f, Math.min(1f, progress));
        return new Color(
                Math.round(from.getRed() + (to.getRed() - from.getRed()) * p),
                Math.round(from.getGreen() + (to.getGreen() - from.getGreen()) * p),
                Math.round(from.getBlue() + (to.getBlue() - from.getBlue()) * p),
                Math.round(from.getAlpha() + (to.getAlpha() - from.getAlpha()) * p));
    }

    public static Color getTextColor() {
        return new Color(170, 222, 255);
    }

    public static Color getHighlightColor() {
        return new Color(255, 200, 0);
    }

    public static Color getNegativeHighlightColor() {
        return new Color(255, 80, 80);
    }

    public static Color getPositiveHighlightColor() {
        return new Color(120, 255, 120);
    }

    public static Color getGrayColor() {
        return new Color(155, 155, 155);
    }

    public static Color getBasePlayerColor() {
        return new Color(110, 200, 255);
    }

    /** The stand-in is never the extended edition of the engine. */
    public static boolean isExtended() {
        return false;
    }

    public static float getSpeedForBurnLevel(float burnLevel) {
        return burnLevel * 10f;
    }

    public static boolean isSlowMoving(CampaignFleetAPI fleet) {
        return fleet.getVelocity().length() <= getSpeedForBurnLevel(5f);
    }

    /** The terrain of hyperspace whose plugin is the hyperspace plugin. */
    public static CampaignTerrainAPI getHyperspaceTerrain() {
        for (CampaignTerrainAPI terrain : Global.getSector().getHyperspace().getTerrainCopy()) {
            if (terrain.getPlugin() instanceof HyperspaceTerrainPlugin) return terrain;
        }
        return null;
    }

    public static List<MarketAPI> getMarketsInLocation(LocationAPI location) {
        return Global.getSector().getEconomy().getMarkets(location);
    }

    /** Gives a planet without a market a market that only holds its conditions. */
    public static void initConditionMarket(PlanetAPI planet) {
        if (planet.getMarket() != null) return;
        MarketAPI market = Global.getFactory().createMarket("market_" + planet.getId(), planet.getName(), 0);
        market.setPlanetConditionMarketOnly(true);
        market.setPrimaryEntity(planet);
        market.setFactionId("neutral");
        planet.setMarket(market);
    }

    public static SectorEntityToken addDebrisField(LocationAPI location, DebrisFieldTerrainPlugin.DebrisFieldParams params,
                                                   Random random) {
        return location.addTerrain("debris_field", params);
    }

    /** Adds a nebula whose tiles come from the pixels of an image of a mod folder. */
    public static SectorEntityToken addNebulaFromPNG(String image, float centerX, float centerY, LocationAPI location,
                                                     String category, String key, int tilesWide, int tilesHigh,
                                                     StarAge age) throws IOException {
        return standin.Nebulas.fromImage(image, centerX, centerY, location, category, key, tilesWide, tilesHigh);
    }

    public static void makeImportant(SectorEntityToken entity, String reason) {
        setFlagWithReason(entity.getMemoryWithoutUpdate(), "$important", reason, true, -1f);
    }

    public static void makeImportant(PersonAPI person, String reason) {
        setFlagWithReason(person.getMemoryWithoutUpdate(), "$important", reason, true, -1f);
    }

    public static void makeUnimportant(SectorEntityToken entity, String reason) {
        setFlagWithReason(entity.getMemoryWithoutUpdate(), "$important", reason, false, -1f);
    }

    public static void makeUnimportant(PersonAPI person, String reason) {
        setFlagWithReason(person.getMemoryWithoutUpdate(), "$important", reason, false, -1f);
    }

    /** The flag is set while at least one reason holds it; a positive days value makes it expire. */
    @SuppressWarnings("unchecked")
    public static void setFlagWithReason(MemoryAPI memory, String flag, String reason, boolean value, float days) {
        String reasonsKey = flag + "_reasons";
        Set<String> reasons = memory.get(reasonsKey) instanceof Set<?> set ? (Set<String>) set : new HashSet<>();
        if (value) reasons.add(reason);
        else reasons.remove(reason);
        if (reasons.isEmpty()) {
            memory.unset(flag);
            memory.unset(reasonsKey);
        } else if (days > 0f) {
            memory.set(reasonsKey, reasons, days);
            memory.set(flag, true, days);
        } else {
            memory.set(reasonsKey, reasons);
            memory.set(flag, true);
        }
    }
}
