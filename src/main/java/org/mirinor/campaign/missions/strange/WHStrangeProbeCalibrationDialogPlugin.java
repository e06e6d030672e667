/*
 * Runs a small tuning puzzle on a probe: the player steps phase, gain and bias through fixed
 * cycles to hit a hidden target drawn from a seed. If it matches, one base decoder in cargo is
 * swapped for a calibrated one tagged with the probe's type. showStart screens out probes already
 * calibrated, a missing decoder and a wrong M2 stage. On a match, onSuccess repeats those checks
 * and performs the swap before writing any flags to the probe's memory or to global memory.
 * coherence gives a 0 to 100 percent closeness hint after each step and after each failed lock
 * attempt.
 */
package org.mirinor.campaign.missions.strange;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.InteractionDialogPlugin;
import com.fs.starfarer.api.campaign.OptionPanelAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.SpecialItemData;
import com.fs.starfarer.api.campaign.TextPanelAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.combat.EngagementResultAPI;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.mirinor.dev.WHDevLogger;
import org.mirinor.util.WHDialogMemUtil;
import org.mirinor.util.WHText;

/**
 * A tiny in-dialog puzzle. Player cycles Phase/Gain/Bias to match a hidden
 * target, then engages the lock. On \u201cMatch\u201d the decoder is calibrated.
 */
public class WHStrangeProbeCalibrationDialogPlugin implements InteractionDialogPlugin {

    private enum Opt { START, PHASE_UP, GAIN_UP, OFFSET_UP, ATTEMPT_LOCK, HELP, LEAVE }
    /**
     * Stored in the probe entity's own memory, so each probe can be calibrated at most once,
     * separately from the global M2 flags.
     */
    private static final String L_DONE_HERE = "$wh_probe_calibrated_here";

    private InteractionDialogAPI dialog;
    private TextPanelAPI text;
    private OptionPanelAPI options;
    private final Map<String, MemoryAPI> memoryMap = new HashMap<>();
    private SectorEntityToken target;

    // puzzle state
    private int phaseDeg = 0;        // 0..330 step 30
    private int gain = 1;            // 1..5 step 1
    private int offset = 0;          // 0..4 step 1

    // target signature (hidden to player)
    private int tPhase, tGain, tOffset;
    /**
     * Comes from the target's custom entity type, is passed as data on the calibrated decoder, and
     * selects the success label.
     */
    private String type; // calibration type, or "unknown"

    @Override
    public void init(InteractionDialogAPI dialog) {
        this.dialog = dialog;
        this.text = dialog.getTextPanel();
        this.options = dialog.getOptionPanel();
        this.target = dialog.getInteractionTarget();
        WHDialogMemUtil.populate(dialog, memoryMap);

        String custom = (target != null) ? target.getCustomEntityType() : null;
        String calibrationType = WHStrangeM2Flow.getCalibrationType(custom);
        this.type = (calibrationType != null) ? calibrationType : "unknown";

        // The seed depends only on the player id and the target id, so reopening the dialog on the
        // same probe gives the same seed; if either lookup throws, the seed stays 0.
        long seed = 0L;
        try {
            String playerId = Global.getSector().getPlayerPerson().getId();
            String entityId = (target != null) ? target.getId() : "x";
            seed = (playerId + ":" + entityId).hashCode();
        } catch (Throwable ignored) {}
        Random r = Misc.getRandom(seed, 1337);
        // Phase is a multiple of 30 from 0 to 330, matching the twelve positions reachable with
        // PHASE_UP.
        tPhase = 30 * r.nextInt(12);        // 0..330
        tGain = 1 + r.nextInt(5);           // 1..5
        tOffset = r.nextInt(5);             // 0..4
        showStart();
    }

    private String getProbeTypeLabel() {
        if ("pulse".equals(type)) return WHText.get("m2.probe.type.pulse");
        if ("void".equals(type)) return WHText.get("m2.probe.type.void");
        return WHText.get("m2.probe.type.unknown");
    }

    /**
     * The checks run in order: already calibrated, then no decoder, then wrong stage. The first
     * failure prints its message and offers only Leave.
     */
    private void showStart() {
        options.clearOptions();
        text.setFontInsignia();
        text.addPara(WHText.get("m2.probe.intro"));

        text.setFontSmallInsignia();
        if (isAlreadyCalibrated()) {
            text.addPara(WHText.get("m2.probe.already_used"));
            options.addOption(WHText.get("common.leave"), Opt.LEAVE);
            return;
        }

        SectorAPI sector = Global.getSector();
        CargoAPI cargo = getPlayerCargo(sector);
        if (!hasBaseDecoder(cargo)) {
            String decoder = WHText.get("term.strange_decoder");
            text.addPara(WHText.get("m2.probe.no_decoder"), Misc.getHighlightColor(), decoder);
            options.addOption(WHText.get("common.leave"), Opt.LEAVE);
            return;
        }
        if (!canCalibrate(getGlobalMemory(sector))) {
            Color gray = Misc.getGrayColor();
            text.addPara(WHText.get("m2.probe.no_precheck"), gray);
            options.addOption(WHText.get("common.leave"), Opt.LEAVE);
            return;
        }

        renderStatus(/*withHint*/false);
        options.addOption(WHText.get("m2.probe.option.start"), Opt.START);
        options.addOption(WHText.get("common.leave"), Opt.LEAVE);
    }

    /**
     * The coherence hint is left off on the start screen and shown once tuning has begun.
     */
    private void renderStatus(boolean withHint) {
        Color hl = Misc.getHighlightColor();
        text.addPara(WHText.get("m2.probe.status"), hl,
                String.valueOf(phaseDeg), String.valueOf(gain), String.valueOf(offset));
        if (withHint) {
            String coherence = String.valueOf(Math.round(coherence() * 100f));
            text.addPara(WHText.get("m2.probe.coherence"), Misc.getHighlightColor(), coherence);
        }
    }

    /**
     * Worked example: phase 330 against 30 gives a wrapped distance of 60 and pDiff 0.333; gain 2
     * against 5 gives 0.75; bias 0 against 4 gives 1. So c = 1 - (0.2 + 0.1875 + 0.15) = 0.4625,
     * shown as 46 percent.
     */
    private float coherence() {
        // coherence = weighted closeness to target
        float pd = Math.abs(phaseDeg - tPhase);
        // Phase wraps around, so 330 and 0 are 30 degrees apart, not 330.
        pd = Math.min(pd, 360 - pd);
        float pDiff = pd / 180f;                         // 0..1
        float gDiff = Math.abs(gain - tGain) / 4f;       // 0..1
        float oDiff = Math.abs(offset - tOffset) / 4f;   // 0..1
        float c = 1f - (0.6f * pDiff + 0.25f * gDiff + 0.15f * oDiff);
        // The weights add up to 1, so c already lies between 0 and 1; the clamp keeps it inside
        // that range.
        return Math.max(0f, Math.min(1f, c));
    }

    private void showPuzzleControls(boolean first) {
        options.clearOptions();
        if (first) {
            String phase = WHText.get("term.phase");
            String gain = WHText.get("term.gain");
            String bias = WHText.get("term.bias");
            text.addPara(WHText.get("m2.probe.tuning_intro"), Misc.getHighlightColor(), phase, gain, bias);
        }
        renderStatus(true);
        options.addOption(WHText.get("m2.probe.option.phase_up"), Opt.PHASE_UP);
        options.addOption(WHText.get("m2.probe.option.gain_up"), Opt.GAIN_UP);
        options.addOption(WHText.get("m2.probe.option.bias_up"), Opt.OFFSET_UP);
        options.addOption(WHText.get("m2.probe.option.lock"), Opt.ATTEMPT_LOCK);
        options.addOption(WHText.get("m2.probe.option.help"), Opt.HELP);
        options.addOption(WHText.get("common.leave"), Opt.LEAVE);
    }

    private boolean isAlreadyCalibrated() {
        return target != null && target.getMemoryWithoutUpdate().getBoolean(L_DONE_HERE);
    }

    private MemoryAPI getGlobalMemory(SectorAPI sector) {
        return (sector != null) ? sector.getMemoryWithoutUpdate() : null;
    }

    private CargoAPI getPlayerCargo(SectorAPI sector) {
        CampaignFleetAPI player = (sector != null) ? sector.getPlayerFleet() : null;
        return (player != null) ? player.getCargo() : null;
    }

    private boolean hasBaseDecoder(CargoAPI cargo) {
        return WHStrangeM2Flow.getBaseDecoderQuantity(cargo) >= 1f;
    }

    /**
     * A missing M2 stage is allowed, as well as the two named stages.
     */
    private boolean canCalibrate(MemoryAPI mem) {
        if (mem == null) return false;
        String stage = mem.getString("$wh_m2_stage");
        return stage == null
                || "M2E_SCIENCE_CONTACTED".equals(stage)
                || "CALIBRATE_DECODER".equals(stage);
    }

    /**
     * The base decoder is removed first. If adding the calibrated one throws, the base decoder is
     * put back, so the player never loses the item without getting the replacement.
     */
    private boolean exchangeDecoder(CargoAPI cargo) {
        if (!hasBaseDecoder(cargo)) return false;
        SpecialItemData base = new SpecialItemData("wh_strange_decoder", null);
        if (!cargo.removeItems(CargoAPI.CargoItemType.SPECIAL, base, 1f)) return false;

        try {
            cargo.addSpecial(new SpecialItemData("wh_strange_decoder_calibrated", type), 1f);
            return true;
        } catch (RuntimeException ex) {
            cargo.addSpecial(base, 1f);
            WHDevLogger.warn(WHStrangeProbeCalibrationDialogPlugin.class,
                    "Could not add calibrated decoder: " + ex.getMessage());
            return false;
        }
    }

    /**
     * Everything is checked again at lock time. Any failure redraws the start screen, which prints
     * why, and writes no flags.
     */
    private void onSuccess() {
        SectorAPI sector = Global.getSector();
        MemoryAPI gm = getGlobalMemory(sector);
        if (target == null || isAlreadyCalibrated() || !canCalibrate(gm) || !exchangeDecoder(getPlayerCargo(sector))) {
            showStart();
            return;
        }

        // The flags are written only after the decoder swap has succeeded, so a failed swap leaves
        // both the probe and the quest state unchanged.
        target.getMemoryWithoutUpdate().set(L_DONE_HERE, true);
        gm.set("$wh_m2_decoderCalibrated", true);
        gm.set("$wh_m2_calibrationType", type);
        gm.set("$wh_m2_stage", "M2E_SCIENCE_CONTACTED");
        gm.unset("$wh_m2_needCalibration");
        WHStrangeM2Flow.clearCalibrationProbe(sector, gm, target);
        try { Global.getSoundPlayer().playUISound("ui_button_confirm", 1f, 1f); } catch (Throwable ignored) {}

        text.addPara(WHText.get("m2.probe.success"), Misc.getHighlightColor(), getProbeTypeLabel());
        options.clearOptions();
        options.addOption(WHText.get("common.leave"), Opt.LEAVE);
    }

    @Override
    public void optionSelected(String optionText, Object optionData) {
        if (!(optionData instanceof Opt)) return;
        switch ((Opt) optionData) {
            case START:       showPuzzleControls(true); break;
            // Each control only increases and wraps at its end: phase goes from 330 to 0, gain
            // from 5 to 1, and bias from 4 to 0.
            case PHASE_UP:    phaseDeg = (phaseDeg + 30) % 360; showPuzzleControls(false); break;
            case GAIN_UP:     gain = (gain % 5) + 1; showPuzzleControls(false); break;
            case OFFSET_UP:   offset = (offset + 1) % 5; showPuzzleControls(false); break;
            case ATTEMPT_LOCK:
                // A lock needs all three values to match exactly; a high coherence alone is not
                // enough.
                if (phaseDeg == tPhase && gain == tGain && offset == tOffset) onSuccess();
                else {
                    String coherence = String.valueOf(Math.round(coherence() * 100f));
                    text.addPara(WHText.get("m2.probe.lock_failed"), Misc.getNegativeHighlightColor(), coherence);
                    showPuzzleControls(false);
                }
                break;
            case HELP:        text.addPara(WHText.get("m2.probe.help")); showPuzzleControls(false); break;
            // Leave closes the whole dialog directly, unlike the bar plugin, which goes through
            // returnToBarOrDismiss.
            case LEAVE:       dialog.dismiss(); break;
        }
    }

    @Override public void optionMousedOver(String optionText, Object optionData) {}
    @Override public void advance(float amount) {}
    @Override public void backFromEngagement(EngagementResultAPI result) {}
    @Override public Object getContext() { return null; }
    @Override public Map<String, MemoryAPI> getMemoryMap() { return memoryMap; }
}
