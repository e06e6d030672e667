// Stand-in for the engine API: the player's intel.
package com.fs.starfarer.api.campaign.comm;

import java.util.List;

public interface IntelManagerAPI {
    void addIntel(IntelInfoPlugin intel);

    void addIntel(IntelInfoPlugin intel, boolean forceNoMessage);

    void removeIntel(IntelInfoPlugin intel);

    List<IntelInfoPlugin> getIntel();

    List<IntelInfoPlugin> getIntel(Class<?> type);

    boolean hasIntel(IntelInfoPlugin intel);

    boolean hasIntelQueued(IntelInfoPlugin intel);
}
