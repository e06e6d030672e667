/*
 * Runs a bar conversation in which a captain offers a cube. `init` loads the captain, then does
 * one of two things: if a global completion flag is set, it shows a short already-done screen;
 * otherwise it shows the intro and a menu of questions plus take, refuse and leave. Each question
 * prints its answers, is recorded in `asked` so it drops out of later menus, and returns through a
 * Back option. Taking hands the grant and completion to the delivery script's static method and
 * offers a retry if that reports failure. Refusing only writes global memory flags marking a
 * pending delivery. Leaving hands control to the dialog memory utility along with the saved prompt
 * text and the original plugin.
 */
package org.mirinor.campaign.missions.strange;

import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.InteractionDialogPlugin;
import com.fs.starfarer.api.campaign.OptionPanelAPI;
import com.fs.starfarer.api.campaign.PersonImportance;
import com.fs.starfarer.api.campaign.TextPanelAPI;
import com.fs.starfarer.api.campaign.VisualPanelAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.FullName;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.EngagementResultAPI;
import com.fs.starfarer.api.impl.campaign.ids.Ranks;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.mirinor.dev.WHDevLogger;
import org.mirinor.util.WHDialogMemUtil;
import org.mirinor.util.WHText;

/**
 * Bar conversation in which the captain offers the strange quantum cube. Taking it completes
 * the first mission right away; refusing it schedules a delayed delivery.
 */
public class WHStrangeM1CubeBarDialogPlugin implements InteractionDialogPlugin {

    private InteractionDialogAPI dialog;
    private TextPanelAPI text;
    private OptionPanelAPI options;
    private VisualPanelAPI visual;
    /**
     * Captured in `init` before any prompt is set here, then passed to the return-to-bar helper
     * when the player leaves.
     */
    private String originalPromptText;
    /**
     * Plugin that was active before this one. Only the one-argument constructor sets it, so it is
     * null otherwise; it is used on leave and as the preferred memory map source.
     */
    private InteractionDialogPlugin originalPlugin;
    /**
     * Filled from the dialog in `init`. `getMemoryMap` returns it only when no usable map comes
     * from the original plugin.
     */
    private final Map<String, MemoryAPI> memoryMap = new HashMap<>();

    private PersonAPI captain;
    /**
     * Defaults kept when no captain is loaded; `loadOrPickCaptain` overwrites both from the
     * captain's gender.
     */
    private String subjPronoun = "he";
    private String possPronoun = "his";

    // Questions already asked in this conversation.
    private final EnumSet<Opt> asked = EnumSet.noneOf(Opt.class);

    /**
     * Used as option data. `optionSelected` returns early on any data that is not one of these
     * values.
     */
    private enum Opt {
        ASK_CUBE, ASK_FOUND, ASK_WHY_ME,
        ACCEPT, DECLINE, LEAVE, BACK
    }

    public WHStrangeM1CubeBarDialogPlugin() {
    }

    public WHStrangeM1CubeBarDialogPlugin(InteractionDialogPlugin originalPlugin) {
        this.originalPlugin = originalPlugin;
    }

    @Override
    public void init(InteractionDialogAPI dialog) {
        this.dialog = dialog;
        this.text = dialog.getTextPanel();
        this.options = dialog.getOptionPanel();
        this.visual = dialog.getVisualPanel();
        this.originalPromptText = dialog.getPromptText();

        WHDialogMemUtil.populate(dialog, memoryMap);

        // Loaded before the completion check, because both the already-done screen and the intro
        // show the captain's portrait.
        loadOrPickCaptain();

        MemoryAPI mem = WHStrangeM1CrewDeliveryScript.getGlobalMemory();
        // Guard against re-running the intro if the player re-opens this dialog after completion.
        if (mem != null && mem.getBoolean("$wh_strangeEncounter_completed")) {
            dialog.setPromptText(WHText.get("m1.bar.prompt.portside_bar"));
            if (captain != null) {
                visual.showPersonInfo(captain, true);
            }
            text.addPara(WHText.get("m1.bar.already_done"));
            options.clearOptions();
            options.addOption(WHText.get("common.leave"), Opt.LEAVE);
            return;
        }

        showIntro();
        showMainChoices();
    }

    /**
     * Ensures a captain has been picked (passing null), then recreates the person. If that yields
     * null, the pronouns keep their defaults and `getCaptainName` falls back to a text key. Rank
     * and importance are reapplied to each recreated person.
     */
    private void loadOrPickCaptain() {
        WHStrangeCharactersStore.ensureM1CaptainPicked(null);
        captain = WHStrangeCharactersStore.recreateM1Captain();

        if (captain == null) {
            return;
        }

        captain.setRankId(Ranks.CITIZEN);
        captain.setImportance(PersonImportance.LOW);

        // Any gender other than FEMALE, including none, gets "he"/"his".
        boolean female = captain.getGender() == FullName.Gender.FEMALE;
        subjPronoun = female ? "she" : "he";
        possPronoun = female ? "her" : "his";
    }

    private String getCaptainName() {
        return captain != null ? captain.getNameString() : WHText.get("m1.bar.fallback_captain");
    }

    private void showIntro() {
        dialog.setPromptText(WHText.get("m1.bar.prompt.portside_bar"));

        if (captain != null) {
            visual.showPersonInfo(captain, true);
        }

        Color hl = Misc.getHighlightColor();
        Color bad = Misc.getNegativeHighlightColor();
        String cube = WHText.get("term.strange_quantum_cube");
        String eidolon = WHText.get("term.eidolon");

        text.addPara(WHText.f("m1.bar.intro.appearance", getCaptainName()));
        // The highlight colour applies to the passed term inside the formatted paragraph, here the
        // cube's name.
        text.addPara(WHText.get("m1.bar.intro.cube"), hl, cube);
        text.addPara(WHText.get("m1.bar.intro.no_tags"), hl, eidolon);
        text.addPara(WHText.get("m1.bar.intro.dont_care"), bad);

        text.addPara(WHText.get("m1.bar.intro.take_it"));
    }

    /**
     * Rebuilt from scratch on every call. Questions already in `asked` are left out, while take,
     * refuse and leave are always offered. For example, after asking about the cube and "why me",
     * the menu holds the found question plus the three fixed choices.
     */
    private void showMainChoices() {
        options.clearOptions();

        if (!asked.contains(Opt.ASK_CUBE)) {
            options.addOption(WHText.get("m1.bar.option.ask_cube"), Opt.ASK_CUBE);
        }
        if (!asked.contains(Opt.ASK_FOUND)) {
            options.addOption(WHText.get("m1.bar.option.ask_found"), Opt.ASK_FOUND);
        }
        if (!asked.contains(Opt.ASK_WHY_ME)) {
            options.addOption(WHText.get("m1.bar.option.ask_why_me"), Opt.ASK_WHY_ME);
        }

        options.addOption(WHText.get("m1.bar.option.take_cube"), Opt.ACCEPT);
        options.addOption(WHText.get("m1.bar.option.refuse"), Opt.DECLINE);
        options.addOption(WHText.get("common.leave"), Opt.LEAVE);
    }

    @Override
    public void optionSelected(String optionText, Object optionData) {
        // Null or foreign option data is ignored, so the dialog stays as it is.
        if (!(optionData instanceof Opt)) return;

        Opt opt = (Opt) optionData;
        Color hl = Misc.getHighlightColor();

        switch (opt) {
            case ASK_CUBE: {
                // Recorded before Back is offered, so the menu rebuilt by `showMainChoices` no
                // longer lists this question. Each question can therefore be asked once per dialog
                // instance.
                asked.add(Opt.ASK_CUBE);

                String entanglement = WHText.get("term.entanglement");

                text.addPara(WHText.get("m1.bar.ask_cube.player"));
                text.addPara(WHText.f("m1.bar.ask_cube.answer1", getCaptainName()));
                text.addPara(WHText.get("m1.bar.ask_cube.answer2"), hl, entanglement);
                text.addPara(WHText.get("m1.bar.ask_cube.answer3"));

                showBackOnly();
                break;
            }

            case ASK_FOUND: {
                asked.add(Opt.ASK_FOUND);

                text.addPara(WHText.get("m1.bar.ask_found.player"));
                text.addPara(WHText.f("m1.bar.ask_found.answer1", getCaptainName()));
                text.addPara(WHText.get("m1.bar.ask_found.answer2"));
                text.addPara(WHText.get("m1.bar.ask_found.answer3"));

                showBackOnly();
                break;
            }

            case ASK_WHY_ME: {
                asked.add(Opt.ASK_WHY_ME);

                text.addPara(WHText.get("m1.bar.ask_why_me.player"));
                text.addPara(WHText.f("m1.bar.ask_why_me.answer1", getCaptainName()));
                text.addPara(WHText.get("m1.bar.ask_why_me.answer2"));
                text.addPara(WHText.get("m1.bar.ask_why_me.answer3"));

                showBackOnly();
                break;
            }

            case BACK:
                showMainChoices();
                break;

            case ACCEPT: {
                text.addPara(WHText.get("m1.bar.accept.take_case"));
                text.addPara(WHText.get("m1.bar.accept.stutter"));

                // On failure, the retry option re-enters this case, which prints the take-case and
                // stutter paragraphs again before calling the grant a second time.
                if (grantCubeAndComplete(WHText.get("m1.bar.accept.cargo_message"))) {
                    options.clearOptions();
                    options.addOption(WHText.get("common.leave"), Opt.LEAVE);
                } else {
                    text.addPara(WHText.get("m1.bar.accept.failure"), Misc.getNegativeHighlightColor());
                    options.clearOptions();
                    options.addOption(WHText.get("common.try_again"), Opt.ACCEPT);
                    options.addOption(WHText.get("common.leave"), Opt.LEAVE);
                }
                break;
            }

            case DECLINE: {
                text.addPara(WHText.get("m1.bar.decline.player"));
                text.addPara(WHText.f("m1.bar.decline.answer1", getCaptainName()));
                text.addPara(WHText.get("m1.bar.decline.answer2"));

                // Declining grants nothing here; it only writes the pending flags, and the player
                // then sees a single leave option.
                markDeliveryPending();

                options.clearOptions();
                options.addOption(WHText.get("common.leave"), Opt.LEAVE);
                break;
            }

            case LEAVE:
                returnToBarOrDismiss();
                break;
        }
    }

    private void showBackOnly() {
        options.clearOptions();
        options.addOption(WHText.get("common.back"), Opt.BACK);
    }

    private void returnToBarOrDismiss() {
        WHDialogMemUtil.returnToBarOrDismiss(dialog, text, visual, originalPromptText, originalPlugin, WHStrangeM1CubeBarDialogPlugin.class);
    }


    /**
     * Thin wrapper that returns the script's result unchanged and logs only when the grant
     * succeeds.
     */
    private boolean grantCubeAndComplete(String message) {
        if (!WHStrangeM1CrewDeliveryScript.grantCubeAndComplete(message, WHStrangeM1CubeBarDialogPlugin.class)) {
            return false;
        }
        WHDevLogger.info(WHStrangeM1CubeBarDialogPlugin.class, "M1 complete. Cube granted through direct bar handoff.");
        return true;
    }

    private void markDeliveryPending() {
        MemoryAPI mem = WHStrangeM1CrewDeliveryScript.getGlobalMemory();
        // Without global memory nothing is recorded, yet the caller still shows the decline text
        // and a leave option.
        if (mem == null) return;
        mem.set("$wh_m1_cubeDeliveryPending", true);
        // Sets the stage string alongside the boolean pending flag, both on the same global
        // memory.
        mem.set("$wh_m1_stage", "DELIVERY_PENDING");
        WHDevLogger.info(WHStrangeM1CubeBarDialogPlugin.class, "M1 delivery pending. Cube will be delivered after leaving the bar.");
    }

    @Override
    public void optionMousedOver(String optionText, Object optionData) {}

    @Override
    public void advance(float amount) {}

    @Override
    public void backFromEngagement(EngagementResultAPI battleResult) {}

    @Override
    public Object getContext() { return null; }

    @Override
    public Map<String, MemoryAPI> getMemoryMap() {
        // Prefers the original plugin's memory map. If calling it throws anything or returns null,
        // the local map filled in `init` is used instead.
        if (originalPlugin != null) {
            try {
                Map<String, MemoryAPI> originalMap = originalPlugin.getMemoryMap();
                if (originalMap != null) return originalMap;
            } catch (Throwable ignored) {
            }
        }
        return memoryMap;
    }
}
