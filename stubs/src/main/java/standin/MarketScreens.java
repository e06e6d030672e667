// Stand-in engine: the colony and trade screens as launcher commands: colonize, build, install and
// condition on a market the player owns; buy and sell in a submarket of the market whose dialog is open.
package standin;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.CargoStackAPI;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.SpecialItemData;
import com.fs.starfarer.api.campaign.SubmarketPlugin;
import com.fs.starfarer.api.campaign.SubmarketPlugin.TransferAction;
import com.fs.starfarer.api.campaign.econ.Industry;
import com.fs.starfarer.api.campaign.econ.InstallableIndustryItemPlugin;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.econ.MarketConditionAPI;
import com.fs.starfarer.api.campaign.econ.MarketConditionPlugin;
import com.fs.starfarer.api.campaign.econ.SubmarketAPI;
import com.fs.starfarer.api.impl.campaign.econ.impl.BaseIndustry;
import com.fs.starfarer.api.impl.campaign.ids.Factions;
import com.fs.starfarer.api.util.MutableValue;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public final class MarketScreens {
    private static final String COMMODITIES = "data/campaign/commodities.csv";

    private MarketScreens() {
    }

    /** The colony flow: the planet's market, or a new one, of size 3, becomes the player's. */
    public static void colonize(String planetId) {
        SectorEntityToken planet = Global.getSector().getEntityById(planetId);
        if (!(planet instanceof PlanetAPI) || ((PlanetAPI) planet).isStar()) {
            throw new IllegalArgumentException("No planet " + planetId);
        }
        MarketAPI market = planet.getMarket();
        if (market != null && !market.isPlanetConditionMarketOnly()) {
            throw new IllegalArgumentException(planet.getName() + " has a colony already");
        }
        if (market == null) {
            market = Global.getFactory().createMarket(planetId + "_market", planet.getName(), 3);
            market.setPrimaryEntity(planet);
            planet.setMarket(market);
        }
        market.setPlanetConditionMarketOnly(false);
        market.setSize(3);
        market.setFactionId(Factions.PLAYER);
        planet.setFaction(Factions.PLAYER);
        Global.getSector().getEconomy().addMarket(market, true);
        Out.print("Colony founded: " + market.getId());
        show((MarketImpl) market);
    }

    private static MarketImpl playerMarket(String marketId) {
        MarketAPI market = Global.getSector().getEconomy().getMarket(marketId);
        if (market == null || !Factions.PLAYER.equals(market.getFactionId())) {
            throw new IllegalArgumentException("No market of the player's " + marketId);
        }
        return (MarketImpl) market;
    }

    /** The build menu lists what may be built there, and what may not but shows why; building takes its days. */
    public static void build(String arg) {
        String[] parts = arg.split("\\s+");
        MarketImpl market = playerMarket(parts[0]);
        JSONObject spec = SettingsImpl.get().specRow("data/campaign/industries.csv", parts[1]);
        if (spec == null || market.hasIndustry(parts[1])) {
            throw new IllegalArgumentException("No industry " + parts[1] + " to build at " + market.getName());
        }
        BaseIndustry candidate = (BaseIndustry) SettingsImpl.newInstance(spec.getString("plugin"));
        candidate.init(parts[1], market);
        if (!candidate.isAvailableToBuild()) {
            Out.print(candidate.showWhenUnavailable() ? candidate.getCurrentName() + ": " + candidate.getUnavailableReason()
                    : "The build menu of " + market.getName() + " does not list " + parts[1]);
            return;
        }
        market.addIndustry(parts[1]);
        BaseIndustry industry = (BaseIndustry) market.getIndustry(parts[1]);
        industry.startBuilding();
        Out.print(String.format(Locale.ROOT, "Building %s: %.0f days", industry.getCurrentName(),
                industry.getBuildDaysLeft()));
        show(market);
    }

    /**
     * The item menu of an industry: slot n takes the item from the player's cargo, or "none" empties
     * it; an item taken out goes back to the cargo.
     */
    public static void install(String arg) {
        String[] parts = arg.split("\\s+");
        MarketImpl market = playerMarket(parts[0]);
        Industry industry = market.getIndustry(parts[1]);
        if (industry == null) throw new IllegalArgumentException("No industry " + parts[1] + " at " + market.getName());
        List<InstallableIndustryItemPlugin> slots = industry.getInstallableItems();
        int n = Launcher.wholeNumber(parts[2]);
        if (n < 1 || n > slots.size()) throw new IllegalArgumentException("No slot " + n + " of " + parts[1]);
        InstallableIndustryItemPlugin slot = slots.get(n - 1);
        Out.print(slot.getMenuItemTitle());
        if (!slot.isMenuItemEnabled()) return;
        CargoAPI cargo = Global.getSector().getPlayerFleet().getCargo();
        SpecialItemData chosen = null;
        if (!parts[3].equals("none")) {
            for (CargoStackAPI stack : cargo.getStacksCopy()) {
                if (stack.isSpecialStack() && stack.getSpecialDataIfSpecial().getId().equals(parts[3])
                        && slot.isInstallableItem(stack)) {
                    chosen = stack.getSpecialDataIfSpecial();
                }
            }
            if (chosen == null) {
                Out.print(slot.getNoItemsAvailableText());
                return;
            }
            Global.getSoundPlayer().playUISound(slot.getSelectedItemInDialogSoundId(chosen), 1f, 1f);
        } else {
            Out.print("> " + slot.getUninstallButtonText());
        }
        SpecialItemData old = slot.getCurrentlyInstalledItemData();
        if (old != null) cargo.addSpecial(old, 1f);
        if (chosen != null) cargo.removeItems(CargoAPI.CargoItemType.SPECIAL, chosen, 1f);
        slot.setCurrentlyInstalledItemData(chosen);
        SpecialItemData now = slot.getCurrentlyInstalledItemData();
        if (now == null) {
            Out.print(slot.getNoItemCurrentlyInstalledText());
        } else {
            Ui.Tooltip description = new Ui.Tooltip();
            slot.addItemDescription(description, now,
                    InstallableIndustryItemPlugin.InstallableItemDescriptionMode.INDUSTRY_MENU_TOOLTIP);
            Out.print("Installed " + Global.getSettings().getSpecialItemSpec(now.getId()).getName() + ": "
                    + String.join(" ", description.getParagraphs()));
        }
        show(market);
    }

    /** A condition the player's market gains, as a structure or item of the colony gives one. */
    public static void condition(String arg) {
        String[] parts = arg.split("\\s+");
        MarketImpl market = playerMarket(parts[0]);
        if (SettingsImpl.get().specRow("data/campaign/market_conditions.csv", parts[1]) == null) {
            throw new IllegalArgumentException("No market condition " + parts[1] + " in market_conditions.csv");
        }
        market.addCondition(parts[1]);
        show(market);
    }

    /** The colony screen: the market's stats, its conditions and its industries with their tooltips. */
    public static void show(MarketImpl market) {
        Out.print(String.format(Locale.ROOT, "%s: stability %.1f, accessibility %.0f%%, hazard %.0f%%, immigration %.2f",
                market, market.getStability().getModifiedValue(),
                100f * market.getAccessibilityMod().computeEffective(0f), 100f * market.getHazard().getModifiedValue(),
                market.getIncoming().getWeight().getModifiedValue()));
        market.getDynamic().getMods().forEach((id, bonus) -> {
            float value = bonus.computeEffective(0f);
            if (value != 0f) Out.print(String.format(Locale.ROOT, "  %s %+.2f", id, value));
        });
        for (MarketConditionAPI condition : market.getConditions()) {
            MarketConditionPlugin plugin = condition.getPlugin();
            if (plugin == null) {
                Out.print("  Condition: " + condition.getId());
                continue;
            }
            Ui.Tooltip tooltip = new Ui.Tooltip();
            if (plugin.hasCustomTooltip()) plugin.createTooltipAfterDescription(tooltip, false);
            Out.print("  Condition: " + plugin.getName() + " [" + plugin.getIconName() + "] "
                    + String.join(" ", tooltip.getParagraphs()));
        }
        for (Industry each : market.getIndustries()) {
            BaseIndustry industry = (BaseIndustry) each;
            Ui.Tooltip tooltip = new Ui.Tooltip();
            industry.createTooltip(Industry.IndustryTooltipMode.NORMAL, tooltip, false);
            Out.print("  Industry: " + String.join(" / ", tooltip.getParagraphs()) + " [" + industry.getCurrentImage()
                    + "]" + (industry.isFunctional() ? ""
                    : String.format(Locale.ROOT, " (building, %.0f days left)", industry.getBuildDaysLeft())));
        }
    }

    /** A submarket of the market whose dialog is open, as its trade screen opens: its stock is made first. */
    private static SubmarketAPI open(String submarketId) {
        InteractionDialogAPI dialog = Global.getSector().getCampaignUI().getCurrentInteractionDialog();
        MarketAPI market = dialog == null ? null : dialog.getInteractionTarget().getMarket();
        if (market == null) throw new IllegalStateException("No market's dialog is open");
        SubmarketAPI submarket = market.getSubmarket(submarketId);
        if (submarket == null) throw new IllegalArgumentException("No submarket " + submarketId + " at " + market.getName());
        submarket.getPlugin().updateCargoPrePlayerInteraction();
        return submarket;
    }

    /** With an item, buys one; without, lists the stock and its prices. */
    public static void buy(String arg) {
        String[] parts = arg.split("\\s+");
        SubmarketAPI submarket = open(parts[0]);
        if (parts.length > 1) {
            trade(submarket, submarket.getCargo(), Global.getSector().getPlayerFleet().getCargo(), parts[1],
                    TransferAction.PLAYER_BUY);
            return;
        }
        Out.print(String.format(Locale.ROOT, "%s, tariff %.0f%%", submarket.getPlugin().getName(),
                100f * submarket.getPlugin().getTariff()));
        for (CargoStackAPI stack : submarket.getCargo().getStacksCopy()) {
            if (priced(stack)) Out.print("  " + stack + ": " + price(stack, submarket, true) + " credits");
        }
    }

    public static void sell(String arg) {
        String[] parts = arg.split("\\s+");
        SubmarketAPI submarket = open(parts[0]);
        trade(submarket, Global.getSector().getPlayerFleet().getCargo(), submarket.getCargo(), parts[1],
                TransferAction.PLAYER_SELL);
    }

    /** One item from one cargo to the other, unless the submarket refuses it or the player can not pay. */
    private static void trade(SubmarketAPI submarket, CargoAPI from, CargoAPI to, String itemId, TransferAction action) {
        CargoStackAPI stack = null;
        for (CargoStackAPI each : from.getStacksCopy()) {
            Object id = each.isSpecialStack() ? each.getSpecialDataIfSpecial().getId() : each.getData();
            if (itemId.equals(id) && priced(each)) stack = each;
        }
        if (stack == null) throw new IllegalArgumentException("No " + itemId + " to trade");
        SubmarketPlugin plugin = submarket.getPlugin();
        if ((stack.getType() == CargoAPI.CargoItemType.RESOURCES && plugin.isIllegalOnSubmarket(itemId, action))
                || plugin.isIllegalOnSubmarket(stack, action)) {
            Out.print(plugin.getIllegalTransferText(stack, action));
            return;
        }
        boolean buying = action == TransferAction.PLAYER_BUY;
        int price = price(stack, submarket, buying);
        MutableValue credits = Global.getSector().getPlayerFleet().getCargo().getCredits();
        if (buying && credits.get() < price) {
            Out.print("Not enough credits: " + price + " needed");
            return;
        }
        from.removeItems(stack.getType(), stack.getData(), 1f);
        to.addItems(stack.getType(), stack.getData(), 1f);
        credits.add(buying ? -price : price);
        Out.print((buying ? "Bought 1 " : "Sold 1 ") + itemId + " for " + price + " credits");
    }

    /** Special items, and commodities with a row of commodities.csv, are traded. */
    private static boolean priced(CargoStackAPI stack) {
        return stack.isSpecialStack() || stack.getType() == CargoAPI.CargoItemType.RESOURCES
                && SettingsImpl.get().specRow(COMMODITIES, (String) stack.getData()) != null;
    }

    /** One item's worth, with the tariff added when buying and taken off when selling. */
    private static int price(CargoStackAPI stack, SubmarketAPI submarket, boolean buying) {
        float worth = stack.isSpecialStack() ? stack.getPlugin().getPrice(submarket.getMarket(), submarket)
                : (float) SettingsImpl.get().specRow(COMMODITIES, (String) stack.getData()).getDouble("base price");
        float tariff = submarket.getPlugin().getTariff();
        return Math.round(worth * (buying ? 1f + tariff : 1f - tariff));
    }
}
