// Stand-in engine: a band drawn around a focus; it sits on the focus and only keeps its size.
package standin;

import com.fs.starfarer.api.campaign.RingBandAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;

public class RingBandImpl extends EntityImpl implements RingBandAPI {
    private final SectorEntityToken focus;
    private final float bandWidthInEngine;
    private final float middleRadius;

    public RingBandImpl(String id, SectorEntityToken focus, float bandWidthInEngine, float middleRadius) {
        super(id, "Ring Band");
        this.focus = focus;
        this.bandWidthInEngine = bandWidthInEngine;
        this.middleRadius = middleRadius;
        radius = middleRadius + bandWidthInEngine / 2f;
    }

    @Override
    public float getBandWidthInEngine() {
        return bandWidthInEngine;
    }

    @Override
    public float getMiddleRadius() {
        return middleRadius;
    }

    @Override
    public SectorEntityToken getFocus() {
        return focus;
    }
}
