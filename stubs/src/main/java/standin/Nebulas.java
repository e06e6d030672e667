// Stand-in engine: builds a nebula terrain from an image of a mod folder: each lit pixel is a cloud tile.
package standin;

import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.impl.campaign.terrain.BaseTiledTerrain;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

public final class Nebulas {
    private Nebulas() {
    }

    public static SectorEntityToken fromImage(String image, float centerX, float centerY, LocationAPI location,
                                              String category, String key, int tilesWide, int tilesHigh,
                                              String terrainType)
            throws IOException {
        BufferedImage picture = null;
        for (SettingsImpl.Mod mod : SettingsImpl.get().getEnabledMods()) {
            Path file = mod.folder() == null ? null : mod.folder().resolve(image);
            if (file != null && Files.isRegularFile(file)) picture = ImageIO.read(file.toFile());
        }
        if (picture == null) throw new IOException("Image " + image + " not found in any enabled mod");
        int w = picture.getWidth();
        int h = picture.getHeight();
        StringBuilder tiles = new StringBuilder();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                tiles.append((picture.getRGB(x, y) & 0xFFFFFF) != 0 ? 'x' : ' ');
            }
        }
        SectorEntityToken nebula = location.addTerrain(terrainType,
                new BaseTiledTerrain.TileParams(tiles.toString(), w, h, category, key, tilesWide, tilesHigh, null));
        nebula.setLocation(centerX, centerY);
        return nebula;
    }
}
