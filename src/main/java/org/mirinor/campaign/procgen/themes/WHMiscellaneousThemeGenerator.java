package org.mirinor.campaign.procgen.themes;

import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.impl.campaign.procgen.Constellation;
import com.fs.starfarer.api.impl.campaign.procgen.themes.BaseThemeGenerator;
import com.fs.starfarer.api.impl.campaign.procgen.themes.ThemeGenContext;
import com.fs.starfarer.api.util.WeightedRandomPicker;

import java.util.List;

import org.lwjgl.util.vector.Vector2f;
import org.mirinor.dev.WHDevLogger;

/**
 * Miscellaneous theme, replacing the engine's: runs after the major themes and tags the systems of
 * its share of the constellations they left, farthest from the core first, theme_misc. It is a
 * minor theme, so it claims no constellation. A few of those systems get a sector-wide find: a
 * coronal hypershunt at the star (one per 20 constellations, and one more) or an inactive gate
 * (one per 10, and one more).
 */
public class WHMiscellaneousThemeGenerator extends BaseThemeGenerator {

    public static final String THEME_ID = "misc";

    @Override
    public String getThemeId() {
        return THEME_ID;
    }

    @Override
    public int getOrder() {
        return 2000;
    }

    @Override
    public float getWeight() {
        return 1f;
    }

    @Override
    public void generateForSector(ThemeGenContext context, float allowedUnusedFraction) {
        List<Constellation> available = SectorThemeGenerator.getSortedAvailableConstellations(context, true, new Vector2f(), null);
        int count = Math.round(available.size() * allowedUnusedFraction);
        WeightedRandomPicker<StarSystemAPI> systems = new WeightedRandomPicker<>(random);
        WeightedRandomPicker<StarSystemAPI> starSystems = new WeightedRandomPicker<>(random);
        for (Constellation constellation : available.subList(0, count)) {
            for (StarSystemAPI system : constellation.getSystems()) {
                system.addTag("theme_misc");
                systems.add(system);
                if (system.getStar() != null && !system.getStar().isBlackHole()) starSystems.add(system);
            }
        }
        for (int i = 0; i < 1 + count / 20 && !starSystems.isEmpty(); i++) {
            StarSystemAPI system = starSystems.pick();
            starSystems.remove(system);
            systems.remove(system);
            PlanetAPI star = system.getStar();
            SectorEntityToken shunt = system.addCustomEntity(null, null, "coronal_tap", "neutral");
            shunt.setCircularOrbitPointingDown(star, random.nextFloat() * 360f, star.getRadius() + 200f, 60f);
        }
        for (int i = 0; i < 1 + count / 10 && !systems.isEmpty(); i++) {
            StarSystemAPI system = systems.pick();
            systems.remove(system);
            addNonSalvageEntity(system, SectorThemeGenerator.pickLocation(random, system), "inactive_gate", "neutral");
        }
        WHDevLogger.info(WHMiscellaneousThemeGenerator.class, "Miscellaneous theme: " + count + " of " + available.size() + " constellations");
    }
}
