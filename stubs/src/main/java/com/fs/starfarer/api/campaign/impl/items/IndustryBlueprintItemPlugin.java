// Stand-in for the engine API: the blueprint of an industry; drawn by the engine.
package com.fs.starfarer.api.campaign.impl.items;

public class IndustryBlueprintItemPlugin extends BaseSpecialItemPlugin {
}
