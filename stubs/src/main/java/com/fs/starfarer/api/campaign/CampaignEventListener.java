// Stand-in for the engine API: the type of campaign event listeners.
package com.fs.starfarer.api.campaign;

public interface CampaignEventListener {
}
