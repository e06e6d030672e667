// Stand-in for the particle engine mod: makes emitters.
package particleengine;

import org.lwjgl.util.vector.Vector2f;

public class Particles {
    public static Emitter initialize(Vector2f location) {
        Emitter emitter = new Emitter();
        emitter.setLocation(location);
        return emitter;
    }
}
