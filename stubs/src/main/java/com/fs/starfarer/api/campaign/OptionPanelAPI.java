// Stand-in for the engine API: the options of a dialog.
package com.fs.starfarer.api.campaign;

import java.awt.Color;

public interface OptionPanelAPI {
    void addOption(String text, Object data);

    void addOption(String text, Object data, String tooltip);

    void addOption(String text, Object data, Color color, String tooltip);

    void clearOptions();

    void setEnabled(Object data, boolean enabled);

    void setTooltip(Object data, String tooltip);

    void setShortcut(Object data, int code, boolean ctrl, boolean alt, boolean shift, boolean putLast);
}
