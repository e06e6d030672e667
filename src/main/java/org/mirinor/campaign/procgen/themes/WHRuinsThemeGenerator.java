package org.mirinor.campaign.procgen.themes;

import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.impl.campaign.procgen.Constellation;
import com.fs.starfarer.api.impl.campaign.procgen.themes.BaseThemeGenerator;
import com.fs.starfarer.api.impl.campaign.procgen.themes.ThemeGenContext;

import java.util.List;

import org.lwjgl.util.vector.Vector2f;
import org.mirinor.dev.WHDevLogger;

/**
 * Ruins theme, replacing the engine's: claims its share of the free constellations that have
 * planets, farthest from the core first, and tags their systems with planets theme_ruins. Each of
 * those has a third of a chance of a salvageable research station, mining station or orbital
 * habitat, and as much of a cache, most of them supply caches.
 */
public class WHRuinsThemeGenerator extends BaseThemeGenerator {

    public static final String THEME_ID = "ruins";

    private static final String[] STATIONS = {
            "station_research_remnant", "station_mining_remnant", "orbital_habitat_remnant"
    };

    @Override
    public String getThemeId() {
        return THEME_ID;
    }

    @Override
    public int getOrder() {
        return 1200;
    }

    @Override
    public float getWeight() {
        return 1f;
    }

    @Override
    public void generateForSector(ThemeGenContext context, float allowedUnusedFraction) {
        List<Constellation> available = SectorThemeGenerator.getSortedAvailableConstellations(context, false, new Vector2f(), null);
        int count = Math.round(available.size() * allowedUnusedFraction);
        for (Constellation constellation : available.subList(0, count)) {
            context.majorThemes.put(constellation, THEME_ID);
            for (StarSystemAPI system : constellation.getSystems()) {
                if (SectorThemeGenerator.systemIsEmpty(system)) continue;
                system.addTag("theme_ruins");
                if (random.nextFloat() < 1f / 3f) {
                    SectorThemeGenerator.addSalvageable(random, system, STATIONS[random.nextInt(STATIONS.length)]);
                }
                if (random.nextFloat() < 1f / 3f) {
                    SectorThemeGenerator.addSalvageable(random, system, random.nextFloat() < 0.7f ? "supply_cache" : "weapons_cache");
                }
            }
        }
        WHDevLogger.info(WHRuinsThemeGenerator.class, "Ruins theme: " + count + " of " + available.size() + " constellations");
    }
}
