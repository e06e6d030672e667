// Stand-in engine: stats made on first use; an unknown stat is worth 1.
package standin;

import com.fs.starfarer.api.combat.MutableStat;
import com.fs.starfarer.api.util.DynamicStatsAPI;

import java.util.HashMap;
import java.util.Map;

public class DynamicStats implements DynamicStatsAPI {
    private final Map<String, MutableStat> stats = new HashMap<>();

    @Override
    public MutableStat getStat(String id) {
        return stats.computeIfAbsent(id, k -> new MutableStat(1f));
    }

    @Override
    public float getValue(String id) {
        return getStat(id).getModifiedValue();
    }
}
