// Stand-in engine: a planet or star; its type id decides which.
package standin;

import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.loading.PlanetSpecAPI;

import java.awt.Color;

public class PlanetImpl extends EntityImpl implements PlanetAPI {
    private final String typeId;
    private final boolean star;
    private final PlanetSpecImpl spec = new PlanetSpecImpl();

    public PlanetImpl(String id, String name, String typeId, float radius, boolean star) {
        super(id, name);
        this.typeId = typeId;
        this.star = star;
        this.radius = radius;
    }

    @Override
    public String getTypeId() {
        return typeId;
    }

    @Override
    public boolean isStar() {
        return star;
    }

    @Override
    public PlanetSpecAPI getSpec() {
        return spec;
    }

    @Override
    public void applySpecChanges() {
        if (spec.planetColor != null) lightColor = spec.planetColor;
    }

    /** How a planet looks, kept as plain values. */
    public static class PlanetSpecImpl implements PlanetSpecAPI {
        public String texture;
        public Color planetColor;
        public Color atmosphereColor;
        public Color cloudColor;
        public Color iconColor;
        public String glowTexture;
        public Color glowColor;
        public boolean useReverseLightForGlow;

        @Override
        public void setTexture(String texture) {
            this.texture = texture;
        }

        @Override
        public void setPlanetColor(Color color) {
            planetColor = color;
        }

        @Override
        public void setAtmosphereColor(Color color) {
            atmosphereColor = color;
        }

        @Override
        public void setCloudColor(Color color) {
            cloudColor = color;
        }

        @Override
        public void setIconColor(Color color) {
            iconColor = color;
        }

        @Override
        public void setGlowTexture(String texture) {
            glowTexture = texture;
        }

        @Override
        public void setGlowColor(Color color) {
            glowColor = color;
        }

        @Override
        public void setUseReverseLightForGlow(boolean value) {
            useReverseLightForGlow = value;
        }
    }
}
