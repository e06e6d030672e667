package org.mirinor.ui.scripts;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.BaseCampaignEventListener;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;

import org.mirinor.dev.WHDevLogger;

/**
 * Ensures the player's current system is fully revealed once arrived,
 * and persists discovery flags.
 * <p>
 * Behavior:
 * - Marks the system discovered (memory + persistent).
 * - Marks its hyperspace anchor discovered + removes our hidden tag (persistent).
 * - Clears the discoverable flag and sensor profile on the anchor.
 * - Reveals the system on the map.
 */
public class WHDiscoveryEvents extends BaseCampaignEventListener {

    public WHDiscoveryEvents() {
        // Passing true has the base class register this listener with the sector on construction.
        super(true);
    }

    @Override
    public void reportPlayerEnteredStarSystem(StarSystemAPI system) {
        // Entering a system marks and reveals it without checking the discovery setting.
        if (system == null || Global.getSector() == null) return;

        // Persist discovery flags first.
        system.getMemoryWithoutUpdate().set(WHDiscoveryKeys.MEM_SYS_DISCOVERED, true);
        WHSystemDiscovery.markSystemDiscoveredPersistent(system.getId());

        SectorEntityToken anchor = null;
        try { anchor = system.getHyperspaceAnchor(); } catch (Throwable ignored) {}

        if (anchor != null) {
            WHSystemDiscovery.markAnchorDiscoveredPersistent(anchor.getId());
            try {
                // Clear hidden/undiscoverable states so anchor behaves like vanilla.
                anchor.setDiscoverable(null);
                anchor.setSensorProfile(null);
                anchor.addTag(WHDiscoveryKeys.TAG_WH_DISCOVERED);
                anchor.removeTag(WHDiscoveryKeys.TAG_WH_HIDDEN);
            } catch (Throwable ignored) {}
        }

        try {
            // Reveal runs right away here, even if a dialog is showing.
            WHSystemDiscovery.revealSystemOnMap(system);
        } catch (Throwable ignored) {}

        WHDevLogger.info(WHDiscoveryEvents.class,
                "Entered system '" + system.getId() + "': marked system & anchor discovered + revealed on map.");
    }
}
