/*
 * Turns an Eidolon fleet encounter into a fight with no ship recovery and custom loot.
 * createConfig switches off vanilla salvage, credit loot, victory text and reputation effects, and
 * attaches a delegate with two hooks. When the battle context is created, the delegate tags the
 * ships of the non-player fleets unboardable. When the dialog closes after a player win, it clears
 * nearby battle debris and places one Eidolon debris entity next to the player fleet. Each hook
 * swallows its own errors so the encounter keeps running.
 */
package org.mirinor.eidolon;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.BattleAPI;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CampaignTerrainAPI;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.combat.BattleCreationContext;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.impl.campaign.FleetEncounterContext;
import com.fs.starfarer.api.impl.campaign.FleetInteractionDialogPluginImpl;
import com.fs.starfarer.api.impl.campaign.terrain.DebrisFieldTerrainPlugin;
import com.fs.starfarer.api.util.Misc;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.lwjgl.util.vector.Vector2f;

/**
 * FID config for Eidolon encounters.
 * Replaces vanilla battle debris with a custom Eidolon debris field.
 * 
 * - disables enemy ship recovery (makes enemy ships unboardable)
 * - on player victory, spawn a custom Eidolon debris field for loot
 */
public class WHEidolonLootFIDConfig implements FleetInteractionDialogPluginImpl.FIDConfigGen {

    /**
     * Removes debris-field terrain whose source is BATTLE and whose location lies within radius of
     * center. Distances are compared squared: with radius 1200, r2 is 1,440,000, so a field offset
     * by (900, 900) gives 1,620,000 and is kept, while one at (800, 800) gives 1,280,000 and is
     * removed.
     */
    private void removeVanillaBattleDebrisNear(LocationAPI loc, Vector2f center, float radius) {
        if (loc == null || center == null) return;

        float r2 = radius * radius;

        List<SectorEntityToken> toRemove = new ArrayList<>();
        for (SectorEntityToken e : loc.getAllEntities()) {
            if (!(e instanceof CampaignTerrainAPI)) continue;

            CampaignTerrainAPI terrain = (CampaignTerrainAPI) e;
            if (!(terrain.getPlugin() instanceof DebrisFieldTerrainPlugin)) continue;

            DebrisFieldTerrainPlugin df = (DebrisFieldTerrainPlugin) terrain.getPlugin();
            if (df.params == null) continue;
            if (df.params.source != DebrisFieldTerrainPlugin.DebrisFieldSource.BATTLE) continue;

            Vector2f p = e.getLocation();
            if (p == null) continue;

            float dx = p.x - center.x;
            float dy = p.y - center.y;
            if (dx * dx + dy * dy <= r2) {
                toRemove.add(e);
            }
        }

        // Removal runs as a second pass, after the scan over getAllEntities() is complete, and a
        // failure on one entity does not stop the rest.
        for (SectorEntityToken e : toRemove) {
            try {
                loc.removeEntity(e);
            } catch (Throwable ignored) {
                // If removal isn't supported on a specific entity type, ignore safely
            }
        }
    }

    /**
     * Sets the fleet's $noShipRecovery memory flag, then gives each member whose variant lacks the
     * unboardable tag a tagged clone of that variant, leaving the original variant object
     * unedited. Members that are already tagged are skipped, so a second call adds nothing.
     */
    private void disableEnemyShipRecovery(CampaignFleetAPI fleet) {
        if (fleet == null) return;

        fleet.getMemoryWithoutUpdate().set("$noShipRecovery", true);

        if (fleet.getFleetData() == null) return;

        for (FleetMemberAPI m : fleet.getFleetData().getMembersListCopy()) {
            if (m == null) continue;

            com.fs.starfarer.api.combat.ShipVariantAPI v = m.getVariant();
            if (v == null) continue;

            if (v.hasTag("unboardable")) continue;

            com.fs.starfarer.api.combat.ShipVariantAPI clone = v.clone();
            clone.addTag("unboardable");
            m.setVariant(clone, false, true);
        }
    }

    @Override
    public FleetInteractionDialogPluginImpl.FIDConfig createConfig() {
        FleetInteractionDialogPluginImpl.FIDConfig cfg = new FleetInteractionDialogPluginImpl.FIDConfig();

        // Disable vanilla loot/salvage mechanics
        cfg.withSalvage = false;
        cfg.lootCredits = false;

        // Suppress vanilla text
        cfg.showVictoryText = false;
        cfg.showCrRecoveryText = false;

        // No reputation changes
        cfg.impactsEnemyReputation = false;
        cfg.impactsAllyReputation = false;

        cfg.delegate = new FleetInteractionDialogPluginImpl.BaseFIDDelegate() {

            @Override
            public void battleContextCreated(InteractionDialogAPI dialog, BattleCreationContext bcc) {
                try {
                    if (bcc == null) return;

                    // The LinkedHashSet patches a fleet only once, even when it is both the other
                    // fleet and a member of the non-player side. A null entry from either source
                    // is ignored by disableEnemyShipRecovery.
                    Set<CampaignFleetAPI> fleetsToPatch = new LinkedHashSet<>();
                    fleetsToPatch.add(bcc.getOtherFleet());
                    collectNonPlayerFleets(dialog, fleetsToPatch);

                    for (CampaignFleetAPI f : fleetsToPatch) {
                        disableEnemyShipRecovery(f);
                    }
                } catch (Throwable ignored) {
                    // Never break encounter flow from this hook
                }
            }

            @Override
            public void notifyLeave(InteractionDialogAPI dialog) {
                try {
                    FleetEncounterContext context = getEncounterContext(dialog);
                    if (context == null) return;

                    // Only spawn loot if the player won.
                    if (!context.didPlayerWinMostRecentBattleOfEncounter()) return;

                    spawnVictoryDebris();
                } catch (Throwable ignored) {
                    // Never break encounter flow from this loot insertion hook
                }
            }
        };

        return cfg;
    }

    /**
     * Returns the context only when the dialog's plugin is a FleetInteractionDialogPluginImpl
     * whose context is a FleetEncounterContext. Any other dialog yields null, which both hooks
     * treat as nothing to do.
     */
    private FleetEncounterContext getEncounterContext(InteractionDialogAPI dialog) {
        if (dialog == null) return null;
        if (!(dialog.getPlugin() instanceof FleetInteractionDialogPluginImpl)) return null;

        FleetInteractionDialogPluginImpl plugin = (FleetInteractionDialogPluginImpl) dialog.getPlugin();
        return (plugin.getContext() instanceof FleetEncounterContext)
                ? (FleetEncounterContext) plugin.getContext()
                : null;
    }

    /**
     * Adds both the combined non-player fleet and each fleet on the non-player side. If anything
     * throws partway, the fleets already added stay in the set.
     */
    private void collectNonPlayerFleets(InteractionDialogAPI dialog, Set<CampaignFleetAPI> fleets) {
        try {
            FleetEncounterContext context = getEncounterContext(dialog);
            if (context == null) return;

            BattleAPI battle = context.getBattle();
            if (battle == null) return;

            fleets.add(battle.getNonPlayerCombined());

            List<CampaignFleetAPI> nonPlayer = battle.getNonPlayerSide();
            if (nonPlayer != null) {
                fleets.addAll(nonPlayer);
            }
        } catch (Throwable ignored) {
            // Keep the encounter flow safe even if battle/context internals differ
        }
    }

    /**
     * Uses the player fleet's position at the moment the dialog closes as the battle site. It
     * first clears battle debris within 1200 units, then adds one Eidolon debris entity.
     */
    private void spawnVictoryDebris() {
        SectorAPI sector = Global.getSector();
        if (sector == null) return;

        CampaignFleetAPI player = sector.getPlayerFleet();
        if (player == null) return;

        LocationAPI location = player.getContainingLocation();
        Vector2f position = player.getLocation();
        if (location == null || position == null) return;

        // Remove vanilla battle debris field immediately (prevents duplicates)
        removeVanillaBattleDebrisNear(location, position, 1200f);

        // The entity is placed on a random bearing, 100 to 150 units from the player fleet: for
        // example, angle 90 and distance 120 give dx of about 0 and dy of 120.
        float angle = (float) (Math.random() * 360.0);
        float distance = 100f + (float) (Math.random() * 50f);

        float dx = (float) Math.cos(Math.toRadians(angle)) * distance;
        float dy = (float) Math.sin(Math.toRadians(angle)) * distance;

        // The genUID id keeps each spawned entity distinct, the wh_eidolon_debris type id selects
        // the custom entity definition, and no faction is given.
        SectorEntityToken debris = location.addCustomEntity(
                Misc.genUID(),
                "Eidolon Remnants",
                "wh_eidolon_debris",
                null
        );

        debris.setLocation(position.x + dx, position.y + dy);
        debris.getMemoryWithoutUpdate().set("$salvageSeed", Misc.random.nextLong());
    }
}
