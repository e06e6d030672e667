// Stand-in for the engine API: a submarket that holds its own cargo, trades everything at its
// market's tariff and counts the days since its stock was last made.
package com.fs.starfarer.api.impl.campaign.submarkets;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.CargoStackAPI;
import com.fs.starfarer.api.campaign.SubmarketPlugin;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.econ.SubmarketAPI;

import standin.CargoImpl;

public class BaseSubmarketPlugin implements SubmarketPlugin {
    protected SubmarketAPI submarket;
    protected MarketAPI market;
    protected CargoAPI cargo;
    protected float sinceLastCargoUpdate;

    @Override
    public void init(SubmarketAPI submarket) {
        this.submarket = submarket;
        market = submarket.getMarket();
    }

    @Override
    public String getName() {
        return submarket.getName();
    }

    @Override
    public CargoAPI getCargo() {
        if (cargo == null) cargo = new CargoImpl(null);
        return cargo;
    }

    public CargoAPI getCargoNullOk() {
        return cargo;
    }

    @Override
    public boolean isParticipatesInEconomy() {
        return true;
    }

    @Override
    public PlayerEconomyImpactMode getPlayerEconomyImpactMode() {
        return PlayerEconomyImpactMode.BOTH;
    }

    @Override
    public float getTariff() {
        return market.getTariff().getModifiedValue();
    }

    @Override
    public void updateCargoPrePlayerInteraction() {
    }

    /**
     * Always false in this stub, so nothing is illegal here; the game's base submarket instead
     * asks its market whether the commodity is illegal.
     */
    @Override
    public boolean isIllegalOnSubmarket(String commodityId, TransferAction action) {
        return false;
    }

    @Override
    public boolean isIllegalOnSubmarket(CargoStackAPI stack, TransferAction action) {
        return false;
    }

    @Override
    public String getIllegalTransferText(CargoStackAPI stack, TransferAction action) {
        return "Can not be traded here.";
    }

    @Override
    public void advance(float amount) {
        sinceLastCargoUpdate += Global.getSector().getClock().convertToDays(amount);
    }
}
