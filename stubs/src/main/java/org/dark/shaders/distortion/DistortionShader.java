// Stand-in for GraphicsLib: the screen distortions of the running battle (kept, never drawn).
package org.dark.shaders.distortion;

import java.util.ArrayList;
import java.util.List;

public final class DistortionShader {
    private static final List<WaveDistortion> distortions = new ArrayList<>();

    private DistortionShader() {
    }

    public static void addDistortion(WaveDistortion distortion) {
        distortions.add(distortion);
    }
}
