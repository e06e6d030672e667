// Stand-in for Nexerelin: the options of its new-game creation.
package exerelin.campaign;

public class ExerelinSetupData {
    private static ExerelinSetupData instance = new ExerelinSetupData();
    public boolean freeStart;

    public static ExerelinSetupData getInstance() {
        return instance;
    }
}
