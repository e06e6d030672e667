package org.mirinor.ui.scripts;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.InteractionDialogImageVisual;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.InteractionDialogPlugin;
import com.fs.starfarer.api.campaign.OptionPanelAPI;
import com.fs.starfarer.api.campaign.ResourceCostPanelAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.TextPanelAPI;
import com.fs.starfarer.api.campaign.VisualPanelAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.combat.EngagementResultAPI;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.lwjgl.input.Keyboard;
import org.mirinor.util.WHText;

/**
 * Abstract base for all interaction dialogs in Wide Horizons.
 * <p>
 * Handles dialog initialization, memory mapping, interaction image rendering,
 * option management, and utility methods for common UI patterns.
 */
public abstract class WHInteractionPlugin implements InteractionDialogPlugin {

    /// Facilitates and presents the user and system the available actions and choices.
    protected InteractionDialogAPI dialog;

    /// Displays narrative and descriptive text during the interaction.
    protected TextPanelAPI text;

    /// Holds and manages interactive choices for the user.
    protected OptionPanelAPI options;

    /// Shows visual components like images or layouts.
    protected VisualPanelAPI visuals;

    /// Gets the current interaction target.
    protected SectorEntityToken entity;

    /// Maps a set of memory references, enabling data workflows in the interaction.
    protected Map<String, MemoryAPI> memoryMap;

    /// Stores option IDs and their corresponding handlers for quick lookup.
    protected Map<String, Consumer<String>> optionHandlers = new LinkedHashMap<>();

    /**
     * Called when a dialog instance is initialized or restored.
     * Performs common setup then delegates to {@link #setup()}.
     *
     * @param dialog The dialog instance.
     */
    @Override
    public void init(InteractionDialogAPI dialog) {
        // Fields are assigned first because the image step and setup read them.
        this.dialog = dialog;
        this.text = dialog.getTextPanel();
        this.options = dialog.getOptionPanel();
        this.visuals = dialog.getVisualPanel();
        this.entity = dialog.getInteractionTarget();

        // Build memory map for dialog lifecycle
        buildDefaultMemoryMap(dialog);

        // Display dialog visual
        showInteractionImage();

        // Clear previous interaction options
        optionHandlers.clear();

        // Delegate further initialization
        setup();
    }

    /**
     * Override this to implement logic. Called at the end of {@link #init(InteractionDialogAPI)}.
     */
    protected abstract void setup();

    /**
     * Build and assign the default memory map for this dialog.
     *
     * @param dialog The dialog instance.
     */
    protected void buildDefaultMemoryMap(InteractionDialogAPI dialog) {
        Map<String, MemoryAPI> mm = new LinkedHashMap<>();
        // Each entry sits in its own try, so one failure leaves that key out instead of aborting
        // the map. Local memory is fresh on every build.
        try { mm.put("local", Global.getFactory().createMemory()); } catch (Throwable ignored) {}
        try { mm.put("global", Global.getSector().getMemoryWithoutUpdate()); } catch (Throwable ignored) {}

        // With no dialog or target, the map holds only local and global.
        SectorEntityToken ent = (dialog != null ? dialog.getInteractionTarget() : null);
        if (ent != null) {
            try { mm.put("entity", ent.getMemoryWithoutUpdate()); } catch (Throwable ignored) {}
            try {
                MarketAPI m = ent.getMarket();
                if (m != null) mm.put("market", m.getMemoryWithoutUpdate());
            } catch (Throwable ignored) {}
            try {
                FactionAPI f = ent.getFaction();
                if (f != null) mm.put("faction", f.getMemoryWithoutUpdate());
            } catch (Throwable ignored) {}
        }
        this.memoryMap = mm;
    }

    /**
     * Show the interaction dialog image, if defined on the entity.
     */
    protected void showInteractionImage() {
        InteractionDialogImageVisual image = (entity != null ? entity.getCustomInteractionDialogImageVisual() : null);
        // Needs visuals, which init sets. Calling this before init throws.
        if (image != null) visuals.showImageVisual(image);
    }

    /**
     * Adds a dialog option with a handler for selection.
     *
     * @param text      Displayed text.
     * @param id        Unique identifier.
     * @param handler   Action when selected.
     */
    protected void addOption(String text, String id, Consumer<String> handler) {
        options.addOption(text, id);
        // Reusing an id replaces the earlier handler, so every option with that id runs the newest
        // one.
        optionHandlers.put(id, handler);
    }

    /**
     * Sets an option as bound to the Escape shortcut.
     *
     * @param id The option identifier.
     */
    protected void setEscapeShortcut(String id) {
        options.setShortcut(id, Keyboard.KEY_ESCAPE, false, false, false, true);
    }

    /**
     * Adds a "Leave" option bound to the Escape shortcut.
     */
    protected void addLeaveOption() {
        String id = "LEAVE";
        options.addOption(WHText.get("common.leave"), id);
        setEscapeShortcut(id);
        optionHandlers.put(id, s -> dialog.dismiss());
    }

    /**
     * Adds a "Back" option bound to the Escape shortcut.
     */
    protected void addBackOption() {
        String id = "BACK";
        options.addOption(WHText.get("common.back"), id);
        options.setShortcut(id, Keyboard.KEY_ESCAPE, false, false, false, true);
        optionHandlers.put(id, s -> {
            // Back wipes options, text and handlers, then reruns setup, so setup must rebuild the
            // whole screen. The memory map and image are kept.
            options.clearOptions();
            text.clear();
            optionHandlers.clear();
            setup();
        });
    }

    /**
     * Displays a cost panel for available vs. required commodities.
     *
     * @param costMap Map of commodity IDs to required amounts.
     * @return True if the player can afford all requirements.
     */
    protected boolean createCostPanel(Map<String, Integer> costMap) {
        boolean canAfford = true;
        // Assumes a player fleet exists.
        CampaignFleetAPI fleet = Global.getSector().getPlayerFleet();
        ResourceCostPanelAPI costPanel = text.addCostPanel("", 67.0f, Misc.getBasePlayerColor(), Misc.getDarkPlayerColor());

        for (Map.Entry<String, Integer> entry : costMap.entrySet()) {
            // Quantity is truncated. With 4.7 units in cargo, 4 is shown and a cost of 5 fails.
            int available = (int) fleet.getCargo().getCommodityQuantity(entry.getKey());
            boolean sufficient = available >= entry.getValue();
            // Every row is still drawn after a shortfall. For costs metals 10 and fuel 5 against
            // 12 and 3 in cargo, rows read "10 (12)" and "5 (3)" and the result is false.
            canAfford &= sufficient;
            Color color = sufficient ? Misc.getPositiveHighlightColor() : Misc.getNegativeHighlightColor();
            costPanel.addCost(entry.getKey(), String.format("%d (%d)", entry.getValue(), available), color);
        }

        costPanel.setNumberOnlyMode(true);
        costPanel.setWithBorder(true);
        costPanel.setAlignment(Alignment.MID);
        costPanel.update();
        return canAfford;
    }

    /**
     * Called every frame the dialog is active.
     *
     * @param amount Time delta in seconds.
     */
    @Override public void advance(float amount) {}

    /**
     * Called when engagement in combat ends and control returns to dialog.
     */
    @Override public void backFromEngagement(EngagementResultAPI result) {}

    /**
     * Returns no context object.
     */
    @Override public Object getContext() { return null; }

    /**
     * Returns the map of memories available to this dialog.
     */
    @Override
    public Map<String, MemoryAPI> getMemoryMap() {
        // Built lazily if the engine asks before init. With a null dialog, only local and global
        // are present.
        if (memoryMap == null) {
            buildDefaultMemoryMap(dialog);
        }
        return memoryMap;
    }

    /**
     * Handles when an option is selected, delegating to the corresponding handler.
     *
     * @param text       Display text for the chosen option.
     * @param optionData The data (should be option ID) for the selected option.
     */
    @Override
    public void optionSelected(String text, Object optionData) {
        // Non-string data and ids without a handler are ignored.
        if (optionData instanceof String && optionHandlers.containsKey(optionData)) {
            optionHandlers.get(optionData).accept((String) optionData);
        }
    }

    /**
     * Handles mouse-over events for options.
     */
    @Override public void optionMousedOver(String text, Object option) {}
}
