/*
 * Sets the item's price by where it is sold. A black-market submarket in a Tritachyon-owned market
 * pays the full base price, other markets pay zero, and a call with no market or submarket also
 * gets the base price. The item is removed after its right-click action.
 */
package org.mirinor.campaign.items;

import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.econ.SubmarketAPI;
import com.fs.starfarer.api.campaign.impl.items.BaseSpecialItemPlugin;

public class WHCubeBlackMarketPlugin extends BaseSpecialItemPlugin {
    @Override
    public int getPrice(MarketAPI market, SubmarketAPI submarket) {
        if (market == null || submarket == null) {
            return (int) spec.getBasePrice();
        }
        String factionId = market.getFactionId();
        boolean tri = "tritachyon".equals(factionId);
        boolean bm = "black_market".equals(submarket.getSpecId());
        // The cast truncates the float base price, so 5000.9 becomes 5000.
        return (tri && bm) ? (int) spec.getBasePrice() : 0;
    }

    @Override
    public boolean shouldRemoveOnRightClickAction() {
        return true;
    }
}
