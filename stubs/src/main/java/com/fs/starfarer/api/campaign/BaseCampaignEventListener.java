// Stand-in for the engine API: a campaign event listener; made with true, it registers itself with the sector.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.Global;

public class BaseCampaignEventListener implements CampaignEventListener {
    public BaseCampaignEventListener(boolean permaRegister) {
        if (permaRegister && Global.getSector() != null) {
            ((standin.SectorImpl) Global.getSector()).addCampaignEventListener(this);
        }
    }

    public void reportPlayerEnteredStarSystem(StarSystemAPI system) {
    }
}
