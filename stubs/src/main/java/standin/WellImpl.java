// Stand-in engine: a nascent gravity well in hyperspace pointing at a planet of a system.
package standin;

import com.fs.starfarer.api.campaign.NascentGravityWellAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;

public class WellImpl extends EntityImpl implements NascentGravityWellAPI {
    private final SectorEntityToken target;

    public WellImpl(String id, SectorEntityToken target) {
        super(id, "Nascent Gravity Well");
        this.target = target;
        radius = 50f;
    }

    @Override
    public SectorEntityToken getTarget() {
        return target;
    }
}
