// Stand-in for the particle engine mod: whether it is on; the stand-in draws nothing, so it is off.
package particleengine;

public class ParticleEngineModPlugin {
    public static boolean enabled = false;
}
