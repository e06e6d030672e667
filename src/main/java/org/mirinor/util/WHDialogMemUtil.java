/*
 * Fills a rule memory map for an interaction dialog and, when leaving a custom visual dialog,
 * hands control back to an earlier plugin or else dismisses the dialog. populate builds the map
 * under the keys global, player, entity, local, market and faction, and skips any source that is
 * missing or throws. returnToBarOrDismiss resets the text, visual panel and prompt, then restores
 * the given plugin and fires its rules with the backToBar option. It dismisses the dialog whenever
 * those rules do not handle the return.
 */
package org.mirinor.util;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.InteractionDialogPlugin;
import com.fs.starfarer.api.campaign.RuleBasedDialog;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.TextPanelAPI;
import com.fs.starfarer.api.campaign.VisualPanelAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.impl.campaign.rulecmd.FireAll;

import java.util.Map;

import org.mirinor.dev.WHDevLogger;

/**
 * Shared visual dialog bookkeeping.
 *
 * This intentionally does NOT create dialog plugins or decide dialog structure.
 * It only populates the common memory map and restores an already-known
 * dialog plugin.
 */
public final class WHDialogMemUtil {

    private WHDialogMemUtil() {
    }

    /**
     * Existing entries are cleared first, so keys from an earlier target never carry over; a null
     * map makes the call do nothing.
     */
    public static void populate(InteractionDialogAPI dialog, Map<String, MemoryAPI> memoryMap) {
        if (memoryMap == null) return;
        memoryMap.clear();

        // Each source sits in its own try block, so a failure reading one memory keeps the keys
        // already added and still runs the later lookups.
        try {
            if (Global.getSector() != null) {
                memoryMap.put("global", Global.getSector().getMemoryWithoutUpdate());
                if (Global.getSector().getPlayerFleet() != null) {
                    memoryMap.put("player", Global.getSector().getPlayerFleet().getMemoryWithoutUpdate());
                }
            }
        } catch (Throwable ignored) {
        }

        // Without a dialog or a target, the map ends with at most the global and player entries.
        SectorEntityToken target = dialog != null ? dialog.getInteractionTarget() : null;
        if (target == null) return;

        try {
            MemoryAPI ent = target.getMemoryWithoutUpdate();
            if (ent != null) {
                memoryMap.put("entity", ent);
                // The local and entity keys hold the same entity memory object.
                memoryMap.put("local", ent);
            }
        } catch (Throwable ignored) {
        }

        try {
            if (target.getMarket() != null) {
                memoryMap.put("market", target.getMarket().getMemory());
            }
        } catch (Throwable ignored) {
        }

        try {
            if (target.getFaction() != null) {
                memoryMap.put("faction", target.getFaction().getMemoryWithoutUpdate());
            }
        } catch (Throwable ignored) {
        }
    }

    public static void returnToBarOrDismiss(InteractionDialogAPI dialog,
                                            TextPanelAPI text,
                                            VisualPanelAPI visual,
                                            String originalPromptText,
                                            InteractionDialogPlugin originalPlugin,
                                            Class<?> source) {
        // These three resets run even when dialog is null, and each is guarded so that one failure
        // does not stop the others.
        try {
            if (text != null) text.clear();
        } catch (Throwable ignored) {
        }
        try {
            if (visual != null) visual.hideFirstPerson();
        } catch (Throwable ignored) {
        }
        try {
            if (dialog != null) dialog.setPromptText(originalPromptText);
        } catch (Throwable ignored) {
        }

        if (dialog == null) return;

        try {
            if (originalPlugin != null) {
                // Put the dialog back to the plugin that created it, then let its rules
                // handle the "backToBar" option.
                dialog.getOptionPanel().clearOptions();
                // Options are cleared and the plugin is reinstated before firing, so any options
                // the rules add replace the visual dialog's options.
                dialog.setPlugin(originalPlugin);
                try {
                    SectorEntityToken target = dialog.getInteractionTarget();
                    // Clearing the active person and then notifying a RuleBasedDialog keeps the
                    // restored plugin from still treating a person as active.
                    if (target != null) target.setActivePerson(null);
                } catch (Throwable ignored) {
                }
                if (originalPlugin instanceof RuleBasedDialog) {
                    ((RuleBasedDialog) originalPlugin).notifyActivePersonChanged();
                }

                Map<String, MemoryAPI> barMemoryMap = originalPlugin.getMemoryMap();
                if (barMemoryMap != null) {
                    MemoryAPI local = barMemoryMap.get("local");
                    // The backToBar value is put in $option of local memory before
                    // DialogOptionSelected fires, the trigger the rules are matched against.
                    if (local != null) local.set("$option", "backToBar");
                    boolean fired = FireAll.fire(null, dialog, barMemoryMap, "DialogOptionSelected");
                    // If no rule fired, or the plugin or its memory map is null, control falls
                    // through to dismiss.
                    if (fired) return;
                }
            }
        } catch (Throwable t) {
            // An exception anywhere in the restore is logged against source, and the dialog is
            // then dismissed.
            WHDevLogger.error(source, "Return to bar failed. Dismissing dialog to avoid campaign crash.", t);
        }

        try {
            dialog.dismiss();
        } catch (Throwable ignored) {
        }
    }
}
