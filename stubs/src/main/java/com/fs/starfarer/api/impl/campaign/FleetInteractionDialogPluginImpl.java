// Stand-in for the engine API: the dialog of a fleet encounter, set up by an optional config.
package com.fs.starfarer.api.impl.campaign;

import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.combat.BattleCreationContext;

public class FleetInteractionDialogPluginImpl {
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

    private final FleetEncounterContext context = new FleetEncounterContext();
    private final FIDConfig config;

    public FleetInteractionDialogPluginImpl(FIDConfig config) {
        this.config = config == null ? new FIDConfig() : config;
    }

    public Object getContext() {
        return context;
    }
}
