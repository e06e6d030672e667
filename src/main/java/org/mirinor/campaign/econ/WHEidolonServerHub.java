/*
 * Adds a market industry whose four core slots hold special items and grant market effects for
 * each core type present. Each slot's item id is stored in the market's memory under a key built
 * from the market id, the industry id and the slot number. Both the industry and the per-slot
 * HubSlotPlugin instances read and write this storage. Installing or removing an item through a
 * slot plugin triggers reapply(). apply() then clears every core effect and re-adds the effects of
 * the cores still present. The same slot contents choose the icon, the tooltip illustration and
 * the tooltip text, and the build and visibility rules depend on the player faction's known
 * industries and a quest flag in the sector's persistent data.
 */
package org.mirinor.campaign.econ;

import com.fs.starfarer.api.campaign.econ.Industry;
import com.fs.starfarer.api.campaign.econ.InstallableIndustryItemPlugin;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.impl.campaign.econ.impl.BaseIndustry;
import com.fs.starfarer.api.impl.campaign.econ.impl.BaseInstallableIndustryItemPlugin;

import java.util.ArrayList;
import java.util.List;

import org.mirinor.util.WHText;

/**
 * Eidolon Server Hub.
 * Four installable core slots; each core type adds its own set of market
 * effects, and the industry image changes with the installed cores.
 */
public class WHEidolonServerHub extends BaseIndustry {
    public static final String INDUSTRY_ID = "wh_eidolon_hub";

    /**
     * Key in the sector's persistent data; only a stored Boolean.TRUE counts as discovered, so a
     * missing key or any other value means not discovered.
     */
    private static final String PD_DISCOVERY_KEY = "wh_eidolon_hub:discovered"; // persistentData

    /**
     * True only when a sector exists and the player faction knows this industry id; with no sector
     * it returns false.
     */
    private boolean isBlueprintLearned() {
        com.fs.starfarer.api.campaign.SectorAPI sector = com.fs.starfarer.api.Global.getSector();
        com.fs.starfarer.api.campaign.FactionAPI player = sector != null ? sector.getPlayerFaction() : null;
        return player != null && player.knowsIndustry(INDUSTRY_ID);
    }

    private boolean isDiscoveredByQuest() {
        com.fs.starfarer.api.campaign.SectorAPI sector = com.fs.starfarer.api.Global.getSector();
        return sector != null && Boolean.TRUE.equals(sector.getPersistentData().get(PD_DISCOVERY_KEY));
    }

    public static final String CORE_ECHO_ITEM = "wh_hub_core_echo";
    public static final String CORE_PHASE_ITEM = "wh_hub_core_phase";
    public static final String CORE_QUANTUM_ITEM = "wh_hub_core_quantum";
    public static final String CORE_SINGULARITY_ITEM = "wh_hub_core_sing";

    /**
     * Whitelist checked by HubSlotPlugin.canBeInstalled, so only these four special item ids can
     * be written into a slot.
     */
    private static final java.util.List<String> ALLOWED_CORES = java.util.List.of(
            CORE_ECHO_ITEM, CORE_PHASE_ITEM, CORE_QUANTUM_ITEM, CORE_SINGULARITY_ITEM
    );

    /**
     * Source ids for the market modifiers; apply() adds them and clearCoreEffects() removes them
     * by these same ids, so each id must appear in both places.
     */
    private static final String MOD_ECHO_MAXIND = "wh_hub:echo:maxind";
    private static final String MOD_ECHO_HEAVY = "wh_hub:echo:heavy";
    private static final String MOD_PHASE_MAXIND = "wh_hub:phase:maxind";
    private static final String MOD_PHASE_ACCESS = "wh_hub:phase:access";
    private static final String MOD_QUANT_QUALITY = "wh_hub:quant:quality";
    private static final String MOD_QUANT_IMMIG = "wh_hub:quant:immig";
    private static final String MOD_SING_MAXIND = "wh_hub:sing:maxind";
    private static final String MOD_SING_HAZARD = "wh_hub:sing:hazard";
    private static final String MOD_SING_STAB = "wh_hub:sing:stability";

    /**
     * Memory flag that the immigration modifier reads; memory keys take a "$" prefix, so the
     * modifier id is reused with one.
     */
    private static final String FLAG_QUANT_IMMIG = "$" + MOD_QUANT_IMMIG;

    /**
     * Slots are numbered from 1 to this value in getInstalledCoreItems, getInstallableItems and
     * the memory keys.
     */
    private static final int SLOT_COUNT = 4;

    /**
     * Builds a key such as "$wh_hub_slot_m1_wh_eidolon_hub_3" for market "m1", this industry id
     * and slot 3; including the market id keeps hubs on different markets apart.
     */
    private static String slotKey(Industry industry, int slot) {
        return "$wh_hub_slot_" + industry.getMarket().getId() + "_" + industry.getId() + "_" + slot;
    }

    /**
     * Any non-String or empty value counts as an empty slot and returns null, so callers only need
     * to check for null.
     */
    private static String readSlot(Industry industry, int slot) {
        Object raw = industry.getMarket().getMemoryWithoutUpdate().get(slotKey(industry, slot));
        return raw instanceof String s && !s.isEmpty() ? s : null;
    }

    /**
     * Unknown ids fall back to the raw item id instead of a localized name.
     */
    private static String getCoreDisplayName(String itemId) {
        if (CORE_ECHO_ITEM.equals(itemId)) return WHText.get("hub.core.echo");
        if (CORE_PHASE_ITEM.equals(itemId)) return WHText.get("hub.core.phase");
        if (CORE_QUANTUM_ITEM.equals(itemId)) return WHText.get("hub.core.quantum");
        if (CORE_SINGULARITY_ITEM.equals(itemId)) return WHText.get("hub.core.singularity");
        return itemId;
    }

    /**
     * Returns an empty string for a null or empty list; otherwise it maps each id to its display
     * name and joins the names with Misc.getAndJoined.
     */
    private static String getInstalledCoreDisplayList(java.util.List<String> installed) {
        if (installed == null || installed.isEmpty()) return "";
        java.util.List<String> display = new java.util.ArrayList<>(installed.size());
        for (String itemId : installed) display.add(getCoreDisplayName(itemId));
        return com.fs.starfarer.api.util.Misc.getAndJoined(display.toArray(new String[0]));
    }

    // Quantum core: immigration bonus that is active only while the market flag
    // set in apply() is present; clearCoreEffects() removes both flag and modifier.
    private final com.fs.starfarer.api.campaign.econ.MarketImmigrationModifier quantumImmigration =
            new com.fs.starfarer.api.campaign.econ.MarketImmigrationModifier() {
        @Override
        public void modifyIncoming(MarketAPI m, com.fs.starfarer.api.impl.campaign.population.PopulationComposition incoming) {
            if (m == null || incoming == null) return;
            // The flag is checked on every call because the modifier can stay registered while the
            // flag is gone; when the flag is absent, the weight modifier is removed instead of
            // staying at 1.5.
            boolean active = m.getMemoryWithoutUpdate().getBoolean(FLAG_QUANT_IMMIG);
            if (active) {
                // Multiplies incoming population weight by 1.5 under the same source id, so
                // repeated calls replace the modifier instead of stacking.
                incoming.getWeight().modifyMult(MOD_QUANT_IMMIG, 1.5f, WHText.get("hub.core.quantum"));
            } else {
                incoming.getWeight().unmodify(MOD_QUANT_IMMIG);
            }
        }
    };

    @Override
    public void apply() {
        this.apply(true);
    }

    @Override
    public void apply(boolean withIncomeAndUpkeep) {
        // Base industry effects go first; the core effects below are layered on top of them.
        super.apply(withIncomeAndUpkeep);

        MarketAPI market = this.market;
        if (market == null) return;

        // Clear first so removed cores leave no effects behind.
        clearCoreEffects(market);

        // A non-functional hub grants no core effects.
        if (!isFunctional()) return;

        // Only the presence of each core type matters, so two echo cores in different slots give
        // the same bonus as one.
        List<String> installed = getInstalledCoreItems();
        boolean hasEcho = installed.contains(CORE_ECHO_ITEM);
        boolean hasPhase = installed.contains(CORE_PHASE_ITEM);
        boolean hasQuantum = installed.contains(CORE_QUANTUM_ITEM);
        boolean hasSing = installed.contains(CORE_SINGULARITY_ITEM);

        String echoCore = WHText.get("hub.core.echo");
        String phaseCore = WHText.get("hub.core.phase");
        String quantumCore = WHText.get("hub.core.quantum");
        String singularityCore = WHText.get("hub.core.singularity");
        if (hasEcho) {
            // With all four core types installed, max industries rises by 1 + 1 + 2 = 4.
            market.getStats().getDynamic().getMod("max_industries").modifyFlat(MOD_ECHO_MAXIND, 1f, echoCore);
            market.getStats().getDynamic().getMod("patrol_num_heavy_mod").modifyFlat(MOD_ECHO_HEAVY, 1f, echoCore);
        }
        if (hasPhase) {
            market.getStats().getDynamic().getMod("max_industries").modifyFlat(MOD_PHASE_MAXIND, 1f, phaseCore);
            market.getAccessibilityMod().modifyMult(MOD_PHASE_ACCESS, 1.2f, phaseCore);
        }
        if (hasQuantum) {
            market.getStats().getDynamic().getMod("production_quality_mod").modifyFlat(MOD_QUANT_QUALITY, 0.25f, quantumCore);
            market.getMemoryWithoutUpdate().set(FLAG_QUANT_IMMIG, true);
            market.addImmigrationModifier(quantumImmigration);
        }
        if (hasSing) {
            market.getStats().getDynamic().getMod("max_industries").modifyFlat(MOD_SING_MAXIND, 2f, singularityCore);
            // Hazard is multiplied by 0.75, so a hazard of 150% becomes 112.5%.
            market.getHazard().modifyMult(MOD_SING_HAZARD, 0.75f, singularityCore);
            market.getStability().modifyFlat(MOD_SING_STAB, 2f, singularityCore);
        }
    }

    @Override
    public void unapply() {
        super.unapply();
        // Removes the core effects too, because super.unapply() does not know about these source
        // ids.
        if (market != null) clearCoreEffects(market);
    }

    /**
     * Removes every core effect whether or not it was applied, so it can run at any time; unmodify
     * on an id that is not present has no effect.
     */
    private void clearCoreEffects(MarketAPI market) {
        com.fs.starfarer.api.util.DynamicStatsAPI dynamic = market.getStats().getDynamic();
        dynamic.getMod("max_industries").unmodify(MOD_ECHO_MAXIND);
        dynamic.getMod("max_industries").unmodify(MOD_PHASE_MAXIND);
        dynamic.getMod("max_industries").unmodify(MOD_SING_MAXIND);
        dynamic.getMod("patrol_num_heavy_mod").unmodify(MOD_ECHO_HEAVY);
        dynamic.getMod("production_quality_mod").unmodify(MOD_QUANT_QUALITY);
        market.getAccessibilityMod().unmodify(MOD_PHASE_ACCESS);
        market.getHazard().unmodify(MOD_SING_HAZARD);
        market.getStability().unmodify(MOD_SING_STAB);
        market.getMemoryWithoutUpdate().unset(FLAG_QUANT_IMMIG);
        // The flag is unset before the modifier is removed, so a late call to the modifier also
        // finds no flag.
        market.removeImmigrationModifier(quantumImmigration);
    }

    /**
     * Reads slots 1 to 4 in order and skips empty ones, so the list holds 0 to 4 ids in slot order
     * and may contain repeats; with no market it returns an empty list.
     */
    private List<String> getInstalledCoreItems() {
        List<String> result = new ArrayList<>(SLOT_COUNT);
        if (market == null) return result;
        for (int slot = 1; slot <= SLOT_COUNT; slot++) {
            String id = readSlot(this, slot);
            if (id != null) result.add(id);
        }
        return result;
    }

    /**
     * One suffix is chosen by fixed priority, singularity over quantum over phase over echo; for
     * example, echo plus phase gives "_phase".
     */
    private static String getImageSuffix(java.util.List<String> installed) {
        if (installed.contains(CORE_SINGULARITY_ITEM)) return "_sing";
        if (installed.contains(CORE_QUANTUM_ITEM)) return "_quantum";
        if (installed.contains(CORE_PHASE_ITEM)) return "_phase";
        if (installed.contains(CORE_ECHO_ITEM)) return "_echo";
        return "";
    }

    @Override
    public String getCurrentImage() {
        // With no cores the suffix is empty and the base image is used; otherwise the path is
        // built, such as "graphics/icons/industry/wh_eidolon_hub_phase.png".
        String suffix = getImageSuffix(getInstalledCoreItems());
        return suffix.isEmpty()
                ? super.getCurrentImage()
                : "graphics/icons/industry/" + INDUSTRY_ID + suffix + ".png";
    }

    @Override
    protected void addRightAfterDescriptionSection(com.fs.starfarer.api.ui.TooltipMakerAPI tooltip,
                                                   com.fs.starfarer.api.campaign.econ.Industry.IndustryTooltipMode mode) {
        super.addRightAfterDescriptionSection(tooltip, mode);

        float opad = 10f;
        List<String> installed = getInstalledCoreItems();
        // Counts filled slots, not distinct core types; two echo cores show as "2".
        String usedSlots = String.valueOf(installed.size());
        tooltip.addPara(WHText.get("hub.tooltip.slots"), opad,
                com.fs.starfarer.api.util.Misc.getHighlightColor(), usedSlots);

        if (!installed.isEmpty()) {
            String installedText = getInstalledCoreDisplayList(installed);
            tooltip.addPara(WHText.get("hub.tooltip.installed"), 3f,
                    com.fs.starfarer.api.util.Misc.getHighlightColor(), installedText);
        } else {
            tooltip.addPara(WHText.get("hub.tooltip.no_cores"), 3f);
        }

        // Unlike getCurrentImage, this path has no fallback; with no cores it becomes
        // "graphics/illustrations/wh_eidolon_hub.png".
        String illus = "graphics/illustrations/" + INDUSTRY_ID + getImageSuffix(installed) + ".png";
        tooltip.addImage(illus, 256, opad);
    }

    @Override
    public boolean isAvailableToBuild() {
        // Both the base rules and the learned blueprint must pass.
        if (!super.isAvailableToBuild()) return false;
        return isBlueprintLearned();
    }

    @Override
    public boolean showWhenUnavailable() {
        // The industry appears in the unavailable list only after the quest flag is set and while
        // the blueprint is still unknown; once it is learned, isAvailableToBuild decides instead.
        return isDiscoveredByQuest() && !isBlueprintLearned();
    }

    @Override
    public String getUnavailableReason() {
        // Gives the blueprint reason only for the same case in which showWhenUnavailable returns
        // true; all other cases use the base reason.
        if (!isBlueprintLearned() && isDiscoveredByQuest()) {
            return WHText.get("hub.unavailable.blueprint");
        }
        return super.getUnavailableReason();
    }

    /** Four independent socket slots. */
    @Override
    public java.util.List<InstallableIndustryItemPlugin> getInstallableItems() {
        // Creates new plugins on each call; they hold only the industry and slot number, because
        // the installed item lives in market memory.
        java.util.List<InstallableIndustryItemPlugin> list = new java.util.ArrayList<>(SLOT_COUNT);
        for (int slot = 1; slot <= SLOT_COUNT; slot++) {
            list.add(new HubSlotPlugin(this, slot));
        }
        return list;
    }

    /** Per-slot plugin: reads/writes slot N; dialog picks from special cargo. */
    public static class HubSlotPlugin extends BaseInstallableIndustryItemPlugin {
        private final Industry industry;
        private final int slot;

        public HubSlotPlugin(Industry industry, int slot) {
            this.industry = industry;
            this.slot = slot;
        }

        @Override public String getMenuItemTitle() {
            return WHText.f("hub.slot.menu_title", String.valueOf(slot));
        }
        @Override public String getUninstallButtonText() {
            return WHText.f("hub.slot.uninstall", String.valueOf(slot));
        }

        @Override
        public com.fs.starfarer.api.campaign.SpecialItemData getCurrentlyInstalledItemData() {
            // Wraps the stored id in new item data with null extra data; an empty slot returns
            // null.
            String id = readSlot(industry, slot);
            return id != null ? new com.fs.starfarer.api.campaign.SpecialItemData(id, null) : null;
        }

        @Override
        public void setCurrentlyInstalledItemData(com.fs.starfarer.api.campaign.SpecialItemData data) {
            // A non-null item that is not on the whitelist is dropped without writing anything or
            // reapplying; null means uninstall.
            if (data != null && !canBeInstalled(data)) return;
            com.fs.starfarer.api.campaign.rules.MemoryAPI mem = industry.getMarket().getMemoryWithoutUpdate();
            String key = slotKey(industry, slot);
            if (data == null) mem.unset(key);
            else mem.set(key, data.getId());
            // Reapplying makes apply() rebuild the effects from the new slot contents, so the
            // change takes effect at once.
            industry.reapply();
        }

        @Override
        public boolean isInstallableItem(com.fs.starfarer.api.campaign.CargoStackAPI stack) {
            // Only special cargo stacks with a whitelisted id are offered; plain commodity stacks
            // are rejected.
            return stack != null && stack.isSpecialStack() && canBeInstalled(stack.getSpecialDataIfSpecial());
        }

        @Override
        public boolean canBeInstalled(com.fs.starfarer.api.campaign.SpecialItemData data) {
            return data != null && data.getId() != null && ALLOWED_CORES.contains(data.getId());
        }

        @Override
        public String getSelectedItemInDialogSoundId(com.fs.starfarer.api.campaign.SpecialItemData data) {
            return "ui_button_pressed";
        }

        @Override
        public String getNoItemCurrentlyInstalledText() {
            return WHText.get("hub.slot.empty");
        }

        @Override
        public String getNoItemsAvailableText() {
            return WHText.get("hub.slot.no_items");
        }

        @Override
        public boolean hasMenuItemTooltip() {
            return true;
        }

        @Override
        public boolean isMenuItemTooltipExpandable() {
            return false;
        }

        @Override
        public float getMenuItemTooltipWidth() {
            return 370f;
        }

        @Override
        public boolean isMenuItemEnabled() {
            return true;
        }

        @Override
        public void createMenuItemTooltip(com.fs.starfarer.api.ui.TooltipMakerAPI tooltip, boolean expanded) {
            float opad = 5f;
            String slotText = String.valueOf(slot);
            tooltip.addTitle(WHText.f("hub.slot.title", slotText));
            tooltip.addPara(WHText.get("hub.slot.accepts"), opad);
            tooltip.addPara(WHText.get("hub.slot.duplicates"), 3f, com.fs.starfarer.api.util.Misc.getGrayColor(),
                    com.fs.starfarer.api.util.Misc.getGrayColor());
        }

        @Override
        public void addItemDescription(com.fs.starfarer.api.ui.TooltipMakerAPI text,
                                       com.fs.starfarer.api.campaign.SpecialItemData data,
                                       InstallableIndustryItemPlugin.InstallableItemDescriptionMode mode) {
            // Ids not on the whitelist add no description text.
            if (data == null) return;
            String id = data.getId();
            if (CORE_ECHO_ITEM.equals(id)) {
                text.addPara(WHText.get("hub.item.echo"), 0f);
            } else if (CORE_PHASE_ITEM.equals(id)) {
                text.addPara(WHText.get("hub.item.phase"), 0f);
            } else if (CORE_QUANTUM_ITEM.equals(id)) {
                text.addPara(WHText.get("hub.item.quantum"), 0f);
            } else if (CORE_SINGULARITY_ITEM.equals(id)) {
                text.addPara(WHText.get("hub.item.singularity"), 0f);
            }
        }
    }
}
