// Stand-in for the engine API: timed modifiers on one fleet member.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.fleet.FleetMemberAPI;

public interface BuffManagerAPI {
    interface Buff {
        void apply(FleetMemberAPI member);

        String getId();

        boolean isExpired();

        void advance(float days);
    }

    void addBuffOnlyUpdateStat(Buff buff);

    Buff getBuff(String id);

    void removeBuff(String id);

    void advance(float days);
}
