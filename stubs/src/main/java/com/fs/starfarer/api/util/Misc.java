// Stand-in for the engine API: shared helpers for distances, colours, markets, flags and terrain.
package com.fs.starfarer.api.util;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CampaignTerrainAPI;
import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.impl.campaign.procgen.StarAge;
import com.fs.starfarer.api.impl.campaign.terrain.DebrisFieldTerrainPlugin;
import com.fs.starfarer.api.impl.campaign.terrain.HyperspaceTerrainPlugin;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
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
        float dx = x2 - x1;
        float dy = y2 - y1;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    public static float getDistance(SectorEntityToken a, SectorEntityToken b) {
        return getDistance(a.getLocation(), b.getLocation());
    }

    /** Campaign days in the given seconds of play. */
    public static float getDays(float amount) {
        return Global.getSector().getClock().convertToDays(amount);
    }

    /** A point at random within the radius of the centre. */
    public static Vector2f getPointWithinRadius(Vector2f center, float radius) {
        Vector2f point = getUnitVectorAtDegreeAngle(random.nextFloat() * 360f);
        point.scale(radius * (float) Math.sqrt(random.nextFloat()));
        return Vector2f.add(center, point, null);
    }

    /** The value as text, to one decimal below 10 and whole above. */
    public static String getRoundedValue(float value) {
        if (Math.abs(value) >= 10f) return String.valueOf(Math.round(value));
        float tenths = Math.round(value * 10f) / 10f;
        return tenths == Math.round(tenths) ? String.valueOf(Math.round(tenths)) : String.valueOf(tenths);
    }

    /** A short glowing particle: the stand-in draws nothing, so there is nothing to add. */
    public static void addGlowyParticle(LocationAPI location, Vector2f loc, Vector2f vel, float size, float brightness,
                                        float duration, Color color) {
    }

    public static Vector2f getUnitVectorAtDegreeAngle(float degrees) {
        double radians = Math.toRadians(degrees);
        return new Vector2f((float) Math.cos(radians), (float) Math.sin(radians));
    }

    /** Degrees from the first point to the second, 0 along +x, counter-clockwise, in 0..360. */
    public static float getAngleInDegrees(Vector2f from, Vector2f to) {
        float angle = (float) Math.toDegrees(Math.atan2(to.y - from.y, to.x - from.x));
        return angle < 0f ? angle + 360f : angle;
    }

    public static Color setAlpha(Color color, int alpha) {
        return new Color(color.getRed(), color.getGreen(), color.getBlue(), Math.max(0, Math.min(255, alpha)));
    }

    /** The star systems in the hyperspace abyss, as the hyperspace terrain finds them. */
    public static List<StarSystemAPI> getAbyssalSystems() {
        CampaignTerrainAPI hyper = getHyperspaceTerrain();
        return hyper == null ? new ArrayList<>() : ((HyperspaceTerrainPlugin) hyper.getPlugin()).getAbyssalSystems();
    }

    public static Color interpolateColor(Color from, Color to, float progress) {
        float p = Math.max(0f, Math.min(1f, progress));
        return new Color(
                Math.round(from.getRed() + (to.getRed() - from.getRed()) * p),
                Math.round(from.getGreen() + (to.getGreen() - from.getGreen()) * p),
                Math.round(from.getBlue() + (to.getBlue() - from.getBlue()) * p),
                Math.round(from.getAlpha() + (to.getAlpha() - from.getAlpha()) * p));
    }

    /**
     * These colours are fixed in this stub, whereas the game's Misc reads them from its settings
     * colours, so changing those settings has no effect here.
     */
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

    public static Color getDarkHighlightColor() {
        return new Color(128, 100, 0);
    }

    public static Color getGrayColor() {
        return new Color(155, 155, 155);
    }

    public static Color getBasePlayerColor() {
        return new Color(110, 200, 255);
    }

    public static Color getDarkPlayerColor() {
        return new Color(40, 80, 110);
    }

    /** "a", "a and b", "a, b and c". */
    public static String getAndJoined(String... strings) {
        if (strings.length <= 1) return String.join("", strings);
        return String.join(", ", java.util.Arrays.copyOf(strings, strings.length - 1)) + " and "
                + strings[strings.length - 1];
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
        return addNebulaFromPNG(image, centerX, centerY, location, category, key, tilesWide, tilesHigh, "nebula", age);
    }

    /** As above, with the terrain type the tiles make. */
    public static SectorEntityToken addNebulaFromPNG(String image, float centerX, float centerY, LocationAPI location,
                                                     String category, String key, int tilesWide, int tilesHigh,
                                                     String terrainType, StarAge age) throws IOException {
        return standin.Nebulas.fromImage(image, centerX, centerY, location, category, key, tilesWide, tilesHigh,
                terrainType);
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

    /** A parameter of a rule command: a literal, or a "$key" read from the dialog's memory. */
    public static class Token {
        private final String string;

        public Token(String string) {
            this.string = string;
        }

        public String getString(Map<String, MemoryAPI> memoryMap) {
            return standin.Rules.resolve(string, memoryMap);
        }
    }
}
