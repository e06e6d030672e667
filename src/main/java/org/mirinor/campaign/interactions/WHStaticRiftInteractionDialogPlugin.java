/*
 * Runs the interaction dialog opened on a static rift entity. init caches the dialog's text panel,
 * option panel and target, fills the memory map, binds Escape to LEAVE and draws the main screen.
 * The main screen reports one of three rift states and offers Examine, Enter and Leave, with Enter
 * disabled when transit is not possible. optionSelected routes the enum option data to a screen or
 * action. Every rift query goes to WHStaticRiftManager with the cached target, and Enter closes
 * the dialog before asking the manager to move the player.
 */
package org.mirinor.campaign.interactions;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.InteractionDialogPlugin;
import com.fs.starfarer.api.campaign.OptionPanelAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.TextPanelAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.combat.EngagementResultAPI;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import org.mirinor.campaign.rifts.WHStaticRiftManager;
import org.mirinor.util.WHDialogMemUtil;
import org.mirinor.util.WHText;

/**
 * Interaction dialog for WH static rifts.
 */
public class WHStaticRiftInteractionDialogPlugin implements InteractionDialogPlugin {

	/**
	 * Option data given to the option panel; optionSelected ignores any data that is not one of
	 * these constants.
	 */
	private enum OptionId {
		EXAMINE, ENTER,
		BACK,
		LEAVE
	}

	/**
	 * Status highlight colors: info for the intro and transit start, warn for an uncalibrated rift
	 * and the source line, bad for an inactive rift or failed transit, ok for the calibrated
	 * destination.
	 */
	private static final Color HL_INFO = new Color(140, 190, 255, 255);
	private static final Color HL_WARN = new Color(240, 200, 90, 255);
	private static final Color HL_BAD = new Color(255, 100, 100, 255);
	private static final Color HL_OK = new Color(80, 255, 120, 255);

	private InteractionDialogAPI dialog;
	private TextPanelAPI text;
	private OptionPanelAPI options;
	private SectorEntityToken rift;
	/**
	 * Filled once in init and returned as is by getMemoryMap.
	 */
	private final Map<String, MemoryAPI> memoryMap = new HashMap<>();

	@Override
	public void init(InteractionDialogAPI dialog) {
		this.dialog = dialog;
		this.text = dialog.getTextPanel();
		this.options = dialog.getOptionPanel();
		this.rift = dialog.getInteractionTarget();

		WHDialogMemUtil.populate(dialog, memoryMap);
		// Escape selects LEAVE, so it goes through optionSelected and dismisses the dialog the
		// same way the Leave button does.
		dialog.setOptionOnEscape(WHText.get("common.leave"), OptionId.LEAVE);
		showMain();
	}

	private void showMain() {
		// Both panels are cleared, so coming back through BACK redraws the screen instead of
		// appending to it.
		options.clearOptions();
		text.clear();
		text.setFontInsignia();

		String staticRift = WHText.get("term.static_rift");
		text.addPara(WHText.get("static_rift.dialog.intro"), HL_INFO, staticRift);
		// The checks run in order: an inactive rift is reported even if it is calibrated, and the
		// calibrated case needs both conditions in isRiftCalibrated.
		if (!isRiftActive()) {
			text.addPara(WHText.get("static_rift.dialog.inactive"), HL_BAD);
		} else if (!isRiftCalibrated()) {
			text.addPara(WHText.get("static_rift.dialog.active_uncalibrated"), HL_WARN);
		} else {
			text.addPara(WHText.get("static_rift.dialog.calibrated"), HL_OK, getDestinationLabel());
		}

		options.addOption(WHText.get("static_rift.option.examine"), OptionId.EXAMINE);
		options.addOption(WHText.get("static_rift.option.enter"), OptionId.ENTER);
		// Enter stays listed but is greyed out, with a tooltip, when the manager reports that
		// transit is not possible.
		if (!canEnterRift()) {
			options.setEnabled(OptionId.ENTER, false);
			options.setTooltip(OptionId.ENTER,
					WHText.get("static_rift.tooltip.requires_calibration"));
		}
		options.addOption(WHText.get("common.leave"), OptionId.LEAVE);
	}

	private void showExamine() {
		// Only the options are cleared, so the examine paragraphs appear below the text already on
		// the main screen.
		options.clearOptions();
		text.addPara(WHText.get("static_rift.dialog.examine.1"), Misc.getHighlightColor());
		text.addPara(WHText.get("static_rift.dialog.examine.2"));
		String stationId = getSourceStationId();
		// The source line is shown only when rift memory holds a non-empty station id.
		if (stationId != null && stationId.length() > 0) {
			text.addPara(WHText.get("static_rift.dialog.source"), HL_WARN, stationId);
		}
		if (isRiftCalibrated()) {
            text.addPara(WHText.get("static_rift.dialog.destination"), HL_OK, getDestinationLabel());
		}
		options.addOption(WHText.get("common.back"), OptionId.BACK);
		options.addOption(WHText.get("common.leave"), OptionId.LEAVE);
	}

	private boolean isRiftActive() {
		return WHStaticRiftManager.isRiftActive(rift);
	}

	private boolean isRiftCalibrated() {
		// The link check runs only after calibration passes, and both must be true.
		if (!WHStaticRiftManager.isRiftCalibrated(rift)) {
			return false;
		}
		return WHStaticRiftManager.isRiftLinkedToHybrasilEcho(rift);
	}

	private String getDestinationLabel() {
		String label = WHStaticRiftManager.getLinkLabel(rift);
        return label.isEmpty() ? WHText.get("term.unknown_destination") : label;
	}

	private boolean canEnterRift() {
		return WHStaticRiftManager.canTransitThroughRift(rift);
	}

	private String getSourceStationId() {
		if (rift == null) {
			return null;
		}
		try {
			// Any failure while reading memory gives null, the same result as having no rift.
			return rift.getMemoryWithoutUpdate().getString("$wh_static_rift_source_station_id");
		} catch (Throwable ignored) {
			return null;
		}
	}

	@Override
	public void optionSelected(String optionText, Object optionData) {
		if (!(optionData instanceof OptionId option)) {
			return;
		}
		switch (option) {
			case EXAMINE -> showExamine();
			case ENTER   -> enterRift();
			case BACK    -> showMain();
			case LEAVE   -> dialog.dismiss();
		}
	}

	@Override
	public void optionMousedOver(String optionText, Object optionData) {
		// No extra behavior for now.
	}

	private void enterRift() {
		// The state can change after the screen is drawn, so it is checked again here. The main
		// screen is redrawn first and the warning is added after it, so the clear does not erase
		// the warning.
		if (!canEnterRift()) {
			showMain();
			text.addPara(WHText.get("static_rift.dialog.enter.not_ready"), HL_WARN);
			return;
		}

		text.addPara(WHText.get("static_rift.dialog.enter.begin"), HL_INFO);
		// The dialog is closed and the sector unpaused before the transit call. A failure is
		// therefore reported as a campaign UI message, not in the dialog.
		dialog.dismiss();
		Global.getSector().setPaused(false);

		boolean ok = WHStaticRiftManager.transitPlayerThroughRift(rift);
		if (!ok && Global.getSector().getCampaignUI() != null) {
			Global.getSector().getCampaignUI().addMessage(
					WHText.get("static_rift.message.transit_failed"),
					HL_BAD
			);
		}
	}

	@Override
	public void advance(float amount) {
		// no time-based logic yet
	}

	@Override
	public void backFromEngagement(EngagementResultAPI battleResult) {
	}

	@Override
	public Object getContext() {
		return null;
	}

	@Override
	public Map<String, MemoryAPI> getMemoryMap() {
		return memoryMap;
	}
}
