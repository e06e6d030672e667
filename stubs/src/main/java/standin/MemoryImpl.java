// Stand-in engine: memory of a sector, entity, market or person; a value set with days expires after them.
package standin;

import com.fs.starfarer.api.campaign.rules.MemoryAPI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MemoryImpl implements MemoryAPI {
    private final Map<String, Object> values = new HashMap<>();
    private final Map<String, Float> daysLeft = new HashMap<>();

    @Override
    public boolean getBoolean(String key) {
        Object value = get(key);
        return value instanceof Boolean b ? b : value instanceof String s && Boolean.parseBoolean(s);
    }

    @Override
    public Object get(String key) {
        return values.get(key);
    }

    @Override
    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    @Override
    public float getFloat(String key) {
        Object value = get(key);
        return value instanceof Number n ? n.floatValue() : value instanceof String s ? Float.parseFloat(s) : 0f;
    }

    @Override
    public long getLong(String key) {
        Object value = get(key);
        return value instanceof Number n ? n.longValue() : value instanceof String s ? Long.parseLong(s) : 0L;
    }

    @Override
    public Collection<String> getKeys() {
        return new ArrayList<>(values.keySet());
    }

    /** The reasons that hold a flag set with Misc.setFlagWithReason. */
    @Override
    @SuppressWarnings("unchecked")
    public Set<String> getRequired(String key) {
        return values.get(key + "_reasons") instanceof Set<?> set ? new HashSet<>((Set<String>) set) : new HashSet<>();
    }

    @Override
    public boolean contains(String key) {
        return values.containsKey(key);
    }

    @Override
    public void set(String key, Object value) {
        values.put(key, value);
        daysLeft.remove(key);
    }

    @Override
    public void set(String key, Object value, float expireDays) {
        values.put(key, value);
        daysLeft.put(key, expireDays);
    }

    @Override
    public void unset(String key) {
        values.remove(key);
        daysLeft.remove(key);
    }

    /** Counts down the values that expire and drops those whose days are up. */
    @Override
    public void advance(float days) {
        daysLeft.replaceAll((key, left) -> left - days);
        daysLeft.entrySet().removeIf(entry -> {
            if (entry.getValue() > 0f) return false;
            values.remove(entry.getKey());
            return true;
        });
    }
}
