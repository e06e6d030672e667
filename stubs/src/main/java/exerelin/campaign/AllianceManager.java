// Stand-in for Nexerelin: the alliances of the sector, kept with the sector.
package exerelin.campaign;

import com.fs.starfarer.api.Global;

import exerelin.campaign.alliances.Alliance;

import java.util.ArrayList;
import java.util.List;

public class AllianceManager {
    private static final String PD_KEY = "nex_allianceManager";
    private final List<Alliance> alliances = new ArrayList<>();

    public static AllianceManager getManager() {
        return (AllianceManager) Global.getSector().getPersistentData().computeIfAbsent(PD_KEY, k -> new AllianceManager());
    }

    public static Alliance getFactionAlliance(String factionId) {
        for (Alliance alliance : getManager().alliances) {
            if (alliance.getMembersCopy().contains(factionId)) return alliance;
        }
        return null;
    }

    public static Alliance createAlliance(String factionId1, String factionId2) {
        Alliance alliance = new Alliance(Global.getSector().getFaction(factionId1).getDisplayName() + " Alliance");
        alliance.addMember(factionId1);
        alliance.addMember(factionId2);
        getManager().alliances.add(alliance);
        return alliance;
    }

    public void joinAlliance(String factionId, Alliance alliance) {
        alliance.addMember(factionId);
    }
}
