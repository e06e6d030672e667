// Stand-in for the engine API: one entry of the intel screen.
package com.fs.starfarer.api.campaign.comm;

import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.ui.SectorMapAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;

import java.util.Set;

public interface IntelInfoPlugin {
    enum ListInfoMode {
        INTEL, MAP_TOOLTIP, IN_DESC, MESSAGES
    }

    String getName();

    String getIcon();

    Set<String> getIntelTags(SectorMapAPI map);

    SectorEntityToken getMapLocation(SectorMapAPI map);

    void createIntelInfo(TooltipMakerAPI info, ListInfoMode mode);

    boolean hasSmallDescription();

    void createSmallDescription(TooltipMakerAPI info, float width, float height);

    String getSmallDescriptionTitle();

    boolean isImportant();

    void setImportant(Boolean important);

    boolean isEnding();

    boolean isEnded();

    boolean shouldRemoveIntel();

    String getCommMessageSound();

    void reportMadeVisibleToPlayer();

    void reportRemovedIntel();
}
