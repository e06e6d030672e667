/*
 * Runs a special-item shop that stays outside the economy, charges a 20% tariff, restocks a fixed
 * set of items and takes player sales of only those same items. updateCargoPrePlayerInteraction
 * wipes and refills the cargo through addSpecial, which checks each id against
 * ALLOWED_SPECIAL_ITEM_IDS and the game's special item specs and skips any id that fails. The two
 * isIllegalOnSubmarket overloads apply the same allowlist to player sales and block commodities
 * outright.
 */
package org.mirinor.campaign.submarkets;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.CargoStackAPI;
import com.fs.starfarer.api.campaign.SpecialItemData;
import com.fs.starfarer.api.campaign.SubmarketPlugin;
import com.fs.starfarer.api.impl.campaign.submarkets.BaseSubmarketPlugin;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class WHTTFieldTestStationSpecialsSubmarketPlugin extends BaseSubmarketPlugin {
    // Special items this submarket may stock and accept from the player.
    private static final Set<String> ALLOWED_SPECIAL_ITEM_IDS = new HashSet<>(Arrays.asList(
            "wh_strange_decoder",
            "wh_strange_decoder_calibrated",
            "wh_strange_decoder_hyper",
            "wh_strange_decoder_pulse",
            "wh_strange_decoder_void",
            "wh_strange_quantum_cube_trade",
            "wh_void_quantum_cube_trade",
            "wh_hyper_quantum_cube_trade",
            "wh_pulse_quantum_cube_trade"
    ));

    @Override
    public String getName() {
        return "Special Projects";
    }

    @Override
    public boolean isParticipatesInEconomy() {
        return false;
    }

    @Override
    public PlayerEconomyImpactMode getPlayerEconomyImpactMode() {
        return PlayerEconomyImpactMode.NONE;
    }

    @Override
    public float getTariff() {
        return 0.20f;
    }

    @Override
    public void updateCargoPrePlayerInteraction() {
        // Restock at most once every 7 days, unless no cargo exists yet.
        if (sinceLastCargoUpdate < 7f && getCargoNullOk() != null) {
            return;
        }
        // Resetting before filling starts the next 7-day window from this visit.
        sinceLastCargoUpdate = 0f;

        // Clearing also drops anything the player sold here since the last refresh, so a refresh
        // leaves 12 items when every id resolves.
        CargoAPI cargo = getCargo();
        // Regenerate the whole stock on each refresh.
        cargo.clear();

        addSpecial(cargo, "wh_strange_decoder", 1);
        addSpecial(cargo, "wh_strange_decoder_calibrated", 1);
        // Decoder variants: 2 copies each.
        addSpecial(cargo, "wh_strange_decoder_hyper", 2);
        addSpecial(cargo, "wh_strange_decoder_pulse", 2);
        addSpecial(cargo, "wh_strange_decoder_void", 2);
        // Trade cubes: 1 copy each.
        addSpecial(cargo, "wh_strange_quantum_cube_trade", 1);
        addSpecial(cargo, "wh_void_quantum_cube_trade", 1);
        addSpecial(cargo, "wh_hyper_quantum_cube_trade", 1);
        addSpecial(cargo, "wh_pulse_quantum_cube_trade", 1);
    }

    /**
     * Null cargo, null id or a quantity of zero or less adds nothing.
     */
    private void addSpecial(CargoAPI cargo, String specialItemId, int qty) {
        if (cargo == null || specialItemId == null || qty <= 0) return;
        // Stock is allowlist-only.
        if (!ALLOWED_SPECIAL_ITEM_IDS.contains(specialItemId)) return;
        // An id whose spec lookup returns null is skipped rather than added to the cargo.
        if (Global.getSettings().getSpecialItemSpec(specialItemId) == null) return;

        cargo.addItems(CargoAPI.CargoItemType.SPECIAL, new SpecialItemData(specialItemId, null), qty);
    }

    /**
     * Returning true for every id and action blocks both buying and selling of commodities.
     */
    @Override
    public boolean isIllegalOnSubmarket(String commodityId, TransferAction action) {
        // No commodities are traded here.
        return true;
    }

    @Override
    public boolean isIllegalOnSubmarket(CargoStackAPI stack, TransferAction action) {
        // Only player sales are filtered, so buying the stocked items is always allowed.
        if (action != TransferAction.PLAYER_SELL) return false;
        if (stack == null || stack.isNull()) return true;

        // The player may only sell allowlisted special items here.
        if (!stack.isSpecialStack()) return true;
        SpecialItemData data = stack.getSpecialDataIfSpecial();
        if (data == null) return true;
        // For example, selling a wh_void_quantum_cube_trade stack is legal, while any other
        // special item id is refused.
        return !ALLOWED_SPECIAL_ITEM_IDS.contains(data.getId());
    }

    /**
     * The same text is shown for every refused stack and action.
     */
    @Override
    public String getIllegalTransferText(CargoStackAPI stack, TransferAction action) {
        return "This exchange only accepts Tri-Tachyon special projects hardware.";
    }
}
