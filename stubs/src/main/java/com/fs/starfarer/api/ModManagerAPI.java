// Stand-in for the engine's list of installed and enabled mods.
package com.fs.starfarer.api;

public interface ModManagerAPI {
    boolean isModEnabled(String id);

    ModSpecAPI getModSpec(String id);
}
