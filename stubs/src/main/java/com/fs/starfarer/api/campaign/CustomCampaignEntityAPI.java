// Stand-in for the engine API: an entity whose behaviour comes from a custom entity plugin.
package com.fs.starfarer.api.campaign;

public interface CustomCampaignEntityAPI extends SectorEntityToken {
}
