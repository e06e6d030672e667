/*
 * Marks hyperspace terrain cells that hold a negative value with sensor-return pings, as a dev
 * visual aid. It reads the tile grid from the terrain plugin, which must be a
 * WHHyperspaceTerrainPlugin, and adds one ping at the centre of each such cell.
 */
package org.mirinor.dev;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignTerrainAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;

import org.mirinor.campaign.terrain.WHHyperspaceTerrainPlugin;

public class WHDevAbyssOverlay {

    public static void showAbyssOverlay() {
        CampaignTerrainAPI terrain = Misc.getHyperspaceTerrain();
        if (!(terrain.getPlugin() instanceof WHHyperspaceTerrainPlugin)) {
            WHDevLogger.warn(WHDevAbyssOverlay.class, "HyperspaceTerrainPlugin not found!");
            return;
        }

        WHHyperspaceTerrainPlugin plugin = (WHHyperspaceTerrainPlugin) terrain.getPlugin();
        int[][] tiles = plugin.getTiles();
        SectorEntityToken token = plugin.getEntity();

        float tileSize = plugin.getTileSize();
        // The grid is centred on the terrain entity, so its corner sits half the grid width and
        // height away. For example, 4 columns of size 200 around x=0 give startX=-400 and put
        // column 0's ping at x=-300. Reading tiles[0] requires at least one column.
        float startX = token.getLocation().x - (tiles.length * tileSize) / 2f;
        float startY = token.getLocation().y - (tiles[0].length * tileSize) / 2f;

        Color abyssColor = new Color(100, 100, 255, 150); // Light blue

        for (int x = 0; x < tiles.length; x++) {
            for (int y = 0; y < tiles[0].length; y++) {
                if (tiles[x][y] < 0) {
                    float wx = startX + x * tileSize + tileSize / 2f;
                    float wy = startY + y * tileSize + tileSize / 2f;

                    SectorEntityToken ping = Global.getSector().getHyperspace().createToken(wx, wy);
                    Global.getSector().addPing(ping, "sensor_return", abyssColor);
                }
            }
        }
        WHDevLogger.info(WHDevAbyssOverlay.class, "Abyss overlay pings added.");
    }
}
