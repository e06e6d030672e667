// Stand-in for the engine API: something drawn in battle layers (never drawn here).
package com.fs.starfarer.api.combat;

import java.util.EnumSet;

public interface CombatLayeredRenderingPlugin {
    void init(CombatEntityAPI entity);

    void cleanup();

    boolean isExpired();

    void advance(float amount);

    EnumSet<CombatEngineLayers> getActiveLayers();

    float getRenderRadius();

    void render(CombatEngineLayers layer, ViewportAPI viewport);
}
