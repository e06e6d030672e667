// Stand-in for the engine API: what a submarket stocks, what it takes and at what tariff.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.campaign.econ.SubmarketAPI;

public interface SubmarketPlugin {
    enum TransferAction {
        PLAYER_BUY, PLAYER_SELL
    }

    /** Whether the player's trades change the market's supply. */
    enum PlayerEconomyImpactMode {
        NONE, BOTH
    }

    void init(SubmarketAPI submarket);

    String getName();

    CargoAPI getCargo();

    boolean isParticipatesInEconomy();

    PlayerEconomyImpactMode getPlayerEconomyImpactMode();

    float getTariff();

    /** Runs each time the player opens the submarket. */
    void updateCargoPrePlayerInteraction();

    boolean isIllegalOnSubmarket(String commodityId, TransferAction action);

    boolean isIllegalOnSubmarket(CargoStackAPI stack, TransferAction action);

    String getIllegalTransferText(CargoStackAPI stack, TransferAction action);

    void advance(float amount);
}
