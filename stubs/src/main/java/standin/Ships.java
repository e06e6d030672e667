// Stand-in engine: hulls and variants. A variant's .variant file names its hull and weapons; without
// one, its id names its hull by dropping its last part ("uaf_rillaru_standard" is a "uaf_rillaru").
// A hull's armour comes from its .ship file. Data files come from the mods, else from the stand-in's own
// copies of the engine's (stubs/src/main/resources/standin/hulls, variants, weapons).
package standin;

import com.fs.starfarer.api.combat.ShipHullSpecAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.loading.VariantSource;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public final class Ships {
    private Ships() {
    }

    public static ShipVariantAPI variant(String variantId) {
        JSONObject file = file("data/variants/" + variantId + ".variant");
        if (file != null) {
            Variant variant = new Variant(variantId, hull(file.getString("hullId")));
            JSONObject weapons = file.optJSONObject("weapons", new JSONObject());
            for (String slot : weapons.keySet()) variant.weapons.put(slot, weapons.getString(slot));
            return variant;
        }
        int cut = variantId.lastIndexOf('_');
        return new Variant(variantId, hull(cut > 0 ? variantId.substring(0, cut) : variantId));
    }

    /** Refuses a variant that no enabled mod and not the stand-in has a file of. */
    public static void requireVariant(String variantId) {
        if (file("data/variants/" + variantId + ".variant") == null) {
            throw new IllegalArgumentException("No variant " + variantId + " in the enabled mods");
        }
    }

    public static ShipHullSpecAPI hull(String hullId) {
        float armor = 500f;
        try {
            JSONObject ship = file("data/hulls/" + hullId + ".ship");
            if (ship != null) armor = (float) ship.optDouble("armorRating", armor);
        } catch (Exception e) {
            throw new IllegalStateException("Unreadable hull " + hullId, e);
        }
        return new Hull(hullId, armor);
    }

    /** The file from the first enabled mod that has it, else the stand-in's own copy, or null. */
    public static JSONObject file(String path) {
        try {
            JSONObject json = SettingsImpl.get().loadJSONFromAnyMod(path);
            return json != null ? json : Content.resource("/standin/" + path.substring("data/".length()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public record Hull(String hullId, float armorRating) implements ShipHullSpecAPI {
        @Override
        public String getHullId() {
            return hullId;
        }

        @Override
        public String getBaseHullId() {
            // This stub always gives the hull's own id as its base, so no hull is treated as a
            // skin, unlike Starsector, where a skin's spec gives the id of the hull it is based
            // on.
            return hullId;
        }

        @Override
        public float getArmorRating() {
            return armorRating;
        }
    }

    /** A ship's fit: hull mods, modules and tags. */
    public static class Variant implements ShipVariantAPI {
        private String variantId;
        private final ShipHullSpecAPI hull;
        private VariantSource source = VariantSource.STOCK;
        private final Set<String> hullMods = new LinkedHashSet<>();
        private final Set<String> permaMods = new LinkedHashSet<>();
        private final Set<String> sMods = new LinkedHashSet<>();
        private final Set<String> tags = new LinkedHashSet<>();
        private final Map<String, ShipVariantAPI> modules = new LinkedHashMap<>();
        /** Weapon ids by slot. */
        final Map<String, String> weapons = new LinkedHashMap<>();

        public Variant(String variantId, ShipHullSpecAPI hull) {
            this.variantId = variantId;
            this.hull = hull;
        }

        @Override
        public ShipVariantAPI clone() {
            Variant copy = new Variant(variantId, hull);
            copy.source = source;
            copy.hullMods.addAll(hullMods);
            copy.permaMods.addAll(permaMods);
            copy.sMods.addAll(sMods);
            copy.tags.addAll(tags);
            modules.forEach((slot, module) -> copy.modules.put(slot, module.clone()));
            copy.weapons.putAll(weapons);
            return copy;
        }

        @Override
        public String getHullVariantId() {
            return variantId;
        }

        @Override
        public void setHullVariantId(String id) {
            variantId = id;
        }

        @Override
        public ShipHullSpecAPI getHullSpec() {
            return hull;
        }

        @Override
        public void setSource(VariantSource source) {
            this.source = source;
        }

        @Override
        public Set<String> getPermaMods() {
            return permaMods;
        }

        @Override
        public Set<String> getSMods() {
            return sMods;
        }

        @Override
        public void addPermaMod(String id) {
            addPermaMod(id, false);
        }

        @Override
        public void addPermaMod(String id, boolean isSMod) {
            hullMods.add(id);
            permaMods.add(id);
            if (isSMod) sMods.add(id);
        }

        @Override
        public List<String> getModuleSlots() {
            return new ArrayList<>(modules.keySet());
        }

        @Override
        public ShipVariantAPI getModuleVariant(String slot) {
            return modules.get(slot);
        }

        @Override
        public void setModuleVariant(String slot, ShipVariantAPI variant) {
            modules.put(slot, variant);
        }

        @Override
        public Map<String, String> getStationModules() {
            Map<String, String> out = new LinkedHashMap<>();
            modules.forEach((slot, module) -> out.put(slot, module.getHullVariantId()));
            return out;
        }

        @Override
        public boolean hasTag(String tag) {
            return tags.contains(tag);
        }

        @Override
        public void addTag(String tag) {
            tags.add(tag);
        }

        @Override
        public Collection<String> getTags() {
            return tags;
        }
    }
}
