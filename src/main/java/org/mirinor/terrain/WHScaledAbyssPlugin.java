/*
 * Replaces the hyperspace abyss depth so that the deep corner region and the edge fade scale with
 * the configured sector size. Each call reads sector width and height plus two optional coupling
 * settings, and blends the size ratios between reference and full scaling. It returns the larger
 * of a lower-left corner depth and a depth based on distance past the sector edge, capped at 1
 * unless uncapped is set.
 */
package org.mirinor.terrain;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.impl.campaign.terrain.HyperspaceAbyssPluginImpl;

import org.lwjgl.util.vector.Vector2f;

public class WHScaledAbyssPlugin extends HyperspaceAbyssPluginImpl {

    // Reference sector size that the scale factors are measured against
    private static final float VANILLA_W = 164000f;
    private static final float VANILLA_H = 104000f;

    @Override
    public float getAbyssalDepth(Vector2f loc, boolean uncapped) {
        float w = Global.getSettings().getFloat("sectorWidth");
        float h = Global.getSettings().getFloat("sectorHeight");

        float rawScaleX = w / VANILLA_W;
        float rawScaleY = h / VANILLA_H;

        // coupling: 1.0 = “full scaled”, 0.0 = “vanilla behavior”
        float baseCoupling = 1f;
        float fadeCoupling = 1f;

        try {
            // If this setting is missing or unreadable, base coupling stays 1 (full scaling),
            // while fade coupling falls back to the base coupling instead.
            baseCoupling = Global.getSettings().getFloat("wh_abyssCoupling");
        } catch (Throwable ignored) {}

        try {
            fadeCoupling = Global.getSettings().getFloat("wh_abyssFadeCoupling");
        } catch (Throwable ignored) {
            fadeCoupling = baseCoupling;
        }

        float effBaseScaleX = effectiveScale(rawScaleX, baseCoupling);
        float effBaseScaleY = effectiveScale(rawScaleY, baseCoupling);
        // The fade uses the larger axis ratio, so all four edges share one fade distance.
        float effFadeScale  = effectiveScale(Math.max(rawScaleX, rawScaleY), fadeCoupling);

        // These two use baseCoupling
        float baseW = 100000f * effBaseScaleX;
        float baseH = 50000f  * effBaseScaleY;

        // corner-based evaluation
        float depthBasedOnCorner = getCornerDepth(loc, uncapped, w, h, baseW, baseH);

        // distance beyond sector edge
        float left  = -w / 2f - loc.x;
        // Signed distance past each edge, positive only outside the rectangle. For example, width
        // 164000 with fade scale 1 and x 83000 give right 1000 and depth 1000 / 2000 = 0.5.
        float below = -h / 2f - loc.y;
        float right =  loc.x - w / 2f;
        float above =  loc.y - h / 2f;

        float max = Math.max(left, Math.max(right, Math.max(above, below)));
        if (max > 0f) {
            // fade distance of 2000, scaled by the fade coupling
            float fadeDist = 2000f * effFadeScale;
            if (uncapped) {
                return Math.max(depthBasedOnCorner, max / fadeDist);
            } else {
                return Math.min(1f, Math.max(depthBasedOnCorner, max / fadeDist));
            }
        }
        return depthBasedOnCorner;
    }

    /**
     * Linear blend: coupling 0 returns 1 and coupling 1 returns the raw ratio, so raw 2 with
     * coupling 0.5 gives 1.5; values outside 0..1 extrapolate.
     */
    private static float effectiveScale(float rawScale, float coupling) {
        return 1f + coupling * (rawScale - 1f);
    }

    /**
     * Moves the origin to the lower-left corner and divides by the scaled extents. sqrt(x) +
     * sqrt(y) stays below 1 only in a curved region hugging that corner, and negative coordinates
     * clamp to 0.
     */
    private static float getCornerDepth(Vector2f loc, boolean uncapped, float w, float h, float baseW, float baseH) {
        float normalizedX = (loc.x + w / 2f) / baseW;
        float normalizedY = (loc.y + h / 2f) / baseH;
        float test = (float) (Math.sqrt(Math.max(0f, normalizedX)) + Math.sqrt(Math.max(0f, normalizedY)));

        float depthBasedOnCorner = 0f;
        if (test < 1f) {
            float threshold = 0.95f;
            if (uncapped) {
                // Uncapped depth keeps growing inside the threshold: test 0.975 gives 0.5, and
                // test 0.5 gives 1 + 0.45 / 0.05 = 10.
                depthBasedOnCorner = 1f - (test - threshold) / (1f - threshold);
            } else {
                // capped: full depth inside the threshold, linear falloff beyond it
                depthBasedOnCorner = (test < threshold) ? 1f : 1f - (test - threshold) / (1f - threshold);
            }
        }
        return depthBasedOnCorner;
    }
}
