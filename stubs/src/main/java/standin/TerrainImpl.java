// Stand-in engine: the entity holding a terrain plugin; tagged "terrain".
package standin;

import com.fs.starfarer.api.campaign.CampaignTerrainAPI;
import com.fs.starfarer.api.campaign.CampaignTerrainPlugin;

public class TerrainImpl extends EntityImpl implements CampaignTerrainAPI {
    private final String type;
    private CampaignTerrainPlugin plugin;

    public TerrainImpl(String id, String type) {
        super(id, type);
        this.type = type;
        tags.add("terrain");
    }

    @Override
    public CampaignTerrainPlugin getPlugin() {
        return plugin;
    }

    public void setPlugin(CampaignTerrainPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public void advance(float amount) {
        super.advance(amount);
        if (plugin != null) plugin.advance(amount);
    }

    @Override
    public String getName() {
        return plugin == null ? name : plugin.getTerrainName();
    }
}
