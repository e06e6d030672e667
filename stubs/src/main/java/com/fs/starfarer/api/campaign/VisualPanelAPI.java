// Stand-in for the engine API: the picture side of a dialog.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.InteractionDialogImageVisual;
import com.fs.starfarer.api.characters.PersonAPI;

public interface VisualPanelAPI {
    void showPersonInfo(PersonAPI person, boolean minimalMode);

    void hideFirstPerson();

    void showImageVisual(InteractionDialogImageVisual visual);

    void setVisualFade(float in, float out);

    void showImagePortion(String category, String id, float x, float y, float w, float h, float xOffset,
                          float yOffset);
}
