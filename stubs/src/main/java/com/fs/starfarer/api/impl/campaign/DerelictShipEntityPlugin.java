// Stand-in for the engine API: the plugin of a derelict ship entity; it keeps which derelict it is.
package com.fs.starfarer.api.impl.campaign;

import com.fs.starfarer.api.campaign.SectorEntityToken;

import java.util.Random;

public class DerelictShipEntityPlugin extends BaseCustomEntityPlugin {
    public enum DerelictType {
        MEDIUM
    }

    /** The derelict's faction and size; the seed decides the rest when it is salvaged. */
    public static class DerelictShipData {
        public String factionId;
        public DerelictType type;
        public long seed;

        public DerelictShipData(String factionId, DerelictType type, long seed) {
            this.factionId = factionId;
            this.type = type;
            this.seed = seed;
        }
    }

    protected DerelictShipData data;

    public static DerelictShipData createRandom(String factionId, DerelictType type, Random random) {
        return new DerelictShipData(factionId, type, random.nextLong());
    }

    @Override
    public void init(SectorEntityToken entity, Object params) {
        super.init(entity, params);
        data = (DerelictShipData) params;
    }
}
