// Stand-in for the engine API: the result of a battle handed back to a dialog.
package com.fs.starfarer.api.combat;

public interface EngagementResultAPI {
}
