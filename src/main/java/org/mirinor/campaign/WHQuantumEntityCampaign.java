/*
 * Runs a randomly timed campaign encounter in which an animated figure orbits the player fleet for
 * a while and then fades out. Each running frame of advance counts down a random wait while the
 * flight view is showing, then spawns an encounter at an on-screen bearing. After that, each
 * unpaused frame moves the shared position, watches for interdiction pulses, drives the sounds,
 * keeps a sensor contact entity at the position and bursts particles. The UI rendering callback
 * reads the same position and timers to draw warped sprite layers with OpenGL. ContactPlugin backs
 * the contact entity and overlays its tooltip with SignalLine, a panel of scrambling text.
 */
package org.mirinor.campaign;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.GameState;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.SoundAPI;
import com.fs.starfarer.api.campaign.BaseCustomUIPanelPlugin;
import com.fs.starfarer.api.campaign.CampaignEngineLayers;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CampaignUIAPI;
import com.fs.starfarer.api.campaign.CustomCampaignEntityAPI;
import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.listeners.CampaignUIRenderingListener;
import com.fs.starfarer.api.combat.ViewportAPI;
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.api.impl.campaign.BaseCustomEntityPlugin;
import com.fs.starfarer.api.impl.campaign.abilities.InterdictionPulseAbility;
import com.fs.starfarer.api.impl.campaign.terrain.HyperspaceTerrainPlugin;
import com.fs.starfarer.api.ui.CustomPanelAPI;
import com.fs.starfarer.api.ui.LabelAPI;
import com.fs.starfarer.api.ui.PositionAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;

import java.awt.Color;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.util.vector.Vector2f;
import org.mirinor.util.WHSectorHelper;

import particleengine.Emitter;
import particleengine.ParticleEngineModPlugin;
import particleengine.Particles;

/**
 * One instance acts as both the frame script and the rendering listener, so the fields that
 * advance writes are the ones the render callback reads. age is -1 right after a spawn and 0 on
 * the first running frame. outStartedAt and idleStartedAt stay negative until their phase begins.
 */
public final class WHQuantumEntityCampaign implements EveryFrameScript, CampaignUIRenderingListener {
    /**
     * Texture paths are built as prefix + variant + "_" + suffix + ".png", for example
     * graphics/fx/wh_static_wraith_pulse_core.png.
     */
    private static final String TEXTURE_PREFIX = "graphics/fx/wh_static_wraith_";
    private static final String PULSE = "pulse";
    private static final String VOID = "void";
    private static final String CONTACT_TYPE = "wh_wraith_contact";
    private static final String CONTACT_NAME = "Unknown Contact";
    /**
     * The order is fixed: index 0 is back, 1 is core and 2 is front, as drawLayers and drawEchoes
     * read them.
     */
    private static final String[] LAYER_SUFFIXES = {"back", "core", "front"};

    private static final float SIZE = 130f;
    private static final float PULSE_ORBIT_RADIUS = 225f;
    private static final float VOID_ORBIT_RADIUS = 180f;
    /**
     * Largest distance, in world units, that the orbit center may trail behind the player fleet.
     */
    private static final float MAX_FOLLOW_LAG = 32f;
    /**
     * Seconds each random phase shift lasts; phaseStrength rises and falls over this span.
     */
    private static final float PHASE_DURATION = 0.78f;
    private static final float PULSE_SPEED = 3.3f;
    private static final float TAU = (float) (Math.PI * 2d);
    private static final float RETREAT_DISTANCE = 145f;
    private static final float RETREAT_DURATION = 1.25f;
    private static final String SOUND_IN = "wh_static_wraith_in";
    private static final String SOUND_IDLE = "wh_static_wraith_idle";
    private static final String SOUND_OUT = "wh_static_wraith_out";
    /**
     * Seconds after age 0 before the idle loop sound and the idle particle schedule may start.
     */
    private static final float IDLE_START = 1.65f;
    private static final float INTRO_PEAK = 0.55f;
    /**
     * Length of one idle loop in seconds; IDLE_CUES are the offsets within each loop where cue
     * bursts and ring accents happen.
     */
    private static final float IDLE_LOOP_LENGTH = 12.025f;
    private static final float[] IDLE_CUES = {0.42f, 5.18f, 5.78f, 6.02f};
    private static final float OUT_PEAK = 2.17f;
    /**
     * Seconds from the outro start until the contact is removed. It is also the lead time before
     * lifetime at which a natural outro starts.
     */
    private static final float OUT_LENGTH = 4.72f;
    private static final float OUT_FADE_START = 1.58f;
    private static final float OUT_FADE_DURATION = 0.83f;
    /**
     * Number of vertical strips that drawWarpedLayer cuts each sprite into.
     */
    private static final int WARP_STRIPS = 8;

    private final SectorAPI sector;
    private final Random random = new Random();
    private final Vector2f orbitCenter = new Vector2f();
    private final Vector2f position = new Vector2f();
    private final Vector2f soundVelocity = new Vector2f();
    private final Vector2f retreatStart = new Vector2f();
    private final Vector2f retreatDirection = new Vector2f();
    /**
     * Per-variant layer cache. A null value records a failed load, so that variant is never loaded
     * again.
     */
    private final Map<String, SpriteAPI[]> sprites = new HashMap<>();

    /**
     * Seconds of flight-view time left before the next spawn attempt.
     */
    private float wait = between(180f, 420f);
    private SpriteAPI[] layers;
    private Emitter emitter;
    private SoundAPI introSound;
    private SoundAPI outroSound;
    private String variant;
    private float nextParticleAt;
    private LocationAPI encounterLocation;
    private CustomCampaignEntityAPI contact;
    private boolean pulseWasActive;
    private boolean repelled;
    /**
     * Seconds since the encounter started; -1 means spawned but not yet advanced.
     */
    private float age;
    private float lifetime;
    private float idleStartedAt;
    private float outStartedAt;
    /**
     * Age at which the latest outro sound started. After a replay on resume this is later than
     * outStartedAt.
     */
    private transient float outroSoundStartedAt;
    private transient boolean replayOutroOnResume;
    private float motionPhase;
    private float orbitBearing;
    private float orbitRadius;
    /**
     * Age at which the next phase shift starts; shiftX and shiftY hold its offset, 23 units in a
     * random direction.
     */
    private float nextShift;
    private float shiftX;
    private float shiftY;

    private WHQuantumEntityCampaign(SectorAPI sector) {
        this.sector = sector;
    }

    /**
     * Reuses any instance already among the transient scripts, so repeated calls never add a
     * second script. The listener check runs separately, so an instance that lost its listener
     * registration is registered again.
     */
    public static void registerIfNeeded() {
        SectorAPI sector = Global.getSector();
        if (sector == null || !WHSectorHelper.isContentEnabled()) {
            return;
        }
        WHQuantumEntityCampaign effect = null;
        for (EveryFrameScript script : sector.getTransientScripts()) {
            if (script instanceof WHQuantumEntityCampaign existing) {
                effect = existing;
                break;
            }
        }
        if (effect == null) {
            effect = new WHQuantumEntityCampaign(sector);
            sector.addTransientScript(effect);
        }
        if (!sector.getListenerManager().hasListener(effect)) {
            sector.getListenerManager().addListener(effect, true);
        }
    }

    /**
     * Accepts only the pulse or void variant. Returns false outside the campaign state or when no
     * instance is registered. Otherwise returns spawn's result, and a successful spawn replaces
     * any running encounter.
     */
    public static boolean spawnForTest(String requestedVariant) {
        if (!PULSE.equals(requestedVariant) && !VOID.equals(requestedVariant)) {
            return false;
        }
        SectorAPI sector = Global.getSector();
        if (sector == null || Global.getCurrentState() != GameState.CAMPAIGN || !WHSectorHelper.isContentEnabled()) {
            return false;
        }
        for (EveryFrameScript script : sector.getTransientScripts()) {
            if (script instanceof WHQuantumEntityCampaign effect) {
                return effect.spawn(requestedVariant);
            }
        }
        return false;
    }

    /**
     * Removes the contact entity and stops the sounds of each registered instance that has an
     * encounter running.
     */
    public static void stopForSave() {
        SectorAPI sector = Global.getSector();
        if (sector == null) {
            return;
        }
        for (EveryFrameScript script : sector.getTransientScripts()) {
            if (script instanceof WHQuantumEntityCampaign effect && effect.encounterLocation != null) {
                effect.endEncounter();
            }
        }
    }

    /**
     * Never done, so the script stays for the whole session.
     */
    public boolean isDone() {
        return false;
    }

    /**
     * Runs while paused so the paused branch below can stop the one-shot sounds.
     */
    public boolean runWhilePaused() {
        return true;
    }

    public void advance(float amount) {
        // Leaving the encounter's location ends it before any other check, even while paused or
        // outside the campaign state.
        if (encounterLocation != null && encounterLocation != sector.getCurrentLocation()) {
            endEncounter();
        }
        if (sector.isInNewGameAdvance() || Global.getCurrentState() != GameState.CAMPAIGN) {
            // An encounter still at age -1 is kept through this branch; it ends only once it has
            // advanced.
            if (encounterLocation != null && age >= 0f) {
                endEncounter();
            }
            return;
        }
        if (sector.isPaused()) {
            // An outro cut off by pausing is replayed once the game resumes.
            if (outroSound != null && age - outStartedAt < 2.41f) {
                replayOutroOnResume = true;
            }
            stopOneShotSounds();
            return;
        }
        // Zero-length frames and fast-forward iterations neither count down nor animate.
        if (amount <= 0f || sector.isFastForwardIteration()) {
            return;
        }
        if (encounterLocation == null) {
            // The countdown ticks only in the flight view: no dialog, no menu and no core tab
            // open.
            if (!isFlightView()) {
                return;
            }
            wait -= amount;
            // A failed spawn is retried 2 seconds later instead of after a full wait. A successful
            // spawn resets wait itself.
            if (wait <= 0f && !spawn(variantAt(sector.getCurrentLocation()))) {
                wait = 2f;
            }
            return;
        }

        CampaignFleetAPI player = sector.getPlayerFleet();
        if (player == null || player.getContainingLocation() != encounterLocation) {
            endEncounter();
            return;
        }

        float previousAge = age;
        // The first running frame sets age to exactly 0, not to amount, so the cues at 0 fire
        // through crossed(-1, 0, 0).
        age = age < 0f ? 0f : age + amount;
        // The contact goes as soon as OUT_LENGTH has passed. The encounter itself is held until
        // the outro sound has also run OUT_LENGTH since its latest start. Example: with the outro
        // at age 10 and a replay at 11, the contact is removed at 14.72 and the encounter ends at
        // 15.72.
        if (outStartedAt >= 0f && age - outStartedAt >= OUT_LENGTH) {
            removeContact();
            if (outroSound == null || age - outroSoundStartedAt >= OUT_LENGTH) {
                endEncounter();
            }
            return;
        }

        if (repelled) {
            // The retreat eases 145 units from retreatStart along retreatDirection over 1.25 s,
            // then holds still until the outro ends.
            float exit = smooth((age - outStartedAt) / RETREAT_DURATION);
            position.set(
                    retreatStart.x + retreatDirection.x * RETREAT_DISTANCE * exit,
                    retreatStart.y + retreatDirection.y * RETREAT_DISTANCE * exit);
        } else {
            // A new shift is scheduled only after the current one has finished, so a shift is
            // never cut short.
            if (age >= nextShift + PHASE_DURATION) {
                scheduleShift(age);
            }
            updatePosition(player.getLocation(), amount, phaseStrength());
            checkInterdictionPulse(player);
        }
        // Audio runs before the contact and particle updates because updateAudio may start the
        // outro, and those two read outStartedAt in the same frame.
        updateAudio(previousAge);
        updateContact();
        emitParticles(previousAge);
    }

    /**
     * Systems tagged for a variant always get that variant; hyperspace and untagged systems get a
     * coin flip.
     */
    private String variantAt(LocationAPI location) {
        if (location instanceof StarSystemAPI system) {
            if (system.hasTag("wh_pulse_star")) {
                return PULSE;
            }
            if (system.hasTag("wh_void_star")) {
                return VOID;
            }
        }
        return random.nextBoolean() ? PULSE : VOID;
    }

    /**
     * Spawns only in a star system or in hyperspace, with the player fleet present and a viewport
     * available. It tries bearings until the start point lies inside the visible area and returns
     * false when none fits.
     */
    private boolean spawn(String requestedVariant) {
        CampaignFleetAPI player = sector.getPlayerFleet();
        LocationAPI location = sector.getCurrentLocation();
        ViewportAPI viewport = sector.getViewport();
        if (location == null || (!(location instanceof StarSystemAPI) && !location.isHyperspace())
                || sector.isInNewGameAdvance() || player == null || player.getContainingLocation() != location
                || viewport == null) {
            return false;
        }
        float viewportScale = Math.min(viewport.getVisibleWidth(), viewport.getVisibleHeight());
        float requestedRadius = PULSE.equals(requestedVariant) ? PULSE_ORBIT_RADIUS : VOID_ORBIT_RADIUS;
        // The radius is capped at 30% of the smaller visible dimension. Example: with a 600x400
        // view the cap is 120, so a pulse orbit uses 120 instead of 225.
        float radius = Math.min(requestedRadius, viewportScale * 0.30f);
        float bearing = between(0f, TAU);
        Vector2f center = player.getLocation();
        // Keeps the start point at least 65 units inside every viewport edge.
        float margin = 65f;
        // Try eight evenly spaced bearings until one keeps the entity on screen.
        for (int i = 0; i < 8; i++) {
            float candidate = bearing + i * TAU / 8f;
            float x = center.x + radius * (float) Math.cos(candidate);
            float y = center.y + radius * (float) Math.sin(candidate);
            if (x < viewport.getLLX() + margin || x > viewport.getLLX() + viewport.getVisibleWidth() - margin
                    || y < viewport.getLLY() + margin
                    || y > viewport.getLLY() + viewport.getVisibleHeight() - margin) {
                continue;
            }
            // Textures load only once a bearing fits. A load failure returns false and leaves any
            // current encounter untouched.
            SpriteAPI[] requested = loadLayers(requestedVariant);
            if (requested == null) {
                return false;
            }
            // The previous encounter's contact and sounds are cleared before the new state is
            // written.
            endEncounter();
            layers = requested;
            variant = requestedVariant;
            repelled = false;
            // Seeding from the current flag keeps a pulse that is already active at spawn from
            // counting as a new firing.
            pulseWasActive = player.getMemoryWithoutUpdate().getBoolean("$justDidInterdictionPulse");
            orbitCenter.set(center);
            orbitBearing = candidate;
            orbitRadius = radius;
            encounterLocation = location;
            // Age -1 defers the intro sound and the age-0 burst to the next advance; the renderer
            // skips the encounter until then.
            age = -1f;
            idleStartedAt = -1f;
            outStartedAt = -1f;
            nextParticleAt = IDLE_START;
            // A lifetime of 15 to 40 s with the outro starting OUT_LENGTH earlier gives about 10.3
            // to 35.3 s before the outro.
            lifetime = between(15f, 40f);
            wait = between(180f, 420f);
            motionPhase = between(0f, TAU);
            // The first shift starts 3.5 to 7.5 s after age 0.
            scheduleShift(0f);
            position.set(x, y);
            configureEmitter();
            return true;
        }
        return false;
    }

    /**
     * Loads the three layers of one variant, caching the result per variant after the first call,
     * whether it succeeded or failed.
     */
    private SpriteAPI[] loadLayers(String requestedVariant) {
        if (sprites.containsKey(requestedVariant)) {
            return sprites.get(requestedVariant);
        }

        SpriteAPI[] loadedLayers = new SpriteAPI[LAYER_SUFFIXES.length];
        for (int i = 0; i < LAYER_SUFFIXES.length; i++) {
            String path = TEXTURE_PREFIX + requestedVariant + "_" + LAYER_SUFFIXES[i] + ".png";
            try {
                Global.getSettings().loadTexture(path);
                loadedLayers[i] = Global.getSettings().getSprite(path);
                if (loadedLayers[i] == null) {
                    throw new IllegalStateException("Missing sprite");
                }
            } catch (IOException | RuntimeException e) {
                // Caching null makes later calls for this variant return null straight away.
                sprites.put(requestedVariant, null);
                Global.getLogger(WHQuantumEntityCampaign.class).warn("Could not load " + path, e);
                return null;
            }
        }
        sprites.put(requestedVariant, loadedLayers);
        return loadedLayers;
    }

    /**
     * Clears only the encounter state. wait is left as spawn set it, so the countdown to the next
     * encounter continues.
     */
    private void endEncounter() {
        removeContact();
        stopOneShotSounds();
        replayOutroOnResume = false;
        encounterLocation = null;
        layers = null;
        emitter = null;
    }

    /**
     * Stops and forgets both one-shot sounds. The idle loop is not a one-shot and is not touched
     * here.
     */
    private void stopOneShotSounds() {
        if (introSound != null) {
            introSound.stop();
        }
        if (outroSound != null) {
            outroSound.stop();
        }
        introSound = null;
        outroSound = null;
    }

    /**
     * Detects a rising edge of the player's interdiction pulse memory flag. A pulse within range
     * sends the figure into a retreat and starts the outro.
     */
    private void checkInterdictionPulse(CampaignFleetAPI player) {
        boolean pulseActive = player.getMemoryWithoutUpdate().getBoolean("$justDidInterdictionPulse");
        boolean justFired = pulseActive && !pulseWasActive;
        pulseWasActive = pulseActive;
        // A pulse after the outro has begun, whether natural or from an earlier pulse, is ignored.
        if (!justFired || outStartedAt >= 0f) {
            return;
        }

        Vector2f playerPosition = player.getLocation();
        float dx = position.x - playerPosition.x;
        float dy = position.y - playerPosition.y;
        float distance = (float) Math.hypot(dx, dy);
        // Only pulses whose ability range reaches the figure's current position count.
        if (distance > InterdictionPulseAbility.getRange(player)) {
            return;
        }
        retreatStart.set(position);
        // The retreat points away from the player. When the two positions coincide, the orbit
        // bearing gives the direction instead.
        if (distance > 0.001f) {
            retreatDirection.set(dx / distance, dy / distance);
        } else {
            retreatDirection.set((float) Math.cos(orbitBearing), (float) Math.sin(orbitBearing));
        }
        repelled = true;
        // The intro sound is cut short. beginOutro sets outStartedAt to the current age, so the
        // retreat easing starts from this frame.
        if (introSound != null) {
            introSound.stop();
            introSound = null;
        }
        beginOutro();
    }

    /**
     * Creates the contact 0.2 s after the encounter starts and moves it to the position every
     * frame. It is removed 2.41 s into the outro, the moment the body fade in the renderer
     * completes (1.58 + 0.83).
     */
    private void updateContact() {
        if (outStartedAt >= 0f && age - outStartedAt >= 2.41f) {
            removeContact();
            return;
        }
        if (age < 0.2f) {
            return;
        }
        if (contact == null) {
            // The variant is passed as the entity params, and ContactPlugin.init reads it to
            // choose its style.
            contact = encounterLocation.addCustomEntity(null, CONTACT_NAME, CONTACT_TYPE, "neutral", variant);
        }
        contact.setFixedLocation(position.x, position.y);
    }

    /**
     * Removes the entity from the location that actually contains it, which may differ from the
     * current one.
     */
    private void removeContact() {
        if (contact == null) {
            return;
        }
        LocationAPI location = contact.getContainingLocation();
        if (location != null) {
            location.removeEntity(contact);
        }
        contact = null;
    }

    private void beginOutro() {
        outStartedAt = age;
        playOutroSound();
    }

    /**
     * Kept separate from beginOutro so that a replay on resume restarts the sound without moving
     * outStartedAt.
     */
    private void playOutroSound() {
        outroSoundStartedAt = age;
        outroSound = Global.getSoundPlayer().playSound(
                SOUND_OUT, 1f, 1f, position, soundVelocity);
    }

    private void updateAudio(float previousAge) {
        // The intro plays only on the first running frame, when previousAge is still -1, and not
        // if a pulse has already repelled the figure.
        if (previousAge < 0f && !repelled) {
            introSound = Global.getSoundPlayer().playSound(
                    SOUND_IN, 1f, 1f, position, soundVelocity);
        }
        if (introSound != null) {
            introSound.setLocation(position.x, position.y);
        }

        // The natural outro starts OUT_LENGTH before lifetime. Example: with a lifetime of 20, the
        // outro starts at 15.28 and the encounter ends near 20.
        if (outStartedAt < 0f && age >= lifetime - OUT_LENGTH) {
            beginOutro();
        }
        if (replayOutroOnResume) {
            replayOutroOnResume = false;
            playOutroSound();
        }
        if (outroSound != null) {
            outroSound.setLocation(position.x, position.y);
        }

        // The idle loop is kept only from IDLE_START until 0.65 s into the outro.
        if (age < IDLE_START || (outStartedAt >= 0f && age - outStartedAt >= 0.65f)) {
            return;
        }
        if (idleStartedAt < 0f) {
            // If the outro began before the idle phase did, because of a short lifetime or an
            // early repel, the idle phase never starts.
            if (outStartedAt >= 0f) {
                return;
            }
            idleStartedAt = age;
        }
        // The loop fades in over 0.55 s; the 0.04 s offset makes the first frame nonzero. During
        // the outro it is scaled down to zero over the first 0.65 s.
        float fadeIn = smooth((age - idleStartedAt + 0.04f) / 0.55f);
        if (outStartedAt >= 0f) {
            fadeIn *= 1f - smooth((age - outStartedAt) / 0.65f);
        }
        Global.getSoundPlayer().playLoop(
                SOUND_IDLE,
                this,
                1f,
                fadeIn,
                position,
                soundVelocity,
                0.08f,
                0.16f);
    }

    /**
     * The emitter stays null when the particle engine is disabled, which turns emitParticles into
     * a no-op.
     */
    private void configureEmitter() {
        emitter = null;
        if (!ParticleEngineModPlugin.enabled) {
            return;
        }
        emitter = Particles.initialize(position);
        emitter.setCampaignLayer(CampaignEngineLayers.ABOVE);
        emitter.setAlwaysRenderInCampaign(false);
        emitter.setInactiveBorder(SIZE);
        emitter.facing(0f, 360f);
        emitter.turnRate(-55f, 55f);
        // GL_SRC_ALPHA with GL_ONE gives additive blending, so particles brighten what lies behind
        // them.
        emitter.setBlendMode(
                GL11.GL_SRC_ALPHA,
                GL11.GL_ONE,
                GL14.GL_FUNC_ADD);
    }

    /**
     * Chooses between three burst schedules: outro cues, intro cues until the idle phase starts,
     * and then idle cues plus an ambient trickle.
     */
    private void emitParticles(float previousAge) {
        if (emitter == null) {
            return;
        }
        ViewportAPI viewport = sector.getViewport();
        // Nothing is emitted while the figure is off screen, and cues crossed in that time are
        // skipped, not deferred.
        if (viewport == null || !viewport.isNearViewport(position, SIZE)) {
            return;
        }

        if (outStartedAt >= 0f) {
            float outTime = age - outStartedAt;
            float oldOutTime = previousAge - outStartedAt;
            // The outro cues fall at 1.7, 2.17 and 2.64 s after the outro start.
            if (crossed(oldOutTime, outTime, 1.7f)) {
                burstParticles(13, 54f, -45f, 0.76f);
            }
            if (crossed(oldOutTime, outTime, OUT_PEAK)) {
                burstParticles(25, 10f, 96f, 0.92f);
            }
            if (crossed(oldOutTime, outTime, 2.64f)) {
                burstParticles(9, 22f, 47f, 1.15f);
            }
            return;
        }
        // The intro cues fall at 0, 0.55 and 1.02 s, for as long as the idle phase has not begun.
        if (idleStartedAt < 0f) {
            if (crossed(previousAge, age, 0f)) {
                burstParticles(14, 51f, -78f, 0.66f);
            }
            if (crossed(previousAge, age, INTRO_PEAK)) {
                burstParticles(24, 9f, 86f, 0.82f);
            }
            if (crossed(previousAge, age, 1.02f)) {
                burstParticles(8, 32f, 31f, 0.72f);
            }
            return;
        }
        boolean pulse = PULSE.equals(variant);
        float idleTime = age - idleStartedAt;
        // Start of the current loop. Example: idleTime 13.0 gives loopStart 12.025, so cue 0.42
        // fires when idle time crosses 12.445.
        float loopStart = (float) Math.floor(idleTime / IDLE_LOOP_LENGTH) * IDLE_LOOP_LENGTH;
        for (float cue : IDLE_CUES) {
            if (crossed(previousAge - idleStartedAt, idleTime, loopStart + cue)) {
                burstParticles(pulse ? 13 : 10, pulse ? 24f : 55f, pulse ? 72f : -50f, 0.78f);
                // After a cue burst the ambient trickle pauses for 0.22 s, and at most one cue
                // fires per frame.
                nextParticleAt = age + 0.22f;
                return;
            }
        }
        // The ambient bursts repeat every 0.62 s for pulse and every 0.32 s for void.
        if (age < nextParticleAt) {
            return;
        }
        burstParticles(pulse ? 4 : 3, pulse ? 26f : 47f, pulse ? 40f : -36f, 0.82f);
        nextParticleAt = age + (pulse ? 0.62f : 0.32f);
    }

    /**
     * Configures the shared emitter for one burst at the current position. The speed spread is
     * ±23% of |speed|, and a negative speed moves particles inward; for example -50 gives -61.5 to
     * -38.5.
     */
    private void burstParticles(int count, float maxRadius, float speed, float life) {
        boolean pulse = PULSE.equals(variant);
        emitter.setLocation(position);
        emitter.circleOffset(maxRadius * 0.65f, maxRadius);
        emitter.radialVelocity(speed - Math.abs(speed) * 0.23f, speed + Math.abs(speed) * 0.23f);
        emitter.revolutionRate(pulse ? -22f : -90f, pulse ? 22f : -48f);
        emitter.life(life * 0.72f, life);
        emitter.fadeTime(0.03f, 0.09f, life * 0.37f, life * 0.65f);
        emitter.size(3.5f, 7.6f, 2f, 4.5f);
        emitter.color(pulse ? 1f : 0.69f, pulse ? 0.30f : 0.51f, pulse ? 0.59f : 1f, 0.77f);
        emitter.burst(count);
    }

    /**
     * True in exactly one frame when cue lies in (oldTime, time]. For example, 0.5 to 0.6 crosses
     * 0.55.
     */
    private static boolean crossed(float oldTime, float time, float cue) {
        return oldTime < cue && time >= cue;
    }

    /**
     * Flight view means a campaign UI exists and no dialog, menu or core tab is showing.
     */
    private boolean isFlightView() {
        CampaignUIAPI ui = sector.getCampaignUI();
        return ui != null && !ui.isShowingDialog() && !ui.isShowingMenu() && ui.getCurrentCoreTab() == null;
    }

    private void scheduleShift(float from) {
        nextShift = from + between(3.5f, 7.5f);
        float bearing = between(0f, TAU);
        shiftX = 23f * (float) Math.cos(bearing);
        shiftY = 23f * (float) Math.sin(bearing);
    }

    /**
     * Zero before nextShift, rising to 1 halfway through PHASE_DURATION and back to 0 at its end.
     * Example: progress 0.25 gives edge 0.25 and smooth(0.5) = 0.5.
     */
    private float phaseStrength() {
        if (repelled) {
            return 0f;
        }
        float progress = (age - nextShift) / PHASE_DURATION;
        float edge = Math.min(progress, 1f - progress);
        return smooth(2f * edge);
    }

    /**
     * The orbit center trails the player and the figure circles that center, with ramped wobble,
     * pulsing radius, a flattened ellipse and the phase-shift offset added.
     */
    private void updatePosition(Vector2f playerPosition, float amount, float phase) {
        float lagX = orbitCenter.x - playerPosition.x;
        float lagY = orbitCenter.y - playerPosition.y;
        float lag = (float) Math.hypot(lagX, lagY);
        // The fraction of the lag kept this frame, with a 0.3 s time constant. At 1/60 s it is
        // about 0.946. With a lag of 100 that would leave 94.6 > 32, so retain becomes 0.32 and
        // the center snaps to 32 units behind.
        float retain = (float) Math.exp(-amount / 0.30f);
        if (lag * retain > MAX_FOLLOW_LAG) {
            retain = MAX_FOLLOW_LAG / lag;
        }
        orbitCenter.set(
                playerPosition.x + lagX * retain,
                playerPosition.y + lagY * retain);

        boolean pulse = PULSE.equals(variant);
        // Ramps the wobble, the radial pulse and the flattening in over the first 1.25 s.
        float enter = smooth(age / RETREAT_DURATION);
        float pulseTime = age * (pulse ? PULSE_SPEED : PULSE_SPEED * 0.5f) + motionPhase;
        float wander = (float) Math.sin(age * (pulse ? 1.85f : 1.10f) + motionPhase);
        // The angle advances at +0.91 rad/s for pulse and -0.56 rad/s for void, so the two
        // variants circle in opposite directions.
        float theta = orbitBearing + (pulse ? 0.91f : -0.56f) * age + 0.22f * enter * wander;
        float radialPulse = (float) Math.sin(pulseTime);
        float radius = orbitRadius
                * (1f + enter * (pulse ? 0.15f * radialPulse : -0.12f * radialPulse));
        // Flattens the vertical axis by 12% for pulse or 18% for void once fully entered.
        float ellipse = 1f - (pulse ? 0.12f : 0.18f) * enter;
        position.set(
                orbitCenter.x + radius * (float) Math.cos(theta) + shiftX * phase,
                orbitCenter.y + radius * ellipse * (float) Math.sin(theta) + shiftY * phase);
    }

    /**
     * Draws the figure and its echoes in world coordinates while an encounter is running in the
     * current location and has advanced at least once.
     */
    public void renderInUICoordsBelowUI(ViewportAPI viewport) {
        if (encounterLocation == null || encounterLocation != sector.getCurrentLocation()
                || age < 0f || viewport == null || !viewport.isNearViewport(position, SIZE)) {
            return;
        }
        float ringIntro = repelled ? 0f : accent(age, INTRO_PEAK, 0.30f);
        // With no outro, outTime is -1, which makes every outro accent and fade term evaluate to
        // 0.
        float outTime = outStartedAt < 0f ? -1f : age - outStartedAt;
        if (outTime >= OUT_LENGTH) {
            return;
        }
        float ringOut = accent(outTime, OUT_PEAK, 0.50f);
        float ringIdle = 0f;
        if (idleStartedAt >= 0f && outStartedAt < 0f) {
            float idleTime = (age - idleStartedAt) % IDLE_LOOP_LENGTH;
            for (float cue : IDLE_CUES) {
                ringIdle = Math.max(ringIdle, accent(idleTime, cue, 0.16f));
            }
        }
        // Fades in over 0.72 s and fades out from 1.58 s to 2.41 s after the outro start.
        float alpha = smooth(age / 0.72f) * (1f - smooth((outTime - OUT_FADE_START) / OUT_FADE_DURATION));
        // Grows from 60% to full size over 1.05 s.
        float scale = 0.60f + 0.40f * smooth(age / 1.05f);
        // Shrinks to 31% of full size between 0.75 s and 2.25 s into the outro.
        float collapse = 1f - 0.69f * smooth((outTime - 0.75f) / 1.5f);
        float mult = viewport.getAlphaMult();
        if (mult <= 0f) {
            return;
        }
        // The matrix mode, attributes and both matrices are restored in finally, so the engine's
        // GL state is unchanged even if drawing throws.
        int previousMatrixMode = GL11.glGetInteger(GL11.GL_MATRIX_MODE);
        GL11.glPushAttrib(GL11.GL_CURRENT_BIT | GL11.GL_ENABLE_BIT | GL11.GL_COLOR_BUFFER_BIT
                | GL11.GL_TEXTURE_BIT);
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glPushMatrix();
        GL11.glLoadIdentity();
        // Draw in world coordinates of the visible campaign area.
        GL11.glOrtho(
                viewport.getLLX(),
                viewport.getLLX() + viewport.getVisibleWidth(),
                viewport.getLLY(),
                viewport.getLLY() + viewport.getVisibleHeight(),
                -1,
                1);
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glPushMatrix();
        GL11.glLoadIdentity();
        try {
            GL11.glEnable(GL11.GL_BLEND);
            if (alpha > 0f) {
                drawLayers(SIZE * scale * collapse, alpha * mult, phaseStrength(),
                        ringIntro + 0.55f * ringIdle + ringOut);
            }
            // Echoes are drawn even after the body has faded, because the death echo runs until
            // about 3.87 s into the outro.
            drawEchoes(mult, ringIntro, ringIdle, outTime);
        } finally {
            GL11.glMatrixMode(GL11.GL_MODELVIEW);
            GL11.glPopMatrix();
            GL11.glMatrixMode(GL11.GL_PROJECTION);
            GL11.glPopMatrix();
            GL11.glMatrixMode(previousMatrixMode);
            GL11.glPopAttrib();
        }
    }

    /**
     * Draws, in order, a ghost of the front layer offset against the phase shift, then the back
     * layer, the core, an additive core glow and the front layer. All are scaled by the beat and
     * by the nod.
     */
    private void drawLayers(float size, float alpha, float phase, float accent) {
        boolean pulse = PULSE.equals(variant);
        float pulseTime = age * (pulse ? PULSE_SPEED : PULSE_SPEED * 0.5f) + motionPhase;
        float beat = 0.5f + 0.5f * (float) Math.sin(pulseTime);
        float motion = age * (pulse ? 0.95f : 0.69f) + motionPhase;
        float angle = (pulse ? 16f : 21f) * (float) Math.sin(motion);
        float nod = (float) Math.sin(motion * 0.78f + 0.6f);
        float core = 0.96f + (pulse ? 0.10f : 0.035f) * beat;
        float back = 0.93f + (pulse ? 0.17f : 0.05f) * beat;
        float front = 0.95f + (pulse ? 0.12f : 0.06f) * (0.5f + 0.5f * (float) Math.sin(pulseTime - 0.65f));
        // Example: with size 130, phase 0 and accent 0, the warp is 130 × 0.043 = 5.59 units.
        float warp = size * (0.043f + 0.054f * phase + 0.056f * accent);
        SpriteAPI backSprite = layers[0];
        SpriteAPI coreSprite = layers[1];
        SpriteAPI frontSprite = layers[2];

        if (phase > 0f) {
            frontSprite.setAdditiveBlend();
            // The ghost sits opposite the shift offset that updatePosition adds, so the two
            // separate as the phase peaks.
            drawWarpedLayer(frontSprite, position.x - shiftX * phase, position.y - shiftY * phase,
                    size, size, angle, alpha * phase * 0.28f, pulseTime,
                    warp);
        }

        backSprite.setNormalBlend();
        drawWarpedLayer(backSprite, position.x, position.y,
                size * back * (1f - 0.21f * nod), size * back, angle - 11f * nod,
                alpha * 0.87f, pulseTime, warp);

        coreSprite.setNormalBlend();
        drawWarpedLayer(coreSprite, position.x, position.y,
                size * core * (1f - 0.10f * nod), size * core, angle,
                alpha, pulseTime, warp * 0.28f);
        coreSprite.setAdditiveBlend();
        drawWarpedLayer(coreSprite, position.x, position.y,
                size * core * (1f - 0.10f * nod) * 1.12f, size * core * 1.10f, angle,
                alpha * (0.12f + (pulse ? 0.31f : 0.23f) * beat + 0.42f * accent),
                pulseTime, warp * 0.38f);

        frontSprite.setNormalBlend();
        drawWarpedLayer(frontSprite, position.x, position.y,
                size * front * (1f + 0.17f * nod), size * front, angle + 14f * nod,
                alpha * 0.90f, pulseTime - 0.65f, warp * 1.35f);
    }

    /**
     * Draws two additive echoes of the front layer: a ring echo during intro and idle accents, and
     * a growing death echo during the outro.
     */
    private void drawEchoes(float alpha, float ringIntro, float ringIdle, float outTime) {
        SpriteAPI frontSprite = layers[2];
        frontSprite.setAdditiveBlend();
        float direction = PULSE.equals(variant) ? 1f : -1f;

        float idleEcho = Math.max(ringIntro, ringIdle * 0.67f);
        if (idleEcho > 0f) {
            float echoSize = SIZE * (1.04f + 0.14f * idleEcho);
            drawWarpedLayer(frontSprite, position.x, position.y, echoSize, echoSize * 0.83f,
                    direction * (12f + 25f * idleEcho), alpha * idleEcho * 0.40f,
                    age * 5.4f,
                    SIZE * 0.09f);
        }

        // The death echo rises between 1.7 s and 2.17 s into the outro and falls away by 3.87 s.
        float death = smooth((outTime - 1.7f) / 0.47f) * (1f - smooth((outTime - 2.17f) / 1.7f));
        if (death > 0f) {
            float deathProgress = smooth((outTime - 2.17f) / RETREAT_DURATION);
            drawWarpedLayer(
                    frontSprite,
                    position.x,
                    position.y,
                    SIZE * (0.55f + 0.72f * deathProgress),
                    SIZE * (0.54f + 0.35f * deathProgress),
                    direction * (18f + 61f * deathProgress),
                    alpha * death * 0.61f,
                    age * 6.2f,
                    SIZE * (0.06f + 0.09f * deathProgress));
        }
    }

    /**
     * A smoothed tent of half-width width around center. Example: time 0.40, center 0.55 and width
     * 0.30 give smooth(0.5) = 0.5.
     */
    private static float accent(float time, float center, float width) {
        return smooth(1f - Math.abs(time - center) / width);
    }

    /**
     * Renders the sprite as adjoining vertical strips whose top and bottom edges are shifted by
     * sine waves inside a pushed, translated and rotated matrix. The sprite's texture width and
     * alpha are left changed afterward.
     */
    private void drawWarpedLayer(
            SpriteAPI sprite,
            float x,
            float y,
            float width,
            float height,
            float angle,
            float alpha,
            float warpPhase,
            float warpAmount) {
        // Each strip samples 1/8 of the texture width; setTexX picks its column.
        float stripWidth = 1f / WARP_STRIPS;
        sprite.setTexWidth(stripWidth);
        sprite.setAlphaMult(alpha);
        float halfWidth = width * 0.5f;
        float halfHeight = height * 0.5f;

        GL11.glPushMatrix();
        try {
            GL11.glTranslatef(x, y, 0f);
            GL11.glRotatef(angle, 0f, 0f, 1f);
            float left = -halfWidth;
            // The left edge starts at source -1. warpOffset scales by |source|, so the
            // displacement is largest at the sides and zero at the center.
            float upper = warpOffset(-1f, warpPhase, warpAmount);
            float lower = warpOffset(-1f, warpPhase + 1.6f, warpAmount * 0.65f);
            // Render the sprite as vertical strips whose edges are displaced to warp it.
            for (int i = 0; i < WARP_STRIPS; i++) {
                // Maps strip i's right edge into [-1, 1]: i = 0 gives -0.75 and i = 7 gives 1.
                float source = (2f * (i + 1) / WARP_STRIPS) - 1f;
                float right = source * halfWidth;
                float upperRight = warpOffset(source, warpPhase, warpAmount);
                float lowerRight = warpOffset(source, warpPhase + 1.6f, warpAmount * 0.65f);
                sprite.setTexX(i * stripWidth);
                sprite.renderWithCorners(
                        left, -halfHeight + upper - lower,
                        left, halfHeight + upper + lower,
                        right, halfHeight + upperRight + lowerRight,
                        right, -halfHeight + upperRight - lowerRight);
                // Each strip reuses the previous strip's right edge, so the strips stay joined
                // with no gaps.
                left = right;
                upper = upperRight;
                lower = lowerRight;
            }
        } finally {
            GL11.glPopMatrix();
        }
    }

    private static float warpOffset(float source, float phase, float amount) {
        return Math.abs(source) * amount * (float) Math.sin(phase + source * 2.9f);
    }

    private float between(float min, float max) {
        // Returns a uniform value in [min, max) from the shared random.
        return min + random.nextFloat() * (max - min);
    }

    /**
     * Smoothstep after clamping to [0, 1]. For example, 0.25 gives 0.15625.
     */
    private static float smooth(float value) {
        float clamped = Math.max(0f, Math.min(1f, value));
        return clamped * clamped * (3f - 2f * clamped);
    }

    /**
     * The other two rendering hooks draw nothing.
     */
    public void renderInUICoordsAboveUIBelowTooltips(ViewportAPI viewport) {}

    public void renderInUICoordsAboveUIAndTooltips(ViewportAPI viewport) {}

    /**
     * Plugin of the contact entity. It makes the contact hard to detect and swaps its tooltip
     * summary for an animated signal line.
     */
    public static final class ContactPlugin extends BaseCustomEntityPlugin {
        private static final String PULSE_SIGNAL = ":: CARRIER LOCK // 07:07 // ECHO RETURNS ::";
        private static final String VOID_SIGNAL = ":: SOURCE NULL // 00:00 // NO RETURN ::";
        private static final Color PULSE_COLOR = new Color(0xff, 0x74, 0xad);
        private static final Color VOID_COLOR = new Color(0xb9, 0x96, 0xff);

        private boolean pulse;
        private transient WeakReference<TooltipMakerAPI> signalTooltip;
        private transient CustomPanelAPI signalPanel;
        private transient SignalLine signalLine;

        @Override
        public void init(SectorEntityToken entity, Object params) {
            super.init(entity, params);
            // The params value "pulse" selects the pulse style; anything else gets the void style.
            pulse = PULSE.equals(params);
            float detectedRange = 390f / HyperspaceTerrainPlugin.ABYSS_SENSOR_RANGE_MULT;
            entity.setSensorProfile(1f);
            entity.setDiscoverable(false);
            entity.getDetectedRangeMod().modifyFlat("wh_wraith_contact", detectedRange);
            entity.setExtendedDetectedAtRange(2000f);
            entity.setDetectionRangeDetailsOverrideMult(0.5f);
        }

        /**
         * Does nothing unless the previous tooltip element is a label. The signal panel, at least
         * as tall as that label, is added moved up by the label's height and the label is made
         * transparent.
         */
        @Override
        public void appendToCampaignTooltip(
                TooltipMakerAPI tooltip, SectorEntityToken.VisibilityLevel level) {
            if (!(tooltip.getPrev() instanceof LabelAPI summary)) {
                return;
            }
            float tooltipHeight = summary.getPosition().getHeight();
            float tooltipWidth = tooltip.getWidthSoFar();
            // The line is built once per plugin, sized to the width of the first tooltip that
            // shows it.
            if (signalLine == null) {
                signalLine = new SignalLine(
                        pulse ? PULSE_SIGNAL : VOID_SIGNAL,
                        pulse ? PULSE_COLOR : VOID_COLOR,
                        tooltipWidth);
            }
            // The panel is rebuilt only when a different tooltip object arrives. The weak
            // reference does not keep an old tooltip alive. resumeIn keeps the time the tooltip
            // was hidden out of elapsed.
            if (signalPanel == null || signalTooltip.get() != tooltip) {
                signalPanel = Global.getSettings().createCustom(
                        tooltipWidth, Math.max(tooltipHeight, signalLine.height), signalLine);
                signalLine.resumeIn(signalPanel.getPosition());
                signalTooltip = new WeakReference<>(tooltip);
            }
            // Overlay the animated signal on the hidden description label.
            tooltip.addCustom(signalPanel, -tooltipHeight);
            summary.setOpacity(0f);
        }
    }

    /**
     * Panel that alternates between scrambled glyph columns and the plain message, timed from the
     * wall clock while it renders.
     */
    private static final class SignalLine extends BaseCustomUIPanelPlugin {
        private static final String GLYPHS = "0123456789+/:<>?";
        /**
         * In each 3 s cycle the glyphs scramble for the first 2 s and the message shows for the
         * last 1 s.
         */
        private static final long SCRAMBLE_NANOS = 2_000_000_000L;
        private static final long CYCLE_NANOS = 3_000_000_000L;

        private final Random random = new Random();
        private final LabelAPI message;
        private final LabelAPI[] glyphs = new LabelAPI[GLYPHS.length()];
        private final float[] glyphWidths = new float[GLYPHS.length()];
        /**
         * Per column, glyphByColumn holds an index into GLYPHS and nextChange the elapsed time of
         * that column's next change.
         */
        private final int[] glyphByColumn;
        private final long[] nextChange;
        private final float cellWidth;
        private final float messageWidth;
        private final float height;
        private PositionAPI position;
        private long elapsed;
        private long previousRenderAt;
        private boolean hasRendered;

        private SignalLine(String text, Color color, float availableWidth) {
            message = Global.getSettings().createLabel(
                    text, "graphics/fonts/orbitron12condensed.fnt");
            message.setColor(color);
            messageWidth = message.computeTextWidth(text);

            float widestGlyph = 0f;
            for (int i = 0; i < glyphs.length; i++) {
                String character = GLYPHS.substring(i, i + 1);
                LabelAPI glyph = Global.getSettings().createLabel(
                        character, "graphics/fonts/orbitron12condensed.fnt");
                glyph.setColor(color);
                glyphs[i] = glyph;
                glyphWidths[i] = glyph.computeTextWidth(character);
                widestGlyph = Math.max(widestGlyph, glyphWidths[i]);
            }

            // Cell width is the widest glyph rounded up plus one unit, so every glyph fits
            // centered in its cell.
            cellWidth = (float) Math.ceil(widestGlyph) + 1f;
            // Columns that fit in the narrower of the message and the available width. Example:
            // 200 and 300 with a cell of 8 give 25 columns; a cell wider than both gives 0
            // columns.
            int columns = (int) (Math.min(availableWidth, messageWidth) / cellWidth);
            glyphByColumn = new int[columns];
            nextChange = new long[columns];
            height = message.getPosition().getHeight();
        }

        /**
         * Clearing hasRendered makes the next render start timing afresh instead of counting the
         * gap since the last render.
         */
        private void resumeIn(PositionAPI position) {
            this.position = position;
            hasRendered = false;
        }

        @Override
        public void positionChanged(PositionAPI position) {
            this.position = position;
        }

        @Override
        public void render(float alphaMult) {
            if (position == null || alphaMult <= 0f) {
                return;
            }
            long now = System.nanoTime();
            // Elapsed time grows only between two renders that follow each other, so a frame
            // skipped at zero alpha still counts toward elapsed.
            if (hasRendered) {
                elapsed += now - previousRenderAt;
            }
            previousRenderAt = now;
            hasRendered = true;

            float centerX = position.getCenterX();
            // Places the line at the panel's top edge.
            float y = position.getY() + position.getHeight() - height;
            // Each cycle scrambles glyphs first, then shows the plain message.
            if (elapsed % CYCLE_NANOS >= SCRAMBLE_NANOS) {
                message.getPosition().setLocation(centerX - messageWidth * 0.5f, y);
                message.render(alphaMult);
                return;
            }

            // Centers the row of columns on the panel.
            float x = centerX - glyphByColumn.length * cellWidth * 0.5f;
            for (int column = 0; column < glyphByColumn.length; column++) {
                if (elapsed >= nextChange[column]) {
                    // Adds 1 to 15 modulo 16, so the new glyph always differs from the old one.
                    // Example: 15 + 1 = 16 becomes 0.
                    glyphByColumn[column] = (glyphByColumn[column]
                            + 1 + random.nextInt(glyphs.length - 1)) % glyphs.length;
                    // The next change for this column comes 65 to 194 ms later.
                    nextChange[column] = elapsed + (65L + random.nextInt(130)) * 1_000_000L;
                }
                int glyphIndex = glyphByColumn[column];
                float glyphX = x + column * cellWidth
                        + (cellWidth - glyphWidths[glyphIndex]) * 0.5f;
                LabelAPI glyph = glyphs[glyphIndex];
                glyph.getPosition().setLocation(glyphX, y);
                glyph.render(alphaMult);
            }
        }
    }
}
