/*
 * Checks MiriNorAPI system placement on a new game whose LunaLib values scale the sector layout to
 * 150% and the core worlds to 50%. newGame saves those values before starting, so application load
 * reads them, and then creates the game. The tests cover four cases: a system registered by
 * another mod lands at fixed coordinates and counts as core; registrations after the layout move
 * systems to exact coordinates without scaling; a constellation moves as one; and core status can
 * be revoked.
 */
package org.mirinor.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.impl.campaign.procgen.Constellation;

import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.util.vector.Vector2f;
import org.mirinor.TestGame;

import standin.Launcher;

class MiriNorAPITest {

    @TempDir
    Path common;

    /**
     * Saves the scale values before TestGame.start; saving them after start would leave the layout
     * unscaled.
     */
    private Launcher newGame(String... options) throws Exception {
        TestGame.saveLuna(common, new JSONObject().put("wh_scaleMultiplier", "150%")
                .put("wh_coreWorldScaleMultiplier", "50%"));
        Launcher launcher = TestGame.start(common, options);
        TestGame.run(launcher, "newgame");
        return launcher;
    }

    @Test
    void anotherModsSystemIsPlacedAndScaledAsACoreWorld() throws Exception {
        newGame("--mods", "api_example");
        StarSystemAPI reach = Global.getSector().getStarSystem("Example Reach");
        // Position after layout scaling is applied to api_example's registration, within a 0.5
        // tolerance.
        assertEquals(6000f, reach.getLocation().x, 0.5f);
        assertEquals(3000f, reach.getLocation().y, 0.5f);
        // A system placed as a core world through another mod is also reported as core.
        assertTrue(MiriNorAPI.isCoreSystem(reach));
    }

    @Test
    void registrationAfterTheLayoutIsNotScaled() throws Exception {
        newGame();
        // The layout is already done, so the coordinates given are used exactly, with neither
        // multiplier applied.
        MiriNorAPI.registerSystem("askonia", 10000f, 10000f);
        StarSystemAPI askonia = Global.getSector().getStarSystem("askonia");
        assertEquals(10000f, askonia.getLocation().x, 0.5f);
        assertEquals(10000f, askonia.getLocation().y, 0.5f);

        // A constellation moves as one: its other systems keep their offsets from the reference.
        Constellation group = Global.getSector().getStarSystems().stream().map(StarSystemAPI::getConstellation)
                .filter(c -> c != null && c.getSystems().size() > 1).findFirst().orElseThrow();
        // The constellation is registered under the id of its first system, which makes that
        // system the reference the others follow.
        StarSystemAPI reference = group.getSystems().get(0);
        StarSystemAPI other = group.getSystems().get(1);
        Vector2f offset = Vector2f.sub(other.getLocation(), reference.getLocation(), null);
        MiriNorAPI.registerConstellation(reference.getId(), 20000f, 20000f);
        // The other member lands at the new reference position plus its earlier offset, e.g. an
        // offset of (-500, 300) puts it at (19500, 20300).
        assertEquals(20000f + offset.x, other.getLocation().x, 0.5f);
        assertEquals(20000f + offset.y, other.getLocation().y, 0.5f);
    }

    @Test
    void unregisteredCoreSystemIsNoLongerCore() throws Exception {
        newGame("--mods", "uaf");
        // aoi comes from the uaf mod and is made core only through this call.
        MiriNorAPI.registerCoreSystem("aoi");
        StarSystemAPI aoi = Global.getSector().getStarSystem("aoi");
        assertTrue(MiriNorAPI.isCoreSystem(aoi));
        MiriNorAPI.unregisterCoreSystem("aoi");
        // Unregistering removes core status from the same system object at once.
        assertFalse(MiriNorAPI.isCoreSystem(aoi));
    }
}
