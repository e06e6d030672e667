// Stand-in for the particle engine mod: whether it is on; the launcher turns it on when mod particleengine is enabled.
package particleengine;

public class ParticleEngineModPlugin {
    public static boolean enabled = false;
}
