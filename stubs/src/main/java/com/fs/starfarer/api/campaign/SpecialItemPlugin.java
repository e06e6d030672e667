// Stand-in for the engine API: the behaviour of a special item, from its row of special_items.csv.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.econ.SubmarketAPI;

public interface SpecialItemPlugin {
    /** What draws an item's background; the stand-in draws nothing. */
    interface SpecialItemRendererAPI {
    }

    void init(CargoStackAPI stack);

    /** The item's worth in that submarket of that market, before the tariff. */
    int getPrice(MarketAPI market, SubmarketAPI submarket);

    /** Whether the cargo screen offers the item's right-click action now. */
    boolean hasRightClickAction();

    void performRightClickAction();

    boolean shouldRemoveOnRightClickAction();

    void render(float x, float y, float w, float h, float alphaMult, float glowMult, SpecialItemRendererAPI renderer);
}
