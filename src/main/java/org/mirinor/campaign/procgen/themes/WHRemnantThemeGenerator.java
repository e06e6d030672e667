package org.mirinor.campaign.procgen.themes;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;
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
 * planets are tagged theme_remnant_secondary; both also get theme_remnant. Each main system has a
 * warning beacon of its danger level beside its hyperspace anchor, and a suppressed or resurgent
 * one a Remnant station.
 */
public class WHRemnantThemeGenerator extends BaseThemeGenerator {

    public static final String THEME_ID = "remnant";

    private static final String[] DANGER_TAGS = {
            "theme_remnant_destroyed", "theme_remnant_suppressed", "theme_remnant_resurgent"
    };

    // Read by the same index as DANGER_TAGS.
    private static final String[] BEACON_FLAGS = {"$remnantDestroyed", "$remnantSuppressed", "$remnantResurgent"};
    private static final String[] BEACON_TAGS = {"beacon_low", "beacon_medium", "beacon_high"};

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
                    int danger = random.nextInt(DANGER_TAGS.length);
                    system.addTag("theme_remnant_main");
                    system.addTag(DANGER_TAGS[danger]);
                    addWarningBeacon(system, danger);
                    if (danger > 0) addStation(system);
                    mainPlaced = true;
                } else {
                    system.addTag("theme_remnant_secondary");
                }
            }
        }
        WHDevLogger.info(WHRemnantThemeGenerator.class, "Remnant theme: " + count + " of " + available.size() + " constellations");
    }

    private void addWarningBeacon(StarSystemAPI system, int danger) {
        SectorEntityToken beacon = Global.getSector().getHyperspace().addCustomEntity(null, null, "warning_beacon", "neutral");
        beacon.setCircularOrbitPointingDown(system.getHyperspaceAnchor(), random.nextFloat() * 360f, 400f, 100f);
        beacon.addTag(BEACON_TAGS[danger]);
        beacon.getMemoryWithoutUpdate().set(BEACON_FLAGS[danger], true);
    }

    private void addStation(StarSystemAPI system) {
        CampaignFleetAPI station = Global.getFactory().createEmptyFleet("remnant", "Nexus", true);
        station.getFleetData().addFleetMember(Global.getFactory().createFleetMember(FleetMemberType.SHIP, "remnant_station_standard"));
        station.setStationMode(true);
        system.addEntity(station);
        station.setOrbit(SectorThemeGenerator.pickLocation(random, system).orbit);
    }
}
