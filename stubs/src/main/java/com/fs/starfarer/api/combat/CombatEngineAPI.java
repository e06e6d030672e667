// Stand-in for the engine API: a running battle.
package com.fs.starfarer.api.combat;

import java.awt.Color;
import java.util.List;
import java.util.Map;

import org.lwjgl.util.vector.Vector2f;

public interface CombatEngineAPI {
    List<ShipAPI> getShips();

    ShipAPI getPlayerShip();

    boolean isPaused();

    boolean isEntityInPlay(CombatEntityAPI entity);

    FogOfWarAPI getFogOfWar(int owner);

    void addLayeredRenderingPlugin(CombatLayeredRenderingPlugin plugin);

    Map<String, Object> getCustomData();

    float getTotalElapsedTime(boolean includePaused);

    void addHitParticle(Vector2f loc, Vector2f vel, float size, float brightness, float duration, Color color);

    void addSmoothParticle(Vector2f loc, Vector2f vel, float size, float brightness, float duration, Color color);

    void addNebulaParticle(Vector2f loc, Vector2f vel, float size, float endSizeMult, float rampUpFraction,
                           float fullBrightnessFraction, float totalDuration, Color color);

    void applyDamage(Object param, CombatEntityAPI target, Vector2f point, float damageAmount, DamageType damageType,
                     float empAmount, boolean bypassShields, boolean dealsSoftFlux, Object source, boolean playSound);

    void spawnEmpArc(ShipAPI damageSource, Vector2f point, CombatEntityAPI pointAnchor, CombatEntityAPI empTarget,
                     DamageType damageType, float damageAmount, float empDamageAmount, float maxRange,
                     String impactSoundId, float thickness, Color fringe, Color core);
}
