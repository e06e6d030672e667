// Stand-in engine: memory of a sector, entity or person.
package standin;

import com.fs.starfarer.api.campaign.rules.MemoryAPI;

import java.util.HashMap;
import java.util.Map;

public class MemoryImpl implements MemoryAPI {
    private final Map<String, Object> values = new HashMap<>();

    @Override
    public boolean getBoolean(String key) {
        return Boolean.TRUE.equals(get(key));
    }

    @Override
    public Object get(String key) {
        return values.get(key);
    }

    @Override
    public void set(String key, Object value) {
        values.put(key, value);
    }
}
