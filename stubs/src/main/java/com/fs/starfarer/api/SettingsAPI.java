// Stand-in for the engine's settings and mod-data access.
package com.fs.starfarer.api;

import com.fs.starfarer.api.campaign.BaseCustomUIPanelPlugin;
import com.fs.starfarer.api.campaign.CustomEntitySpecAPI;
import com.fs.starfarer.api.campaign.SpecialItemSpecAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.api.loading.Description;
import com.fs.starfarer.api.ui.CustomPanelAPI;
import com.fs.starfarer.api.ui.LabelAPI;

import java.awt.Color;
import java.io.IOException;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public interface SettingsAPI {
    ModManagerAPI getModManager();

    boolean isDevMode();

    JSONArray getMergedSpreadsheetDataForMod(String idColumn, String path, String masterMod)
            throws IOException, JSONException;

    float getFloat(String key);

    int getInt(String key);

    void setFloat(String key, Float value);

    JSONObject loadJSON(String path, String modId) throws IOException, JSONException;

    void loadTexture(String path) throws IOException;

    SpriteAPI getSprite(String path);

    SpriteAPI getSprite(String category, String key);

    String getSpriteName(String category, String key);

    Color getColor(String id);

    CustomEntitySpecAPI getCustomEntitySpec(String type);

    Description getDescription(String id, Description.Type type);

    ShipVariantAPI getVariant(String variantId);

    LabelAPI createLabel(String text, String font);

    CustomPanelAPI createCustom(float width, float height, BaseCustomUIPanelPlugin plugin);

    /** Every loaded spec of the type, such as the rows of the procgen tables. */
    <T> Collection<T> getAllSpecs(Class<T> type);

    /** The spec of the type with the id; null if there is none and nullOnNotFound, else an exception. */
    Object getSpec(Class<?> type, String id, boolean nullOnNotFound);

    /** The row of special_items.csv, or null. */
    SpecialItemSpecAPI getSpecialItemSpec(String itemId);
}
