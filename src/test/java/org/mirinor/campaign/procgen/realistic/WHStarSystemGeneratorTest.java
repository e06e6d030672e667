/*
 * Each test writes its own settings, starts a plain new game and collects the systems flagged
 * $wh_realisticGenerated, failing if there are 100 or fewer. primaries takes the planets that
 * orbit the star directly, and orbits counts their distinct orbit radii. The first test checks the
 * orbit cap, stable points, the Kepler ratio, asteroid belts and ring bands, and the clearing of
 * nebula at planets. The second checks the configured planet-count range.
 */
package org.mirinor.campaign.procgen.realistic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignTerrainAPI;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.RingBandAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.impl.campaign.procgen.StarGenDataSpec;
import com.fs.starfarer.api.impl.campaign.terrain.NebulaTerrainPlugin;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mirinor.TestGame;

class WHStarSystemGeneratorTest {

    @TempDir
    Path common;

    /**
     * Instance temp folder, so each call starts from the settings just saved for that test.
     */
    private List<StarSystemAPI> newGame(JSONObject luna) throws Exception {
        TestGame.saveLuna(common, luna);
        TestGame.run(TestGame.start(common), "newgame");
        List<StarSystemAPI> realistic = new ArrayList<>();
        for (StarSystemAPI system : Global.getSector().getStarSystems()) {
            if (system.getMemoryWithoutUpdate().getBoolean("$wh_realisticGenerated")) realistic.add(system);
        }
        assertTrue(realistic.size() > 100);
        return realistic;
    }

    /** The planets on the star's own orbits, lagrange companions included. */
    private static List<PlanetAPI> primaries(StarSystemAPI system) {
        List<PlanetAPI> out = new ArrayList<>();
        for (PlanetAPI planet : system.getPlanets()) {
            if (!planet.isStar() && planet.getOrbitFocus() == system.getStar()) out.add(planet);
        }
        return out;
    }

    /**
     * Planets on the same radius count as one orbit. For example, a planet and its lagrange
     * companion both at 4000 give 1.
     */
    private static int orbits(StarSystemAPI system) {
        TreeSet<Float> radii = new TreeSet<>();
        for (PlanetAPI planet : primaries(system)) radii.add(planet.getCircularOrbitRadius());
        return radii.size();
    }

    @Test
    void realisticSystemsHaveKeplerOrbitsBeltsStableLocationsAndDustBelts() throws Exception {
        boolean belts = false;
        boolean bands = false;
        int dusty = 0;
        // Two desired stable points must yield at least two stable_location entities in every
        // realistic system.
        for (StarSystemAPI system : newGame(new JSONObject().put("wh_desiredStablePoints", 2))) {
            // The star type's max orbits is a float, rounded before the comparison.
            StarGenDataSpec star = (StarGenDataSpec) Global.getSettings().getSpec(StarGenDataSpec.class,
                    system.getStar().getTypeId(), false);
            assertTrue(orbits(system) <= Math.round(star.getMaxOrbits()));
            assertTrue(system.getEntitiesWithTag("stable_location").size() >= 2);

            // Period squared over radius cubed is the same for every planet of the system whose
            // period is not the floor of max(120, radius / 25) days.
            float law = 0f;
            for (PlanetAPI planet : primaries(system)) {
                float r = planet.getCircularOrbitRadius();
                float days = planet.getCircularOrbitPeriod();
                // Planets whose period sits on the floor (up to 0.1% above it) are skipped. For
                // example, at r = 5000 the floor is max(120, 200) = 200 days.
                if (days <= Math.max(120f, r / 25f) * 1.001f) continue;
                // Each kept planet's ratio must be within 1% of the first kept planet's ratio; law
                // stays 0 until a planet is kept.
                float ratio = days * days / (r * r * r);
                if (law == 0f) law = ratio;
                assertEquals(law, ratio, law * 0.01f);
            }
            for (SectorEntityToken entity : system.getAllEntities()) {
                belts |= entity instanceof CampaignTerrainAPI terrain && "asteroid_belt".equals(terrain.getType());
                bands |= entity instanceof RingBandAPI;
            }
            if (!system.hasSystemwideNebula()) continue;
            dusty++;
            NebulaTerrainPlugin nebula = null;
            for (CampaignTerrainAPI terrain : system.getTerrainCopy()) {
                // If a system has several nebula terrains, the last one found is used.
                if (terrain.getPlugin() instanceof NebulaTerrainPlugin n) nebula = n;
            }
            for (PlanetAPI planet : primaries(system)) {
                // A planet off the nebula grid gives null and is skipped; on the grid, its tile
                // must be cleared (-1).
                int[] tile = nebula.getTile(planet.getLocation());
                if (tile != null) assertEquals(-1, nebula.getTiles()[tile[0]][tile[1]]);
            }
        }
        // These flags are gathered over all systems: some belt, some ring band, and more than ten
        // nebula systems.
        assertTrue(belts && bands && dusty > 10);
    }

    @Test
    void planetCountFollowsTheConfiguredRange() throws Exception {
        // Min and max are both 2, so two orbits is the target for every system.
        List<StarSystemAPI> systems = newGame(new JSONObject().put("wh_realisticPlanetCountMin", 2)
                .put("wh_realisticPlanetCountMax", 2));
        // Every system gets planets, never more than two; fewer only where wide moon systems use up the room.
        int full = 0;
        for (StarSystemAPI system : systems) {
            assertTrue(orbits(system) >= 1 && orbits(system) <= 2);
            if (orbits(system) == 2) full++;
        }
        // More than 90% must reach two orbits; for example, with 200 systems, more than 180.
        assertTrue(full > systems.size() * 0.9f);
    }
}
