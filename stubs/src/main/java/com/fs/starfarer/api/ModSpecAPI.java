// Stand-in for one installed mod's mod_info.json.
package com.fs.starfarer.api;

public interface ModSpecAPI {
    String getId();

    String getVersion();
}
