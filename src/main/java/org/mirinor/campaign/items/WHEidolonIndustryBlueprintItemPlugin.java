/*
 * Draws the blueprint's icon sprite itself, sized to the slot and centered. The icon name comes
 * from the item spec, or from the stack's special spec when that is blank. The parent's rendering
 * is used when no icon or sprite is found or any step throws.
 */
package org.mirinor.campaign.items;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.SpecialItemPlugin;
import com.fs.starfarer.api.campaign.impl.items.IndustryBlueprintItemPlugin;
import com.fs.starfarer.api.graphics.SpriteAPI;

public class WHEidolonIndustryBlueprintItemPlugin extends IndustryBlueprintItemPlugin {
    @Override
    public void render(float x, float y, float w, float h,
                       float alphaMult, float glowMult, SpecialItemPlugin.SpecialItemRendererAPI renderer) {
        try {
            String icon = null;
            if (spec != null)
                icon = spec.getIconName();

            // The stack's special spec is used only when the plugin's own spec gives no icon.
            if ((icon == null || icon.isEmpty()) && stack != null
                    && stack.isSpecialStack() && stack.getSpecialItemSpecIfSpecial() != null)
                icon = stack.getSpecialItemSpecIfSpecial().getIconName();

            if (icon != null && icon.length() > 0) {
                SpriteAPI s = Global.getSettings().getSprite(icon);
                if (s != null) {
                    s.setSize(w, h);
                    s.setAngle(0f);
                    s.setAlphaMult(alphaMult);
                    s.setNormalBlend();
                    // Centers the sprite in the slot; for example, x=10 and w=64 give a center x
                    // of 42.
                    s.renderAtCenter(x + w / 2f, y + h / 2f);
                    // Returns early so the parent does not draw a second image over this one.
                    return;
                }
            }
        } catch (Throwable ignored) {
        }

        super.render(x, y, w, h, alphaMult, glowMult, renderer);
    }
}
