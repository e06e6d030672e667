// Stand-in engine: every market of the sector.
package standin;

import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.econ.EconomyAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;

import java.util.ArrayList;
import java.util.List;

public class EconomyImpl implements EconomyAPI {
    private final List<MarketAPI> markets = new ArrayList<>();

    @Override
    public MarketAPI getMarket(String id) {
        for (MarketAPI market : markets) {
            if (market.getId().equals(id)) return market;
        }
        return null;
    }

    @Override
    public List<MarketAPI> getMarketsCopy() {
        return new ArrayList<>(markets);
    }

    /** The markets whose primary entity lies in the location. */
    @Override
    public List<MarketAPI> getMarkets(LocationAPI location) {
        List<MarketAPI> out = new ArrayList<>();
        for (MarketAPI market : markets) {
            if (market.getPrimaryEntity() != null && market.getPrimaryEntity().getContainingLocation() == location) {
                out.add(market);
            }
        }
        return out;
    }

    /** One frame of time for every market. */
    public void advance(float amount) {
        for (MarketAPI market : getMarketsCopy()) ((MarketImpl) market).advance(amount);
    }

    /**
     * withJunkAndChatter is ignored here, while the game also adds junk and chatter entities
     * around the market when it is true.
     */
    @Override
    public void addMarket(MarketAPI market, boolean withJunkAndChatter) {
        if (!markets.contains(market)) markets.add(market);
    }
}
