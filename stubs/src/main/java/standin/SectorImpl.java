// Stand-in engine: the campaign sector and what it holds.
package standin;

import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;

import java.util.HashMap;
import java.util.Map;

public class SectorImpl implements SectorAPI {
    private final MemoryImpl memory = new MemoryImpl();
    private final Map<String, Object> persistentData = new HashMap<>();

    @Override
    public MemoryAPI getMemoryWithoutUpdate() {
        return memory;
    }

    @Override
    public Map<String, Object> getPersistentData() {
        return persistentData;
    }
}
