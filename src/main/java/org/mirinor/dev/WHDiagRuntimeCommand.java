/*
 * Implements a console diagnostic command that inspects the running campaign sector and prints a
 * report. The report covers sector size, hyperspace penalty state, constellation and nebula
 * statistics, theme-tagged systems, Remnant beacon consistency, salvageable entities and inactive
 * gates. runCommand drives everything: it first resolves dimensions from settings and then from
 * the hyperspace tile grid. It then calls independent static scanners, each of which walks the
 * sector's star systems or hyperspace entities and fills a small counter holder, and formats those
 * holders into console lines. No state survives between runs, and the argument "details"
 * additionally collects capped sample lists and problem descriptions.
 */
package org.mirinor.dev;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CampaignTerrainAPI;
import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.impl.campaign.procgen.Constellation;
import com.fs.starfarer.api.impl.campaign.procgen.StarAge;
import com.fs.starfarer.api.impl.campaign.terrain.HyperspaceAbyssPlugin;
import com.fs.starfarer.api.impl.campaign.terrain.HyperspaceTerrainPlugin;
import com.fs.starfarer.api.util.Misc;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.lazywizard.console.BaseCommand;
import org.lazywizard.console.Console;
import org.mirinor.campaign.procgen.realistic.WHStarSystemGenerator;
import org.mirinor.campaign.terrain.WHHyperspaceTerrainPlugin;
import org.mirinor.util.WHSectorHelper;

/**
 * Console command with no instance state; every helper is static and builds its own holder, so the
 * command can be run any number of times without setup or cleanup.
 */
public class WHDiagRuntimeCommand implements BaseCommand {
    /**
     * Maps a tri-state Boolean to text so that a null result, from a probe that failed or did not
     * apply, prints as unknown rather than being shown as no.
     */
    private static String yn(Boolean b) {
        return b == null ? "unknown" : (b ? "yes" : "no");
    }

    /**
     * Reads a numeric setting first through the float getter and, if that throws for any reason,
     * retries through the int getter and widens the result; null means neither read succeeded,
     * which runCommand treats as a signal to try the next source.
     */
    private static Float getFloatSetting(String key) {
        try {
            return Global.getSettings().getFloat(key);
        } catch (Throwable t) {
            try {
                return (float) Global.getSettings().getInt(key);
            } catch (Throwable t2) {
                return null;
            }
        }
    }

    /**
     * Immutable snapshot of the hyperspace tile grid: tile counts along each axis plus the edge
     * length of one tile in world units.
     */
    private static class GridInfo {
        final int tilesX;
        final int tilesY;
        final float tileSize;

        GridInfo(int tilesX, int tilesY, float tileSize) {
            this.tilesX = tilesX;
            this.tilesY = tilesY;
            this.tileSize = tileSize;
        }

        /**
         * World size is tile count times tile size; for example 100 tiles of 200 units give a
         * width of 20000.
         */
        float sectorWidth() {
            return tilesX * tileSize;
        }

        float sectorHeight() {
            return tilesY * tileSize;
        }
    }

    /**
     * Returns null when the hyperspace terrain is missing, is not driven by the standard
     * hyperspace plugin or a subclass of it, has an empty grid, or reports a non-positive or
     * non-finite tile size, so callers can read null as no grid data. The first array index is
     * taken as the X axis and the length of row 0 as Y, which assumes a rectangular grid.
     */
    private static GridInfo getGridInfoFromHyperspace() {
        CampaignTerrainAPI hyper = Misc.getHyperspaceTerrain();
        if (hyper == null) return null;
        if (!(hyper.getPlugin() instanceof HyperspaceTerrainPlugin)) return null;
        HyperspaceTerrainPlugin plug = (HyperspaceTerrainPlugin) hyper.getPlugin();
        int[][] tiles = plug.getTiles();
        if (tiles == null || tiles.length == 0 || tiles[0] == null || tiles[0].length == 0) return null;
        float ts = plug.getTileSize();
        if (ts <= 0 || !Float.isFinite(ts)) return null;
        return new GridInfo(tiles.length, tiles[0].length, ts);
    }

    /**
     * Yields null, printed as unknown, unless the hyperspace terrain uses this project's own
     * terrain plugin, because only that plugin exposes the storm penalty switch.
     */
    private static Boolean areStormPenaltiesDisabled() {
        CampaignTerrainAPI hyper = Misc.getHyperspaceTerrain();
        if (hyper == null) return null;
        if (hyper.getPlugin() instanceof WHHyperspaceTerrainPlugin) {
            WHHyperspaceTerrainPlugin wh = (WHHyperspaceTerrainPlugin) hyper.getPlugin();
            return wh.areStormPenaltiesDisabled();
        }
        return null;
    }

    /**
     * The player counts as in the abyss only when the abyss plugin reports a depth strictly above
     * zero for the player fleet. Missing terrain, plugin, abyss handler or fleet gives false,
     * while any exception gives null so the report shows unknown instead of a misleading no.
     */
    private static Boolean isPlayerInAbyssNow() {
        try {
            CampaignTerrainAPI hyper = Misc.getHyperspaceTerrain();
            if (hyper == null) return false;
            if (!(hyper.getPlugin() instanceof HyperspaceTerrainPlugin)) return false;
            HyperspaceTerrainPlugin plug = (HyperspaceTerrainPlugin) hyper.getPlugin();
            HyperspaceAbyssPlugin abyss = plug.getAbyssPlugin();
            if (abyss == null) return false;
            CampaignFleetAPI pf = Global.getSector().getPlayerFleet();
            if (pf == null) return false;
            float depth = abyss.getAbyssalDepth(pf);
            return depth > 0f;
        } catch (Throwable t) {
            return null; // unknown
        }
    }

    /**
     * Counts systems carrying one tag; a system with several related tags is counted once per tag,
     * so the any, main and secondary Remnant totals in the report can overlap.
     */
    private static int countThemeSystems(SectorAPI sector, String tag) {
        int c = 0;
        for (StarSystemAPI sys : sector.getStarSystems()) {
            if (sys.hasTag(tag)) c++;
        }
        return c;
    }

    /**
     * Per-age tallies of constellations and systems seen, and how many of each have a system-wide
     * nebula; a constellation counts as a nebula constellation when at least one of its member
     * systems has one.
     */
    private static class NebulaAgeCounts {
        int constellations;
        int nebulaConstellations;
        int systems;
        int nebulaSystems;
    }

    /**
     * One tally per star age; the unknown bucket collects constellations whose age is null,
     * unreadable or any value other than the three named ages.
     */
    private static class NebulaSummary {
        final NebulaAgeCounts young = new NebulaAgeCounts();
        final NebulaAgeCounts average = new NebulaAgeCounts();
        final NebulaAgeCounts old = new NebulaAgeCounts();
        final NebulaAgeCounts unknown = new NebulaAgeCounts();
        /**
         * Procgen systems that are left out of every age bucket because they belong to no
         * constellation.
         */
        int procgenSystemsWithoutConstellation;
    }

    /**
     * Sector-wide totals over all non-null systems, whether procgen or not.
     */
    private static class SectorConstellationCounts {
        int totalConstellations;
        int procgenConstellations;
        /**
         * Constellations containing no procgen system, derived as total minus procgen; a
         * constellation with even one procgen member counts as procgen.
         */
        int nonProcgenOnlyConstellations;

        int totalSystems;
        int systemsInConstellations;
        int systemsWithoutConstellation;
    }

    /**
     * Walks every star system once and deduplicates constellations through hash sets, so a
     * constellation with five member systems adds five to systemsInConstellations but only one to
     * totalConstellations. Null systems are skipped before any counting and so do not appear in
     * totalSystems.
     */
    private static SectorConstellationCounts scanAllSectorConstellations(SectorAPI sector) {
        SectorConstellationCounts counts = new SectorConstellationCounts();
        Set<Constellation> allConstellations = new HashSet<>();
        Set<Constellation> procgenConstellations = new HashSet<>();

        for (StarSystemAPI system : sector.getStarSystems()) {
            if (system == null) continue;
            counts.totalSystems++;

            Constellation constellation = null;
            // A failing constellation lookup is treated like a standalone system instead of
            // aborting the scan.
            try {
                constellation = system.getConstellation();
            } catch (Throwable ignored) {
            }

            if (constellation == null) {
                counts.systemsWithoutConstellation++;
                continue;
            }

            counts.systemsInConstellations++;
            allConstellations.add(constellation);

            // Only a system that reads as procgen marks its constellation as procgen; if isProcgen
            // throws, the constellation still counts in the total and therefore lands in the
            // non-procgen-only figure.
            try {
                if (system.isProcgen()) {
                    procgenConstellations.add(constellation);
                }
            } catch (Throwable ignored) {
            }
        }

        counts.totalConstellations = allConstellations.size();
        counts.procgenConstellations = procgenConstellations.size();
        // Example: 10 distinct constellations, 7 of which hold at least one procgen system, yield
        // 3 here.
        counts.nonProcgenOnlyConstellations = counts.totalConstellations - counts.procgenConstellations;
        return counts;
    }

    /**
     * Maps an age to its bucket by identity; null and any age other than young, average and old
     * fall through to the unknown bucket.
     */
    private static NebulaAgeCounts getNebulaAgeCounts(NebulaSummary summary, StarAge age) {
        if (age == StarAge.YOUNG) return summary.young;
        if (age == StarAge.AVERAGE) return summary.average;
        if (age == StarAge.OLD) return summary.old;
        return summary.unknown;
    }

    /**
     * Wraps the nebula query so that a null or throwing result counts as no nebula, letting both
     * nebula scans treat it as a plain boolean.
     */
    private static boolean hasSystemwideNebula(StarSystemAPI system) {
        try {
            return Boolean.TRUE.equals(system.hasSystemwideNebula());
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Only procgen systems that belong to a constellation are classified. Each such system adds to
     * the system counters of its constellation's age bucket. The constellation counters are bumped
     * only the first time a constellation is met, and at that point all of its members, procgen or
     * not, are checked for a nebula.
     */
    private static NebulaSummary scanSystemNebulasByAge(SectorAPI sector) {
        NebulaSummary summary = new NebulaSummary();
        Set<Constellation> countedConstellations = new HashSet<>();

        for (StarSystemAPI system : sector.getStarSystems()) {
            if (system == null || !system.isProcgen()) {
                continue;
            }

            // Unlike the sector-wide constellation scan, isProcgen and getConstellation are not
            // guarded here, so an exception from either propagates to runCommand and ends the
            // command with an error.
            Constellation constellation = system.getConstellation();
            if (constellation == null) {
                summary.procgenSystemsWithoutConstellation++;
                continue;
            }

            StarAge age = null;
            try {
                age = constellation.getAge();
            } catch (Throwable ignored) {
            }

            NebulaAgeCounts counts = getNebulaAgeCounts(summary, age);
            counts.systems++;
            if (hasSystemwideNebula(system)) {
                counts.nebulaSystems++;
            }

            // Set.add returns false for a constellation already counted, so the per-constellation
            // work below runs once per constellation even though every member system reaches this
            // point.
            if (!countedConstellations.add(constellation)) {
                continue;
            }

            counts.constellations++;
            // If iterating the members throws, the flag keeps whatever was found before the
            // failure, so a member with a nebula seen before the exception still marks the
            // constellation.
            boolean constellationHasNebula = false;
            try {
                for (StarSystemAPI member : constellation.getSystems()) {
                    if (member != null && hasSystemwideNebula(member)) {
                        constellationHasNebula = true;
                        break;
                    }
                }
            } catch (Throwable ignored) {
            }

            if (constellationHasNebula) {
                counts.nebulaConstellations++;
            }
        }

        return summary;
    }

    /**
     * Gives a one-decimal percentage formatted with the root locale so the decimal separator stays
     * a dot; a zero or negative total returns 0.0% instead of dividing by zero. Example: 3 of 8
     * gives 37.5%.
     */
    private static String formatPercent(int value, int total) {
        if (total <= 0) return "0.0%";
        return String.format(java.util.Locale.ROOT, "%.1f%%", (value * 100f) / total);
    }

    /**
     * Prints one age row: the constellation share is shown next to its target chance, while the
     * system share is printed without a target.
     */
    private static void printNebulaAgeSummary(String ageName, NebulaAgeCounts counts, int targetPercent) {
        Console.showMessage(ageName + ": constellations=" + counts.constellations
                + " | nebula=" + counts.nebulaConstellations
                + " (" + formatPercent(counts.nebulaConstellations, counts.constellations)
                + ", target=" + targetPercent + "%)"
                + " | systems=" + counts.systems
                + " | nebula=" + counts.nebulaSystems
                + " (" + formatPercent(counts.nebulaSystems, counts.systems) + ")");
    }

    /**
     * Result of one theme scan: counts of procgen tagged systems by role and by type, tagged
     * non-procgen systems that were skipped, and up to 12 formatted sample lines.
     */
    private static class ThemeCounts {
        /**
         * Distinct constellations among the counted systems, where each counted system without a
         * constellation adds one as if it were its own constellation.
         */
        int constellations;
        int systems;
        int main;
        int secondary;
        int noFleets;
        int excludedNonProcgen;
        /**
         * Parallel to the typeTags array passed to the scan; index i counts systems that carry
         * typeTags[i].
         */
        final int[] typeCounts;
        final StringBuilder samples = new StringBuilder();
        int sampleCount;

        ThemeCounts(int typeCount) {
            typeCounts = new int[typeCount];
        }
    }

    /**
     * True as soon as one non-null, non-empty id names an enabled mod; a lookup that throws for
     * one id is skipped and the next id is tried. Null or empty input gives false.
     */
    private static boolean isAnyModEnabled(String... ids) {
        if (ids == null) return false;
        for (String id : ids) {
            if (id == null || id.isEmpty()) continue;
            try {
                if (Global.getSettings().getModManager().isModEnabled(id)) {
                    return true;
                }
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    /**
     * typeNames is indexed with the same i as typeTags, so it needs at least as many entries;
     * mainTag, secondaryTag and noFleetsTag may be null, which simply leaves those counters at
     * zero. Only systems carrying themeTag are looked at.
     */
    private static ThemeCounts scanProcgenThemeSystems(SectorAPI sector, boolean includeDetails,
                                                       String themeTag, String mainTag, String secondaryTag,
                                                       String noFleetsTag,
                                                       String[] typeTags, String[] typeNames) {
        ThemeCounts counts = new ThemeCounts(typeTags.length);
        Set<Constellation> uniqueConstellations = new HashSet<>();
        int systemsWithoutConstellation = 0;

        for (StarSystemAPI system : sector.getStarSystems()) {
            if (!system.hasTag(themeTag)) continue;

            if (!system.isProcgen()) {
                // Non-procgen tagged systems are only counted as excluded.
                counts.excludedNonProcgen++;
                continue;
            }

            counts.systems++;
            Constellation constellation = system.getConstellation();
            if (constellation != null) {
                uniqueConstellations.add(constellation);
            } else {
                systemsWithoutConstellation++;
            }

            // The main, secondary and no-fleets flags are tested independently, so one system can
            // add to several of these counters at once.
            boolean isMain = mainTag != null && system.hasTag(mainTag);
            boolean isSecondary = secondaryTag != null && system.hasTag(secondaryTag);
            boolean hasNoFleets = noFleetsTag != null && system.hasTag(noFleetsTag);
            if (isMain) counts.main++;
            if (isSecondary) counts.secondary++;
            if (hasNoFleets) counts.noFleets++;

            // A system with several type tags adds to every matching type counter, but its sample
            // line shows only the first matching name in typeTags order; untyped remains when no
            // tag matches.
            String detectedType = "untyped";
            for (int i = 0; i < typeTags.length; i++) {
                if (system.hasTag(typeTags[i])) {
                    counts.typeCounts[i]++;
                    if ("untyped".equals(detectedType)) {
                        detectedType = typeNames[i];
                    }
                }
            }

            // Sampling stops after 12 lines while counting continues over every system.
            if (includeDetails && counts.sampleCount < 12) {
                String systemName = system.getBaseName();
                // Falls back to the full name when the base name is null or empty.
                if (systemName == null || systemName.isEmpty()) {
                    systemName = system.getName();
                }
                String constellationName = constellation != null ? constellation.getName() : "no constellation";
                String role = isMain ? "main" : (isSecondary ? "secondary" : "unclassified");
                counts.samples.append(" - ").append(systemName)
                        .append(" [").append(constellationName).append("]")
                        .append(" : ").append(role)
                        .append(" | ").append(detectedType);
                if (hasNoFleets) {
                    counts.samples.append(" | noFleets");
                }
                counts.samples.append("\n");
                counts.sampleCount++;
            }
        }

        // Example: 4 counted systems spread over 2 constellations plus 1 standalone system give 3.
        counts.constellations = uniqueConstellations.size() + systemsWithoutConstellation;
        return counts;
    }

    // Returns an empty list if the entities cannot be listed
    private static List<SectorEntityToken> safeEntities(StarSystemAPI sys) {
        try {
            return sys.getAllEntities();
        } catch (Throwable t) {
            return new ArrayList<>(0);
        }
    }

    /**
     * Counts fleets in station mode whose faction id is remnant across the entities of every star
     * system; hyperspace is not scanned. Each entity is checked inside its own try, so one failing
     * entity does not stop the count.
     */
    private static int countRemnantNexus(SectorAPI sector) {
        int c = 0;
        for (StarSystemAPI sys : sector.getStarSystems()) {
            for (SectorEntityToken e : safeEntities(sys)) {
                try {
                    if (e instanceof CampaignFleetAPI) {
                        CampaignFleetAPI f = (CampaignFleetAPI) e;
                        if (f.isStationMode() && f.getFaction() != null && "remnant".equals(f.getFaction().getId())) c++;
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        return c;
    }

    /**
     * Tag check that reports false on any exception, so a failing entity is treated as untagged.
     */
    private static boolean hasTag(SectorEntityToken e, String tag) {
        try { return e.hasTag(tag); } catch (Throwable t) { return false; }
    }

    /**
     * Cross-check between Remnant main systems, typed by their danger tags, and hyperspace
     * beacons, typed by their memory flags and by their visible tags. Up to 12 problem
     * descriptions are kept.
     */
    private static class RemnantDiagnostics {
        int mainTotal;
        int mainLow;
        int mainMedium;
        int mainHigh;
        int mainUntyped;
        int mainConflicting;

        int beaconTotal;
        int beaconLow;
        int beaconMedium;
        int beaconHigh;
        int beaconConflicting;
        int beaconTagInvalid;
        int beaconTagMemoryMismatch;

        final StringBuilder problems = new StringBuilder();
        int problemCount;

        /**
         * Only the totals are compared; beacons are never paired with particular systems. For
         * example 5 main systems and 3 beacons give missing 2 and extra 0, and one missing plus
         * one surplus beacon would cancel to zero on both.
         */
        int getMissingBeaconCount() {
            return Math.max(0, mainTotal - beaconTotal);
        }

        int getExtraBeaconCount() {
            return Math.max(0, beaconTotal - mainTotal);
        }

        /**
         * True only when no main system is untyped or multi-typed, no beacon carries several
         * memory flags, and the low, medium and high counts agree; the validity of beacon tags
         * plays no part in this check.
         */
        boolean doTypeCountsMatch() {
            return mainUntyped == 0
                    && mainConflicting == 0
                    && beaconConflicting == 0
                    && mainLow == beaconLow
                    && mainMedium == beaconMedium
                    && mainHigh == beaconHigh;
        }
    }

    /**
     * Only a stored value equal to Boolean.TRUE counts; an absent key, a false value, a
     * non-Boolean value or a failing memory lookup all read as false.
     */
    private static boolean hasMemoryFlag(SectorEntityToken entity, String flagId) {
        if (entity == null || flagId == null) return false;
        try {
            return Boolean.TRUE.equals(entity.getMemoryWithoutUpdate().get(flagId));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Encodes exactly one set flag as 1 for low, 2 for medium or 3 for high; zero flags or more
     * than one give 0, which getRemnantTypeName prints as invalid.
     */
    private static int getSingleRemnantType(boolean low, boolean medium, boolean high) {
        int count = 0;
        if (low) count++;
        if (medium) count++;
        if (high) count++;
        if (count != 1) return 0;
        if (low) return 1;
        if (medium) return 2;
        return 3;
    }

    /**
     * Number of set flags, used to tell untyped (0) from conflicting (more than 1) before the
     * single type is used.
     */
    private static int countTrue(boolean a, boolean b, boolean c) {
        int count = 0;
        if (a) count++;
        if (b) count++;
        if (c) count++;
        return count;
    }

    private static String getRemnantTypeName(int type) {
        switch (type) {
            case 1: return "low";
            case 2: return "medium";
            case 3: return "high";
            default: return "invalid";
        }
    }

    /**
     * Adds a bullet line while fewer than 12 problems are stored; later problems are dropped
     * silently, though their counters have already been updated by the caller.
     */
    private static void addRemnantProblem(RemnantDiagnostics diagnostics, String description) {
        if (diagnostics.problemCount >= 12) return;
        diagnostics.problems.append(" - ").append(description).append("\n");
        diagnostics.problemCount++;
    }

    /**
     * Runs two passes: first over star systems tagged as Remnant main, classifying each by its
     * danger tag, then over the hyperspace entities, where any entity with at least one Remnant
     * memory flag counts as a beacon. Problem text is recorded only when includeDetails is set,
     * but every counter is filled either way. Without hyperspace the beacon pass is skipped and
     * beacon totals stay zero.
     */
    private static RemnantDiagnostics scanRemnantDiagnostics(SectorAPI sector, boolean includeDetails) {
        RemnantDiagnostics diagnostics = new RemnantDiagnostics();

        for (StarSystemAPI system : sector.getStarSystems()) {
            if (system == null || !system.hasTag("theme_remnant_main")) {
                continue;
            }

            diagnostics.mainTotal++;
            boolean low = system.hasTag("theme_remnant_destroyed");
            boolean medium = system.hasTag("theme_remnant_suppressed");
            boolean high = system.hasTag("theme_remnant_resurgent");
            int tagCount = countTrue(low, medium, high);
            int type = getSingleRemnantType(low, medium, high);

            if (tagCount == 0) {
                diagnostics.mainUntyped++;
                if (includeDetails) {
                    addRemnantProblem(diagnostics, "System " + system.getName() + ": main system has no danger type tag");
                }
            } else if (tagCount > 1) {
                diagnostics.mainConflicting++;
                if (includeDetails) {
                    addRemnantProblem(diagnostics, "System " + system.getName() + ": has multiple danger type tags");
                }
            } else {
                // tagCount is 1 in this branch, so type is always 1, 2 or 3 and the default branch
                // is not reached.
                switch (type) {
                    case 1:
                        diagnostics.mainLow++;
                        break;
                    case 2:
                        diagnostics.mainMedium++;
                        break;
                    case 3:
                        diagnostics.mainHigh++;
                        break;
                    default:
                        break;
                }
            }
        }

        LocationAPI hyperspace = sector.getHyperspace();
        if (hyperspace == null) {
            return diagnostics;
        }

        // Iterating a copy of the list keeps the loop unaffected by changes made to the hyperspace
        // entity list while the scan runs.
        for (SectorEntityToken entity : new ArrayList<>(hyperspace.getAllEntities())) {
            if (entity == null) continue;

            boolean memoryLow = hasMemoryFlag(entity, "$remnantDestroyed");
            boolean memoryMedium = hasMemoryFlag(entity, "$remnantSuppressed");
            boolean memoryHigh = hasMemoryFlag(entity, "$remnantResurgent");
            int memoryFlagCount = countTrue(memoryLow, memoryMedium, memoryHigh);

            // Entities without any Remnant memory flag are not beacons for this check, even when
            // they carry beacon level tags.
            if (memoryFlagCount == 0) {
                continue;
            }

            diagnostics.beaconTotal++;
            int memoryType = getSingleRemnantType(memoryLow, memoryMedium, memoryHigh);

            // A beacon with several memory flags counts as conflicting and gets memoryType 0.
            if (memoryFlagCount > 1) {
                diagnostics.beaconConflicting++;
                if (includeDetails) {
                    addRemnantProblem(diagnostics, "Beacon has multiple Remnant memory flags");
                }
            } else {
                switch (memoryType) {
                    case 1:
                        diagnostics.beaconLow++;
                        break;
                    case 2:
                        diagnostics.beaconMedium++;
                        break;
                    case 3:
                        diagnostics.beaconHigh++;
                        break;
                    default:
                        break;
                }
            }

            boolean tagLow = hasTag(entity, "beacon_low");
            boolean tagMedium = hasTag(entity, "beacon_medium");
            boolean tagHigh = hasTag(entity, "beacon_high");
            int beaconTagCount = countTrue(tagLow, tagMedium, tagHigh);
            int tagType = getSingleRemnantType(tagLow, tagMedium, tagHigh);

            // Visible tags are checked whatever the memory flags say: zero tags or several tags
            // count as invalid. With conflicting memory the message reads memory=invalid.
            if (beaconTagCount != 1) {
                diagnostics.beaconTagInvalid++;
                if (includeDetails) {
                    addRemnantProblem(diagnostics, "Beacon memory=" + getRemnantTypeName(memoryType)
                            + " but danger tags are missing or conflicting");
                }
            } else if (memoryType != 0 && memoryType != tagType) {
                diagnostics.beaconTagMemoryMismatch++;
                if (includeDetails) {
                    addRemnantProblem(diagnostics, "Beacon memory=" + getRemnantTypeName(memoryType)
                            + " but visible tag=" + getRemnantTypeName(tagType));
                }
            }
        }

        return diagnostics;
    }

    /**
     * Counters for warning beacons and for each salvageable category, each paired with a sample
     * buffer and a sample counter; addSample caps every buffer at 8 lines.
     */
    private static class SalvageCounts {
        int warnTotal;
        int warnLow;
        int warnMed;
        int warnHigh;
        /**
         * Beacons whose type and tags name none of the three levels.
         */
        int warnOther;
        int research;
        int mining;
        int supplyCache;
        int otherCaches;
        int domainProbe;
        int domainSurvey;
        int hypershunt;
        int cryosleeper;

        // sample buckets
        final StringBuilder warnSamples = new StringBuilder();
        final StringBuilder researchSamples = new StringBuilder();
        final StringBuilder miningSamples = new StringBuilder();
        final StringBuilder supplySamples = new StringBuilder();
        final StringBuilder otherCacheSamples = new StringBuilder();
        final StringBuilder probeSamples = new StringBuilder();
        final StringBuilder surveySamples = new StringBuilder();
        final StringBuilder shuntSamples = new StringBuilder();
        final StringBuilder sleeperSamples = new StringBuilder();

        int warnS;
        int researchS;
        int miningS;
        int supplyS;
        int otherCacheS;
        int probeS;
        int surveyS;
        int shuntS;
        int sleeperS;
    }

    private static class GateCounts {
        int inactive;
        final StringBuilder inactiveSamples = new StringBuilder();
        int inactiveS;
    }

    /**
     * Counts entities in star systems whose custom entity type is inactive_gate. The whole loop
     * sits in one try, so a failure stops the remaining scan but keeps the count gathered so far.
     */
    private static GateCounts scanInactiveGates(SectorAPI sector, boolean includeDetails) {
        GateCounts gc = new GateCounts();
        try {
            for (StarSystemAPI sys : sector.getStarSystems()) {
                String sysName = sys.getBaseName();
                for (SectorEntityToken e : safeEntities(sys)) {
                    String cet = null; try { cet = e.getCustomEntityType(); } catch (Throwable ignored) {}
                    if (cet == null) cet = "";
                    if ("inactive_gate".equals(cet) || "inactive_gate".equals(cet)) {
                        gc.inactive++;
                        // The counter is passed as a fresh one-element array holding the value
                        // before the increment, while the post-increment bumps the field itself;
                        // addSample therefore tests the count before this sample, and its own
                        // increment on the array is discarded.
                        if (includeDetails) addSample(gc.inactiveSamples, new int[]{gc.inactiveS++}, sysName, cet);
                    }
                }
            }
        } catch (Throwable ignored) {}
        return gc;
    }

    /**
     * Appends a line only while counter[0] is below 8, so the ninth and later samples are dropped;
     * a null system name prints as Unknown Location.
     */
    private static void addSample(StringBuilder sb, int[] counter, String sysName, String cet) {
        if (counter[0] < 8) {
            sb.append(" - ").append(sysName != null ? sysName : "Unknown Location").append(" : ").append(cet).append("\n");
            counter[0]++;
        }
    }

    /**
     * An entity in hyperspace counts as a warning beacon when its custom type starts with
     * warning_beacon or it has any level tag. Each beacon lands in exactly one level bucket,
     * tested low, then medium, then high, so an entity matching several levels counts only under
     * the first.
     */
    private static void scanWarningBeacons(SalvageCounts sc, boolean includeDetails) {
        try {
            LocationAPI hs = Global.getSector().getHyperspace();
            if (hs == null) return;
            for (SectorEntityToken e : new ArrayList<>(hs.getAllEntities())) {
                String cet = ""; try { String t = e.getCustomEntityType(); if (t != null) cet = t; } catch (Throwable ignored) {}
                boolean isBeacon = cet.startsWith("warning_beacon") || hasTag(e, "beacon_low") || hasTag(e, "beacon_medium") || hasTag(e, "beacon_high");
                if (!isBeacon) continue;
                sc.warnTotal++;
                // Levels also match by substring of the custom type, ORed with the tag test, so a
                // type containing high sets the high flag even without a tag.
                boolean low = hasTag(e, "beacon_low") || cet.contains("low");
                boolean med = hasTag(e, "beacon_medium") || cet.contains("med");
                boolean high = hasTag(e, "beacon_high") || cet.contains("high");
                if (low) sc.warnLow++; else if (med) sc.warnMed++; else if (high) sc.warnHigh++; else sc.warnOther++;
                // Beacons without a custom type are listed as warning_beacon in the samples.
                if (includeDetails) addSample(sc.warnSamples, new int[]{sc.warnS++}, "Hyperspace", cet.isEmpty()?"warning_beacon":cet);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Runs the hyperspace beacon scan first, then classifies every star system entity by its
     * custom type. The checks run in a fixed order and each match ends with continue, so an entity
     * lands in at most one category; supply_cache is caught by its own check before the generic
     * _cache suffix check, and an entity that matches nothing is not counted anywhere.
     */
    private static SalvageCounts scanSalvageables(SectorAPI sector, boolean includeDetails) {
        SalvageCounts sc = new SalvageCounts();
        scanWarningBeacons(sc, includeDetails);
        for (StarSystemAPI sys : sector.getStarSystems()) {
            String sysName = sys.getBaseName();
            for (SectorEntityToken e : safeEntities(sys)) {
                // A null or unreadable type becomes the empty string, which matches none of the
                // names, prefixes or substrings; only the tag-based hypershunt and cryosleeper
                // checks can still count such an entity.
                String cet = null; try { cet = e.getCustomEntityType(); } catch (Throwable ignored) {}
                if (cet == null) cet = "";
                if (cet.startsWith("station_research") || "research_station".equals(cet) || "research_station2".equals(cet)) {
                    sc.research++; if (includeDetails) addSample(sc.researchSamples, new int[]{sc.researchS++}, sysName, cet);
                    continue;
                }
                if (cet.startsWith("station_mining") || "mining_station".equals(cet)) {
                    sc.mining++; if (includeDetails) addSample(sc.miningSamples, new int[]{sc.miningS++}, sysName, cet);
                    continue;
                }
                if ("supply_cache".equals(cet)) {
                    sc.supplyCache++; if (includeDetails) addSample(sc.supplySamples, new int[]{sc.supplyS++}, sysName, cet);
                    continue;
                }
                if (cet.endsWith("_cache") && !"supply_cache".equals(cet)) {
                    sc.otherCaches++; if (includeDetails) addSample(sc.otherCacheSamples, new int[]{sc.otherCacheS++}, sysName, cet);
                    continue;
                }
                if ("derelict_probe".equals(cet)) {
                    sc.domainProbe++; if (includeDetails) addSample(sc.probeSamples, new int[]{sc.probeS++}, sysName, cet);
                    continue;
                }
                if ("derelict_survey_ship".equals(cet)) {
                    sc.domainSurvey++; if (includeDetails) addSample(sc.surveySamples, new int[]{sc.surveyS++}, sysName, cet);
                    continue;
                }
                // Hypershunts match on the coronal_tap type, on any type containing hypershunt, or
                // on a hypershunt tag.
                if ("coronal_tap".equals(cet) || cet.contains("hypershunt") || hasTag(e, "hypershunt")) {
                    sc.hypershunt++; if (includeDetails) addSample(sc.shuntSamples, new int[]{sc.shuntS++}, sysName, cet);
                    continue;
                }
                if (cet.contains("cryosleeper") || (cet.contains("cryo") && cet.contains("sleep")) || hasTag(e, "cryosleeper") || hasTag(e, "cryosleeper")) {
                    sc.cryosleeper++; if (includeDetails) addSample(sc.sleeperSamples, new int[]{sc.sleeperS++}, sysName, cet);
                    continue;
                }
            }
        }
        return sc;
    }

    /**
     * Entry point: the argument details, in any case and with surrounding whitespace, turns on
     * sample lists, and anything else, including null, gives the summary only. All scans run
     * before the report starts printing, and any Throwable that escapes is caught below and turns
     * the result into ERROR.
     */
    @Override
    public CommandResult runCommand(String args, CommandContext context) {
        SectorAPI sector = Global.getSector();
        boolean details = args != null && args.trim().equalsIgnoreCase("details");
        try {
            // Sector and settings
            Float sectorW = null, sectorH = null, constellationSize = null;
            // Try WH prefixed
            if (sectorW == null) sectorW = getFloatSetting("wh_sectorWidth");
            // Prefixed keys take precedence; each assignment is guarded by a null check, so the
            // unprefixed keys and then the tile grid only fill values that are still missing.
            if (sectorH == null) sectorH = getFloatSetting("wh_sectorHeight");
            if (constellationSize == null) constellationSize = getFloatSetting("wh_constellationSize");
            // Fallbacks without prefix
            if (sectorW == null) sectorW = getFloatSetting("sectorWidth");
            if (sectorH == null) sectorH = getFloatSetting("sectorHeight");
            if (constellationSize == null) constellationSize = getFloatSetting("constellationSize");

            // Derive missing sector dimensions from the hyperspace tile grid
            GridInfo gi = getGridInfoFromHyperspace();
            // Grid-derived size is used only where no setting was readable; for example 160 by 100
            // tiles of 200 units give 32000 by 20000. The grid info is also kept for the tiles
            // field of the report.
            if (gi != null) {
                if (sectorW == null) sectorW = gi.sectorWidth();
                if (sectorH == null) sectorH = gi.sectorHeight();
            }

            // Penalty flags
            Boolean stormsDisabled = areStormPenaltiesDisabled();
            // Both probes may return null, which the report prints as unknown rather than treating
            // as no.
            Boolean playerInAbyss = isPlayerInAbyssNow();

            // Theme counts
            int remAll = 0, remMain = 0, remSec = 0, remNoFleets = 0, remNexus = 0;
            // Each theme count is guarded separately, so one failing count leaves that figure at 0
            // without stopping the others.
            try { remAll = countThemeSystems(sector, "theme_remnant"); } catch (Throwable ignored) {}
            try { remMain = countThemeSystems(sector, "theme_remnant_main"); } catch (Throwable ignored) {}
            try { remSec = countThemeSystems(sector, "theme_remnant_secondary"); } catch (Throwable ignored) {}
            try { remNoFleets = countThemeSystems(sector, "theme_remnant_no_fleets"); } catch (Throwable ignored) {}
            try { remNexus = countRemnantNexus(sector); } catch (Throwable ignored) {}

            // An optional theme scan runs only when its mod id is enabled; otherwise its holder
            // stays null and its report lines are omitted.
            boolean agniEnabled = isAnyModEnabled("prvagni");
            ThemeCounts agniCounts = null;
            if (agniEnabled) {
                // The type arrays are listed in the order the report reads typeCounts at indices
                // 0, 1 and 2.
                agniCounts = scanProcgenThemeSystems(sector,
                        details,
                        "theme_prv_agni",
                        "theme_prv_agni_main",
                        "theme_prv_agni_secondary",
                        "theme_prv_agni_no_fleets",
                        new String[]{
                                "theme_prv_agni_presence",
                                "theme_prv_agni_nest",
                                "theme_prv_agni_swarm"
                        },
                        new String[]{
                                "presence",
                                "nest",
                                "swarm"
                        });
            }

            boolean bladeBreakerEnabled = isAnyModEnabled("istl_dassaultmikoyan");
            ThemeCounts bladeBreakerCounts = null;
            if (bladeBreakerEnabled) {
                bladeBreakerCounts = scanProcgenThemeSystems(sector,
                        details,
                        "theme_breakers",
                        "theme_breakers_main",
                        "theme_breakers_secondary",
                        "theme_breakers_no_fleets",
                        new String[]{
                                "theme_breakers_destroyed",
                                "theme_breakers_suppressed",
                                "theme_breakers_resurgent"
                        },
                        new String[]{
                                "destroyed",
                                "suppressed",
                                "resurgent"
                        });
            }

            // Not wrapped in its own try like the counts above, so an exception here ends the
            // command with an error before anything is printed.
            RemnantDiagnostics remnantDiagnostics = scanRemnantDiagnostics(sector, details);

            // Salvageables & gates
            SalvageCounts sc = scanSalvageables(sector, details);
            GateCounts gc = scanInactiveGates(sector, details);
            // The nebula and constellation scans always run and do not depend on the details flag.
            NebulaSummary nebulaSummary = scanSystemNebulasByAge(sector);
            SectorConstellationCounts sectorConstellationCounts = scanAllSectorConstellations(sector);

            Console.showMessage("=== MiriNor Runtime Diagnostics ===");
            // Dimensions are truncated to integers; a question mark marks a value no source could
            // supply, and the tile count appears only when the grid was readable.
            Console.showMessage("Sector: " + (sectorW != null ? sectorW.intValue() : "?") + " x " + (sectorH != null ? sectorH.intValue() : "?")
                    + (constellationSize != null ? (" | constellationSize=" + constellationSize.intValue()) : "")
                    + (gi != null ? (" | tiles=" + gi.tilesX + "x" + gi.tilesY) : ""));
            Console.showMessage("Penalties: stormsDisabled=" + yn(stormsDisabled) + " | playerInAbyss=" + yn(playerInAbyss));
            Console.showMessage("All sector constellations: total=" + sectorConstellationCounts.totalConstellations
                    + " | procgen=" + sectorConstellationCounts.procgenConstellations
                    + " | non-procgen-only=" + sectorConstellationCounts.nonProcgenOnlyConstellations);
            Console.showMessage("All sector systems: total=" + sectorConstellationCounts.totalSystems
                    + " | in constellations=" + sectorConstellationCounts.systemsInConstellations
                    + " | standalone=" + sectorConstellationCounts.systemsWithoutConstellation);
            Console.showMessage("System nebulae by constellation age:");
            boolean realisticNebulaRules = WHSectorHelper.isRealisticSystemGenEnabled();
            // Targets are whole percents: under realistic generation each is the generator's
            // per-age nebula chance times 100, rounded, so a chance of 0.456 becomes 46; otherwise
            // the fixed values 75, 50 and 25 are used.
            int youngNebulaTarget = realisticNebulaRules
                    ? Math.round(WHStarSystemGenerator.getRealisticNebulaChance(StarAge.YOUNG) * 100)
                    : 75;
            int averageNebulaTarget = realisticNebulaRules
                    ? Math.round(WHStarSystemGenerator.getRealisticNebulaChance(StarAge.AVERAGE) * 100)
                    : 50;
            int oldNebulaTarget = realisticNebulaRules
                    ? Math.round(WHStarSystemGenerator.getRealisticNebulaChance(StarAge.OLD) * 100)
                    : 25;

            Console.showMessage("Nebula rules: " + (realisticNebulaRules ? "REALISTIC (70/18/8)" : "VANILLA (75/50/25)"));
            printNebulaAgeSummary("YOUNG", nebulaSummary.young, youngNebulaTarget);
            printNebulaAgeSummary("AVERAGE", nebulaSummary.average, averageNebulaTarget);
            printNebulaAgeSummary("OLD", nebulaSummary.old, oldNebulaTarget);

            // The unknown bucket is left out of the age-weighted totals because it has no target
            // to weigh against.
            int classifiedConstellations = nebulaSummary.young.constellations
                    + nebulaSummary.average.constellations
                    + nebulaSummary.old.constellations;
            int classifiedNebulaConstellations = nebulaSummary.young.nebulaConstellations
                    + nebulaSummary.average.nebulaConstellations
                    + nebulaSummary.old.nebulaConstellations;
            // The expected count sums each age's constellations times its target fraction; for
            // example 10 young at 75, 6 average at 50 and 4 old at 25 give 7.5 + 3 + 1 = 11.5.
            float expectedNebulaConstellations = nebulaSummary.young.constellations * (youngNebulaTarget / 100f)
                    + nebulaSummary.average.constellations * (averageNebulaTarget / 100f)
                    + nebulaSummary.old.constellations * (oldNebulaTarget / 100f);
            Console.showMessage("Age-weighted result: constellations=" + classifiedConstellations
                    + " | nebula=" + classifiedNebulaConstellations
                    + " (" + formatPercent(classifiedNebulaConstellations, classifiedConstellations) + ")"
                    + " | expected about=" + String.format(java.util.Locale.ROOT, "%.1f", expectedNebulaConstellations));

            // The unknown-age line and the missing-constellation line appear only when their
            // counts are above zero.
            if (nebulaSummary.unknown.constellations > 0) {
                Console.showMessage("UNKNOWN/ANY age: constellations=" + nebulaSummary.unknown.constellations
                        + " | nebula=" + nebulaSummary.unknown.nebulaConstellations
                        + " (" + formatPercent(nebulaSummary.unknown.nebulaConstellations, nebulaSummary.unknown.constellations) + ")"
                        + " | systems=" + nebulaSummary.unknown.systems
                        + " | nebula=" + nebulaSummary.unknown.nebulaSystems);
            }
            if (nebulaSummary.procgenSystemsWithoutConstellation > 0) {
                Console.showMessage("Procgen systems without constellation excluded: "
                        + nebulaSummary.procgenSystemsWithoutConstellation);
            }
            // Raw tag counts from countThemeSystems, including non-procgen systems; they can
            // overlap because a system may carry several of these tags.
            Console.showMessage("Remnant themes: any=" + remAll + " | main=" + remMain + " | secondary=" + remSec + " | noFleets=" + remNoFleets);
            Console.showMessage("Remnant main systems: total=" + remnantDiagnostics.mainTotal
                    + " | low=" + remnantDiagnostics.mainLow
                    + " | medium=" + remnantDiagnostics.mainMedium
                    + " | high=" + remnantDiagnostics.mainHigh
                    + (remnantDiagnostics.mainUntyped > 0 ? " | untyped=" + remnantDiagnostics.mainUntyped : "")
                    + (remnantDiagnostics.mainConflicting > 0 ? " | conflicting=" + remnantDiagnostics.mainConflicting : ""));
            Console.showMessage("Remnant warning beacons: total=" + remnantDiagnostics.beaconTotal
                    + " | low=" + remnantDiagnostics.beaconLow
                    + " | medium=" + remnantDiagnostics.beaconMedium
                    + " | high=" + remnantDiagnostics.beaconHigh
                    + (remnantDiagnostics.beaconConflicting > 0 ? " | conflicting=" + remnantDiagnostics.beaconConflicting : ""));
            Console.showMessage("Remnant beacon validation: missing=" + remnantDiagnostics.getMissingBeaconCount()
                    + " | extra=" + remnantDiagnostics.getExtraBeaconCount()
                    + " | invalidTags=" + remnantDiagnostics.beaconTagInvalid
                    + " | tagMemoryMismatch=" + remnantDiagnostics.beaconTagMemoryMismatch
                    + " | typeCountsMatch=" + yn(remnantDiagnostics.doTypeCountsMatch()));
            Console.showMessage("Remnant Nexus (stations): " + remNexus);
            if (agniEnabled && agniCounts != null) {
                Console.showMessage("Agni generated: constellations=" + agniCounts.constellations
                        + " | systems=" + agniCounts.systems
                        + " | main=" + agniCounts.main
                        + " | secondary=" + agniCounts.secondary
                        + " | noFleets=" + agniCounts.noFleets);
                // Indices follow the type arrays passed to the scan above: presence, nest and
                // swarm in that order.
                Console.showMessage("Agni types: presence=" + agniCounts.typeCounts[0]
                        + " | nest=" + agniCounts.typeCounts[1]
                        + " | swarm=" + agniCounts.typeCounts[2]);
                if (agniCounts.excludedNonProcgen > 0) {
                    Console.showMessage("Agni fixed tagged systems excluded: " + agniCounts.excludedNonProcgen);
                }
            }
            if (bladeBreakerEnabled && bladeBreakerCounts != null) {
                Console.showMessage("Blade Breaker generated: constellations=" + bladeBreakerCounts.constellations
                        + " | systems=" + bladeBreakerCounts.systems
                        + " | main=" + bladeBreakerCounts.main
                        + " | secondary=" + bladeBreakerCounts.secondary
                        + " | noFleets=" + bladeBreakerCounts.noFleets);
                Console.showMessage("Blade Breaker types: destroyed=" + bladeBreakerCounts.typeCounts[0]
                        + " | suppressed=" + bladeBreakerCounts.typeCounts[1]
                        + " | resurgent=" + bladeBreakerCounts.typeCounts[2]);
                if (bladeBreakerCounts.excludedNonProcgen > 0) {
                    Console.showMessage("Blade Breaker fixed tagged systems excluded: " + bladeBreakerCounts.excludedNonProcgen);
                }
            }

            // This line covers every hyperspace entity found by beacon type or level tag, not only
            // those with Remnant memory flags, so its total can differ from the Remnant beacon
            // total above.
            Console.showMessage("All warning beacons: total=" + sc.warnTotal + " | low=" + sc.warnLow + " | medium=" + sc.warnMed + " | high=" + sc.warnHigh + (sc.warnOther>0?" | other="+sc.warnOther:""));
            Console.showMessage("Salvageables: researchStations=" + sc.research + " | miningStations=" + sc.mining + " | supplyCaches=" + sc.supplyCache + (sc.otherCaches>0?" | otherCaches="+sc.otherCaches:""));
            Console.showMessage("Domain: probes=" + sc.domainProbe + " | surveyShips=" + sc.domainSurvey);
            Console.showMessage("Exotics: hypershunts=" + sc.hypershunt + " | cryosleepers=" + sc.cryosleeper);
            Console.showMessage("Inactive gates: " + gc.inactive);

            // Sample sections print only with details and only when their buffer holds at least
            // one line.
            if (details) {
                if (remnantDiagnostics.problems.length() > 0) {
                    Console.showMessage("Remnant beacon problems:\n" + remnantDiagnostics.problems.toString());
                }
                if (agniEnabled && agniCounts != null && agniCounts.samples.length() > 0) {
                    Console.showMessage("Agni generated systems:\n" + agniCounts.samples.toString());
                }
                if (bladeBreakerEnabled && bladeBreakerCounts != null && bladeBreakerCounts.samples.length() > 0) {
                    Console.showMessage("Blade Breaker generated systems:\n" + bladeBreakerCounts.samples.toString());
                }
                if (sc.warnSamples.length()>0) Console.showMessage("Beacons:\n" + sc.warnSamples.toString());
                if (sc.researchSamples.length()>0) Console.showMessage("Research stations:\n" + sc.researchSamples.toString());
                if (sc.miningSamples.length()>0) Console.showMessage("Mining stations:\n" + sc.miningSamples.toString());
                if (sc.supplySamples.length()>0) Console.showMessage("Supply caches:\n" + sc.supplySamples.toString());
                if (sc.otherCacheSamples.length()>0) Console.showMessage("Other caches:\n" + sc.otherCacheSamples.toString());
                if (sc.probeSamples.length()>0) Console.showMessage("Domain probes:\n" + sc.probeSamples.toString());
                if (sc.surveySamples.length()>0) Console.showMessage("Domain survey ships:\n" + sc.surveySamples.toString());
                if (sc.shuntSamples.length()>0) Console.showMessage("Hypershunts:\n" + sc.shuntSamples.toString());
                if (sc.sleeperSamples.length()>0) Console.showMessage("Cryosleepers:\n" + sc.sleeperSamples.toString());
                if (gc.inactiveSamples.length()>0) Console.showMessage("Inactive gates:\n" + gc.inactiveSamples.toString());
            }

            Console.showMessage("Tip: start a fresh save with different procgen settings and run: whdiag_runtime (or 'details').");
            return CommandResult.SUCCESS;
        } catch (Throwable t) {
            // Any failure, including from the unguarded scans or the target lookup, is passed to
            // the console's exception display and returns ERROR; lines already printed before the
            // failure stay on screen.
            Console.showException("WHDiagRuntime failed", t);
            return CommandResult.ERROR;
        }
    }
}
