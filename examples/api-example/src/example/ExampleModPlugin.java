package example;

import com.fs.starfarer.api.BaseModPlugin;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.StarSystemAPI;

import org.mirinor.api.MiriNorAPI;

/**
 * A plug-in of another mod: it adds a star system of its own at a new game and hands it to the
 * fixed layout, which places it and scales it with the core worlds.
 */
public class ExampleModPlugin extends BaseModPlugin {

    @Override
    public void onNewGame() {
        StarSystemAPI system = Global.getSector().createStarSystem("Example Reach");
        system.initStar("example_reach_star", "star_yellow", 400f, 200f);
        // Registration must happen before the layout runs in onNewGameAfterProcGen.
        MiriNorAPI.registerSystem(system.getId(), 12000f, 6000f);
        MiriNorAPI.registerCoreSystem(system.getId());
    }
}
