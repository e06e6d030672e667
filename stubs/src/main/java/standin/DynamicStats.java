// Stand-in engine: stats and bonuses made on first use; an unknown stat is worth 1, a bonus adds nothing.
package standin;

import com.fs.starfarer.api.combat.MutableStat;
import com.fs.starfarer.api.combat.StatBonus;
import com.fs.starfarer.api.util.DynamicStatsAPI;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class DynamicStats implements DynamicStatsAPI {
    private final Map<String, MutableStat> stats = new HashMap<>();
    private final Map<String, StatBonus> mods = new TreeMap<>();

    @Override
    public MutableStat getStat(String id) {
        return stats.computeIfAbsent(id, k -> new MutableStat(1f));
    }

    @Override
    public float getValue(String id) {
        return getStat(id).getModifiedValue();
    }

    @Override
    public StatBonus getMod(String id) {
        return mods.computeIfAbsent(id, k -> new StatBonus());
    }

    /** Every bonus made so far, by id. */
    public Map<String, StatBonus> getMods() {
        return mods;
    }
}
