// Stand-in for LunaLib's callback after a mod's settings were saved.
package lunalib.lunaSettings;

public interface LunaSettingsListener {
    void settingsChanged(String modID);
}
