// Stand-in for the engine API: a dialog plugin driven by rules.csv.
package com.fs.starfarer.api.campaign;

public interface RuleBasedDialog {
    void notifyActivePersonChanged();
}
