/*
 * Computes how deep a hyperspace point lies in the abyss, scaled to the configured sector size, as
 * the larger of a depth near the lower-left corner and a depth past the sector edges; isInAbyss
 * treats any positive capped depth as abyss.
 */
package org.mirinor.campaign.terrain;

import com.fs.starfarer.api.impl.campaign.terrain.BaseHyperspaceAbyssPlugin;

import org.lwjgl.util.vector.Vector2f;
import org.mirinor.util.WHSectorHelper;

public class WHAbyssPlugin extends BaseHyperspaceAbyssPlugin {

	@Override
	public float getAbyssalDepth(Vector2f loc, boolean uncapped) {
		float w = WHSectorHelper.getSectorWidth();
		float h = WHSectorHelper.getSectorHeight();

		float vanillaBaseW = 100000f;
		float vanillaBaseH = 50000f;

		float scaleAmount = 0.2f;
		// For a 36000 by 24000 sector the bases stay 100000 and 50000; a 46000-wide sector gives
		// 102000.
		float baseW = vanillaBaseW + (w - 36000f) * scaleAmount;
		float baseH = vanillaBaseH + (h - 24000f) * scaleAmount;

		float normalizedX = (loc.x + w / 2f) / baseW;
		float normalizedY = (loc.y + h / 2f) / baseH;

		// The test is 0 at the lower-left corner and grows inward; capped depth is 1 below 0.95
		// and falls linearly to 0 at 1, while uncapped depth at the corner reaches 1 + 0.95 / 0.05
		// = 20.
		float test = (float) (Math.sqrt(Math.max(0f, normalizedX)) + Math.sqrt(Math.max(0f, normalizedY)));
		float depthBasedOnCorner = 0f;

		if (test < 1f) {
			float threshold = 0.95f;
			if (uncapped) {
				depthBasedOnCorner = 1f - (test - threshold) / (1f - threshold);
			} else {
				if (test < threshold) {
					depthBasedOnCorner = 1f;
				} else {
					depthBasedOnCorner = 1f - (test - threshold) / (1f - threshold);
				}
			}
		}

		float left = -w / 2f - loc.x;
		float below = -h / 2f - loc.y;
		float right = loc.x - w / 2f;
		float above = loc.y - h / 2f;

		// The largest overshoot past any edge; being 2000 units outside gives capped depth 1.
		float maxOver = Math.max(left, Math.max(right, Math.max(above, below)));

		float outsideDepth = 0f;
		if (maxOver > 0f) {
			outsideDepth = uncapped ? maxOver / 2000f : Math.min(1f, maxOver / 2000f);
		}

		return Math.max(depthBasedOnCorner, outsideDepth);
	}

	@Override
	public boolean isInAbyss(Vector2f loc) {
		return getAbyssalDepth(loc, false) > 0f;
	}
}
