/*
 * Draws the animated drive effects for the origo hull: a trail of glow puffs behind the ship, a
 * pulsing reactor core, an energy field around the hull outline and two glowing hull masks. In
 * combat, one instance acts both as the every-frame plugin and as the layered renderer it
 * registers with the engine. advance keeps one FlightState per qualifying ship, easing its drive
 * level and emitting trail particles, and render draws those states in two layers. renderCampaign
 * sends a caller-owned FlightState through the same drawing path. Textures, the hull glow shader
 * and the hull outline are static, and each is built once on first use.
 */
package org.mirinor.ships.origo;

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
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.api.input.InputEventAPI;

import java.util.ArrayDeque;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.util.vector.Vector2f;

public final class WHOrigoQuantumDrive extends BaseEveryFrameCombatPlugin
        implements CombatLayeredRenderingPlugin {
    private static final String HULL_ID = "origo";
    private static final String FX = "graphics/ships/Origo/fx/";
    /**
     * Artwork size in pixels. Dividing the sprite's current width and height by these gives the
     * per-axis scale used for every effect; for example, a sprite drawn 250 wide gives scaleX 0.5.
     */
    private static final float WIDTH = 500f;
    static final float HEIGHT = 915f;
    /**
     * Artwork pivot. renderCampaign multiplies it by the sprite scale and uses the result as the
     * rotation centre.
     */
    static final float CENTER_X = 251f;
    static final float CENTER_Y = 458f;
    /**
     * Reactor centre in artwork pixels. CORE_Y is always subtracted from HEIGHT where it is used,
     * which turns it into the bottom-up space the effects are drawn in.
     */
    private static final float CORE_X = 251f;
    private static final float CORE_Y = 652f;
    /**
     * Core disc radius in artwork pixels: 56.25 in combat and 53.5 in the campaign.
     */
    private static final float COMBAT_CORE_RADIUS = 45f * 1.25f;
    private static final float CAMPAIGN_CORE_RADIUS = 53.5f;
    /**
     * Angular steps for every circle, ring and outline. COS and SIN hold SEGMENTS + 1 entries, so
     * index SEGMENTS repeats angle zero and closes each loop.
     */
    private static final int SEGMENTS = 64;
    private static final double TURN = Math.PI * 2d;
    private static final float[] COS = new float[SEGMENTS + 1];
    private static final float[] SIN = new float[SEGMENTS + 1];
    /**
     * At most one particle every 0.038 seconds, each living 1.15 seconds, gives about 30 live
     * particles, just under the cap of 32 that bounds each deque.
     */
    private static final float TRAIL_INTERVAL = 0.038f;
    private static final float TRAIL_LIFE = 1.15f;
    private static final int MAX_TRAIL_PARTICLES = 32;
    /**
     * Trail and core are drawn below ships; field and hull masks are drawn above them.
     */
    private static final EnumSet<CombatEngineLayers> LAYERS = EnumSet.of(
            CombatEngineLayers.BELOW_SHIPS_LAYER, CombatEngineLayers.ABOVE_SHIPS_LAYER);
    static {
        for (int i = 0; i <= SEGMENTS; i++) {
            double a = TURN * i / SEGMENTS;
            COS[i] = (float) Math.cos(a);
            SIN[i] = (float) Math.sin(a);
        }
    }

    /**
     * Loaded once by ensureTextures. A sprite that fails to load stays null, and every draw method
     * skips a null sprite.
     */
    private static SpriteAPI plasma, filaments, coreGlow, cyanMask, linesMask;
    private static boolean texturesAttempted;
    /**
     * The shader is built at most once. hullGlowProgram stays 0 after a failed attempt, which
     * sends every later mask draw to the strip fallback.
     */
    private static boolean hullGlowProgramAttempted;
    private static int hullGlowProgram;
    /**
     * Uniform locations cached from the linked program. renderHullMask writes all of them on every
     * draw, because one program serves every ship and both masks.
     */
    private static int hullMaskUniform;
    private static int hullTextureExtentUniform;
    private static int hullSizeUniform;
    private static int hullReactorUniform;
    private static int hullTimeUniform;
    private static int hullDriveLevelUniform;
    private static int hullLineLayerUniform;

    /**
     * Pass-through vertex stage that forwards position, first texture coordinate and vertex
     * colour.
     */
    private static final String HULL_GLOW_VERTEX =
            "#version 120\n"
            + "void main() {\n"
            + "    gl_Position = gl_ModelViewProjectionMatrix * gl_Vertex;\n"
            + "    gl_TexCoord[0] = gl_MultiTexCoord0;\n"
            + "    gl_FrontColor = gl_Color;\n"
            + "}\n";
    /**
     * Fragment stage for both hull masks, working in artwork pixels relative to the reactor. With
     * lineLayer 0 it splits the hull into 78 by 89 pixel cells, each flashing on its own hashed
     * schedule, and blends the four nearest cells smoothly. It also adds two blurred, time-wobbled
     * copies of the mask so the glow spills past the painted area. Otherwise it sends cubed cosine
     * waves outward from the reactor, plus a sharper spark term and a soft halo. Fragments below
     * 0.002 light are discarded, and the mask artwork tints the colour where it is opaque.
     */
    private static final String HULL_GLOW_FRAGMENT =
            "#version 120\n"
            + "uniform sampler2D maskTexture;\n"
            + "uniform vec2 textureExtent;\n"
            + "uniform vec2 hullSize;\n"
            + "uniform vec2 reactor;\n"
            + "uniform float elapsed;\n"
            + "uniform float driveLevel;\n"
            + "uniform int lineLayer;\n\n"
            + "float maskAt(vec2 uv) {\n"
            + "    return texture2D(maskTexture, clamp(uv, vec2(0.0), textureExtent)).a;\n"
            + "}\n\n"
            + "float softMask(vec2 uv, vec2 texel, float radius) {\n"
            + "    vec2 offset = texel * radius;\n"
            + "    return 0.25 * (maskAt(uv + vec2(offset.x, 0.0))\n"
            + "           + maskAt(uv - vec2(offset.x, 0.0))\n"
            + "           + maskAt(uv + vec2(0.0, offset.y))\n"
            + "           + maskAt(uv - vec2(0.0, offset.y)));\n"
            + "}\n\n"
            + "            float blueHash(vec2 coord) {\n"
            + "                vec2 p = fract(coord * vec2(0.1031, 0.1137));\n"
            + "                p += dot(p, p.yx + 19.19);\n"
            + "                return fract((p.x + p.y) * p.x);\n"
            + "            }\n\n"
            + "            float blueFlash(vec2 cell, float time) {\n"
            + "                // Match the time uniform's 80*pi loop and stagger each hull region.\n"
            + "                float clock = time * (4.0 / 3.14159265) + blueHash(cell) * 3.7;\n"
            + "                float slot = mod(floor(clock), 320.0);\n"
            + "                float phase = fract(clock);\n"
            + "                float roll = blueHash(cell + vec2(slot * 11.79, slot * 4.31));\n"
            + "                float falloff = mix(0.37, 0.81, roll);\n"
            + "                float hit = smoothstep(0.035, 0.15, phase)\n"
            + "                          * (1.0 - smoothstep(0.19, falloff, phase));\n"
            + "                float echo = smoothstep(0.61, 0.68, phase)\n"
            + "                           * (1.0 - smoothstep(0.70, 0.92, phase));\n"
            + "                return step(0.32, roll) * max(hit * (0.48 + 0.52 * roll),\n"
            + "                                             echo * 0.52 * step(0.76, roll));\n"
            + "            }\n\n"
            + "            void main() {\n"
            + "                vec2 uv = gl_TexCoord[0].xy;\n"
            + "                vec2 texel = textureExtent / hullSize;\n"
            + "                vec2 delta = uv / texel - reactor;\n"
            + "                vec4 artwork = texture2D(maskTexture, uv);\n"
            + "                float selected = artwork.a;\n"
            + "                float radius = length(delta);\n"
            + "                float light;\n"
            + "                vec3 color;\n"
            + "                if (lineLayer == 0) {\n"
            + "                    float drift = sin(delta.y * 0.024 - elapsed * 1.65);\n"
            + "                    float ripple = sin(delta.x * 0.048 + radius * 0.045 - elapsed * 2.0);\n"
            + "                    vec2 shift = texel * vec2(2.3 * drift, 1.7 * ripple);\n"
            + "                    float nearGlow = softMask(uv + shift * 0.35, texel, 1.65);\n"
            + "                    float broadGlow = softMask(uv + shift, texel, 3.8 + 1.1 * drift);\n"
            + "                    if (selected + nearGlow + broadGlow < 0.002) discard;\n\n"
            + "                    vec2 region = delta / vec2(78.0, 89.0) + vec2(31.35, 27.20);\n"
            + "                    vec2 cell = floor(region);\n"
            + "                    vec2 edge = smoothstep(vec2(0.16), vec2(0.84), fract(region));\n"
            + "                    float low = mix(blueFlash(cell, elapsed),\n"
            + "                                    blueFlash(cell + vec2(1.0, 0.0), elapsed), edge.x);\n"
            + "                    float high = mix(blueFlash(cell + vec2(0.0, 1.0), elapsed),\n"
            + "                                     blueFlash(cell + vec2(1.0, 1.0), elapsed), edge.x);\n"
            + "                    float flash = mix(low, high, edge.y);\n"
            + "                    float strength = 0.10 + (1.14 + 0.13 * driveLevel) * flash;\n"
            + "                    light = selected * strength + nearGlow * (0.06 + 0.52 * flash)\n"
            + "                          + broadGlow * (0.035 + (0.42 + 0.12 * ripple) * flash);\n"
            + "                    color = mix(vec3(0.035, 0.43, 0.86), vec3(0.48, 0.94, 1.0), flash);\n"
            + "                    vec3 painted = vec3(0.08, 0.29, 0.38) + artwork.rgb * vec3(0.49, 0.74, 0.75);\n"
            + "                    color = mix(color, min(painted, vec3(1.0)), selected * 0.28);\n"
            + "                } else {\n"
            + "        float distanceFromCore = length(delta * vec2(0.86, 1.0));\n"
            + "        float phase = distanceFromCore * 0.031 - elapsed * 3.25\n"
            + "                    + 0.85 * sin(delta.x * 0.029 + delta.y * 0.009);\n"
            + "        float wave = 0.5 + 0.5 * cos(phase);\n"
            + "        float pulse = wave * wave * wave;\n"
            + "        float spark = pow(0.5 + 0.5 * cos(phase * 1.7 + delta.x * 0.018), 7.0);\n"
            + "        float strength = 0.23 + 0.10 * driveLevel + (0.47 + 0.13 * driveLevel) * pulse;\n"
            + "        float halo = softMask(uv, texel, 1.45 + pulse);\n"
            + "        light = selected * (strength + 0.19 * pulse * spark) + halo * (0.14 + 0.23 * pulse);\n"
            + "        color = mix(vec3(0.62, 0.28, 0.94), vec3(0.96, 0.66, 1.0),\n"
            + "                    0.72 * pulse + 0.18 * spark);\n"
            + "        vec3 painted = vec3(0.25, 0.13, 0.30) + artwork.rgb * vec3(0.75, 0.62, 0.72);\n"
            + "        color = mix(color, min(painted, vec3(1.0)), selected * (0.45 - 0.24 * pulse));\n"
            + "    }\n"
            + "    if (light < 0.002) discard;\n"
            + "    gl_FragColor = vec4(color, min(1.0, light) * gl_Color.a);\n"
            + "}\n";

    /**
     * Outline radius per segment in unscaled artwork units. getOutline builds it once, and every
     * instance shares it.
     */
    private static float[] outline;
    /**
     * Keyed by identity, so each ship object keeps its own state. advance adds entries and removes
     * them once a ship leaves play, dies or phases.
     */
    private final Map<ShipAPI, FlightState> ships = new IdentityHashMap<ShipAPI, FlightState>();
    private CombatEngineAPI engine;
    /**
     * Unpaused seconds since init, used as the clock for every animation. renderHullMask wraps it
     * before handing it to the shader as a float.
     */
    private double elapsed;

    @Override
    public void init(CombatEngineAPI engine) {
        // A repeat call with the same engine is ignored, so the renderer is never registered
        // twice. A new engine resets the clock and drops all states.
        if (engine == null || this.engine == engine) return;
        this.engine = engine;
        ships.clear();
        elapsed = 0d;
        // Registers this same object as the layered renderer, which is how render sees the states
        // that advance builds.
        engine.addLayeredRenderingPlugin(this);
    }

    static boolean isOrigo(ShipHullSpecAPI spec) {
        // Hulls whose base hull id is origo also match.
        return spec != null && (HULL_ID.equals(spec.getHullId())
                || HULL_ID.equals(spec.getBaseHullId()));
    }

    private static boolean canRender(ShipAPI ship) {
        // Dead ships, hulks, split pieces and station modules get no effects.
        return ship.isAlive() && !ship.isHulk() && !ship.isPiece()
                && !ship.isStationModule();
    }

    @Override
    public void advance(float amount, List<InputEventAPI> events) {
        if (engine == null) return;
        // Paused or negative frames count as zero time, which freezes both the clock and every
        // flight state.
        float delta = engine.isPaused() ? 0f : Math.max(0f, amount);
        elapsed += delta;
        // Pruning happens before the scan, so a ship that dies, leaves play or phases loses its
        // level and trail; if it qualifies again later it starts from a fresh state.
        ships.keySet().removeIf(ship -> !engine.isEntityInPlay(ship)
                || !canRender(ship) || ship.isPhased());

        for (ShipAPI ship : engine.getShips()) {
            if (!isOrigo(ship.getHullSpec()) || !canRender(ship)) continue;
            if (ship.isPhased()) continue;
            // The state is created even while paused, so a newly seen ship is drawn at once, but
            // motion is only integrated on frames that have time.
            FlightState state = ships.computeIfAbsent(ship, value -> new FlightState());
            if (delta <= 0f) continue;

            Vector2f velocity = ship.getVelocity();
            // The drive target is the larger of the speed level and the turn level. For example,
            // speed 100 with max 200 gives 0.625, while angular velocity 30 against a max turn
            // rate of 20 clamps to 1, so a ship turning hard glows fully even when slow. The max
            // turn rate is floored at 1.
            float motion = motionLevel(velocity.length(), ship.getMaxSpeed());
            float turn = Math.abs(ship.getAngularVelocity())
                    / Math.max(1f, ship.getMaxTurnRate());
            SpriteAPI sprite = ship.getSpriteAPI();
            state.advance(delta, Math.max(motion, Math.min(1f, turn)),
                    ship.getLocation(), velocity, ship.getFacing(),
                    sprite.getWidth() / WIDTH, sprite.getHeight() / HEIGHT);
        }
    }

    /**
     * The entity lifecycle hooks of the layered renderer do nothing; all state is kept on the
     * every-frame side.
     */
    @Override
    public void init(CombatEntityAPI entity) {}

    @Override
    public void advance(float amount) {}

    @Override
    public void cleanup() {
        // Only the flight states are dropped; the engine reference and clock stay until the next
        // init with a different engine.
        ships.clear();
    }

    @Override
    public boolean isExpired() {
        // Never expires, so the renderer stays for the whole battle.
        return false;
    }

    @Override
    public float getRenderRadius() {
        // Reports an unbounded radius; render does the culling per ship against the viewport
        // instead.
        return Float.MAX_VALUE;
    }

    @Override
    public EnumSet<CombatEngineLayers> getActiveLayers() {
        // Returns a copy so the caller cannot change the shared static set.
        return LAYERS.clone();
    }

    @Override
    public void render(CombatEngineLayers layer, ViewportAPI viewport) {
        // Unlisted layers and an empty state map return before any GL work.
        if (engine == null || viewport == null || ships.isEmpty()
                || !LAYERS.contains(layer)) return;
        boolean below = layer == CombatEngineLayers.BELOW_SHIPS_LAYER;
        ShipAPI player = engine.getPlayerShip();
        // Visibility is judged for the player ship's side, or side 0 when there is no player ship.
        FogOfWarAPI fog = engine.getFogOfWar(player == null ? 0 : player.getOwner());

        for (Map.Entry<ShipAPI, FlightState> entry : ships.entrySet()) {
            ShipAPI ship = entry.getKey();
            // An entry can outlive these conditions until the next advance prunes it, so they are
            // checked again here.
            if (!canRender(ship) || ship.isPhased()
                    || !engine.isEntityInPlay(ship)
                    || (fog != null && !fog.isVisible(ship))) continue;
            Vector2f position = ship.getLocation();
            // The culling radius adds the trail's reach, because particles stay where they were
            // emitted for up to TRAIL_LIFE seconds. A ship at 200 units per second can leave puffs
            // 230 units behind, on top of the 125 margin.
            float radius = ship.getCollisionRadius()
                    + 125f + ship.getVelocity().length()
                    * TRAIL_LIFE;
            if (!viewport.isNearViewport(position, radius)) continue;

            SpriteAPI sprite = ship.getSpriteAPI();
            // The viewport fade and all three ship alpha factors multiply together before drawing.
            float alpha = viewport.getAlphaMult() * ship.getAlphaMult()
                    * ship.getExtraAlphaMult() * ship.getExtraAlphaMult2();
            // The below pass draws trail and core, and the above pass draws field and hull masks,
            // both from the same state.
            renderEffects(entry.getValue(), position, ship.getFacing(),
                    sprite.getWidth() / WIDTH, sprite.getHeight() / HEIGHT,
                    sprite.getCenterX(), sprite.getCenterY(), alpha, elapsed,
                    below, !below, false);
        }
    }

    /**
     * Speeds of 0.5 or less count as standing still. Any real motion starts at 0.25 and rises
     * linearly to 1 at max speed; speed 1 with max 300 gives about 0.2525. Max speed is floored at
     * 1.
     */
    static float motionLevel(float speed, float maxSpeed) {
        return speed > 0.5f ? Math.min(1f,
                0.25f + 0.75f * speed / Math.max(1f, maxSpeed)) : 0f;
    }

    /**
     * Per-ship animation state: the eased drive level and a deque of trail particles, oldest
     * first. It is package-visible so callers of renderCampaign can hold one.
     */
    static final class FlightState {
        private final ArrayDeque<TrailParticle> trail = new ArrayDeque<TrailParticle>();
        /**
         * Drive level in 0..1 that follows the target with lag. It scales the field alpha and the
         * hull mask brightness.
         */
        private float level;
        /**
         * Seconds until the next particle may be emitted. It can go negative while emission is
         * blocked.
         */
        private float untilEmission;

        void advance(float amount, float target, Vector2f position,
                Vector2f velocity, float facing, float scaleX, float scaleY) {
            // A non-positive scale would break the divisions below, so nothing is updated.
            if (scaleX <= 0f || scaleY <= 0f) return;
            // A full rise from 0 to 1 takes 0.30 seconds and a full fall takes 0.65. For example,
            // a 0.03 second frame moves the level by at most 0.1 when rising, and the clamp stops
            // it at the target without overshoot.
            float change = amount / (target > level ? 0.30f : 0.65f);
            level += Math.max(-change, Math.min(change, target - level));

            // Every particle ages by the same amount and new ones go to the tail, so expired ones
            // are always at the head.
            for (TrailParticle particle : trail) particle.age += amount;
            while (!trail.isEmpty() && trail.getFirst().age >= TRAIL_LIFE) {
                trail.removeFirst();
            }
            untilEmission -= amount;

            float speed = velocity.length();
            // The timer is reset to the interval rather than accumulated, so at most one particle
            // is emitted per frame.
            if (untilEmission > 0f || speed <= 0.5f || level <= 0f) return;
            untilEmission = TRAIL_INTERVAL;

            TrailParticle last = trail.peekLast();
            // If the ship is farther from the last emission point than its scaled length plus
            // three times the distance it could have flown since then, the old trail is dropped
            // rather than left stranded.
            if (last != null && Math.hypot(position.x - last.sourceX,
                    position.y - last.sourceY) > HEIGHT * scaleY
                    + speed * (amount + last.age) * 3f) {
                trail.clear();
            }
            // Unit direction of travel. Speed is above 0.5 here, so the division is defined.
            float dx = velocity.x / speed;
            float dy = velocity.y / speed;
            double angle = Math.toRadians(facing);
            float cos = (float) Math.cos(angle);
            float sin = (float) Math.sin(angle);
            // Reverse travel direction in the ship frame, forward along the facing and port across
            // it. Dividing by the scale converts it to unscaled artwork units, so it can be
            // compared with the outline.
            float forward = -(dx * cos + dy * sin) / scaleY;
            float port = (dx * sin - dy * cos) / scaleX;
            double shipAngle = Math.atan2(port, forward);
            // atan2 returns -pi..pi. Dividing by a full turn, adding 1 and keeping the fraction
            // maps it onto 0..1, so -pi/2 becomes 0.75, which is segment 48. The min guards
            // against rounding up to SEGMENTS.
            float position01 = (float) (((shipAngle / TURN + 1d) % 1d) * SEGMENTS);
            int index = Math.min((int) position01, SEGMENTS - 1);
            float[] shape = getOutline();
            // Outline radius, linearly interpolated between the two neighbouring segments.
            float out = shape[index] + (shape[index + 1] - shape[index])
                    * (position01 - index);
            // World distance behind the ship at which the reverse travel ray reaches the outline
            // plus 12 artwork units. A world step t maps to a local length of t times
            // hypot(forward, port), so t equals the radius divided by that length.
            float rear = (float) ((out + 12f) / Math.hypot(forward, port));
            // At the cap, the oldest particle is dropped first.
            if (trail.size() >= MAX_TRAIL_PARTICLES) trail.removeFirst();
            trail.addLast(new TrailParticle(position.x, position.y, dx, dy,
                    rear, scaleX, level));
        }
    }

    /**
     * A puff fixed at the ship position where it was emitted; only age changes afterwards. dx and
     * dy are the unit travel direction, and rear is the world offset backwards from the source.
     */
    private static final class TrailParticle {
        final float sourceX;
        final float sourceY;
        final float dx;
        final float dy;
        final float rear;
        final float width;
        final float intensity;
        float age;

        TrailParticle(float sourceX, float sourceY, float dx, float dy,
                float rear, float scaleX, float intensity) {
            this.sourceX = sourceX;
            this.sourceY = sourceY;
            this.dx = dx;
            this.dy = dy;
            this.rear = rear;
            // Base half-width in world units: 113 artwork units scaled by scaleX.
            width = 113f * scaleX;
            this.intensity = intensity;
        }
    }

    /** Renders the Origo drive effects for a campaign sprite. */
    static void renderCampaign(FlightState state, Vector2f position, float facing,
            float spriteScale, float alpha, double effectTime) {
        // Uses one uniform scale and pivots on the artwork centre. Behind and front parts are
        // drawn in a single call, with the wider campaign field and without bands.
        renderEffects(state, position, facing, spriteScale, spriteScale,
                CENTER_X * spriteScale, CENTER_Y * spriteScale, alpha, effectTime,
                true, true, true);
    }

    private static void renderEffects(FlightState state, Vector2f position,
            float facing, float scaleX, float scaleY, float pivotX,
            float pivotY, float alpha, double effectTime, boolean behind,
            boolean front, boolean campaign) {
        // Invisible or zero-size draws return before any GL state is touched.
        if (alpha <= 0f || scaleX <= 0f || scaleY <= 0f) return;
        alpha = Math.min(1f, alpha);
        // Program, matrix mode and active texture are read first so the finally block can put them
        // back after the pushes are popped.
        int previousProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        int previousMatrixMode = GL11.glGetInteger(GL11.GL_MATRIX_MODE);
        int previousActiveTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GL11.glPushAttrib(GL11.GL_CURRENT_BIT | GL11.GL_LIGHTING_BIT
                | GL11.GL_ENABLE_BIT | GL11.GL_COLOR_BUFFER_BIT
                | GL11.GL_TEXTURE_BIT);
        // The matrix push must act on the modelview stack, because every transform that follows is
        // a modelview transform.
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glPushMatrix();
        try {
            // The attribute stack does not save the current program,
            // so it is restored separately.
            GL20.glUseProgram(0);
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            // Textures are loaded on first draw, while a GL context is current.
            ensureTextures();
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glDisable(GL11.GL_ALPHA_TEST);
            GL11.glDisable(GL11.GL_LIGHTING);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glShadeModel(GL11.GL_SMOOTH);
            GL11.glEnable(GL11.GL_BLEND);
            GL14.glBlendEquation(GL14.GL_FUNC_ADD);
            GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE,
                    GL11.GL_MODULATE);

            // Additive blending for trail and field, so overlapping glows brighten.
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);
            // Trail particles hold world positions, so they are drawn before any ship transform is
            // applied.
            if (behind) {
                renderTrail(state.trail, alpha);
            }

            // From here x points along the ship's facing, which is the frame the outline angles
            // are defined in; the field is drawn in this frame.
            GL11.glTranslatef(position.x, position.y, 0f);
            GL11.glRotatef(facing, 0f, 0f, 1f);
            if (front && state.level > 0f) {
                renderField(scaleX, scaleY, state.level * alpha, effectTime,
                        campaign);
            }
            // Rotating by -90, shifting by the pivot and scaling turn the frame into artwork
            // pixels placed around the ship position; core and masks are drawn in this space.
            GL11.glRotatef(-90f, 0f, 0f, 1f);
            GL11.glTranslatef(-pivotX, -pivotY, 0f);
            GL11.glScalef(scaleX, scaleY, 1f);
            if (behind) {
                renderCore(campaign ? CAMPAIGN_CORE_RADIUS : COMBAT_CORE_RADIUS,
                        alpha, effectTime);
            }
            if (front) {
                // The masks are always blended additively, whichever parts ran before them.
                GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);
                // Both masks use the same shader; the boolean picks flash mode for the cyan mask
                // and wave mode for the lines.
                renderHullMask(cyanMask, false, alpha, effectTime, state.level);
                renderHullMask(linesMask, true, alpha, effectTime, state.level);
            }
        } finally {
            // Restores state in reverse order of saving. Program and active texture are reset
            // after the attribute pop.
            GL11.glPopMatrix();
            GL11.glPopAttrib();
            GL13.glActiveTexture(previousActiveTexture);
            GL20.glUseProgram(previousProgram);
            GL11.glMatrixMode(previousMatrixMode);
        }
    }

    private static void ensureTextures() {
        // Only one attempt is made, so a failed texture stays null for the life of the class
        // instead of being retried every frame.
        if (texturesAttempted) return;
        texturesAttempted = true;
        plasma = load("wh_origo_reactor_plasma.png");
        filaments = load("wh_origo_reactor_filaments.png");
        coreGlow = load("wh_origo_reactor_glow.png");
        cyanMask = load("wh_origo_glow_blue.png");
        linesMask = load("wh_origo_glow_lines.png");
    }

    private static SpriteAPI load(String name) {
        try {
            // The texture is loaded before the sprite is fetched. Any exception is logged and
            // yields null, which the draw methods skip.
            Global.getSettings().loadTexture(FX + name);
            return Global.getSettings().getSprite(FX + name);
        } catch (Exception e) {
            Global.getLogger(WHOrigoQuantumDrive.class)
                    .warn("Origo effect texture unavailable: " + FX + name, e);
            return null;
        }
    }

    private static void renderCore(float radius, float alpha, double time) {
        GL11.glPushMatrix();
        try {
            // Moves to the reactor centre in bottom-up artwork pixels.
            GL11.glTranslatef(CORE_X, HEIGHT - CORE_Y, 0f);

            GL11.glDisable(GL11.GL_TEXTURE_2D);
            // A dark disc drawn with normal alpha blending darkens whatever is beneath it, giving
            // the additive layers a dark base.
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            GL11.glColor4f(0.022f, 0.029f, 0.075f, alpha);
            GL11.glBegin(GL11.GL_TRIANGLE_FAN);
            GL11.glVertex2f(0f, 0f);
            for (int i = 0; i <= SEGMENTS; i++) GL11.glVertex2f(radius * COS[i], radius * SIN[i]);
            GL11.glEnd();

            // The pulse mixes two sines and stays between 0.66 and 1.0.
            float pulse = 0.83f + 0.12f * (float) Math.sin(time * 1.55)
                    + 0.05f * (float) Math.sin(time * 3.8);
            // Plasma turns at 7 degrees per second and filaments turn the other way at 13. The
            // modulo keeps each angle's magnitude below 360.
            renderCoreTexture(plasma, radius, (float) ((time * 7d) % 360d), alpha * 0.87f);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);
            renderCoreTexture(filaments, radius, (float) ((-time * 13d) % 360d),
                    alpha * pulse * 0.70f);
            // The glow breathes with the pulse, between about 97 and 100 percent of the radius.
            renderCoreTexture(coreGlow, radius * (0.91f + 0.09f * pulse), 0f,
                    alpha * pulse * 0.64f);

            GL11.glDisable(GL11.GL_TEXTURE_2D);
            // One ring expands every 2.8 seconds; at time 1.4 the phase is 0.5.
            float wave = (float) ((time / 2.8d) % 1d);
            renderCoreWave(radius, wave, alpha);
        } finally {
            GL11.glPopMatrix();
        }
    }

    private static void renderCoreTexture(SpriteAPI texture, float radius,
            float angle, float alpha) {
        if (texture == null) return;
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        texture.bindTexture();
        // Texture coordinates run up to the sprite's reported texture extent rather than up to 1.
        float u = texture.getTextureWidth(), v = texture.getTextureHeight();
        GL11.glPushMatrix();
        GL11.glRotatef(angle, 0f, 0f, 1f);
        GL11.glColor4f(1f, 1f, 1f, alpha);
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glTexCoord2f(0f, 0f); GL11.glVertex2f(-radius, -radius);
        GL11.glTexCoord2f(u, 0f); GL11.glVertex2f(radius, -radius);
        GL11.glTexCoord2f(u, v); GL11.glVertex2f(radius, radius);
        GL11.glTexCoord2f(0f, v); GL11.glVertex2f(-radius, radius);
        GL11.glEnd();
        GL11.glPopMatrix();
    }

    private static void renderCoreWave(float radius, float wave, float alpha) {
        // The ring centre grows from 18 to 91 percent of the radius over one cycle, and its
        // brightness follows sin(pi times wave), which is zero at both ends. At wave 0.5 the
        // centre sits at 0.545 of the radius with intensity 0.36 times alpha.
        float centerRadius = radius * (0.18f + wave * 0.73f);
        float thickness = radius * 0.048f;
        float intensity = alpha * 0.36f * (float) Math.sin(Math.PI * wave);
        // Two strips, one inward and one outward, each fading from full intensity on the centre
        // line to zero one thickness away, form a soft ring.
        for (int edge = -1; edge <= 1; edge += 2) {
            float edgeRadius = centerRadius + edge * thickness;
            GL11.glBegin(GL11.GL_QUAD_STRIP);
            for (int i = 0; i <= SEGMENTS; i++) {
                GL11.glColor4f(0.35f, 0.72f, 1f, intensity);
                GL11.glVertex2f(centerRadius * COS[i], centerRadius * SIN[i]);
                GL11.glColor4f(0.35f, 0.72f, 1f, 0f);
                GL11.glVertex2f(edgeRadius * COS[i], edgeRadius * SIN[i]);
            }
            GL11.glEnd();
        }
    }

    private static int compileHullGlowShader(int type, String source) {
        int shader = GL20.glCreateShader(type);
        // Creation failure and compile failure both throw, and the shader object is deleted before
        // the exception leaves.
        if (shader == 0) {
            throw new IllegalStateException("Unable to create Origo hull glow shader");
        }
        try {
            GL20.glShaderSource(shader, source);
            GL20.glCompileShader(shader);
            if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
                throw new IllegalStateException(GL20.glGetShaderInfoLog(shader, 4096));
            }
            return shader;
        } catch (RuntimeException e) {
            GL20.glDeleteShader(shader);
            throw e;
        }
    }

    private static boolean ensureHullGlowProgram() {
        // Only one build attempt is made; later calls return the cached result.
        if (hullGlowProgramAttempted) return hullGlowProgram != 0;
        hullGlowProgramAttempted = true;
        int vertex = 0, fragment = 0, program = 0;
        try {
            vertex = compileHullGlowShader(GL20.GL_VERTEX_SHADER,
                    HULL_GLOW_VERTEX);
            fragment = compileHullGlowShader(GL20.GL_FRAGMENT_SHADER,
                    HULL_GLOW_FRAGMENT);
            program = GL20.glCreateProgram();
            if (program == 0) {
                throw new IllegalStateException("Unable to create Origo hull glow program");
            }
            GL20.glAttachShader(program, vertex);
            GL20.glAttachShader(program, fragment);
            GL20.glLinkProgram(program);
            if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
                throw new IllegalStateException(GL20.glGetProgramInfoLog(program, 4096));
            }
            // These names must match the uniforms in HULL_GLOW_FRAGMENT. An unknown name yields
            // location -1, which GL ignores when it is set.
            hullMaskUniform = GL20.glGetUniformLocation(program, "maskTexture");
            hullTextureExtentUniform = GL20.glGetUniformLocation(program,
                    "textureExtent");
            hullSizeUniform = GL20.glGetUniformLocation(program, "hullSize");
            hullReactorUniform = GL20.glGetUniformLocation(program, "reactor");
            hullTimeUniform = GL20.glGetUniformLocation(program, "elapsed");
            hullDriveLevelUniform = GL20.glGetUniformLocation(program, "driveLevel");
            hullLineLayerUniform = GL20.glGetUniformLocation(program, "lineLayer");
            hullGlowProgram = program;
            return true;
        } catch (RuntimeException e) {
            // On any failure the program is deleted, hullGlowProgram stays 0, and callers use the
            // strip fallback.
            if (program != 0) GL20.glDeleteProgram(program);
            Global.getLogger(WHOrigoQuantumDrive.class)
                    .warn("Origo hull glow shader unavailable; using fallback.", e);
            return false;
        } finally {
            // The shaders are deleted whether or not linking worked; under standard GL, attached
            // shaders live until their program is deleted.
            if (vertex != 0) GL20.glDeleteShader(vertex);
            if (fragment != 0) GL20.glDeleteShader(fragment);
        }
    }

    private static void renderHullMask(SpriteAPI mask, boolean lines, float alpha,
            double time, float driveLevel) {
        if (mask == null) return;
        if (!ensureHullGlowProgram()) {
            renderHullMaskFallback(mask, lines, alpha, time, driveLevel);
            return;
        }
        float u = mask.getTextureWidth(), v = mask.getTextureHeight();
        // A zero extent would make the shader's texel size zero and its pixel conversion
        // undefined.
        if (u <= 0f || v <= 0f) return;
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        mask.bindTexture();
        GL20.glUseProgram(hullGlowProgram);
        try {
            // The sampler reads texture unit 0, which renderEffects selects.
            GL20.glUniform1i(hullMaskUniform, 0);
            GL20.glUniform2f(hullTextureExtentUniform, u, v);
            GL20.glUniform2f(hullSizeUniform, WIDTH, HEIGHT);
            // The reactor is given in bottom-up artwork pixels, the same space the shader converts
            // uv into.
            GL20.glUniform2f(hullReactorUniform, CORE_X, HEIGHT - CORE_Y);
            // Wrapping at 80*pi limits float precision loss. The shader's flash clock runs at 4/pi
            // per second, so one wrap is exactly 320 slots, which matches its mod 320. The wave
            // rates of 1.65, 2.0 and 3.25 also complete whole cycles over the wrap (3.25 times 40
            // gives 130), so nothing jumps.
            GL20.glUniform1f(hullTimeUniform,
                    (float) (time % (80d * Math.PI)));
            GL20.glUniform1f(hullDriveLevelUniform, driveLevel);
            GL20.glUniform1i(hullLineLayerUniform, lines ? 1 : 0);
            // Alpha is passed through the vertex colour; the shader multiplies its light by
            // gl_Color.a.
            GL11.glColor4f(1f, 1f, 1f, alpha);
            GL11.glBegin(GL11.GL_QUADS);
            GL11.glTexCoord2f(0f, 0f); GL11.glVertex2f(0f, 0f);
            GL11.glTexCoord2f(u, 0f); GL11.glVertex2f(WIDTH, 0f);
            GL11.glTexCoord2f(u, v); GL11.glVertex2f(WIDTH, HEIGHT);
            GL11.glTexCoord2f(0f, v); GL11.glVertex2f(0f, HEIGHT);
            GL11.glEnd();
        } finally {
            // The program is unbound even if drawing throws, so later fixed-function draws are
            // unaffected.
            GL20.glUseProgram(0);
        }
    }

    private static void renderHullMaskFallback(SpriteAPI mask, boolean lines,
            float alpha, double time, float driveLevel) {
        if (mask == null) return;
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        mask.bindTexture();
        float u = mask.getTextureWidth(), v = mask.getTextureHeight();
        // Horizontal rows along the hull length, each with one intensity that is interpolated to
        // the next row. The line mask uses finer rows.
        int strips = lines ? 48 : 24;
        GL11.glBegin(GL11.GL_QUAD_STRIP);
        for (int i = 0; i <= strips; i++) {
            float y = HEIGHT * i / strips;
            float intensity;
            if (lines) {
                // Crests travel outward from the reactor row along the hull.
                float distance = Math.abs(HEIGHT - CORE_Y - y);
                // Crests repeat every 230 artwork pixels from the reactor row and move outward at
                // 0.44 cycles per second. Cubing the crest narrows each bright band.
                double phase = TURN * ((distance / 230d) - time * 0.44d);
                float crest = (float) (0.5d + 0.5d * Math.cos(phase));
                intensity = 0.23f + 0.10f * driveLevel
                        + crest * crest * crest * (0.44f + 0.18f * driveLevel);
            } else {
                // Localized electrical flashes, deterministically staggered.
                int region = i / 3;
                // Every three rows share a region with its own phase offset of 0.37. Each whole
                // step of the local clock is one flash slot, about 0.79 seconds long.
                double local = time * 1.27d + region * 0.37d;
                double lane = Math.floor(local);
                double localPhase = local - lane;
                // A pseudo-random fraction per slot and region, from a sine hash. Only slots above
                // 0.32 flash, and higher values flash brighter.
                double noise = Math.sin(lane * 31.713d + region * 13.731d) * 43758.5453d;
                double selection = noise - Math.floor(noise);
                // The envelope rises over the first eighth of the slot and then falls linearly: it
                // is 0.875 at phase 0.125 and 0.5 at phase 0.5.
                float flash = (float) (Math.min(1d, localPhase * 8d)
                        * Math.max(0d, 1d - localPhase));
                intensity = 0.13f + (selection > 0.32d ? flash
                        * (0.52f + 0.62f * (float) selection) : 0f);
            }
            GL11.glColor4f(1f, 1f, 1f, alpha * intensity);
            float texY = v * i / strips;
            GL11.glTexCoord2f(0f, texY); GL11.glVertex2f(0f, y);
            GL11.glTexCoord2f(u, texY); GL11.glVertex2f(WIDTH, y);
        }
        GL11.glEnd();
    }

    private static void renderTrail(ArrayDeque<TrailParticle> particles, float alpha) {
        // Puffs use the core glow texture, so no trail is drawn without it.
        if (particles.isEmpty() || coreGlow == null) return;
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        coreGlow.bindTexture();
        float u = coreGlow.getTextureWidth(), v = coreGlow.getTextureHeight();
        GL11.glBegin(GL11.GL_QUADS);
        for (TrailParticle particle : particles) {
            // Over its life a puff widens to 1.72 times its base size while its alpha falls with
            // the square of its remaining life. At half age it is 1.36 times as wide and a quarter
            // as bright.
            float age = particle.age / TRAIL_LIFE;
            float life = 1f - age;
            float half = particle.width * (1f + 0.72f * age);
            float length = half * 1.26f;
            // The centre sits rear units behind the emission point along the reverse travel
            // direction. lx and ly run along the travel direction and sx2 and sy2 across it,
            // giving a quad 2.52 half-widths long.
            float sx = particle.sourceX - particle.dx * particle.rear;
            float sy = particle.sourceY - particle.dy * particle.rear;
            float lx = particle.dx * length, ly = particle.dy * length;
            float sx2 = -particle.dy * half, sy2 = particle.dx * half;
            GL11.glColor4f(0.15f, 0.70f, 1f,
                    alpha * particle.intensity * 0.37f * life * life);
            GL11.glTexCoord2f(0f, 0f); GL11.glVertex2f(sx - lx - sx2, sy - ly - sy2);
            GL11.glTexCoord2f(u, 0f); GL11.glVertex2f(sx + lx - sx2, sy + ly - sy2);
            GL11.glTexCoord2f(u, v); GL11.glVertex2f(sx + lx + sx2, sy + ly + sy2);
            GL11.glTexCoord2f(0f, v); GL11.glVertex2f(sx - lx + sx2, sy - ly + sy2);
        }
        GL11.glEnd();
    }

    private static void renderField(float scaleX, float scaleY, float alpha,
            double time, boolean fineLoop) {
        // Two strips: the first fades in from 94 percent of the outline up to a crest, and the
        // second fades out from the crest across the band width, so the glow peaks at the crest.
        float[] shape = getOutline();
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        for (int side = 0; side < 2; side++) {
            GL11.glBegin(GL11.GL_QUAD_STRIP);
            for (int i = 0; i <= SEGMENTS; i++) {
                double angle = TURN * i / SEGMENTS;
                // Three bumps travel around the hull, shifting the crest by up to 9 units and
                // varying its width and brightness.
                float wave = (float) Math.sin(angle * 3d - time * 1.15d);
                float crest = shape[i] + 15f + wave * 9f;
                float width = (fineLoop ? 78f : 62f) + wave * 9f;
                float glow = alpha * (0.20f + wave * 0.07f);
                float inner = side == 0 ? shape[i] * 0.94f : crest;
                float outer = side == 0 ? crest : crest + width;
                GL11.glColor4f(0.16f, 0.64f, 1f, side == 0 ? 0f : glow);
                // In this frame x runs along the ship's length, so it is scaled by scaleY and y by
                // scaleX.
                GL11.glVertex2f(COS[i] * inner * scaleY, SIN[i] * inner * scaleX);
                GL11.glColor4f(0.28f, 0.85f, 1f, side == 0 ? glow : 0f);
                GL11.glVertex2f(COS[i] * outer * scaleY, SIN[i] * outer * scaleX);
            }
            GL11.glEnd();
        }
        // The extra bands are drawn only in combat.
        if (!fineLoop) renderFieldBands(shape, scaleX, scaleY, alpha, time);
    }

    /** Draws two animated bands just outside the hull outline. */
    private static void renderFieldBands(float[] shape, float scaleX, float scaleY,
            float alpha, double time) {
        // Two thin rings 13 units apart, each wobbling in five lobes and brightened by three
        // travelling highlights. Each ring fades outward over 6 units.
        for (int lane = 0; lane < 2; lane++) {
            GL11.glBegin(GL11.GL_QUAD_STRIP);
            for (int i = 0; i <= SEGMENTS; i++) {
                double angle = TURN * i / SEGMENTS;
                float inner = shape[i] + 24f + lane * 13f
                        + (float) Math.sin(angle * 5d - time * 1.30d + lane * 1.6d) * 8f;
                float wave = (float) (0.5d + 0.5d * Math.cos(
                        angle * 3d - time * 2.00d + lane * 2.3d));
                float glow = alpha * (0.13f + 0.44f * wave * wave * wave);
                GL11.glColor4f(0.34f, 0.87f, 1f, glow);
                GL11.glVertex2f(COS[i] * inner * scaleY, SIN[i] * inner * scaleX);
                GL11.glColor4f(0.15f, 0.61f, 1f, 0f);
                GL11.glVertex2f(COS[i] * (inner + 6f) * scaleY,
                        SIN[i] * (inner + 6f) * scaleX);
            }
            GL11.glEnd();
        }
    }

    private static float[] getOutline() {
        // Built once and cached, even when only the ellipse is available.
        if (outline != null) return outline;
        float[] result = new float[SEGMENTS + 1];
        // Elliptical fallback used when the hull bounds cannot be read.
        for (int i = 0; i < SEGMENTS; i++) {
            // Polar radius of an axis-aligned ellipse. The loop stops before SEGMENTS, which is
            // filled at the end.
            result[i] = (float) (1d / Math.hypot(
                    COS[i] / 439.19998f,
                    SIN[i] / 170f));
        }
        try {
            // Bounds are read as alternating x and y values. Fewer than three points or an odd
            // count is rejected, which leaves the ellipse in place.
            JSONArray bounds = Global.getSettings().loadJSON("data/hulls/origo.ship",
                    "MiriNorContent").getJSONArray("bounds");
            int count = bounds.length() / 2;
            if (count < 3 || bounds.length() % 2 != 0) {
                throw new IllegalArgumentException("Invalid Origo bounds");
            }
            float[] x = new float[count], y = new float[count];
            for (int i = 0; i < count; i++) {
                x[i] = (float) bounds.getDouble(i * 2);
                y[i] = (float) bounds.getDouble(i * 2 + 1);
            }
            // For each direction, the ray from the origin is intersected with every polygon edge
            // by Cramer's rule. ray is the distance along the direction and edge is the position
            // along the edge, valid only within 0..1. The farthest hit is kept, so concave
            // stretches use the outer boundary.
            for (int i = 0; i < SEGMENTS; i++) {
                float dx = COS[i], dy = SIN[i], best = 0f;
                for (int j = 0; j < count; j++) {
                    int k = (j + 1) % count;
                    float sx = x[j], sy = y[j];
                    float rx = x[k] - sx, ry = y[k] - sy;
                    float determinant = dx * ry - dy * rx;
                    // An edge parallel to the ray has no single crossing and is skipped.
                    if (Math.abs(determinant) < 0.00001f) continue;
                    float edge = (sx * dy - sy * dx) / determinant;
                    float ray = (sx * ry - sy * rx) / determinant;
                    if (edge >= 0f && edge <= 1f && ray > best) best = ray;
                }
                // A direction with no hit keeps its ellipse value.
                if (best > 0f) result[i] = best;
            }
        } catch (Exception e) {
            Global.getLogger(WHOrigoQuantumDrive.class)
                    .warn("Origo outline unavailable; using an elliptical field.", e);
        }
        // The closing entry lets interpolation at the last segment, and strips that loop up to
        // SEGMENTS, wrap around.
        result[SEGMENTS] = result[0];
        outline = result;
        return result;
    }
}
