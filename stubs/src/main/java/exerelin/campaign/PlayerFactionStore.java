// Stand-in for Nexerelin: the faction the player starts with.
package exerelin.campaign;

public class PlayerFactionStore {
    private static String playerFactionIdNGC = "player";

    public static void setPlayerFactionIdNGC(String factionId) {
        playerFactionIdNGC = factionId;
    }

    public static String getPlayerFactionIdNGC() {
        return playerFactionIdNGC;
    }
}
