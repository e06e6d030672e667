// Stand-in for the engine API: a special item worth its base price everywhere; drawn by the engine.
package com.fs.starfarer.api.campaign.impl.items;

import com.fs.starfarer.api.campaign.CargoStackAPI;
import com.fs.starfarer.api.campaign.SpecialItemPlugin;
import com.fs.starfarer.api.campaign.SpecialItemSpecAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.econ.SubmarketAPI;

public class BaseSpecialItemPlugin implements SpecialItemPlugin {
    protected CargoStackAPI stack;
    protected SpecialItemSpecAPI spec;

    @Override
    public void init(CargoStackAPI stack) {
        this.stack = stack;
        spec = stack.getSpecialItemSpecIfSpecial();
    }

    @Override
    public int getPrice(MarketAPI market, SubmarketAPI submarket) {
        return (int) spec.getBasePrice();
    }

    @Override
    public boolean hasRightClickAction() {
        return false;
    }

    @Override
    public void performRightClickAction() {
    }

    @Override
    public boolean shouldRemoveOnRightClickAction() {
        return false;
    }

    /** The stand-in has no renderer. */
    @Override
    public void render(float x, float y, float w, float h, float alphaMult, float glowMult,
                       SpecialItemRendererAPI renderer) {
    }
}
