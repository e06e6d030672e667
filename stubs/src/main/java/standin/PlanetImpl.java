// Stand-in engine: a planet or star; its type id decides which.
package standin;

import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.loading.PlanetSpecAPI;

import java.awt.Color;

public class PlanetImpl extends EntityImpl implements PlanetAPI {
    private final String typeId;
    private final boolean star;
    private final PlanetSpecImpl spec;

    public PlanetImpl(String id, String name, String typeId, float radius, boolean star) {
        super(id, name);
        this.typeId = typeId;
        this.star = star;
        this.radius = radius;
        spec = new PlanetSpecImpl(typeId, star);
    }

    @Override
    public String getTypeId() {
        return typeId;
    }

    @Override
    public boolean isStar() {
        return star;
    }

    /** Gas and ice giants. */
    @Override
    public boolean isGasGiant() {
        return !star && typeId.endsWith("_giant");
    }

    @Override
    public boolean isBlackHole() {
        return spec.isBlackHole();
    }

    @Override
    public PlanetSpecAPI getSpec() {
        return spec;
    }

    /**
     * Only the planet colour is carried over, into the light colour; the game applies the whole
     * spec to how the planet is drawn.
     */
    @Override
    public void applySpecChanges() {
        if (spec.planetColor != null) lightColor = spec.planetColor;
    }

    /** How a planet looks, kept as plain values; no atmosphere unless one is set. */
    public static class PlanetSpecImpl implements PlanetSpecAPI {
        private final String planetType;
        private final boolean star;
        public float atmosphereThickness;
        public float cloudRotation;
        public float tilt;
        public float pitch;
        public String texture;
        public Color planetColor;
        public Color atmosphereColor;
        public Color cloudColor;
        public Color iconColor;
        public String glowTexture;
        public Color glowColor;
        public boolean useReverseLightForGlow;

        public PlanetSpecImpl(String planetType, boolean star) {
            this.planetType = planetType;
            this.star = star;
            atmosphereColor = Color.WHITE;
            cloudColor = Color.WHITE;
        }

        @Override
        public String getPlanetType() {
            return planetType;
        }

        @Override
        public boolean isStar() {
            return star;
        }

        @Override
        public boolean isBlackHole() {
            return planetType.contains("black_hole");
        }

        @Override
        public float getAtmosphereThickness() {
            return atmosphereThickness;
        }

        @Override
        public void setAtmosphereThickness(float thickness) {
            atmosphereThickness = thickness;
        }

        @Override
        public Color getAtmosphereColor() {
            return atmosphereColor;
        }

        /** The stand-in draws no clouds. */
        @Override
        public String getCloudTexture() {
            return null;
        }

        @Override
        public Color getCloudColor() {
            return cloudColor;
        }

        @Override
        public float getCloudRotation() {
            return cloudRotation;
        }

        @Override
        public void setCloudRotation(float rotation) {
            cloudRotation = rotation;
        }

        /** A star's corona takes its planet colour, if it has one. */
        @Override
        public Color getCoronaColor() {
            return planetColor != null ? planetColor : Color.WHITE;
        }

        @Override
        public float getTilt() {
            return tilt;
        }

        @Override
        public void setTilt(float tilt) {
            this.tilt = tilt;
        }

        @Override
        public float getPitch() {
            return pitch;
        }

        @Override
        public void setPitch(float pitch) {
            this.pitch = pitch;
        }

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
