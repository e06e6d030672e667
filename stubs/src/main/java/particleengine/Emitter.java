// Stand-in for the particle engine mod: an emitter; it draws nothing and records the bursts it is asked for.
package particleengine;

import com.fs.starfarer.api.campaign.CampaignEngineLayers;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.util.vector.Vector2f;

public class Emitter {
    private final Vector2f location = new Vector2f();
    private CampaignEngineLayers layer;
    private final List<Burst> bursts = new ArrayList<>();

    /** Particles burst at once from a point. */
    public record Burst(int count, float x, float y) {
    }

    public void setLocation(Vector2f loc) {
        location.set(loc);
    }

    public Vector2f getLocation() {
        return location;
    }

    public void setCampaignLayer(CampaignEngineLayers layer) {
        this.layer = layer;
    }

    /**
     * These setters have empty bodies and ignore their arguments, unlike the particle engine,
     * where they shape the particles that each burst emits; only the location and the layer are
     * kept.
     */
    public void setAlwaysRenderInCampaign(boolean value) {
    }

    public void setInactiveBorder(float border) {
    }

    public void setBlendMode(int src, int dst, int func) {
    }

    public void facing(float min, float max) {
    }

    public void turnRate(float min, float max) {
    }

    public void circleOffset(float min, float max) {
    }

    public void radialVelocity(float min, float max) {
    }

    public void revolutionRate(float min, float max) {
    }

    public void life(float min, float max) {
    }

    public void fadeTime(float inMin, float inMax, float outMin, float outMax) {
    }

    public void size(float min, float max, float endMin, float endMax) {
    }

    public void color(float r, float g, float b, float a) {
    }

    public void burst(int count) {
        bursts.add(new Burst(count, location.x, location.y));
    }

    public List<Burst> getBursts() {
        return bursts;
    }
}
