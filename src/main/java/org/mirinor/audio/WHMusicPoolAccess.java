/*
 * Two lookups that fetch a weighted picker by id from SpecStore, one for each supported game
 * release; WHHyperspaceMusicPool decides which one to call. Each asks SpecStore for the entry with
 * the given id under a release-specific class, casts it to that class, and returns the picker its
 * accessor yields. The caller wraps these calls in a handler for linkage errors, so running the
 * lookup meant for the other release is logged rather than fatal.
 */
package org.mirinor.audio;

import com.fs.starfarer.api.util.WeightedRandomPicker;
import com.fs.starfarer.loading.SpecStore;
import com.fs.starfarer.loading.specs.b;
import com.fs.starfarer.loading.specs.o0ooOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOO;

/**
 * Version-specific wrappers around Starsector's internal SpecStore API.
 */
final class WHMusicPoolAccess {

    @SuppressWarnings({"rawtypes", "unchecked"})
    static WeightedRandomPicker find098aRc8(String id) {
        b spec = (b) SpecStore.o00000(b.class, id);
        // A missing entry yields null rather than an exception; the caller treats that as a
        // missing music set and stops.
        return spec != null ? spec.o00000() : null;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    static WeightedRandomPicker find0985a(String id) {
        o0ooOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOO spec =
                (o0ooOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOO) SpecStore.super_(
                        o0ooOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOO.class,
                        id);
        return spec != null ? spec.o00000() : null;
    }
}
