package org.mirinor.campaign.procgen.themes;

import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.impl.campaign.procgen.Constellation;
import com.fs.starfarer.api.impl.campaign.procgen.themes.BaseThemeGenerator;
import com.fs.starfarer.api.impl.campaign.procgen.themes.ThemeGenContext;

import java.util.List;

import org.lwjgl.util.vector.Vector2f;
import org.mirinor.dev.WHDevLogger;

/**
 * Miscellaneous theme, replacing the engine's: runs after the major themes and tags the systems of
 * its share of the constellations they left, farthest from the core first, theme_misc. It is a
 * minor theme, so it claims no constellation.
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
        for (Constellation constellation : available.subList(0, count)) {
            for (StarSystemAPI system : constellation.getSystems()) {
                system.addTag("theme_misc");
            }
        }
        WHDevLogger.info(WHMiscellaneousThemeGenerator.class, "Miscellaneous theme: " + count + " of " + available.size() + " constellations");
    }
}
