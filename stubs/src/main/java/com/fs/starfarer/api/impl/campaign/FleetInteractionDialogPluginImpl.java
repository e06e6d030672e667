// Stand-in for the engine API: the dialog of a fleet encounter, set up by the config that the other
// fleet's memory holds under "$fidConifgGen". The launcher's battles run through it: the battle is
// created, fought, its outcome written back, then the player leaves.
package com.fs.starfarer.api.impl.campaign;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.BattleAPI;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.InteractionDialogPlugin;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.combat.BattleCreationContext;
import com.fs.starfarer.api.combat.EngagementResultAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.impl.campaign.terrain.DebrisFieldTerrainPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.Dialog;
import standin.FleetDataImpl;
import standin.Out;

public class FleetInteractionDialogPluginImpl implements InteractionDialogPlugin {
    /** What a battle costs the player's standing with the other fleet's faction. */
    public static final float REPUTATION_PER_BATTLE = -0.05f;
    /** How long a battle's debris field lasts. */
    public static final float DEBRIS_DAYS = 30f;

    /** Makes a config for one encounter. */
    public interface FIDConfigGen {
        FIDConfig createConfig();
    }

    /** Called at points of the encounter. */
    public static class BaseFIDDelegate {
        public void battleContextCreated(InteractionDialogAPI dialog, BattleCreationContext bcc) {
        }

        public void notifyLeave(InteractionDialogAPI dialog) {
        }
    }

    public static class FIDConfig {
        public boolean withSalvage = true;
        public boolean lootCredits = true;
        public boolean showVictoryText = true;
        public boolean showCrRecoveryText = true;
        public boolean impactsEnemyReputation = true;
        public boolean impactsAllyReputation = true;
        public BaseFIDDelegate delegate;
    }

    /** The player's fleet against one other fleet. */
    private record Battle(CampaignFleetAPI other) implements BattleAPI {
        @Override
        public CampaignFleetAPI getNonPlayerCombined() {
            return other;
        }

        @Override
        public List<CampaignFleetAPI> getNonPlayerSide() {
            return List.of(other);
        }
    }

    private final FleetEncounterContext context = new FleetEncounterContext();
    private final FIDConfig config;
    private InteractionDialogAPI dialog;

    public FleetInteractionDialogPluginImpl(FIDConfig config) {
        this.config = config == null ? new FIDConfig() : config;
    }

    /** Opens the encounter with the other fleet and creates the battle, before its ships deploy. */
    public static FleetInteractionDialogPluginImpl engage(CampaignFleetAPI player, CampaignFleetAPI other) {
        Object gen = other.getMemoryWithoutUpdate().get("$fidConifgGen");
        FleetInteractionDialogPluginImpl plugin =
                new FleetInteractionDialogPluginImpl(gen instanceof FIDConfigGen g ? g.createConfig() : null);
        plugin.init(new Dialog(plugin, other));
        plugin.context.battle = new Battle(other);
        if (plugin.config.delegate != null) {
            plugin.config.delegate.battleContextCreated(plugin.dialog, new BattleCreationContext(player, other));
        }
        return plugin;
    }

    /**
     * The battle's outcome: lost ships leave their fleets (a fleet with none left is gone), and leave
     * a debris field where the player is; those not unboardable, from fleets without
     * "$noShipRecovery", can be recovered; the other faction minds the battle, unless the config or
     * "$noRepImpact" says not.
     */
    public void battleOver(List<FleetMemberAPI> lost, boolean playerWon) {
        CampaignFleetAPI player = Global.getSector().getPlayerFleet();
        CampaignFleetAPI other = context.battle.getNonPlayerCombined();
        context.playerWon = playerWon;
        List<String> lostNames = new ArrayList<>();
        List<String> recoverable = new ArrayList<>();
        for (FleetMemberAPI member : lost) {
            lostNames.add(member.getShipName());
            MemoryAPI memory = (member.getFleetData() == player.getFleetData() ? player : other).getMemoryWithoutUpdate();
            if (!member.getVariant().hasTag("unboardable") && !memory.getBoolean("$noShipRecovery")) {
                recoverable.add(member.getShipName());
            }
            ((FleetDataImpl) member.getFleetData()).removeFleetMember(member);
        }
        if (other.getFleetData().getMembersListCopy().isEmpty()) other.despawn();
        Out.print("Encounter: " + (playerWon ? "won" : "not won") + "; lost: " + lostNames);
        if (!lost.isEmpty()) {
            DebrisFieldTerrainPlugin.DebrisFieldParams params =
                    new DebrisFieldTerrainPlugin.DebrisFieldParams(200f + 50f * lost.size(), 1f, DEBRIS_DAYS, 0f);
            params.source = DebrisFieldTerrainPlugin.DebrisFieldSource.BATTLE;
            params.name = "Debris Field";
            SectorEntityToken debris = player.getContainingLocation().addTerrain("debris_field", params);
            debris.setLocation(player.getLocation().x, player.getLocation().y);
            Out.print("Recoverable: " + recoverable);
        }
        if (config.impactsEnemyReputation && !other.getMemoryWithoutUpdate().getBoolean("$noRepImpact")) {
            FactionAPI faction = other.getFaction();
            Global.getSector().getPlayerFaction().adjustRelationship(faction.getId(), REPUTATION_PER_BATTLE);
            Out.print("Reputation with " + faction.getDisplayName() + ": "
                    + Global.getSector().getPlayerFaction().getRelationship(faction.getId()));
        }
    }

    /** The player leaves the encounter. */
    public void leave() {
        if (config.delegate != null) config.delegate.notifyLeave(dialog);
        dialog.dismiss();
    }

    @Override
    public void init(InteractionDialogAPI dialog) {
        this.dialog = dialog;
    }

    @Override
    public void optionSelected(String optionText, Object optionData) {
    }

    @Override
    public void optionMousedOver(String optionText, Object optionData) {
    }

    @Override
    public void advance(float amount) {
    }

    @Override
    public void backFromEngagement(EngagementResultAPI battleResult) {
    }

    @Override
    public Object getContext() {
        return context;
    }

    @Override
    public Map<String, MemoryAPI> getMemoryMap() {
        return Map.of();
    }
}
