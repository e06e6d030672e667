// Stand-in for the engine API: a terrain made of square tiles centred on its entity; a tile below 0 is empty.
package com.fs.starfarer.api.impl.campaign.terrain;

import com.fs.starfarer.api.campaign.SectorEntityToken;

import org.lwjgl.util.vector.Vector2f;

public class BaseTiledTerrain extends BaseTerrain {

    /** The tiles as a string, row after row from the top, a space for an empty tile. */
    public static class TileParams {
        public String tiles;
        public int w;
        public int h;
        public String cat;
        public String key;
        public int tW;
        public int tH;
        public String name;

        public TileParams(String tiles, int w, int h, String cat, String key, int tW, int tH, String name) {
            this.tiles = tiles;
            this.w = w;
            this.h = h;
            this.cat = cat;
            this.key = key;
            this.tW = tW;
            this.tH = tH;
            this.name = name;
        }
    }

    protected TileParams params;
    protected transient int[][] tiles;
    /** The tiles as saved with the game; readResolve rebuilds tiles from it. */
    protected String savedTiles;

    @Override
    public void init(String terrainId, SectorEntityToken entity, Object param) {
        super.init(terrainId, entity, param);
        params = (TileParams) param;
        name = params.name;
        int[][] parsed = new int[params.w][params.h];
        for (int y = 0; y < params.h; y++) {
            for (int x = 0; x < params.w; x++) {
                int index = (params.h - 1 - y) * params.w + x;
                parsed[x][y] = index < params.tiles.length() && params.tiles.charAt(index) != ' ' ? 0 : -1;
            }
        }
        savedTiles = encodeTiles(parsed);
        readResolve();
    }

    protected Object readResolve() {
        tiles = decodeTiles(savedTiles, params.w, params.h);
        return this;
    }

    /** One character a tile, column after column: a space for an empty tile, else the value in base 36. */
    public static String encodeTiles(int[][] tiles) {
        StringBuilder out = new StringBuilder();
        for (int[] column : tiles) {
            for (int value : column) {
                out.append(value < 0 ? ' ' : Character.forDigit(value, 36));
            }
        }
        return out.toString();
    }

    public static int[][] decodeTiles(String encoded, int w, int h) {
        int[][] out = new int[w][h];
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                char c = encoded.charAt(x * h + y);
                out[x][y] = c == ' ' ? -1 : Character.digit(c, 36);
            }
        }
        return out;
    }

    public int[][] getTiles() {
        return tiles;
    }

    public TileParams getParams() {
        return params;
    }

    public float getTileSize() {
        return 400f;
    }

    public float getTileRenderSize() {
        return getTileSize() * 1.5f;
    }

    /** The stand-in draws nothing, so it keeps no samples to clear. */
    public void forceClearSampleCache() {
    }

    /** Tile indices {x, y} containing the point, or null outside the grid. */
    public int[] getTile(Vector2f point) {
        float size = getTileSize();
        Vector2f center = entity.getLocation();
        int x = (int) Math.floor((point.x - (center.x - tiles.length * size / 2f)) / size);
        int y = (int) Math.floor((point.y - (center.y - tiles[0].length * size / 2f)) / size);
        return x < 0 || y < 0 || x >= tiles.length || y >= tiles[0].length ? null : new int[]{x, y};
    }

    @Override
    public boolean containsPoint(Vector2f point, float radius) {
        int[] tile = getTile(point);
        return tile != null && tiles[tile[0]][tile[1]] >= 0;
    }
}
