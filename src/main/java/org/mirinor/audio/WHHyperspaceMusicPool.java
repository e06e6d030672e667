/*
 * Keeps copies of two hyperspace music pickers and rebuilds the live campaign hyperspace picker
 * from them. initialize looks up the target and additions sets, stores clones of both in the
 * static snapshot fields and then calls applySetting; once both are stored, later calls skip the
 * capture and only reapply. applySetting clears the live target picker, refills it from the base
 * snapshot and adds the additions snapshot only when the config setting is on. Both methods are
 * synchronized because they share the snapshots, and failures are logged as warnings rather than
 * thrown.
 */
package org.mirinor.audio;

import com.fs.starfarer.api.util.WeightedRandomPicker;
import com.fs.starfarer.loading.I;
import com.fs.starfarer.loading.SpecStore;
import com.fs.starfarer.loading.specs.b;

import org.mirinor.dev.WHDevLogger;
import org.mirinor.util.WHSectorHelper;

/**
 * Hyperspace music pool manager
 */
public final class WHHyperspaceMusicPool {

    private static final String TARGET_SET = "music_campaign_hyperspace";
    private static final String WH_ADDITIONS_SET = "wh_music_campaign_hyperspace_additions";

    /**
     * Taken before applySetting ever merges additions into the target, so every rebuild starts
     * from the unmodified base rather than stacking tracks.
     */
    private static WeightedRandomPicker<I> baseSnapshot;
    private static WeightedRandomPicker<I> whSnapshot;

    private WHHyperspaceMusicPool() {
    }

    /**
     * Captures the base and Wide Horizons hyperspace pools
     */
    public static synchronized void initialize() {
        if (baseSnapshot != null && whSnapshot != null) {
            applySetting();
            return;
        }
        try {
            WeightedRandomPicker<I> target = findPicker(TARGET_SET);
            if (target == null) {
                WHDevLogger.warn(WHHyperspaceMusicPool.class, "Could not find music set: " + TARGET_SET);
                return;
            }

            WeightedRandomPicker<I> additions = findPicker(WH_ADDITIONS_SET);
            if (additions == null) {
                WHDevLogger.warn(WHHyperspaceMusicPool.class, "Could not find music set: " + WH_ADDITIONS_SET);
                return;
            }

            // Clones are stored so that clear() on the live picker in applySetting does not empty
            // the snapshots.
            WeightedRandomPicker<I> base = target.clone();
            WeightedRandomPicker<I> miriNor = additions.clone();
            if (base == null || miriNor == null) {
                WHDevLogger.warn(WHHyperspaceMusicPool.class, "Could not copy hyperspace music pools.");
                return;
            }

            baseSnapshot = base;
            whSnapshot = miriNor;
            WHDevLogger.info(WHHyperspaceMusicPool.class, "Hyperspace music pool initialized. Base tracks: "
                    + base.getItems().size() + ", WH tracks: " + miriNor.getItems().size());
        } catch (Throwable ex) {
            WHDevLogger.warn(WHHyperspaceMusicPool.class, "Could not initialize hyperspace music pool: " + ex);
            return;
        }

        applySetting();
    }

    /**
     * Rebuilds the vanilla hyperspace pool according to the config setting
     */
    public static synchronized void applySetting() {
        if (baseSnapshot == null || whSnapshot == null) return;
        try {
            WeightedRandomPicker<I> target = findPicker(TARGET_SET);
            if (target == null) return;

            boolean enabled = WHSectorHelper.isHyperspaceMusicEnabled();
            // Clearing and refilling from the snapshots gives the same result on every call: with
            // 5 base and 3 added tracks, enabled yields 8 and disabled 5, however often it runs.
            target.clear();
            target.addAll(baseSnapshot);
            if (enabled) target.addAll(whSnapshot);

            WHDevLogger.info(WHHyperspaceMusicPool.class, "Wide Horizons hyperspace music " +
                    (enabled ? "enabled" : "disabled") + ". Active tracks: " + target.getItems().size());
        } catch (Throwable ex) {
            WHDevLogger.warn(WHHyperspaceMusicPool.class, "Could not update hyperspace music pool: " + ex);
        }
    }

    /**
     * A null result makes both callers stop without touching the live picker.
     */
    private static WeightedRandomPicker<I> findPicker(String id) {
        b set = (b) SpecStore.o00000(b.class, id);
        return set != null ? set.o00000() : null;
    }
}
