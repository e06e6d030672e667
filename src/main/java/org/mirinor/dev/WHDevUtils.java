/*
 * Dev-mode diagnostics for planets whose spec may be missing. checkPlanetSpec logs a planet's
 * identity and its main spec fields. When the spec is null, it reports whether any loaded spec has
 * that type id and then dumps every loaded spec. Getters that may throw go through safe, which
 * logs the failure and puts in a fallback text so the report keeps going. Nothing runs unless
 * shouldRun reports dev mode.
 */
package org.mirinor.dev;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.PlanetSpecAPI;

public class WHDevUtils {

    private static final boolean LIVE_TEST_ENABLED = false;
    private static final boolean CRASH_ON_ERROR = false;


    public static void checkPlanetSpec(PlanetAPI planet) {
        if (!shouldRun()) return;
        // Index 0 is getStackTrace itself and index 1 is this method, so index 2 is normally the
        // caller, which becomes the context label.
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        String context = stack.length > 2 ? stack[2].toString() : "unknown";
        checkPlanetSpec(planet, context);
    }

    public static void checkPlanetSpec(PlanetAPI planet, String context) {
        if (!shouldRun()) return;

        if (planet == null) {
            WHDevLogger.error("[WHDevUtils] PlanetAPI is null! Context: " + context);
            return;
        }

        // These three are read through safe, so a throwing getter leaves "[error]" in the log line
        // instead of stopping the check.
        String name = safe(planet::getName);
        String id = safe(planet::getId);
        String typeId = safe(planet::getTypeId);

        WHDevLogger.info("[WHDevUtils] Checking planet: name=" + name + ", id=" + id + ", typeId=" + typeId + " | Context: " + context);
        PlanetSpecAPI spec = planet.getSpec();

        if (spec == null) {
            WHDevLogger.error("[WHDevUtils] PlanetSpec is NULL for planet: id=" + id + ", name=" + name + ", type=" + typeId);
            boolean existsInGlobal = findPlanetSpecByTypeId(typeId) != null;
            WHDevLogger.error("[WHDevUtils] Global PlanetSpec for '" + typeId + "' exists: " + existsInGlobal);

            dumpAllPlanetSpecs();
            return;
        }

        WHDevLogger.info("[WHDevUtils] PlanetSpec loaded: class=" + spec.getClass().getName());
        WHDevLogger.info("[WHDevUtils]   planetType:         " + safe(spec::getPlanetType));
        WHDevLogger.info("[WHDevUtils]   texture:            " + safe(spec::getTexture));
        WHDevLogger.info("[WHDevUtils]   icon:               " + safe(spec::getIconTexture));
        // Booleans are concatenated with an empty string so they fit the String-returning
        // supplier.
        WHDevLogger.info("[WHDevUtils]   isStar:             " + safe(() -> spec.isStar() + ""));
        WHDevLogger.info("[WHDevUtils]   isBlackHole:        " + safe(() -> spec.isBlackHole() + ""));
        // Tilt, pitch, rotation, corona size and tags are read directly, outside safe, so an
        // exception from them reaches the caller.
        WHDevLogger.info("[WHDevUtils]   tilt / pitch / rot: " + spec.getTilt() + " / " + spec.getPitch() + " / " + spec.getRotation());
        WHDevLogger.info("[WHDevUtils]   coronaSize:         " + spec.getCoronaSize());
        WHDevLogger.info("[WHDevUtils]   glowTexture:        " + safe(spec::getGlowTexture));
        WHDevLogger.info("[WHDevUtils]   starscapeIcon:      " + safe(spec::getStarscapeIcon));
        WHDevLogger.info("[WHDevUtils]   tags:               " + String.join(", ", spec.getTags()));
    }

    /* ---------- Private Helpers ---------- */

    private static boolean shouldRun() {
        return Global.getSettings().isDevMode();
    }

    private static PlanetSpecAPI findPlanetSpecByTypeId(String typeId) {
        for (PlanetSpecAPI spec : Global.getSettings().getAllPlanetSpecs()) {
            // Matches on planet type; null specs never match and neither does a null typeId, so a
            // null id always reports false.
            if (spec != null && typeId != null && typeId.equals(spec.getPlanetType())) {
                return spec;
            }
        }
        return null;
    }

    private static void dumpAllPlanetSpecs() {
        WHDevLogger.warn("[WHDevUtils] --- Dumping all loaded PlanetSpecs ---");
        for (PlanetSpecAPI spec : Global.getSettings().getAllPlanetSpecs()) {
            if (spec == null) continue;

            String type = safe(spec::getPlanetType);
            String texture = safe(spec::getTexture);
            WHDevLogger.warn("[WHDevUtils]   Type: " + type + " | Texture: " + texture);
        }
        WHDevLogger.warn("[WHDevUtils] --- End of PlanetSpec dump ---");
    }

    /**
     * Returns the supplier's value, or "[error]" if the access fails.
     */
    private static String safe(Supplier<String> supplier) {
        return safe(supplier, "[error]");
    }

    /**
     * Catches Throwable, so errors as well as exceptions turn into the fallback, after a dev-mode
     * warning that carries the message.
     */
    private static String safe(Supplier<String> supplier, String fallback) {
        try {
            return supplier.get();
        } catch (Throwable t) {
            WHDevLogger.warn("[WHDevUtils] Failed to safely retrieve value: " + t.getMessage());
            return fallback;
        }
    }

    @FunctionalInterface
    private interface Supplier<T> {
        T get();
    }
}
