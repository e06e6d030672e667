package org.mirinor.campaign.procgen.themes;

import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.impl.campaign.procgen.Constellation;
import com.fs.starfarer.api.impl.campaign.procgen.themes.BaseThemeGenerator;
import com.fs.starfarer.api.impl.campaign.procgen.themes.ThemeGenContext;

import java.util.List;

import org.lwjgl.util.vector.Vector2f;
import org.mirinor.dev.WHDevLogger;

/**
 * Remnant theme, replacing the engine's: claims its share of the free constellations that have
 * planets, farthest from the core first. The first system with planets is the main one, tagged
 * theme_remnant_main and one danger level (destroyed, suppressed or resurgent); the others with
 * planets are tagged theme_remnant_secondary; both also get theme_remnant.
 */
public class WHRemnantThemeGenerator extends BaseThemeGenerator {

    public static final String THEME_ID = "remnant";

    private static final String[] DANGER_TAGS = {
            "theme_remnant_destroyed", "theme_remnant_suppressed", "theme_remnant_resurgent"
    };

    @Override
    public String getThemeId() {
        return THEME_ID;
    }

    @Override
    public int getOrder() {
        return 1100;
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
            boolean mainPlaced = false;
            for (StarSystemAPI system : constellation.getSystems()) {
                if (SectorThemeGenerator.systemIsEmpty(system)) continue;
                system.addTag("theme_remnant");
                if (!mainPlaced) {
                    system.addTag("theme_remnant_main");
                    system.addTag(DANGER_TAGS[random.nextInt(DANGER_TAGS.length)]);
                    mainPlaced = true;
                } else {
                    system.addTag("theme_remnant_secondary");
                }
            }
        }
        WHDevLogger.info(WHRemnantThemeGenerator.class, "Remnant theme: " + count + " of " + available.size() + " constellations");
    }
}
