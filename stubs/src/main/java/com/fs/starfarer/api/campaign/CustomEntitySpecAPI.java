// Stand-in for the engine API: a custom entity type of custom_entities.json.
package com.fs.starfarer.api.campaign;

public interface CustomEntitySpecAPI {
    String getDefaultName();

    String getSpriteName();

    float getSpriteWidth();

    float getSpriteHeight();
}
