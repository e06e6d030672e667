// Stand-in for the engine API: adds the chosen starting ships during new-game creation.
package com.fs.starfarer.api.impl.campaign.rulecmd.newgame;

import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.characters.CharacterCreationData;

import java.util.List;

public class NGCAddStartingShipsByFleetType {
    public static void generateFleetFromVariantIds(InteractionDialogAPI dialog, CharacterCreationData data,
                                                   String fleetType, List<String> variantIds) {
        data.getStartingVariants().addAll(variantIds);
    }
}
