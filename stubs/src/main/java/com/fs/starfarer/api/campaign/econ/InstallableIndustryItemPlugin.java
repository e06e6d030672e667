// Stand-in for the engine API: one slot of an industry that takes a special item from cargo.
package com.fs.starfarer.api.campaign.econ;

import com.fs.starfarer.api.campaign.CargoStackAPI;
import com.fs.starfarer.api.campaign.SpecialItemData;
import com.fs.starfarer.api.ui.TooltipMakerAPI;

public interface InstallableIndustryItemPlugin {
    enum InstallableItemDescriptionMode {
        INDUSTRY_TOOLTIP, INDUSTRY_MENU_TOOLTIP, CARGO_TOOLTIP
    }

    String getMenuItemTitle();

    String getUninstallButtonText();

    SpecialItemData getCurrentlyInstalledItemData();

    void setCurrentlyInstalledItemData(SpecialItemData data);

    boolean isInstallableItem(CargoStackAPI stack);

    boolean canBeInstalled(SpecialItemData data);

    String getSelectedItemInDialogSoundId(SpecialItemData data);

    String getNoItemCurrentlyInstalledText();

    String getNoItemsAvailableText();

    boolean hasMenuItemTooltip();

    boolean isMenuItemTooltipExpandable();

    float getMenuItemTooltipWidth();

    boolean isMenuItemEnabled();

    void createMenuItemTooltip(TooltipMakerAPI tooltip, boolean expanded);

    void addItemDescription(TooltipMakerAPI text, SpecialItemData data, InstallableItemDescriptionMode mode);
}
