// Stand-in engine: a plain theme pass (the engine's core themes, other mods' themes): it takes its
// share of the constellations no major theme has, farthest from the core first, and tags their systems.
package standin;

import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.impl.campaign.procgen.Constellation;
import com.fs.starfarer.api.impl.campaign.procgen.themes.BaseThemeGenerator;
import com.fs.starfarer.api.impl.campaign.procgen.themes.ThemeGenContext;
import com.fs.starfarer.api.util.Misc;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.util.vector.Vector2f;

public class TagThemeGenerator extends BaseThemeGenerator {
    private final String themeId;
    private final int order;
    private final String tag;

    public TagThemeGenerator(String themeId, int order, String tag) {
        this.themeId = themeId;
        this.order = order;
        this.tag = tag;
    }

    @Override
    public String getThemeId() {
        return themeId;
    }

    @Override
    public int getOrder() {
        return order;
    }

    @Override
    public float getWeight() {
        return 1f;
    }

    @Override
    public void generateForSector(ThemeGenContext context, float allowedUnusedFraction) {
        List<Constellation> free = new ArrayList<>(context.constellations);
        free.removeIf(context.majorThemes::containsKey);
        Vector2f core = new Vector2f();
        free.sort((a, b) -> Float.compare(Misc.getDistance(b.getLocation(), core), Misc.getDistance(a.getLocation(), core)));
        for (Constellation constellation : free.subList(0, Math.round(free.size() * allowedUnusedFraction))) {
            context.majorThemes.put(constellation, themeId);
            for (StarSystemAPI system : constellation.getSystems()) system.addTag(tag);
        }
    }
}
