/*
 * Runs a conversation with a science fleet that moves a mission through stages kept in sector-wide
 * memory: first contact, handing over a calibrated decoder item, checking on the analysis, and
 * retrieving the results. init fills the memory map, shows the scientist's portrait and the intro,
 * then showOptionsForStage reads the stage string and flags to decide which single action to
 * offer. optionSelected applies the player's choice, writes new flags to global memory, and
 * rebuilds the options. Turning in a decoder removes one from the player's cargo, records a start
 * timestamp and makes the science fleet follow the player. Retrieving the results primes a
 * randomized delay under m3 keys and requests the fleet's despawn.
 */
package org.mirinor.campaign.missions.strange;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignClockAPI;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CampaignUIAPI;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.CargoStackAPI;
import com.fs.starfarer.api.campaign.FleetAssignment;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.InteractionDialogPlugin;
import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.OptionPanelAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.SpecialItemData;
import com.fs.starfarer.api.campaign.TextPanelAPI;
import com.fs.starfarer.api.campaign.VisualPanelAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.EngagementResultAPI;
import com.fs.starfarer.api.util.Misc;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.mirinor.dev.WHDevLogger;
import org.mirinor.util.WHDialogMemUtil;
import org.mirinor.util.WHText;

public class WHStrangeM2ScienceTeamInteractionDialogPlugin implements InteractionDialogPlugin {

    /**
     * BACK has no case in optionSelected's switch, so it falls through to showOptionsForStage,
     * which rebuilds the full menu.
     */
    private enum Opt { WHO, WHY, CONFIRM, TURN_IN, CHECK_STATUS, RETRIEVE, LEAVE, BACK }

    /**
     * Keys into sector-wide memory. The stage, calibration and need-calibration keys are written
     * as inline literals elsewhere in this class, so a rename must cover both forms.
     */
    private static final String G_ANALYSIS_START_TS   = "$wh_m2_analysisStartTs";

    private static final String G_ANALYSIS_IN_PROGRESS = "$wh_m2_analysisInProgress";
    private static final String G_ANALYSIS_FINISHED    = "$wh_m2_analysisFinished";
    private static final String G_SCI_IS_ESCORTING      = "$wh_m2_scienceEscorting";

    /**
     * Both init and startScienceEscort write this key only when it is absent, so the first fleet
     * ID recorded is kept. resolveScienceFleet reads the same key through a literal string.
     */
    private static final String K_SCI_FLEET_ID          = "$wh_m2_scienceFleetId";
    private static final String K_SCI_DESPAWN_REQ       = "$wh_m2_scienceDespawnRequested";
    private static final String G_RESULTS_RETRIEVED     = "$wh_m2_resultsRetrieved";

    private InteractionDialogAPI dialog;
    private TextPanelAPI text;
    private OptionPanelAPI options;
    private VisualPanelAPI visual;

    private final Map<String, MemoryAPI> memoryMap = new HashMap<>();

    /**
     * Per-dialog flags: once a question has been asked, its option is hidden when the menu is
     * rebuilt. A new dialog instance starts them as false again.
     */
    private boolean askedWho = false;
    private boolean askedWhy = false;
    private boolean introShown = false;
    /**
     * Holds the last stage whose banner was printed, so each banner appears once while the stage
     * stays the same. Setting it to null forces the next banner to print.
     */
    private String lastStageBanner = null;

    @Override
    public void init(InteractionDialogAPI dialog) {
        this.dialog = dialog;
        this.text = dialog.getTextPanel();
        this.options = dialog.getOptionPanel();
        this.visual = dialog.getVisualPanel();

        // The map must be filled here because getMemoryMap returns this same instance.
        WHDialogMemUtil.populate(dialog, memoryMap);

        SectorEntityToken target = dialog.getInteractionTarget();

        // Makes sure a scientist has been picked before fetching one. Any failure is swallowed, so
        // the dialog still opens with text only.
        try {
            WHStrangeCharactersStore.ensureM2ScientistPicked(Global.getSector().getMemoryWithoutUpdate());
            PersonAPI sci = WHStrangeCharactersStore.getOrRecreateM2Scientist();
            if (sci != null) {
                visual.setVisualFade(0.25f, 0.25f);
                visual.showPersonInfo(sci, true);
            }
        } catch (Throwable ignored) {}

        // Remember the science fleet's ID so it can be found again later.
        try {
            if (target instanceof CampaignFleetAPI) {
                MemoryAPI g = Global.getSector().getMemoryWithoutUpdate();
                if (!g.contains(K_SCI_FLEET_ID)) {
                    g.set(K_SCI_FLEET_ID, ((CampaignFleetAPI) target).getId());
                }
            }
        } catch (Throwable ignored) {}

        renderIntroOnce();
        showOptionsForStage();
    }

    private void renderIntroOnce() {
        if (introShown) return;

        text.setFontSmallInsignia();
        text.addPara(WHText.get("m2.science.intro.approach"));

        text.setFontInsignia();
        text.addPara(WHText.get("m2.science.intro.decoder"), Misc.getHighlightColor());

        introShown = true;
    }

    private void maybeStageBanner(String stage) {
        if (stage == null) return;
        if (stage.equals(lastStageBanner)) return;

        if ("M2E_SCIENCE_CONTACTED".equals(stage)) {
            text.addPara(WHText.get("m2.science.banner.bring_decoder"), Misc.getHighlightColor());
        } else if ("M2E_DECODER_ANALYSIS".equals(stage)) {
            // The literal 4 is also passed to the analysis-started message, so both texts show the
            // same number.
            text.addPara(WHText.f("m2.science.banner.analysis", 4),
                    Misc.getHighlightColor());
        } else if ("M2E_DECODER_ANALYZED".equals(stage)) {
            text.addPara(WHText.get("m2.science.banner.results_ready"),
                    Misc.getHighlightColor());
        }

        lastStageBanner = stage;
    }

    private void showOptionsForStage() {
        options.clearOptions();

        SectorAPI sector = Global.getSector();
        MemoryAPI mem = (sector != null) ? sector.getMemoryWithoutUpdate() : null;
        if (mem != null) {
            String stage = getStage(mem);
            maybeStageBanner(stage);

            // The else-if chain offers at most one of turn-in, status or retrieve, and turn-in is
            // tested first. Example: stage M2E_SCIENCE_CONTACTED with calibrated true, in-progress
            // false and finished true makes canTurnIn and canCheckStatus false, so only retrieve
            // is offered.
            if ("M2E_MEET_SCIENCE".equals(stage)) {
                if (!askedWho) options.addOption(WHText.get("m2.science.option.who"), Opt.WHO);
                if (!askedWhy) options.addOption(WHText.get("m2.science.option.why"), Opt.WHY);
                options.addOption(WHText.get("common.okay_period"), Opt.CONFIRM);
            } else if (canTurnIn(mem)) {
                options.addOption(WHText.get("m2.science.option.turn_in"), Opt.TURN_IN);
            } else if (canCheckStatus(mem)) {
                options.addOption(WHText.get("m2.science.option.check_status"), Opt.CHECK_STATUS);
            } else if (canRetrieve(mem)) {
                options.addOption(WHText.get("m2.science.option.retrieve"), Opt.RETRIEVE);
            }

        }

        // Leave is added in every case, even when sector memory is unavailable, so the dialog can
        // always be closed.
        options.addOption(WHText.get("common.leave_period"), Opt.LEAVE);
    }

    private String getStage(MemoryAPI mem) {
        String stage = mem.getString("$wh_m2_stage");
        // The DECODER_CALIBRATED stage is treated as M2E_SCIENCE_CONTACTED for banners and option
        // checks. A null stage is returned unchanged, which matches no branch and leaves only
        // Leave.
        if ("DECODER_CALIBRATED".equals(stage)) return "M2E_SCIENCE_CONTACTED";
        return stage;
    }

    private boolean awaitsDecoder(MemoryAPI mem) {
        // True only while calibration has been requested and the decoder is not yet calibrated.
        return mem.getBoolean("$wh_m2_needCalibration") && !mem.getBoolean("$wh_m2_decoderCalibrated");
    }

    private boolean canTurnIn(MemoryAPI mem) {
        // Requires the calibrated flag to already be true before the item is handed over, and no
        // analysis running or finished.
        return "M2E_SCIENCE_CONTACTED".equals(getStage(mem))
                && mem.getBoolean("$wh_m2_decoderCalibrated")
                && !mem.getBoolean(G_ANALYSIS_IN_PROGRESS)
                && !mem.getBoolean(G_ANALYSIS_FINISHED);
    }

    private boolean canCheckStatus(MemoryAPI mem) {
        String stage = getStage(mem);
        // Offered during the analysis stage, or in the contacted stage when the analysis flag is
        // set and no decoder is still awaited.
        return "M2E_DECODER_ANALYSIS".equals(stage)
                || ("M2E_SCIENCE_CONTACTED".equals(stage)
                && !awaitsDecoder(mem)
                && mem.getBoolean(G_ANALYSIS_IN_PROGRESS));
    }

    private boolean canRetrieve(MemoryAPI mem) {
        // Once the results have been retrieved, this returns false in every stage, which removes
        // the option for good.
        if (mem.getBoolean(G_RESULTS_RETRIEVED)) return false;
        String stage = getStage(mem);
        return "M2E_DECODER_ANALYZED".equals(stage)
                || ("M2E_SCIENCE_CONTACTED".equals(stage)
                    && !awaitsDecoder(mem)
                    && !mem.getBoolean(G_ANALYSIS_IN_PROGRESS)
                    && mem.getBoolean(G_ANALYSIS_FINISHED));
    }

    @Override
    public void optionSelected(String optionText, Object optionData) {
        // Any option data that is not an Opt is ignored.
        if (!(optionData instanceof Opt opt)) return;

        // Leave is handled before memory is looked up, so dismissing works even without a sector.
        if (opt == Opt.LEAVE) {
            dialog.dismiss();
            return;
        }

        SectorAPI sector = Global.getSector();
        MemoryAPI mem = (sector != null) ? sector.getMemoryWithoutUpdate() : null;
        if (mem == null) return;

        switch (opt) {
            case WHO -> {
                askedWho = true;
                text.addPara(WHText.get("m2.science.who.answer"),
                        Misc.getHighlightColor());
                // These cases return early so that only Back is shown. Back then rebuilds the menu
                // without the question just asked.
                showBackOnly();
                return;
            }
            case WHY -> {
                askedWhy = true;
                text.addPara(WHText.get("m2.science.why.answer"),
                        Misc.getHighlightColor());
                showBackOnly();
                return;
            }
            case CONFIRM -> confirmContact(sector, mem);
            case TURN_IN -> turnInDecoder(sector, mem);
            case CHECK_STATUS -> showAnalysisStatus(mem);
            case RETRIEVE -> retrieveResults(sector, mem);
        }

        // Every option except Leave, Who and Why ends here, Back included, so the menu always
        // reflects the state just written.
        showOptionsForStage();
    }

    private void confirmContact(SectorAPI sector, MemoryAPI mem) {
        // The guard makes a repeated confirm a no-op once the stage has moved on.
        if (!"M2E_MEET_SCIENCE".equals(getStage(mem))) return;

        mem.set("$wh_m2_stage", "M2E_SCIENCE_CONTACTED");
        mem.set("$wh_m2_needCalibration", true);

        showCampaignMessage(sector, WHText.get("m2.science.precheck.complete"));
        markCalibrationProbeAuto();
    }

    private void turnInDecoder(SectorAPI sector, MemoryAPI mem) {
        if (!canTurnIn(mem)) return;

        CampaignFleetAPI player = sector.getPlayerFleet();
        CargoAPI cargo = (player != null) ? player.getCargo() : null;
        SpecialItemData calibrated = findCalibratedDecoder(cargo);

        // The clock is checked before it is used, and the timestamp is taken before the item is
        // removed.
        if (calibrated == null || sector.getClock() == null) {
            text.addPara(WHText.get("m2.science.turn_in.no_decoder"),
                    Misc.getNegativeHighlightColor());
            return;
        }

        String calibrationType = calibrated.getData();
        long start = sector.getClock().getTimestamp();

        // If the removal reports failure, the method returns before any memory write, so the
        // mission state stays unchanged.
        if (!cargo.removeItems(CargoAPI.CargoItemType.SPECIAL, calibrated, 1f)) {
            text.addPara(WHText.get("m2.science.turn_in.no_decoder"),
                    Misc.getNegativeHighlightColor());
            return;
        }

        // Unsetting needCalibration makes awaitsDecoder false. Resetting the retrieved flag to
        // false re-arms canRetrieve for this analysis.
        mem.set("$wh_m2_decoderCalibrated", true);
        mem.set("$wh_m2_calibrationType", calibrationType);
        mem.set(G_ANALYSIS_IN_PROGRESS, true);
        mem.set(G_ANALYSIS_FINISHED, false);
        mem.set(G_ANALYSIS_START_TS, start);
        mem.set("$wh_m2_stage", "M2E_DECODER_ANALYSIS");
        mem.unset("$wh_m2_needCalibration");
        mem.unset("$wh_m2_eidolonSpawned");
        mem.set(G_RESULTS_RETRIEVED, false);

        // The probe marker is cleared before the escort starts, since the calibration step is now
        // complete.
        WHStrangeM2Flow.clearCalibrationProbe(sector, mem, null);
        startScienceEscort(player, mem);

        showCampaignMessage(sector, WHText.f("m2.science.analysis.started", 4));
        lastStageBanner = null;
    }

    private void startScienceEscort(CampaignFleetAPI player, MemoryAPI mem) {
        try {
            if (player == null) return;
            // Only a fleet target can escort. If the target is anything else, the method returns
            // without setting the escorting flag.
            if (!(dialog.getInteractionTarget() instanceof CampaignFleetAPI science)) return;

            science.setAIMode(true);
            science.clearAssignments();
            // Existing assignments are cleared first, so following the player becomes the fleet's
            // only order.
            science.addAssignment(FleetAssignment.FOLLOW, player, 4f, WHText.get("m2.science.assignment.escorting"));

            MemoryAPI scienceMemory = science.getMemoryWithoutUpdate();
            scienceMemory.unset("$cfai_ignoreOtherFleets");
            scienceMemory.unset("$cfai_ignoredByOtherFleets");
            scienceMemory.set("$cfai_makeAggressive", true);

            mem.set(G_SCI_IS_ESCORTING, true);
            if (!mem.contains(K_SCI_FLEET_ID)) mem.set(K_SCI_FLEET_ID, science.getId());
        } catch (Throwable ignored) {}
    }

    private void showAnalysisStatus(MemoryAPI mem) {
        // The in-progress flag takes precedence, so a stale finished flag is not reported while
        // the analysis is still running.
        if (mem.getBoolean(G_ANALYSIS_IN_PROGRESS)) {
            text.addPara(WHText.get("m2.science.status.analyzing"));
        } else if (mem.getBoolean(G_ANALYSIS_FINISHED)) {
            text.addPara(WHText.get("m2.science.status.ready"));
        } else {
            text.addPara(WHText.get("m2.science.status.not_started"));
        }
    }

    private void retrieveResults(SectorAPI sector, MemoryAPI mem) {
        // This check runs before canRetrieve, which would also block here, so the player gets an
        // explicit message instead of a silent return.
        if (mem.getBoolean(G_RESULTS_RETRIEVED)) {
            text.addPara(WHText.get("m2.science.retrieve.already_transferred"));
            return;
        }

        if (!canRetrieve(mem)) return;

        // If the delay has already been primed (all three m3 keys present), this only marks the
        // results as retrieved and shows the review text. The wait days are not re-rolled, and the
        // stage and escort flags are left untouched.
        if (mem.getBoolean("$wh_m3_resultsDelayActive")
                && mem.contains("$wh_m3_pendingDecoderId")
                && mem.contains("$wh_m3_resultsDelayStartTs")) {
            mem.set(G_RESULTS_RETRIEVED, true);
            text.addPara(WHText.get("m2.science.retrieve.final_review"),
                    Misc.getHighlightColor());
            return;
        }

        // Priming fails only when the clock is null. In that case nothing below runs and no flag
        // changes.
        if (!primeFinalCalibrationDelay(sector, mem)) return;

        mem.unset(G_ANALYSIS_IN_PROGRESS);
        mem.set(G_ANALYSIS_FINISHED, true);
        mem.set("$wh_m2_stage", "M2E_DECODER_ANALYZED");
        mem.unset(G_SCI_IS_ESCORTING);
        // Requests the despawn through memory only. Escorting is unset in the line above so the
        // two flags do not conflict.
        mem.set(K_SCI_DESPAWN_REQ, true);
        mem.set(G_RESULTS_RETRIEVED, true);

        text.addPara(WHText.get("m2.science.retrieve.results_extended"),
                Misc.getHighlightColor());
        text.addPara(WHText.get("m2.science.retrieve.forward_contact"));
        text.addPara(WHText.get("m2.science.retrieve.contact_ready"),
                Misc.getHighlightColor());
        text.addPara(WHText.get("m2.science.retrieve.warning"));

        showCampaignMessage(sector, WHText.get("m2.science.retrieve.ui_contact"));
        lastStageBanner = null;
    }

    private void showCampaignMessage(SectorAPI sector, String messageText) {
        CampaignUIAPI ui = sector.getCampaignUI();
        if (ui != null) {
            ui.addMessage(messageText, Misc.getHighlightColor());
        }
    }

    private boolean primeFinalCalibrationDelay(SectorAPI sector, MemoryAPI mem) {
        CampaignClockAPI clock = sector.getClock();
        if (clock == null) return false;

        long nowTs = clock.getTimestamp();
        // The decoder ID is derived from the calibration type saved at turn-in.
        String decoderId = WHStrangeM2Flow.decoderIdForCalibration(mem.getString("$wh_m2_calibrationType"));
        // Gives 25 to 35 inclusive, since nextInt(11) returns 0 to 10. Example: a draw of 7 gives
        // 32, stored as 32.0f.
        int waitDays = 25 + new Random().nextInt(11);

        mem.set("$wh_m3_pendingDecoderId", decoderId);
        mem.set("$wh_m3_resultsDelayDays", (float) waitDays);
        mem.set("$wh_m3_resultsDelayStartTs", nowTs);
        mem.set("$wh_m3_resultsDelayActive", true);

        WHDevLogger.info(
                WHStrangeM2ScienceTeamInteractionDialogPlugin.class,
                "[M2] Final calibration delay primed: decoderId=" + decoderId
                        + ", waitDays=" + waitDays + ", startTs=" + nowTs);

        return true;
    }

    private void showBackOnly() {
        options.clearOptions();
        options.addOption(WHText.get("common.back"), Opt.BACK);
    }

    /**
     * Returns the data of the first special stack with at least one item and the calibrated
     * decoder ID. It iterates over the stack copy, not the live cargo.
     */
    private SpecialItemData findCalibratedDecoder(CargoAPI cargo) {
        if (cargo == null) return null;

        for (CargoStackAPI stack : cargo.getStacksCopy()) {
            if (!stack.isSpecialStack() || stack.getSize() < 1f) continue;

            SpecialItemData sid = stack.getSpecialDataIfSpecial();
            if (sid != null && "wh_strange_decoder_calibrated".equals(sid.getId())) {
                return sid;
            }
        }

        return null;
    }

    /**
     * If a probe ID is already stored and still resolves to an entity, only its marker is
     * refreshed. Otherwise the nearest probe to the science fleet, or to the player fleet if the
     * science fleet is not found, is stored and marked. Any error is swallowed.
     */
    private void markCalibrationProbeAuto() {
        try {
            MemoryAPI g = Global.getSector().getMemoryWithoutUpdate();

            String existing = g.getString("$wh_m2_calibrationProbeId");
            SectorEntityToken already = resolveEntityById(existing);
            if (already != null) {
                try { Misc.makeImportant(already, "wh_m2_probe_marker"); } catch (Throwable ignored) {}
                return;
            }

            CampaignFleetAPI sci = resolveScienceFleet();
            SectorEntityToken anchor = (sci != null) ? sci : Global.getSector().getPlayerFleet();
            if (anchor == null) return;

            String preferred = g.getString("$wh_m2_calibrationType");
            // The preferred type may still be null at this point, in which case any calibration
            // type is accepted.
            SectorEntityToken probe = findNearestProbe(preferred, anchor);
            if (probe == null) return;

            g.set("$wh_m2_calibrationProbeId", probe.getId());

            try {
                probe.getMemoryWithoutUpdate().set("$wh_strange_probe_calibration", true);
            } catch (Throwable ignored) {}

            try { Misc.makeImportant(probe, "wh_m2_probe_marker"); } catch (Throwable ignored) {}

            Global.getSector().getCampaignUI()
                    .addMessage(WHText.get("m2.science.probe.marked"), Misc.getPositiveHighlightColor());

        } catch (Throwable ignored) {}
    }

    /**
     * Searches hyperspace entities only. The type filter applies only when the preference is
     * "pulse" or "void"; any other value, null included, accepts every entity whose custom type
     * maps to a calibration type. Because the comparison is strict, the first entity found at a
     * tied distance is kept.
     */
    private SectorEntityToken findNearestProbe(String preferredType, SectorEntityToken anchor) {
        LocationAPI hyper = Global.getSector().getHyperspace();
        if (hyper == null) return null;

        SectorEntityToken best = null;
        float bestDist = Float.MAX_VALUE;

        for (SectorEntityToken e : hyper.getAllEntities()) {
            String cet = null;
            try { cet = e.getCustomEntityType(); } catch (Throwable ignored) {}

            String calibrationType = WHStrangeM2Flow.getCalibrationType(cet);
            if (calibrationType == null) continue;
            if (("pulse".equals(preferredType) || "void".equals(preferredType)) && !preferredType.equals(calibrationType)) {
                continue;
            }

            float d;
            // An entity whose distance cannot be computed is skipped instead of ending the search.
            try { d = Misc.getDistance(anchor, e); } catch (Throwable ignored) { continue; }

            if (d < bestDist) {
                bestDist = d;
                best = e;
            }
        }
        return best;
    }

    /**
     * A linear scan of every fleet in every location. It returns null for a missing or empty ID,
     * when no fleet matches, or on any error.
     */
    private CampaignFleetAPI resolveScienceFleet() {
        try {
            MemoryAPI g = Global.getSector().getMemoryWithoutUpdate();
            String fid = g.getString("$wh_m2_scienceFleetId");
            if (fid == null || fid.isEmpty()) return null;

            for (LocationAPI loc : Global.getSector().getAllLocations()) {
                for (CampaignFleetAPI f : loc.getFleets()) {
                    if (fid.equals(f.getId())) return f;
                }
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Same scan as resolveScienceFleet but over all entities, which lets a stored probe ID be
     * found again in any location.
     */
    private SectorEntityToken resolveEntityById(String id) {
        if (id == null || id.isEmpty()) return null;
        try {
            for (LocationAPI loc : Global.getSector().getAllLocations()) {
                for (SectorEntityToken e : loc.getAllEntities()) {
                    if (id.equals(e.getId())) return e;
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * No per-frame work: every change happens through option selection.
     */
    @Override public void advance(float amount) {}

    @Override
    public void backFromEngagement(EngagementResultAPI result) {}

    /**
     * Returns null, so this dialog supplies no context object.
     */
    @Override public Object getContext() { return null; }

    @Override
    public Map<String, MemoryAPI> getMemoryMap() { return memoryMap; }

    @Override
    public void optionMousedOver(String optionText, Object optionData) {}
}
