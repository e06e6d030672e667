package org.mirinor.campaign.procgen.themes;

import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.impl.campaign.procgen.Constellation;
import com.fs.starfarer.api.impl.campaign.procgen.themes.BaseThemeGenerator;
import com.fs.starfarer.api.impl.campaign.procgen.themes.ThemeGenContext;
import com.fs.starfarer.api.util.WeightedRandomPicker;

import java.util.List;

import org.lwjgl.util.vector.Vector2f;
import org.mirinor.dev.WHDevLogger;

/**
 * Derelict theme, replacing the engine's: claims its share of the free constellations, empty ones
 * included, farthest from the core first, and tags all their systems theme_derelict. Each of them
 * gets Domain-era derelicts in random systems: one or two probes, a survey ship in half of them, a
 * mothership in a quarter; a few cryosleepers orbit the stars of its systems.
 */
public class WHDerelictThemeGenerator extends BaseThemeGenerator {

    public static final String THEME_ID = "derelict";

    @Override
    public String getThemeId() {
        return THEME_ID;
    }

    @Override
    public int getOrder() {
        return 1000;
    }

    @Override
    public float getWeight() {
        return 1f;
    }

    @Override
    public void generateForSector(ThemeGenContext context, float allowedUnusedFraction) {
        List<Constellation> available = SectorThemeGenerator.getSortedAvailableConstellations(context, true, new Vector2f(), null);
        int count = Math.round(available.size() * allowedUnusedFraction);
        WeightedRandomPicker<StarSystemAPI> starSystems = new WeightedRandomPicker<>(random);
        for (Constellation constellation : available.subList(0, count)) {
            context.majorThemes.put(constellation, THEME_ID);
            List<StarSystemAPI> systems = constellation.getSystems();
            for (StarSystemAPI system : systems) {
                system.addTag("theme_derelict");
                if (system.getStar() != null && !system.getStar().isBlackHole()) starSystems.add(system);
            }
            int probes = 1 + random.nextInt(2);
            for (int i = 0; i < probes; i++) {
                SectorThemeGenerator.addSalvageable(random, systems.get(random.nextInt(systems.size())), "derelict_probe");
            }
            if (random.nextFloat() < 0.5f) {
                SectorThemeGenerator.addSalvageable(random, systems.get(random.nextInt(systems.size())), "derelict_survey_ship");
            }
            if (random.nextFloat() < 0.25f) {
                SectorThemeGenerator.addSalvageable(random, systems.get(random.nextInt(systems.size())), "derelict_mothership");
            }
        }
        int sleepers = 1 + count / 15;
        for (int i = 0; i < sleepers && !starSystems.isEmpty(); i++) {
            StarSystemAPI system = starSystems.pick();
            starSystems.remove(system);
            SectorThemeGenerator.addSalvageable(random, system, "derelict_cryosleeper");
        }
        WHDevLogger.info(WHDerelictThemeGenerator.class, "Derelict theme: " + count + " of " + available.size() + " constellations");
    }
}
