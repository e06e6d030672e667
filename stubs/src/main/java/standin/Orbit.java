// Stand-in engine: a circular orbit that moves its entity around the focus as days pass.
package standin;

import com.fs.starfarer.api.campaign.OrbitAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;

public class Orbit implements OrbitAPI {
    private SectorEntityToken entity;
    private final SectorEntityToken focus;
    private float angle;
    private final float radius;
    private final float periodDays;

    public Orbit(SectorEntityToken focus, float angle, float radius, float periodDays) {
        this.focus = focus;
        this.angle = angle;
        this.radius = radius;
        this.periodDays = periodDays;
    }

    /** Puts the orbiting entity at its place on the orbit. */
    public void attach(SectorEntityToken entity) {
        this.entity = entity;
        place();
    }

    @Override
    public SectorEntityToken getFocus() {
        return focus;
    }

    public float getRadius() {
        return radius;
    }

    public float getAngle() {
        return angle;
    }

    public float getPeriodDays() {
        return periodDays;
    }

    @Override
    public void advance(float days) {
        if (periodDays != 0f) angle = (angle + 360f * days / periodDays) % 360f;
        if (entity != null) place();
    }

    private void place() {
        double radians = Math.toRadians(angle);
        entity.getLocation().set(focus.getLocation().x + radius * (float) Math.cos(radians),
                focus.getLocation().y + radius * (float) Math.sin(radians));
    }
}
