/*
 * Chooses interaction dialogs for custom entities and fleets. pickInteractionDialogPlugin checks
 * the target's custom entity type against three types first, then, only when the strange chain is
 * enabled, science fleets and the two probe types. The first match wins and is returned at
 * mod-specific priority, while null leaves the choice to other plugins. The plugin is transient,
 * so it is not kept in saves.
 */
package org.mirinor.campaign;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.PluginPick;
import com.fs.starfarer.api.campaign.BaseCampaignPlugin;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CampaignPlugin;
import com.fs.starfarer.api.campaign.InteractionDialogPlugin;
import com.fs.starfarer.api.campaign.SectorEntityToken;

import org.mirinor.campaign.interactions.WHDarkStationInteractionDialogPlugin;
import org.mirinor.campaign.interactions.WHStaticRiftInteractionDialogPlugin;
import org.mirinor.campaign.missions.strange.WHStrangeM2Flow;
import org.mirinor.campaign.missions.strange.WHStrangeM2ScienceTeamInteractionDialogPlugin;
import org.mirinor.campaign.missions.strange.WHStrangeProbeCalibrationDialogPlugin;
import org.mirinor.campaign.missions.uaf.WHBlackProjectDebrisInteraction;
import org.mirinor.dev.WHDevLogger;

/**
 * Unified plugin related to fleets and entities
 */
public class WHUnifiedCampaignPlugin extends BaseCampaignPlugin {

    private static final String PLUGIN_ID = "wide_horizons_unified_campaign_plugin";

    @Override
    public String getId() {
        return PLUGIN_ID;
    }

    @Override
    public boolean isTransient() {
        return true;
    }

    @Override
    public PluginPick<InteractionDialogPlugin> pickInteractionDialogPlugin(SectorEntityToken target) {
        if (target == null) return null;
        String type = getCustomEntityType(target);
        if ("wh_dark_station".equals(type)) {
            return pick(new WHDarkStationInteractionDialogPlugin(), "DarkStation");
        }
        if ("wh_static_rift".equals(type)) {
            return pick(new WHStaticRiftInteractionDialogPlugin(), "StaticRift");
        }
        if ("wh_black_project_debris".equals(type)) {
            return pick(new WHBlackProjectDebrisInteraction(), "BlackProjectDebris");
        }

        // The three entity dialogs above are offered whatever the chain state; the fleet and probe
        // dialogs below need it.
        if (!WHMissionRegistry.isStrangeChainEnabled()) return null;

        if (target instanceof CampaignFleetAPI && WHStrangeM2Flow.isScienceFleet((CampaignFleetAPI) target)) {
            return pick(new WHStrangeM2ScienceTeamInteractionDialogPlugin(), "ScienceTeam");
        }
        // A probe gets the calibration dialog only while WHStrangeM2Flow reports calibration
        // should be offered; otherwise the method falls through to null.
        if (("wh_pulse_probe".equals(type) || "wh_void_probe".equals(type))
                && WHStrangeM2Flow.shouldOfferProbeCalibration(Global.getSector())) {
            return pick(new WHStrangeProbeCalibrationDialogPlugin(),
                    "ProbeCalibration for " + type);
        }
        return null;
    }

    /**
     * A RuntimeException from the lookup is treated as having no type, so no type check matches
     * and only the fleet check can pick.
     */
    private String getCustomEntityType(SectorEntityToken target) {
        try {
            return target.getCustomEntityType();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private PluginPick<InteractionDialogPlugin> pick(InteractionDialogPlugin plugin, String description) {
        WHDevLogger.info(WHUnifiedCampaignPlugin.class, "Pick " + description);
        return new PluginPick<>(plugin, CampaignPlugin.PickPriority.MOD_SPECIFIC);
    }

    @Override
    public PluginPick<InteractionDialogPlugin> pickInteractionDialogPlugin(Object param, SectorEntityToken target) {
        return pickInteractionDialogPlugin(target);
    }
}
