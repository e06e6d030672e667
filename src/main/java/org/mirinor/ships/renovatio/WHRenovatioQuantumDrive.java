/*
 * Draws a motion-driven glow field and a fading wake around every ship whose hull or base hull id
 * is "renovatio" during combat. The every-frame advance scans the engine's ships, turns speed and
 * turn rate into a target level, and hands it to a per-ship FieldState that smooths the level and
 * emits trail particles. The layered render pass then draws each tracked ship's trail and field
 * above the ships. A lazily built static outline (radius per angle) and the design width and
 * height are shared by all of this. init(CombatEngineAPI) has to run first, because it registers
 * the plugin for rendering.
 */
package org.mirinor.ships.renovatio;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BaseEveryFrameCombatPlugin;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEngineLayers;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.CombatLayeredRenderingPlugin;
import com.fs.starfarer.api.combat.FogOfWarAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipHullSpecAPI;
import com.fs.starfarer.api.combat.ViewportAPI;
import com.fs.starfarer.api.input.InputEventAPI;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.util.vector.Vector2f;

public class WHRenovatioQuantumDrive extends BaseEveryFrameCombatPlugin implements CombatLayeredRenderingPlugin {
    /**
     * Number of angular samples in the outline; sample i lies at angle TAU*i/SAMPLES, so 128
     * samples are about 2.8 degrees apart.
     */
    private static final int SAMPLES = 128;
    private static final double TAU = 6.283185307179586;
    /**
     * Stays null until ensureOutline fills it; holds one radius per sample in design pixels and is
     * shared by every instance and static helper.
     */
    private static float[] outline;
    /**
     * Defaults used until ensureOutline reads the hull file; dividing sprite size by these gives
     * the per-ship length and width scale.
     */
    private static float designWidth = 490f, designHeight = 1120f;

    private CombatEngineAPI engine;
    /**
     * Keyed by ship identity; an entry appears only once a ship starts moving and is dropped after
     * its level and trail have both decayed.
     */
    private final Map<ShipAPI, FieldState> fields = new IdentityHashMap<ShipAPI, FieldState>();
    /**
     * Sums unpaused combat time and drives every animated phase in render.
     */
    private double elapsed;
    private boolean registered;

    @Override
    public void init(CombatEngineAPI engine) {
        // Calling init again with the same engine does nothing, which keeps the plugin from being
        // added twice as a layered renderer.
        if (this.engine == engine && registered) return;
        this.engine = engine;
        fields.clear();
        elapsed = 0;
        registered = engine != null;
        if (registered) engine.addLayeredRenderingPlugin(this);
    }

    static boolean isRenovatio(ShipHullSpecAPI hull) {
        return hull != null && ("renovatio".equals(hull.getHullId()) || "renovatio".equals(hull.getBaseHullId()));
    }

    static float motionLevel(float speed, float referenceSpeed) {
        // Returns 0 at rest and at least 0.25 once moving. Example: speed 100 with reference 200
        // gives 0.25 + 0.75*0.5 = 0.625. The reference is clamped to 1 so it never divides by
        // zero.
        if (speed <= 0.5f) return 0f;
        return Math.min(1f, 0.25f + 0.75f * speed / Math.max(1f, referenceSpeed));
    }

    // Moves towards the target level, rising faster than it falls.
    static float approachLevel(float current, float target, float elapsed) {
        // A full 0-to-1 swing takes 0.30 s rising and 0.65 s falling. Example: from 0 toward 1
        // with elapsed 0.016 the step is 0.053, and the clamp keeps the level from overshooting
        // the target.
        float tau = target > current ? 0.30f : 0.65f;
        float step = elapsed / tau;
        return current + Math.max(-step, Math.min(step, target - current));
    }

    /**
     * Gives the polar radius of an ellipse with semi-axes 0.48*designHeight along x and
     * 0.48*designWidth along y; at angle 0 and the default height that is 537.6.
     */
    private static float ellipseRadius(double angle) {
        double x = Math.cos(angle) / (designHeight * 0.48d);
        double y = Math.sin(angle) / (designWidth * 0.48d);
        return (float) (1d / Math.sqrt(x * x + y * y));
    }

    static float getDesignWidth() {
        // Loads the outline first so callers get the dimensions read from the hull file rather
        // than the defaults.
        ensureOutline();
        return designWidth;
    }

    static float getDesignHeight() {
        ensureOutline();
        return designHeight;
    }

    @Override
    public void advance(float elapsedS, List<InputEventAPI> events) {
        // While paused, elapsed does not advance, so the animation freezes instead of jumping
        // ahead.
        if (engine == null || engine.isPaused() || elapsedS <= 0f) return;
        elapsed += elapsedS;
        // Ships that left play, became hulks or pieces, or phased lose their state and trail at
        // once, before the scan.
        fields.keySet().removeIf(ship -> !engine.isEntityInPlay(ship) || ship.isHulk()
                || ship.isPiece() || ship.isPhased());

        for (ShipAPI ship : engine.getShips()) {
            if (!isRenovatio(ship.getHullSpec()) || ship.isStationModule() || ship.isHulk()
                    || ship.isPiece() || ship.isPhased()) continue;
            Vector2f velocity = ship.getVelocity();
            float target = motionLevel(velocity.length(), ship.getMaxSpeed());
            float angular = Math.abs(ship.getAngularVelocity());
            // Turning in place also drives the field. Example: 15 deg/s against a max of 30 gives
            // 0.5, which replaces a smaller motion level.
            if (angular > 0.1f) target = Math.max(target, Math.min(1f,
                    angular / Math.max(1f, ship.getMaxTurnRate())));
            FieldState state = fields.get(ship);
            if (state == null) {
                // A stationary ship with no state is not tracked, so idle ships cost nothing.
                if (target <= 0f) continue;
                state = new FieldState();
                fields.put(ship, state);
            }
            ensureOutline();
            Vector2f location = ship.getLocation();
            // Passes the sprite's height and width over the design size as the length and width
            // scales; the campaign flag is false here.
            state.advance(elapsedS, target, location.x, location.y, ship.getFacing(),
                    ship.getSpriteAPI().getHeight() / designHeight,
                    ship.getSpriteAPI().getWidth() / designWidth, velocity.x, velocity.y, false);
            // Removal waits until the level reaches 0 and every particle has aged past 1.5 s, so
            // the wake fades out fully.
            if (state.getLevel() <= 0f && state.history.isEmpty()) fields.remove(ship);
        }
    }

    @Override
    public void init(CombatEntityAPI entity) { }

    @Override
    public void advance(float amount) { }

    @Override
    public void cleanup() {
        fields.clear();
    }

    @Override
    public boolean isExpired() {
        // Never expires, so the plugin lasts as long as the engine; cleanup only empties the map.
        return false;
    }

    @Override
    public float getRenderRadius() {
        // An unbounded radius keeps the engine from culling the plugin as a whole; culling is done
        // per ship in render.
        return Float.MAX_VALUE;
    }

    @Override
    public EnumSet<CombatEngineLayers> getActiveLayers() {
        return EnumSet.of(CombatEngineLayers.ABOVE_SHIPS_LAYER);
    }

    @Override
    public void render(CombatEngineLayers layer, ViewportAPI view) {
        if (engine == null || layer != CombatEngineLayers.ABOVE_SHIPS_LAYER) return;
        // Fog of war is taken for the player ship's side, or side 0 when there is no player ship.
        int side = engine.getPlayerShip() == null ? 0 : engine.getPlayerShip().getOwner();
        FogOfWarAPI fog = engine.getFogOfWar(side);
        for (Map.Entry<ShipAPI, FieldState> entry : fields.entrySet()) {
            ShipAPI ship = entry.getKey();
            if (!engine.isEntityInPlay(ship) || ship.isHulk() || ship.isPhased()
                    || fog != null && !fog.isVisible(ship)) continue;
            // The margin covers the aura beyond the hull and the wake behind it. Example:
            // collision radius 300 at speed 200 gives 300 + 150 + 300 = 750.
            if (!view.isNearViewport(ship.getLocation(), ship.getCollisionRadius()
                    + 150f + ship.getVelocity().length() * 1.5f)) continue;
            ensureOutline();
            Vector2f location = ship.getLocation();
            Vector2f velocity = ship.getVelocity();
            entry.getValue().render(location.x, location.y, ship.getFacing(),
                    ship.getSpriteAPI().getHeight() / designHeight,
                    ship.getSpriteAPI().getWidth() / designWidth, view.getAlphaMult(), elapsed,
                    velocity.x, velocity.y, false);
        }
    }

    /**
     * Holds one ship's smoothed level and wake; advance updates both, and render draws them as
     * they stand.
     */
    static final class FieldState {
        private final List<TrailParticle> history = new ArrayList<TrailParticle>();
        private float level;

        void advance(float amount, float target, float x, float y, float facing, float lengthScale,
                float widthScale, float velocityX, float velocityY, boolean campaign) {
            level = approachLevel(level, target, amount);
            advanceTrail(history, amount, x, y, facing, lengthScale, widthScale, level, velocityX,
                    velocityY, campaign);
        }

        void render(float x, float y, float facing, float lengthScale, float widthScale,
                float overallOpacity, double elapsedSeconds, float velocityX, float velocityY,
                boolean campaign) {
            // The trail is drawn first so the field appears on top of it.
            renderTrail(history, overallOpacity);
            renderField(x, y, facing, lengthScale, widthScale, level, overallOpacity,
                    elapsedSeconds, velocityX, velocityY, 0f, campaign);
        }

        float getLevel() {
            return level;
        }
    }

    /**
     * A single wake puff. x,y is its emission point just behind the hull, the direction is the
     * unit velocity, and source is the ship's center at emission, which is used to detect jumps.
     */
    private static final class TrailParticle {
        float age;
        final float x, y, directionX, directionY, length, width, strength, sourceX, sourceY;

        TrailParticle(float x, float y, float directionX, float directionY, float length,
                float width, float strength, float sourceX, float sourceY) {
            this.x = x;
            this.y = y;
            this.directionX = directionX;
            this.directionY = directionY;
            this.length = length;
            this.width = width;
            this.strength = strength;
            this.sourceX = sourceX;
            this.sourceY = sourceY;
        }
    }

    private static void advanceTrail(List<TrailParticle> history, float amount, float x, float y,
            float facing, float lengthScale, float widthScale, float level, float velocityX,
            float velocityY, boolean campaign) {
        Iterator<TrailParticle> iterator = history.iterator();
        while (iterator.hasNext()) {
            TrailParticle particle = iterator.next();
            particle.age += amount;
            // Particles live for 1.5 s.
            if (particle.age >= 1.5f) iterator.remove();
        }

        float speed = (float) Math.hypot(velocityX, velocityY);
        // Capping at 0.05 s keeps a long frame from producing one over-strong puff.
        float sampleDuration = Math.min(amount, 0.05f);
        if (!history.isEmpty()) {
            TrailParticle newest = history.get(history.size() - 1);
            // A jump larger than the ship could travel means a teleport; drop the old trail.
            float shipDistance = Math.max(30f, getDesignHeight() * lengthScale * 2f)
                    + speed * Math.max(amount, newest.age) * 3f;
            float dx = x - newest.sourceX, dy = y - newest.sourceY;
            if (dx * dx + dy * dy > shipDistance * shipDistance) {
                history.clear();
            } else {
                // Emits at most one puff every 0.025 s. Otherwise the sample spans the time since
                // the newest puff, capped at 0.05 s, so strength tracks the time covered. Example:
                // with lengthScale 1 the jump threshold is 2240 plus 3*speed*age.
                if (newest.age < 0.025f) return;
                sampleDuration = Math.min(newest.age, 0.05f);
            }
        }
        // Even with no emission, ageing and jump clearing have already run above.
        if (speed <= 0.5f || level <= 0f) return;
        ensureOutline();
        float directionX = velocityX / speed;
        float directionY = velocityY / speed;
        // Find where the backwards direction crosses the hull outline, in hull-local space.
        double angle = Math.toRadians(facing);
        double cosA = Math.cos(angle), sinA = Math.sin(angle);
        // Rotates the backward vector (minus the direction) by minus the facing and divides by the
        // scales, which puts it in design space so the outline lookup matches the scaled sprite.
        double localDirectionX = (-directionX * cosA - directionY * sinA) / lengthScale;
        double localDirectionY = (directionX * sinA - directionY * cosA) / widthScale;
        double localAngle = Math.atan2(localDirectionY, localDirectionX);
        double fraction = localAngle / TAU * SAMPLES;
        // atan2 can return negative angles, so this wraps the value into [0, SAMPLES). Example:
        // -pi/2 gives -32, which wraps to 96.
        fraction = ((fraction % SAMPLES) + SAMPLES) % SAMPLES;
        int index = (int) fraction;
        float radiusFraction = (float) (fraction - index);
        // Interpolates linearly between neighbouring samples, wrapping from 127 to 0.
        float outlineRadius = outline[index] + (outline[(index + 1) % SAMPLES] - outline[index]) * radiusFraction;
        // Dividing the design radius (plus a 12 px gap) by the local vector's length converts it
        // to world distance along the unit direction. Example: lengthScale 0.5 moving straight
        // back gives (560+12)/2 = 286.
        float localRadius = (float) ((outlineRadius + 12f)
                / Math.hypot(localDirectionX, localDirectionY));
        float width = designWidth * widthScale * (campaign ? 0.38f : 0.34f);
        float length = Math.max(width * 0.65f, speed * sampleDuration * 1.5f);
        // Example: level 1 with a 0.025 s sample gives 0.055; a 0.05 s sample gives 0.11.
        float strength = level * sampleDuration / 0.025f * 0.055f;
        history.add(new TrailParticle(x - directionX * localRadius, y - directionY * localRadius,
                directionX, directionY, length, width, strength, x, y));
        while (history.size() > 64) history.remove(0);
    }

    private static void renderTrail(List<TrailParticle> history, float overallOpacity) {
        if (history.isEmpty() || overallOpacity <= 0f) return;
        // Saves the shader program and all attributes, and the finally block restores them even if
        // drawing throws.
        int previousProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
        try {
            GL20.glUseProgram(0);
            GL11.glDisable(GL11.GL_TEXTURE_2D);
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glDisable(GL11.GL_ALPHA_TEST);
            GL11.glDisable(GL11.GL_LIGHTING);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glEnable(GL11.GL_BLEND);
            // Additive blending, so overlapping puffs brighten rather than cover each other.
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);
            GL11.glShadeModel(GL11.GL_SMOOTH);
            for (TrailParticle particle : history) {
                float age = particle.age / 1.5f;
                float growth = 1f + age * 0.5f;
                // Fades quadratically and grows with age. Example: halfway through its life a puff
                // has alpha times 0.25 and is 1.25 times its size.
                float alpha = overallOpacity * particle.strength * (1f - age) * (1f - age);
                // Draws five concentric rings of an ellipse; alpha follows (1-r^2)^2, from full at
                // the center to 0 at the rim.
                for (int ring = 0; ring < 5; ring++) {
                    float inner = ring / 5f, outer = (ring + 1) / 5f;
                    GL11.glBegin(GL11.GL_QUAD_STRIP);
                    for (int i = 0; i <= 32; i++) {
                        double angle = TAU * i / 32d;
                        float localX = (float) Math.cos(angle) * particle.length * growth;
                        float localY = (float) Math.sin(angle) * particle.width * growth;
                        // Rotates the ellipse so its length axis lies along the puff's direction.
                        float xx = particle.directionX * localX - particle.directionY * localY;
                        float yy = particle.directionY * localX + particle.directionX * localY;
                        GL11.glColor4f(0.48f, 0.40f, 1f, alpha * (1f - inner * inner) * (1f - inner * inner));
                        GL11.glVertex2f(particle.x + xx * inner, particle.y + yy * inner);
                        GL11.glColor4f(0.48f, 0.40f, 1f, alpha * (1f - outer * outer) * (1f - outer * outer));
                        GL11.glVertex2f(particle.x + xx * outer, particle.y + yy * outer);
                    }
                    GL11.glEnd();
                }
            }
        } finally {
            GL11.glPopAttrib();
            GL20.glUseProgram(previousProgram);
        }
    }

    /**
     * Relies on the caller having set the GL state and having translated and rotated into the ship
     * frame. Band 0 runs from 0.72 of the outline radius out to just past it, and band 1 fades
     * from there to the outer edge.
     */
    private static void aura(float lengthScale, float widthScale, float level, float opacity, double elapsedS, boolean campaign) {
        for (int band = 0; band < 2; band++) {
            GL11.glBegin(GL11.GL_QUAD_STRIP);
            for (int i = 0; i <= SAMPLES; i++) {
                int index = i % SAMPLES;
                double angle = TAU * index / SAMPLES;
                // The pulse ranges over about -1.45 to 1.45, which wobbles the radii and the alpha
                // around the hull.
                float pulse = (float) (Math.sin(angle * 3d - elapsedS * 0.9d)
                        + 0.45d * Math.sin(angle * 7d + elapsedS * 1.4d));
                float base = outline[index];
                float inner = base * 0.72f;
                float center = base + 12f + pulse * 9f;
                float edge = base + (campaign ? 110f : 90f) + pulse * 22f;
                float r1 = band == 0 ? inner : center;
                float r2 = band == 0 ? center : edge;
                float alpha = opacity * level * (0.19f + 0.04f * pulse);
                // Scales x by the length scale and y by the width scale so design-pixel radii
                // match the sprite's size.
                float shapeX = (float) Math.cos(angle) * lengthScale;
                float shapeY = (float) Math.sin(angle) * widthScale;
                GL11.glColor4f(0.55f, 0.32f, 1f, band == 0 ? alpha * 0.35f : alpha);
                GL11.glVertex2f(shapeX * r1, shapeY * r1);
                // In band 0 the outer vertex is brighter than the inner one, which sits at 0.35;
                // in band 1 the outer vertex fades to 0.
                GL11.glColor4f(0.35f, 0.55f, 1f, band == 0 ? alpha : 0f);
                GL11.glVertex2f(shapeX * r2, shapeY * r2);
            }
            GL11.glEnd();
        }
    }

    // Samples the hull's bounds polygon as a radius per angle, falling back to an ellipse.
    private static void ensureOutline() {
        // Once built, the outline is never rebuilt, including after a fallback.
        if (outline != null) return;
        float[] sampled = new float[SAMPLES];
        try {
            // Reads width, height and a flat x,y bounds list from the hull file under the mod's
            // id.
            JSONObject hull = Global.getSettings().loadJSON("data/hulls/renovatio.ship", "MiriNorContent");
            designWidth = (float) hull.getDouble("width");
            designHeight = (float) hull.getDouble("height");
            if (designWidth <= 0f || designHeight <= 0f) throw new IllegalArgumentException("Invalid Renovatio dimensions");
            JSONArray bounds = hull.getJSONArray("bounds");
            int vertices = bounds.length() / 2;
            if (vertices < 3) throw new IllegalArgumentException("Missing Renovatio bounds");
            for (int i = 0; i < SAMPLES; i++) {
                double angle = TAU * i / SAMPLES;
                double directionX = Math.cos(angle), directionY = Math.sin(angle);
                double radius = 0d;
                // Intersect the ray from the center with every polygon edge and keep the farthest hit.
                for (int e = 0; e < vertices; e++) {
                    int n = (e + 1) % vertices;
                    double x1 = bounds.getDouble(e * 2), y1 = bounds.getDouble(e * 2 + 1);
                    double x2 = bounds.getDouble(n * 2), y2 = bounds.getDouble(n * 2 + 1);
                    double ex = x2 - x1, ey = y2 - y1;
                    // Solves the ray-edge intersection with 2D cross products, giving the distance
                    // along the ray and the fraction along the edge; near-parallel edges are
                    // skipped.
                    double denominator = directionX * ey - directionY * ex;
                    if (Math.abs(denominator) < 0.00001d) continue;
                    double distance = (x1 * ey - y1 * ex) / denominator;
                    double fraction = (x1 * directionY - y1 * directionX) / denominator;
                    if (distance > radius && fraction >= 0d && fraction <= 1d) radius = distance;
                }
                // Angles where the ray hits no edge use the ellipse radius.
                sampled[i] = radius > 0d ? (float) radius : ellipseRadius(angle);
            }
        } catch (Exception e) {
            Global.getLogger(WHRenovatioQuantumDrive.class).warn("Quantum-drive hull outline unavailable; using an elliptical field.", e);
            // The dimensions are restored because a partial read may already have overwritten
            // them; every sample then comes from the ellipse.
            designWidth = 490f;
            designHeight = 1120f;
            for (int i = 0; i < SAMPLES; i++) sampled[i] = ellipseRadius(TAU * i / SAMPLES);
        }
        // The outline is published only after it is fully filled, so readers never see a partial
        // array.
        outline = sampled;
    }

    static void renderField(float x, float y, float facing, float lengthScale, float widthScale,
            float level, float overallOpacity, double elapsedS, float velocityX, float velocityY,
            float shipDepth, boolean campaign) {
        if (level <= 0f || overallOpacity <= 0f || lengthScale <= 0f || widthScale <= 0f) return;
        ensureOutline();
        double angle = Math.toRadians(facing);
        float cos = (float) Math.cos(angle), sin = (float) Math.sin(angle);
        float speed = (float) Math.sqrt(velocityX * velocityX + velocityY * velocityY);
        // Gives the unit velocity in the ship frame, or zero when nearly still, so the trailing
        // stretch vanishes.
        float localVelocityX = speed > 0.01f ? (velocityX * cos + velocityY * sin) / speed : 0f;
        float localVelocityY = speed > 0.01f ? (-velocityX * sin + velocityY * cos) / speed : 0f;
        float scale = (lengthScale + widthScale) * 0.5f;
        int previousProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);

        // The matrix and attributes pushed here are popped in finally, which also runs on the
        // campaign early return.
        GL11.glPushAttrib(GL11.GL_CURRENT_BIT | GL11.GL_POLYGON_BIT | GL11.GL_LIGHTING_BIT
                | GL11.GL_ENABLE_BIT | GL11.GL_COLOR_BUFFER_BIT | GL11.GL_TEXTURE_BIT);
        GL11.glPushMatrix();
        try {
            GL20.glUseProgram(0);
            GL11.glDisable(GL11.GL_TEXTURE_2D);
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glDisable(GL11.GL_ALPHA_TEST);
            GL11.glDisable(GL11.GL_LIGHTING);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glEnable(GL11.GL_BLEND);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);
            GL11.glShadeModel(GL11.GL_SMOOTH);

            GL11.glTranslatef(x, y, 0f);
            GL11.glRotatef(facing, 0f, 0f, 1f);
            aura(lengthScale, widthScale, level, overallOpacity, elapsedS, campaign);
            // Campaign drawing stops after the aura; the ribbons and glow points are combat only.
            if (campaign) return;

            // Each row holds x, y and alpha; row SAMPLES repeats sample 0, which closes the loop
            // and gives interpolation an index+1.
            float[][] points = new float[SAMPLES + 1][3];
            for (int line = 0; line < 3; line++) {
                for (int i = 0; i <= SAMPLES; i++) {
                    int index = i % SAMPLES;
                    double a = TAU * index / SAMPLES;
                    float px = (float) Math.cos(a);
                    float py = (float) Math.sin(a);
                    float phase = (float) Math.sin(a * 5d - elapsedS * 1.7d + line * 1.8d);
                    float waist = (float) Math.sin(a * 3d + elapsedS * 0.83d + line * 1.3d);
                    float breakup = (float) Math.sin(a * 8d - elapsedS * 1.13d + line);
                    // The base offset is 26, 40 or 54 per line, and the waves add up to about 23
                    // either way.
                    float outward = 26f + line * 14f + phase * 9f + waist * 11f + breakup * 3f;
                    // Stretch the field backwards on the side facing away from the motion.
                    float trailing = Math.max(0f, -(px * localVelocityX + py * localVelocityY)) * 22f * level;
                    // Example: moving straight ahead, the sample behind the ship (px -1) is pushed
                    // back by a further 22*level, while forward-facing samples are not moved.
                    float radius = outline[index] + outward;
                    points[i][0] = (px * radius - localVelocityX * trailing) * lengthScale;
                    points[i][1] = (py * radius - localVelocityY * trailing) * widthScale;
                    float pulse = 0.5f + 0.5f * (float) Math.cos(a * 3d - elapsedS * 2d + line * 2d);
                    // Raising the pulse to the fourth power sharpens the peaks, so the brightness
                    // factor runs from 0.09 to 0.74 before the level and opacity scaling.
                    points[i][2] = overallOpacity * level * 0.55f * (0.09f + 0.65f * (float) Math.pow(pulse, 4d));
                }
                float fraction = line / 2f;
                float red = 0.63f - fraction * 0.28f;
                float green = 0.30f + fraction * 0.37f;
                // First a wide faint ribbon, 12 to 20 times the scale, then a thin bright core;
                // shipDepth only sets a minimum width and is 0 in combat.
                ribbon(points, Math.max((16f + 4f * (float) Math.sin(elapsedS * 1.2d + line)) * scale, shipDepth * 2f),
                        red, green, 1f, 0.32f);
                ribbon(points, Math.max(1.7f * scale, shipDepth * 0.55f), red + 0.12f,
                        green + 0.12f, 1f, 0.90f);
                for (int n = 0; n < 3; n++) {
                    // Three glow points per line, a third of the loop apart, drift around the loop
                    // over time.
                    double position = (elapsedS * (0.11d + line * 0.015d) + n / 3d + line * 0.19d) % 1d;
                    float fractionalIndex = (float) position * SAMPLES;
                    int index = (int) fractionalIndex;
                    float between = fractionalIndex - index;
                    float px = points[index][0] + (points[index + 1][0] - points[index][0]) * between;
                    float py = points[index][1] + (points[index + 1][1] - points[index][1]) * between;
                    glowPoint(px, py, Math.max(4f * scale, shipDepth * 1.25f), overallOpacity * level * 0.65f);
                }
            }
        } finally {
            GL11.glPopMatrix();
            GL11.glPopAttrib();
            GL20.glUseProgram(previousProgram);
        }
    }

    /**
     * Draws one strip on each side of the line along a normal taken from the neighbouring samples,
     * fading from the point's alpha to zero at the given width.
     */
    private static void ribbon(float[][] points, float width, float red, float green, float blue, float alpha) {
        for (int side = -1; side <= 1; side += 2) {
            GL11.glBegin(GL11.GL_QUAD_STRIP);
            for (int i = 0; i <= SAMPLES; i++) {
                int index = i % SAMPLES;
                float[] before = points[(index + SAMPLES - 1) % SAMPLES], after = points[(index + 1) % SAMPLES];
                float normalX = -(after[1] - before[1]), normalY = after[0] - before[0];
                float magnitude = Math.max(0.001f, (float) Math.sqrt(normalX * normalX + normalY * normalY));
                GL11.glColor4f(red, green, blue, points[i][2] * alpha);
                GL11.glVertex2f(points[i][0], points[i][1]);
                GL11.glColor4f(red, green, blue, 0f);
                GL11.glVertex2f(points[i][0] + normalX / magnitude * width * side,
                        points[i][1] + normalY / magnitude * width * side);
            }
            GL11.glEnd();
        }
    }

    /**
     * Draws a 12-segment fan, bright at the center and fully transparent at the rim.
     */
    private static void glowPoint(float x, float y, float size, float alpha) {
        GL11.glBegin(GL11.GL_TRIANGLE_FAN);
        GL11.glColor4f(0.70f, 0.83f, 1f, alpha);
        GL11.glVertex2f(x, y);
        GL11.glColor4f(0.45f, 0.55f, 1f, 0f);
        for (int i = 0; i <= 12; i++) {
            double angle = TAU * i / 12d;
            GL11.glVertex2f(x + size * (float) Math.cos(angle), y + size * (float) Math.sin(angle));
        }
        GL11.glEnd();
    }
}
