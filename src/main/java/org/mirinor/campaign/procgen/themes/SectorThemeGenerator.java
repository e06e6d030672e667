/*
 * Builds the ordered list of theme generators for sector generation and runs each of them once
 * against a shared ThemeGenContext. The list is assembled a single time: it copies the registered
 * generators from the base game's list, drops the four core generator classes, adds this package's
 * four WH replacements and two mod hooks, and removes duplicates by class name. Each run sorts the
 * list, gives every generator the shared StarSystemGenerator random, then runs a generator whose
 * class name ends in "ass_MiscThemeGenerator" first. The others follow, each with a share of the
 * weight left over. Around that generator, optional system reservations are set in system memory
 * and cleared afterwards, and any generator failure aborts generation with a detailed exception.
 */
package org.mirinor.campaign.procgen.themes;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.impl.campaign.procgen.Constellation;
import com.fs.starfarer.api.impl.campaign.procgen.StarSystemGenerator;
import com.fs.starfarer.api.impl.campaign.procgen.themes.BaseThemeGenerator;
import com.fs.starfarer.api.impl.campaign.procgen.themes.SalvageSpecialAssigner;
import com.fs.starfarer.api.impl.campaign.procgen.themes.ThemeGenContext;
import com.fs.starfarer.api.impl.campaign.procgen.themes.ThemeGenerator;
import com.fs.starfarer.api.util.Misc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;

import org.lwjgl.util.vector.Vector2f;
import org.mirinor.campaign.procgen.realistic.WHStarSystemGenerator;
import org.mirinor.dev.WHDevLogger;

import prv.agni.campaign.themes.AgniThemeGenerator;

import src.data.scripts.campaign.sanguinary_autonomist_defectors_ThemeGenerator;

/**
 * Holds only static state, so every generate() call in the same process shares the prepared
 * generator list and the config fields below.
 */
public class SectorThemeGenerator {

    // Config
    public static boolean ASS_RUN_ALWAYS_FIRST = true;
    /**
     * When false, reserveSystemsForASS returns an empty list and no memory flags are set.
     */
    public static boolean ASS_RESERVATION_ENABLED = false;
    /**
     * Global cap on reserved systems; zero or less reserves nothing.
     */
    public static int ASS_TARGET_RESERVED_SYSTEMS = 80;
    /**
     * Cap per constellation; with the defaults, 80 systems need at least 27 constellations (26 × 3
     * = 78, plus 2).
     */
    public static int ASS_MAX_RESERVED_PER_CONSTELLATION = 3;
    /**
     * Only triggers a warning log when neutral constellations (total minus major) fall below it;
     * reservation still goes ahead.
     */
    public static int ASS_MIN_NEUTRAL_CONSTELLATIONS = 14;
    /**
     * Warning threshold on the eligible-system count from scanEligible, checked together with the
     * neutral-constellation threshold above.
     */
    public static int ASS_MIN_ELIGIBLE_SYSTEMS_GLOBAL = 120;
    /**
     * Memory key set to true on each reserved system and unset in the finally block of
     * runGenerator.
     */
    public static final String ASS_RESERVED_MEMORY_KEY = "$wh_ass_reserved";

    // Safety for ASS (primary + backup)
    public static boolean ASS_TEMP_HIDE_UNSAFE_ENABLED = false; // currently no-op ( not used )
    /**
     * A system with fewer planets than this counts as unsafe unless it has a stable location, jump
     * point or gate.
     */
    public static int ASS_MIN_PLANETS_SAFE = 2; // backup filter
    public static boolean ASS_EXCLUDE_EMPTY_COMPACT_STARS = false; // backup filter

    // Stable locations
    public static boolean ASS_PRIME_STABLE_FALLBACK_ENABLED = false;
    /**
     * Passed to WHStarSystemGenerator.placeStableLocations, clamped to at least zero.
     */
    public static int ASS_PRIME_STABLE_COUNT = 1;

    /**
     * Filled once by prepareRuntimeGeneratorsIfNeeded and re-sorted in place on every generate()
     * call.
     */
    private static final List<ThemeGenerator> RUNTIME_GENERATORS = new ArrayList<ThemeGenerator>();
    /**
     * Once true it stays true, so later changes to the base game's generator list are not picked
     * up.
     */
    private static boolean PREPARED = false;
    private static final boolean CRASH_ON_THEME_ERROR = true;

    /**
     * The four core classes from the base game; generators with these exact class names are
     * skipped when copying and replaced by the WH versions.
     */
    private static final String VANILLA_DERELICT = "com.fs.starfarer.api.impl.campaign.procgen.themes.DerelictThemeGenerator";
    private static final String VANILLA_REMNANT  = "com.fs.starfarer.api.impl.campaign.procgen.themes.RemnantThemeGenerator";
    private static final String VANILLA_RUINS    = "com.fs.starfarer.api.impl.campaign.procgen.themes.RuinsThemeGenerator";
    private static final String VANILLA_MISC     = "com.fs.starfarer.api.impl.campaign.procgen.themes.MiscellaneousThemeGenerator";

    // Helpers
    private static boolean isVanillaCore(String className) {
        return VANILLA_DERELICT.equals(className)
            || VANILLA_REMNANT.equals(className)
            || VANILLA_RUINS.equals(className)
            || VANILLA_MISC.equals(className);
    }

    /**
     * Skips null and any generator whose class name is already in the list, so the first instance
     * of a class wins and later ones are dropped.
     */
    private static void addUnique(List<ThemeGenerator> list, ThemeGenerator tg) {
        if (tg == null) return;
        String cn = tg.getClass().getName();
        for (ThemeGenerator g : list) {
            if (g != null && g.getClass().getName().equals(cn)) return;
        }
        list.add(tg);
    }

    /**
     * Each hook sits in its own try block that swallows any Throwable, so a failure while checking
     * or constructing one hook does not skip the other or abort preparation.
     */
    private static void addDirectHooksIfAvailable(List<ThemeGenerator> target) {
        // SAD (sanguinary_autonomist_defectors)
        try {
            if (Global.getSettings().getModManager().isModEnabled("sanguinary_autonomist_defectors")) {
                addUnique(target, new sanguinary_autonomist_defectors_ThemeGenerator());
            }
        } catch (Throwable ignored) {}

        // Agni
        try {
            if (Global.getSettings().getModManager().isModEnabled("prvagni")) {
                addUnique(target, new AgniThemeGenerator());
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Tolerates a null generator: the class name becomes "null", the theme id empty, and order and
     * weight -1.
     */
    private static RuntimeException buildThemeCrashException(ThemeGenerator g, float shareF, Throwable cause) {
        String className = (g == null) ? "null" : g.getClass().getName();
        String themeId = (g == null || g.getThemeId() == null) ? "" : g.getThemeId();
        int order = (g == null) ? -1 : g.getOrder();
        float weight = (g == null) ? -1f : g.getWeight();

        // The message names the failing generator and the share it was given, so the fault can be
        // traced without the stack trace.
        StringBuilder sb = new StringBuilder(512);
        sb.append("MiriNor: Theme generation aborted due to an external generator failure.\n");
        sb.append("  Generator: ").append(className).append("\n");
        sb.append("  themeId  : ").append(themeId).append("\n");
        sb.append("  order    : ").append(order).append("\n");
        sb.append("  weight   : ").append(weight).append("\n");
        sb.append("  share f  : ").append(shareF).append("\n\n");
        sb.append("What this means:\n");
        sb.append("  The listed theme generator threw an exception while generating content.\n");
        sb.append("  This is most likely a bug in that generator under this sector setup.\n\n");
        sb.append("What you can do:\n");
        sb.append("  - Just start a new game again; you may have gotten a bad seed.\n");
        sb.append("  - Report this to the mod author of the listed generator (include this message and your starsector.log).\n");
        sb.append("  - As a temporary workaround, the mod author can guard their code or avoid passing invalid data to vanilla helpers.\n");

        return new RuntimeException(sb.toString(), cause);
    }

    /**
     * Runs its body only on the first call; the order of additions matters because addUnique keeps
     * the first instance of each class.
     */
    private static void prepareRuntimeGeneratorsIfNeeded() {
        if (PREPARED) return;

        // Reads the base game's static generator list directly; other mods' registered generators
        // come from here.
        List<ThemeGenerator> vanillaList = com.fs.starfarer.api.impl.campaign.procgen.themes.SectorThemeGenerator.generators;

        RUNTIME_GENERATORS.clear();

        if (vanillaList != null && !vanillaList.isEmpty()) {
            for (ThemeGenerator g : vanillaList) {
                if (g == null) continue;
                String cn = g.getClass().getName();
                if (isVanillaCore(cn)) continue;
                addUnique(RUNTIME_GENERATORS, g);
            }
        }

        // The WH replacements are added after the copied generators, so a copied generator of the
        // same class would take their place.
        addUnique(RUNTIME_GENERATORS, new WHDerelictThemeGenerator());
        addUnique(RUNTIME_GENERATORS, new WHRemnantThemeGenerator());
        addUnique(RUNTIME_GENERATORS, new WHRuinsThemeGenerator());
        addUnique(RUNTIME_GENERATORS, new WHMiscellaneousThemeGenerator());

        addDirectHooksIfAvailable(RUNTIME_GENERATORS);

        PREPARED = true;
    }

    /**
     * Call order: the list is prepared, then sorted and seeded, then the first-run generator goes,
     * then the rest in sorted order.
     */
    public static void generate(ThemeGenContext context) {
        prepareRuntimeGeneratorsIfNeeded();
        prepareGeneratorsForRun();

        ThemeGenerator assRunFirst = null;

        if (ASS_RUN_ALWAYS_FIRST) {
            assRunFirst = findExternalASS(RUNTIME_GENERATORS);
            if (assRunFirst != null) {
                float totalWeight = getTotalWeight(RUNTIME_GENERATORS);
                float weight = assRunFirst.getWeight();
                // The first-run share is its weight over the total of all generators, including
                // its own; for example weight 2 of a total 10 gives 0.2.
                float share = (totalWeight > 0f && weight > 0f) ? (weight / totalWeight) : 0f;

                runGenerator(assRunFirst, context, share, true);
            } else {
                WHDevLogger.info(SectorThemeGenerator.class, "[ASS-FIRST] ass_MiscThemeGenerator not present");
            }
        }

        // Copies the list so that removing the first-run generator does not change
        // RUNTIME_GENERATORS.
        List<ThemeGenerator> remaining = new ArrayList<ThemeGenerator>(RUNTIME_GENERATORS);
        if (assRunFirst != null) remaining.remove(assRunFirst);

        runRemainingThemes(remaining, context);
    }

    /**
     * Sorts nulls last, then by ascending getOrder(), then by theme id, with a null id treated as
     * an empty string; ties are broken by id so the run order is the same each time.
     */
    private static void prepareGeneratorsForRun() {
        RUNTIME_GENERATORS.sort((first, second) -> {
            if (first == null && second == null) return 0;
            if (first == null) return 1;
            if (second == null) return -1;

            int result = first.getOrder() - second.getOrder();
            if (result != 0) return result;

            String firstId = first.getThemeId() == null ? "" : first.getThemeId();
            String secondId = second.getThemeId() == null ? "" : second.getThemeId();
            return firstId.compareTo(secondId);
        });

        // Every generator gets the same StarSystemGenerator.random, so the results depend on that
        // seed and on the run order.
        for (ThemeGenerator generator : RUNTIME_GENERATORS) {
            if (generator != null) generator.setRandom(StarSystemGenerator.random);
        }
    }

    /**
     * Sums the weights of non-null generators; negative weights are not filtered, so they lower
     * the total.
     */
    private static float getTotalWeight(List<ThemeGenerator> generators) {
        float total = 0f;
        for (ThemeGenerator generator : generators) {
            if (generator != null) total += generator.getWeight();
        }
        return total;
    }

    /**
     * Returns constellations that have no major theme yet, are not empty unless emptyOk is true,
     * and are not in exclude, sorted farthest from sortFrom first.
     */
    static List<Constellation> getSortedAvailableConstellations(ThemeGenContext context, boolean emptyOk, Vector2f sortFrom, List<Constellation> exclude) {
        List<Constellation> constellations = new ArrayList<Constellation>();

        for (Constellation constellation : context.constellations) {
            if (context.majorThemes.containsKey(constellation)) continue;
            if (!emptyOk && constellationIsEmpty(constellation)) continue;
            constellations.add(constellation);
        }

        if (exclude != null) constellations.removeAll(exclude);

        // signum(second − first) puts larger distances earlier: at distances 10 and 30, the one at
        // 30 comes first.
        constellations.sort((first, second) -> {
            float firstDistance = Misc.getDistance(first.getLocation(), sortFrom);
            float secondDistance = Misc.getDistance(second.getLocation(), sortFrom);
            return (int) Math.signum(secondDistance - firstDistance);
        });

        return constellations;
    }

    /**
     * True when every system is empty, and so also for a constellation with no systems.
     */
    static boolean constellationIsEmpty(Constellation constellation) {
        for (StarSystemAPI system : constellation.getSystems()) {
            if (!systemIsEmpty(system)) return false;
        }
        return true;
    }

    /**
     * A system counts as empty when every body in getPlanets() is a star; a system with no bodies
     * is empty too.
     */
    static boolean systemIsEmpty(StarSystemAPI system) {
        for (PlanetAPI planet : system.getPlanets()) {
            if (!planet.isStar()) return false;
        }
        return true;
    }

    /** A free spot orbiting the system's centre: between its bodies, beyond them or at a planet's L4/L5. */
    static BaseThemeGenerator.EntityLocation pickLocation(Random random, StarSystemAPI system) {
        // Star orbits carry twice the weight of outer-system spots and of L-points (10 against 5
        // each); the LinkedHashMap keeps insertion order for the picker.
        LinkedHashMap<BaseThemeGenerator.LocationType, Float> weights = new LinkedHashMap<>();
        weights.put(BaseThemeGenerator.LocationType.STAR_ORBIT, 10f);
        weights.put(BaseThemeGenerator.LocationType.OUTER_SYSTEM, 5f);
        weights.put(BaseThemeGenerator.LocationType.L_POINT, 5f);
        return BaseThemeGenerator.getLocations(random, system, null, 100f, weights).pick();
    }

    /** A salvageable entity of the type on a free spot of the system, with its salvage seed. */
    static SectorEntityToken addSalvageable(Random random, StarSystemAPI system, String type) {
        // Placed for the "neutral" faction at a spot from pickLocation, then given salvage
        // specials using the same random.
        SectorEntityToken entity = BaseThemeGenerator.addEntity(random, system, pickLocation(random, system), type, "neutral").entity;
        SalvageSpecialAssigner.assignSpecials(entity, true, random);
        return entity;
    }

    // Diagnostika i pretvaranje pool-a
    private static class EligiblePool {
        /**
         * Counters filled by scanEligible; only eligibleSystems is used beyond logging, by
         * reserveSystemsForASS.
         */
        int totalSystems = 0;
        int tagless = 0;     // sistemi bez ikakvih tagova
        int eligible = 0;    // broj eligible za ASS
        int constTotal = 0;
        int constMajor = 0;
        List<StarSystemAPI> eligibleSystems = new ArrayList<StarSystemAPI>();
    }

    /**
     * A system is eligible unless it is null or has one of the three tags below; nothing else is
     * checked.
     */
    private static boolean isEligibleForMisc(StarSystemAPI sys) {
        if (sys == null) return false;

        // Skriveni i core sistemi nisu eligible
        if (sys.hasTag("theme_hidden")) return false;
        if (sys.hasTag("theme_core_populated")) return false;
        if (sys.hasTag("theme_core_unpopulated")) return false;

        return true;
    }

    /**
     * Walks every system of every constellation once, counting totals, tagless systems and
     * eligible ones, and collecting the eligible systems in constellation order.
     */
    private static EligiblePool scanEligible(ThemeGenContext context) {
        EligiblePool ep = new EligiblePool();
        // A null context or constellation list yields a pool with all counts zero and an empty
        // list.
        if (context == null || context.constellations == null) return ep;

        for (Constellation c : context.constellations) {
            if (c == null) continue;
            ep.constTotal++;

            // konstelacija je major ako je vec dodeljena nekoj temi
            String theme = (context.majorThemes != null) ? context.majorThemes.get(c) : null;
            // Major counts constellations already present in context.majorThemes, keyed by
            // constellation.
            boolean isMajor = (theme != null);
            if (isMajor) ep.constMajor++;

            for (StarSystemAPI sys : c.getSystems()) {
                if (sys == null) continue;
                ep.totalSystems++;

                // Tagless is counted for the log only; it does not affect eligibility.
                boolean isTagless = sys.getTags().isEmpty();
                if (isTagless) ep.tagless++;

                if (isEligibleForMisc(sys)) {
                    ep.eligible++;
                    ep.eligibleSystems.add(sys);
                }
            }
        }
        return ep;
    }

    // Identifikovanje ASS Misc generatora po imenu klase
    private static ThemeGenerator findExternalASS(List<ThemeGenerator> generators) {
        // Returns the first match in list order, which after sorting means the lowest order value.
        if (generators == null) return null;
        for (ThemeGenerator generator : generators) {
            if (generator == null) continue;
            if (isASSGenerator(generator.getClass().getName())) return generator;
        }
        return null;
    }

    /**
     * Suffix match on the fully qualified name, so the class is found in any package.
     */
    private static boolean isASSGenerator(String className) {
        return className.endsWith("ass_MiscThemeGenerator");
    }

    // Dijagnostika i filtriranje eligible pool-a
    private static void logASSCandidates(String when, EligiblePool ep) {
        WHDevLogger.info(SectorThemeGenerator.class,
            "[ASS-DIAG " + when + "] systems total=" + ep.totalSystems
            + ", tagless=" + ep.tagless
            + ", eligible=" + ep.eligible
            + " | const total=" + ep.constTotal + ", major=" + ep.constMajor + ", neutral=" + (ep.constTotal - ep.constMajor)
        );
    }

    /**
     * A system is unsafe if it is null, not eligible, a bare compact star when that filter is on,
     * or has too few planets with no stable location, jump point or gate.
     */
    private static boolean isSystemASSUnsafe(StarSystemAPI sys) {
        if (sys == null) return true;

        if (!isEligibleForMisc(sys)) return true;

        // A null planet list counts as zero planets.
        int planets = (sys.getPlanets() == null) ? 0 : sys.getPlanets().size();
        boolean hasStable = !sys.getEntitiesWithTag("stable_location").isEmpty();
        boolean hasJP = !sys.getEntitiesWithTag("jump_point").isEmpty();
        boolean hasGate = !sys.getEntitiesWithTag("gate").isEmpty();

        // BH/neutron/pulsar bez ikakvih orbitala je "golo" za ASS
        boolean emptyCompact = false;
        // The compact-star check runs only when the flag is on and the system has a star; the type
        // id is matched by substring.
        if (ASS_EXCLUDE_EMPTY_COMPACT_STARS && sys.getStar() != null) {
            String type = sys.getStar().getTypeId();
            boolean isCompact = type != null && (type.contains("black_hole") || type.contains("neutron") || type.contains("pulsar"));

            if (isCompact && planets <= 1 && !hasStable && !hasJP && !hasGate) {
                emptyCompact = true;
            }
        }
        if (emptyCompact) return true;

        // Uzmi u obzir i broj planeta tako
        if (planets < ASS_MIN_PLANETS_SAFE && !hasStable && !hasJP && !hasGate) {
            // With the default minimum of 2, a one-planet system with nothing else fails here,
            // while the same system with a jump point passes.
            return true;
        }

        return false;
    }

    /**
     * Always returns an empty list and hides nothing, so the matching restore call has nothing to
     * undo.
     */
    private static List<StarSystemAPI> tempHideUnsafeForASS(ThemeGenContext context) {
        ArrayList<StarSystemAPI> hidden = new ArrayList<StarSystemAPI>();
        int hiddenByUnsafe = 0;

        // Zasad ni jedno pravilo nije zakljuceno
        WHDevLogger.info(SectorThemeGenerator.class, "[ASS-PRE] temp hidden (unsafe) for ASS disabled: " + hiddenByUnsafe);
        return hidden;
    }

    /**
     * Removes the "theme_hidden" tag from each listed system, so it must receive only systems that
     * were hidden for this run.
     */
    private static void restoreTempHiddenForASS(List<StarSystemAPI> hidden) {
        if (hidden == null || hidden.isEmpty()) return;
        for (StarSystemAPI sys : hidden) {
            if (sys == null) continue;
            sys.removeTag("theme_hidden");
        }
    }

    // Dodaje stable lokacije rezervisanim sistemima koji ih nemaju
    private static int primeStableFallbacks(List<StarSystemAPI> reserved) {
        // Returns 0 at once when disabled or when nothing was reserved.
        if (!ASS_PRIME_STABLE_FALLBACK_ENABLED) return 0;
        if (reserved == null || reserved.isEmpty()) return 0;

        int addedTotal = 0;
        for (StarSystemAPI sys : reserved) {
            if (sys == null) continue;
            // Only systems with no stable location at all get new ones.
            if (!sys.getEntitiesWithTag("stable_location").isEmpty()) continue;

            // The count added is measured as after minus before, clamped at zero, instead of
            // trusting the requested count.
            int before = sys.getEntitiesWithTag("stable_location").size();
            WHStarSystemGenerator.placeStableLocations(sys, Math.max(0, ASS_PRIME_STABLE_COUNT));
            int after = sys.getEntitiesWithTag("stable_location").size();
            addedTotal += Math.max(0, after - before);
        }
        return addedTotal;
    }

    /**
     * Walks constellations in context order and their systems in list order, marking eligible,
     * unreserved, safe systems until the global or per-constellation cap is hit.
     */
    private static List<StarSystemAPI> reserveSystemsForASS(ThemeGenContext context, EligiblePool ep) {
        List<StarSystemAPI> reserved = new ArrayList<StarSystemAPI>();
        // The null-pool check below also covers runs where runGenerator skipped scanning because
        // dev mode and reservation were both off.
        if (!ASS_RESERVATION_ENABLED) return reserved;
        if (ep == null || ep.eligibleSystems.isEmpty()) return reserved;

        // Samo upozorenje ako je neutral/eligible pool mali
        int neutralConsts = ep.constTotal - ep.constMajor;
        // Example: 10 neutral constellations, or 100 eligible systems, logs the warning with the
        // default minimums of 14 and 120.
        if (neutralConsts < ASS_MIN_NEUTRAL_CONSTELLATIONS || ep.eligible < ASS_MIN_ELIGIBLE_SYSTEMS_GLOBAL) {
            WHDevLogger.info(SectorThemeGenerator.class,
                "[ASS-PRE] WARNING: tiny neutral/eligible pool -> neutral=" + neutralConsts + ", eligible=" + ep.eligible
            );
        }

        int globalTarget = ASS_TARGET_RESERVED_SYSTEMS;
        if (globalTarget <= 0) return reserved;

        List<Constellation> consts = context.constellations;
        for (Constellation c : consts) {
            // Checked before and inside the system loop, so the total never exceeds the target.
            if (reserved.size() >= globalTarget) break;

            int addedHere = 0;
            List<StarSystemAPI> systems = c.getSystems();
            if (systems == null || systems.isEmpty()) continue;

            // prolazimo kroz sisteme u konstelaciji
            for (int i = 0; i < systems.size(); i++) {
                if (reserved.size() >= globalTarget) break;
                StarSystemAPI sys = systems.get(i);

                // filter je isEligibleForMisc()
                if (!isEligibleForMisc(sys)) continue;

                // vec rezervisano
                if (sys.getMemoryWithoutUpdate().get(ASS_RESERVED_MEMORY_KEY) != null) continue;

                // safety
                if (isSystemASSUnsafe(sys)) continue;

                // The memory flag is what makes a system count as already reserved in the check
                // above.
                sys.getMemoryWithoutUpdate().set(ASS_RESERVED_MEMORY_KEY, true);
                reserved.add(sys);
                addedHere++;

                // The per-constellation count restarts at zero for each constellation.
                if (addedHere >= ASS_MAX_RESERVED_PER_CONSTELLATION) break;
            }
        }

        WHDevLogger.info(SectorThemeGenerator.class,
                "[ASS-PRE] reserved systems for ASS: " + reserved.size() + " (target=" + globalTarget + ", per-const=" + ASS_MAX_RESERVED_PER_CONSTELLATION + ")");
        return reserved;
    }

    private static void clearASSReservations(List<StarSystemAPI> reserved) {
        if (reserved == null || reserved.isEmpty()) return;
        for (StarSystemAPI sys : reserved) {
            if (sys == null) continue;
            sys.getMemoryWithoutUpdate().unset(ASS_RESERVED_MEMORY_KEY);
        }
    }


    // Main loop za preostale generatore
    private static void runRemainingThemes(List<ThemeGenerator> generators, ThemeGenContext context) {
        // Each generator's share is its weight over the weight still left, so shares grow down the
        // list.
        WHDevLogger.info(SectorThemeGenerator.class, "Running phase: ALL (" + generators.size() + " generators)");
        float remainingWeight = getTotalWeight(generators);

        for (ThemeGenerator generator : generators) {
            if (generator == null) continue;

            float weight = generator.getWeight();
            // Example with weights 1, 1, 2: the shares are 1/4, then 1/3, then 2/2 = 1. A positive
            // weight with nothing left gets 1; zero or negative weight gets 0.
            float share = (remainingWeight > 0f && weight > 0f) ? (weight / remainingWeight)
                        : (weight > 0f ? 1f : 0f);

            runGenerator(generator, context, share, false /* assFirst */);

            // Subtracted after the run, so the current generator's weight is part of its own
            // denominator.
            remainingWeight -= weight;
        }
    }

    /**
     * Wraps one generator's run: the pre-steps apply only to the first-run generator or any class
     * that matches the suffix, and the finally block always undoes them, even when the generator
     * throws.
     */
    private static void runGenerator(ThemeGenerator generator, ThemeGenContext context, float share, boolean assFirst) {
        String className = generator.getClass().getName();
        // A matching generator found in the remaining list also gets the reservation steps,
        // without the "ASS-FIRST-" log prefix.
        boolean isASS = assFirst || isASSGenerator(className);
        String diagnosticPrefix = assFirst ? "ASS-FIRST-" : "";

        List<StarSystemAPI> reserved = null;
        List<StarSystemAPI> hidden = null;

        if (isASS) {
            boolean devMode = Global.getSettings().isDevMode();
            // The pool is scanned only when it will be logged (dev mode) or used for reservation;
            // otherwise it stays null and reservation returns an empty list.
            EligiblePool before = (!devMode && !ASS_RESERVATION_ENABLED) ? null : scanEligible(context);

            if (devMode) {
                logASSCandidates(diagnosticPrefix + "BEFORE", before);
            }

            // Rezervisi konkretne sisteme za ASS (ako je ukljuceno)
            reserved = reserveSystemsForASS(context, before);

            // Stable locations are added only to systems just reserved, before the generator runs,
            // so it can see them.
            int primed = primeStableFallbacks(reserved);
            WHDevLogger.info(SectorThemeGenerator.class, "[ASS-PRE] primed stable anchors: " + primed);

            // (dummy) trenutno ne skriva nista
            hidden = tempHideUnsafeForASS(context);
        }

        // Any Throwable from the generator is logged and rethrown as a RuntimeException that keeps
        // the original as its cause, so sector generation stops here.
        try {
            generator.generateForSector(context, share);

            // U DEV modu radi AFTER dijagnostiku za ASS
            if (isASS && Global.getSettings().isDevMode()) {
                EligiblePool after = scanEligible(context);
                logASSCandidates(diagnosticPrefix + "AFTER", after);
            }

        } catch (Throwable failure) {
            String phase = assFirst ? " (ASS-FIRST)" : "";
            WHDevLogger.info(SectorThemeGenerator.class, "Theme generator failed" + phase + ": " + className + " -> " + failure);

            throw buildThemeCrashException(generator, share, failure);
        } finally {
            // Ukloni rezervaciju i vrati skrivene tagove
            if (isASS) {
                // Runs on success and on failure, so reservation flags are not left in system
                // memory after this generator.
                restoreTempHiddenForASS(hidden);
                clearASSReservations(reserved);
            }
        }
    }
}
