/*
 * Market condition that raises the market's accessibility by a flat 0.15 while it is applied, and
 * shows that bonus as a highlighted percentage in its tooltip.
 */
package org.mirinor.campaign.conditions;

import com.fs.starfarer.api.impl.campaign.econ.BaseMarketConditionPlugin;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Misc;

import org.mirinor.util.WHText;

public class WHRemoteColonyHub extends BaseMarketConditionPlugin {
	public static final float BONUS = 0.15f;

	@Override
	public void apply(String id) {
		market.getAccessibilityMod().modifyFlat(id, BONUS, WHText.get("remote_hub.modifier"));
	}

	@Override
	public void unapply(String id) {
		// Removes only the flat modifier that apply registered under this id, so repeated apply
		// and unapply cycles don't stack the bonus.
		market.getAccessibilityMod().unmodifyFlat(id);
	}

    @Override
    public boolean hasCustomTooltip() {
        return true;
    }

    @Override
    public void createTooltipAfterDescription(TooltipMakerAPI tooltip, boolean expanded) {
        // 0.15 times 100, cast to int, gives "15%".
        String val = (int)(BONUS*100f) + "%";

		tooltip.addPara(WHText.get("remote_hub.tooltip.desc"), 10f);
        tooltip.addPara(WHText.get("remote_hub.tooltip.accessibility"), 10f, Misc.getHighlightColor(), new String[] { val });
    }
	
	@Override
	public String getIconName() {
		return "graphics/icons/conditions/comm_relay.png";
	}

	@Override
	public String getName() {
		return WHText.get("remote_hub.name");
	}
}
