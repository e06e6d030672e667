/*
 * Drives one campaign fleet as an escort for a target fleet, and is meant to be added to the
 * sector as an every-frame script. On the first frame it attaches a given fleet or spawns one next
 * to the target, then marks it busy in memory. Each later frame does one of two things: once
 * released, it waits for the fleet to reach its return point and despawns it; otherwise it pulls
 * the fleet into the target's or guard anchor's location and runs the state machine. Each frame
 * ends by setting the burn bonus and sustained burn. Fleet orders all pass through one cache of
 * the last assignment type and target. The public release, parkAt and resumeFollowing calls change
 * state between frames.
 */
package org.mirinor.campaign.ai;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.FleetAssignment;
import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.AbilityPlugin;
import com.fs.starfarer.api.impl.campaign.fleets.FleetFactoryV3;
import com.fs.starfarer.api.impl.campaign.fleets.FleetParamsV3;
import com.fs.starfarer.api.util.Misc;

import java.util.Random;

import org.lwjgl.util.vector.Vector2f;
import org.mirinor.dev.WHDevLogger;

/**
 * High level escort command for Wide Horizons.
 *
 * Features:
 * - Spawn escort near target or attach an existing fleet.
 * - Maintain escort assignment via target.
 * - Release escort to go home and despawn.
 * - Sustained burn: enabled while catching up to a distant target.
 * - Guard mode: park escort at specific anchor (planet, station etc.)
 *   and resume follow mode.
 */
public class WHEscortCommand implements EveryFrameScript {

    /** Escort state for higher level logic and diagnostics. */
    public enum State {
        /**
         * Set as the first state in startUp and treated like CATCHING_UP by both the range checks
         * and the burn bonus.
         */
        RENDEZVOUS,
        CATCHING_UP,
        ESCORTING,
        GUARDING,
        JOINING_BATTLE,
        WAITING_BATTLE_END,
        RETURNING,
        /**
         * Set at the same moment as done, either after despawn or when release finds no escort
         * fleet.
         */
        DESPAWNED
    }

    /**
     * Parameters for defining escort behavior and creation.
     */
    public static final class Params {

        // Identity / spawn
        public String id = "wh_escort";
        /**
         * The faction, fleet type and points are only used when spawning, but fleetType is also
         * written into the escort's memory for attached fleets.
         */
        public String factionId = "independent";
        public String fleetType = "patrolMedium";
        public float fleetPoints = 60f;
        /**
         * When non-null, this fleet is attached as is, and none of the spawn settings or the spawn
         * offsets are used.
         */
        public CampaignFleetAPI existingFleet = null;

        public MarketAPI sourceMarket = null;
        public SectorEntityToken rendezvousAround = null;
        /**
         * Only sets the guard placement distance, orbitRadius * 0.5 + 100, which is 250 with the
         * default of 300.
         */
        public float orbitRadius = 300f;

        // Burn handling
        public float burnFlatBase = 8f;
        /**
         * Added on top of burnFlatBase while in RENDEZVOUS, CATCHING_UP or JOINING_BATTLE, so the
         * defaults give a flat +24 to max burn there and +8 otherwise.
         */
        public float burnFlatCatchup = 16f;
        public boolean useSBInCatchup = true;
        /**
         * Read only once, when the memory flags are set at startup.
         */
        public boolean allowEB = true;
        /**
         * Sustained burn is wanted only beyond this distance; the system or hyperspace value is
         * chosen by the escort's own location.
         */
        public float sbMinDistSys = 1500f;
        public float sbMinDistHyp = 3500f;
        /**
         * Counted down by the advance amount, so it is in the same time units the script receives
         * each frame.
         */
        public float sbRetoggleCooldown = 2f;

        // Range logic
        public float enterEscortDistSys = 900f;
        public float enterEscortDistHyp = 2000f;
        public float leaveEscortDistSys = 1500f;
        public float leaveEscortDistHyp = 3500f;

        // Resync thresholds
        public float hardResyncDistSys = 8000f;
        /**
         * Past this distance in the same location, the escort is teleported next to the target
         * instead of flying there.
         */
        public float hardResyncDistHyp = 20000f;

        // Assignment names
        public String catchupText = "Rendezvous with target";
        /**
         * These strings are only the text shown with each fleet assignment.
         */
        public String escortText = "Escort target";
        public String joinText = "Join battle";
        public String returnText = "Return to base";
        public String guardText = "Guard target";

        // Spawn offsets
        public float spawnOffsetMin = 200f;
        /**
         * The spawn distance is drawn uniformly between min and max.
         */
        public float spawnOffsetMax = 600f;

        // Return + despawn
        public SectorEntityToken returnAnchor = null;
        /**
         * Used only when returnAnchor is set; the escort despawns once it is this close to the
         * anchor in the same location.
         */
        public float despawnRange = 400f;
        /**
         * Applied only to spawned fleets, never to an attached existingFleet.
         */
        public String customName = null;
        public boolean keepTransponderOff = true;
    }

    /**
     * Kept by reference, so changes made to the Params object after construction are read on later
     * frames.
     */
    private final Params params;
    /**
     * Source of every spawn and placement offset and angle.
     */
    private final Random random = new Random();

    /**
     * Stays null until the first advance, which attaches or spawns the fleet.
     */
    private CampaignFleetAPI escort;
    private CampaignFleetAPI target;

    private State state = State.RENDEZVOUS;

    /**
     * Lets startUp run on the first frame after the script is added, instead of in the
     * constructor.
     */
    private boolean started = false;
    /**
     * Once set it is never cleared, and it switches advance from following to returning for good.
     */
    private boolean released = false;
    private boolean done = false;

    /**
     * Non-null only while GUARDING; release and resumeFollowingInternal both clear it.
     */
    private SectorEntityToken parkAnchor = null;

    /**
     * Last assignment sent to the fleet, compared by identity so the same order is not reissued
     * each frame; moveToLocation resets it.
     */
    private FleetAssignment lastAssignmentType = null;
    private SectorEntityToken lastAssignmentTarget = null;

    /**
     * Records the last state this class asked for, which may differ from the ability's real state.
     */
    private boolean sbOn = false;
    private float sbCooldown = 0f;

    /**
     * The id suffix gives each command its own flag key; the default id gives
     * "$core_fleetBusy_wh_escort".
     */
    private String mkBusyReason() {
        return "$core_fleetBusy_" + params.id;
    }

    private String mkSpecialReason() {
        return "$core_fleetSpecialAction_" + params.id;
    }

    /**
     * Create a command around an existing target fleet using Params
     * as configuration.
     */
    public WHEscortCommand(Params params, CampaignFleetAPI target) {
        this.params = params;
        this.target = target;
    }

    /**
     * Convenience helper: start escorting the player fleet.
     */
    public static WHEscortCommand startForPlayer(Params params) {
        // The target is whichever fleet is the player fleet at this call; a later player fleet is
        // not followed.
        SectorAPI sector = Global.getSector();
        WHEscortCommand cmd = new WHEscortCommand(
                params,
                sector.getPlayerFleet()
        );
        sector.addScript(cmd);
        return cmd;
    }

    @Override
    public boolean isDone() {
        return done;
    }

    @Override
    public boolean runWhilePaused() {
        // While paused, no state changes, cooldown or placement happen.
        return false;
    }

    @Override
    public void advance(float amount) {
        if (done) return;

        // startUp can set done on failure, which is why done is checked again right after.
        if (!started) {
            started = true;
            startUp();
        }

        // If the escort dies or starts despawning by other means, the script just ends and skips
        // the return logic.
        if (done || escort == null || !escort.isAlive() || escort.isDespawning()) {
            done = true;
            return;
        }

        // Target loss: release if we are not guarding.
        if (!released && state != State.GUARDING && (target == null || !target.isAlive())) {
            release();
        }

        // The cooldown may go below zero; updateSB only checks that it is at most zero.
        if (sbCooldown > 0f) {
            sbCooldown -= amount;
        }

        if (released) {
            updateReturn();
        } else {
            // Location resync runs before the state machine, so its distance checks compare
            // positions in the same location.
            if (state == State.GUARDING) {
                resyncLocationIfNeededForAnchor();
            } else {
                resyncLocationIfNeededForTarget();
            }
            updateStateAndAssignment();
        }

        // updateReturn can despawn the fleet and set done, so the burn stats are not touched after
        // that.
        if (!done) {
            applySpeedHandling();
        }
    }

    /**
     * Actual startup logic: spawn or attach escort and set initial state.
     */
    private void startUp() {
        // Any failure during attach or spawn is logged and ends the script through done, so it
        // never runs with a half-built escort.
        try {
            if (params.existingFleet != null) {
                escort = params.existingFleet;
                WHDevLogger.info(
                        WHEscortCommand.class,
                        "Attached to existing escort: " + escort.getName()
                );
            } else {
                escort = spawnEscortNearTarget();
                WHDevLogger.info(
                        WHEscortCommand.class,
                        "Spawned escort fleet: " + escort.getName()
                );
            }

            // Attached fleets get the same memory flags as spawned ones.
            applyAIFlags();
            state = State.RENDEZVOUS;
            // With no target this order is skipped silently, and the fleet keeps whatever
            // assignments it had.
            setAssignmentCatchup();
        } catch (Throwable t) {
            WHDevLogger.info(
                    WHEscortCommand.class,
                    "Failed to start escort: " + t
            );
            done = true;
        }
    }

    /**
     * Spawn a new escort fleet near the target using FleetFactoryV3.
     * Placement uses a simple radial offset and vanilla-style parameters.
     */
    private CampaignFleetAPI spawnEscortNearTarget() {
        if (target == null) {
            throw new IllegalStateException("Target required for spawn");
        }

        LocationAPI loc = target.getContainingLocation();
        Vector2f base = target.getLocation();

        // With the defaults and a draw of 0.5, the offset is 200 + 0.5 * 400 = 400 units from the
        // target.
        float offset = params.spawnOffsetMin
                + random.nextFloat()
                * (params.spawnOffsetMax - params.spawnOffsetMin);

        float angle = random.nextFloat() * 360f;
        Vector2f dir = Misc.getUnitVectorAtDegreeAngle(angle);
        dir.scale(offset);

        // The sum goes into a new vector, so the target's location vector is left unchanged.
        Vector2f spawnPoint = Vector2f.add(base, dir, new Vector2f());

        FleetParamsV3 fleetParams = new FleetParamsV3(
                params.sourceMarket,     // market that “sends” the fleet (or null)
                spawnPoint,              // spawn location
                params.factionId,        // faction id
                null,                    // quality override (null = no override)
                params.fleetType,        // fleet type
                params.fleetPoints,      // combat points
                0f,
                0f,
                0f,
                0f,
                0f,
                0f
        );

        CampaignFleetAPI fleet = FleetFactoryV3.createFleet(fleetParams);
        if (fleet == null) {
            throw new RuntimeException("FleetFactoryV3 returned null for escort");
        }

        if (params.customName != null) {
            fleet.setName(params.customName);
        }

        // The fleet is added to the target's location first and then placed at the spawn point.
        loc.addEntity(fleet);
        fleet.setLocation(spawnPoint.x, spawnPoint.y);

        if (params.keepTransponderOff) {
            try {
                if (fleet.getAbility("transponder") != null) {
                    fleet.getAbility("transponder").deactivate();
                }
            } catch (Throwable ignored) {
            }
        }

        // Records the source market id in fleet memory only when a market was given.
        if (params.sourceMarket != null) {
            fleet.getMemoryWithoutUpdate().set(
                    "$sourceMarket",
                    params.sourceMarket.getId()
            );
        }

        return fleet;
    }

    /**
     * Set core AI flags on the escort fleet so vanilla AI does not
     * interfere with its movement under this script.
     */
    private void applyAIFlags() {
        MemoryAPI mem = escort.getMemoryWithoutUpdate();

        mem.set("$cfai_makeNonHostile", true);
        mem.set("$cfai_ignoreOtherFleets", true);
        mem.set("$cfai_ignoredByOtherFleets", true);
        mem.set("$doNotGetSidetracked", true);
        mem.set("$doNotTryToAvoidNearbyFleets", true);

        // release removes these four busy and special-action flags, but not the $cfai and
        // avoidance flags set above.
        mem.set("$core_fleetBusy", true);
        mem.set(mkBusyReason(), true);
        mem.set("$core_fleetSpecialAction", true);
        mem.set(mkSpecialReason(), true);

        // These flags are only ever set here; release does not remove them.
        if (params.allowEB) {
            mem.set("$ai_useEBForTravel", true);
            mem.set("$ebai_timeout", true);
        }

        mem.set("$fleettype", params.fleetType);
        mem.set("$spawnFPMult", 1f);
    }

    /**
     * Core state machine: switches between RENDEZVOUS, CATCHING_UP,
     * ESCORTING, JOINING_BATTLE and GUARDING and issues matching
     * fleet assignments when needed.
     */
    private void updateStateAndAssignment() {
        // Guard mode takes precedence over follow logic.
        if (state == State.GUARDING) {
            // A null anchor, or one no longer in any location, ends guarding, and the escort picks
            // its follow state from the current distance.
            if (parkAnchor == null || parkAnchor.getContainingLocation() == null) {
                WHDevLogger.info(
                        WHEscortCommand.class,
                        "Guard anchor lost -> resume following."
                );
                resumeFollowingInternal();
                return;
            }

            // Called every frame, but the assignment cache keeps this from reissuing the order.
            setAssignmentGuard();
            return;
        }

        // Battle logic: if target is in battle, escort should join.
        if (target != null) {
            if (target.getBattle() != null) {
                // A battle only moves the escort into JOINING_BATTLE once; after that the same
                // intercept order stays cached until the target's battle ends.
                if (state != State.JOINING_BATTLE
                        && state != State.WAITING_BATTLE_END) {
                    state = State.JOINING_BATTLE;
                    setAssignmentJoinBattle();
                    return;
                }
            } else if (state == State.JOINING_BATTLE
                    || state == State.WAITING_BATTLE_END) {
                // After the battle it always goes back through CATCHING_UP, and on a later frame
                // the range checks can move it to ESCORTING.
                state = State.CATCHING_UP;
                setAssignmentCatchup();
                return;
            }
        }

        if (state == State.RENDEZVOUS
                || state == State.CATCHING_UP
                || state == State.ESCORTING) {
            // While the escort and target are in different locations, the range logic does nothing
            // and waits for a resync.
            LocationAPI loc = escort.getContainingLocation();
            if (target == null
                    || loc == null
                    || loc != target.getContainingLocation()) {
                return;
            }

            float d = distanceToTarget();
            boolean hyp = isHyper();

            // Example in hyperspace: enter 2000, leave 3500, resync 20000. At 2500 an ESCORTING
            // fleet stays ESCORTING, and a CATCHING_UP one keeps catching up.
            float enter = hyp ? params.enterEscortDistHyp
                    : params.enterEscortDistSys;
            float leave = hyp ? params.leaveEscortDistHyp
                    : params.leaveEscortDistSys;
            float resync = hyp ? params.hardResyncDistHyp
                    : params.hardResyncDistSys;

            // Too far: snap near target, then catch up.
            if (d > resync) {
                // The snap distance always uses the system entry value, 450 by default, even in
                // hyperspace, so the next frame usually finds it within entry range.
                placeNear(target, params.enterEscortDistSys * 0.5f);
                setAssignmentCatchup();
                state = State.CATCHING_UP;
                return;
            }

            // Drift beyond leave distance -> re-catchup.
            if (state == State.ESCORTING && d > leave) {
                state = State.CATCHING_UP;
                setAssignmentCatchup();
                return;
            }

            // Close enough to enter escort mode.
            if ((state == State.RENDEZVOUS || state == State.CATCHING_UP)
                    && d <= enter) {
                state = State.ESCORTING;
                setAssignmentEscort();
            }
        }
    }

    /**
     * Handle RETURNING state: once the escort is near returnAnchor
     * (or has slow burn if no anchor), despawn it.
     */
    private void updateReturn() {
        // Reached only after release; the assignment set there decides how the fleet moves here.
        SectorEntityToken anchor = params.returnAnchor;

        if (anchor == null) {
            // With no anchor the fleet holds in place, and it despawns once its current burn level
            // drops to 1 or lower.
            if (escort.getCurrBurnLevel() <= 1f) {
                escort.despawn();
                state = State.DESPAWNED;
                done = true;
            }
            return;
        }

        LocationAPI loc = escort.getContainingLocation();
        // The despawn distance is checked only when the escort is in the anchor's location.
        if (loc == null || loc != anchor.getContainingLocation()) {
            return;
        }

        if (Misc.getDistance(
                escort.getLocation(),
                anchor.getLocation()
        ) <= params.despawnRange) {
            escort.despawn();
            state = State.DESPAWNED;
            done = true;
        }
    }

    /**
     * A DELIVER_CREW order on the target with a 1000-day limit is used to move toward the target.
     */
    private void setAssignmentCatchup() {
        if (target == null) return;

        setAssignmentIfChanged(
                FleetAssignment.DELIVER_CREW,
                target,
                params.catchupText,
                1000f
        );
    }

    private void setAssignmentEscort() {
        if (target == null) return;

        // Escorting and guarding both use ORBIT_PASSIVE; the cache tells them apart by their
        // target token.
        setAssignmentIfChanged(
                FleetAssignment.ORBIT_PASSIVE,
                target,
                params.escortText,
                1000f
        );
    }

    private void setAssignmentGuard() {
        if (parkAnchor == null) return;

        setAssignmentIfChanged(
                FleetAssignment.ORBIT_PASSIVE,
                parkAnchor,
                params.guardText,
                1000f
        );
    }

    private void setAssignmentJoinBattle() {
        if (target == null) return;

        // The intercept order lasts 3 days, far shorter than the other orders.
        setAssignmentIfChanged(
                FleetAssignment.INTERCEPT,
                target,
                params.joinText,
                3f
        );
    }

    private void setAssignmentReturn() {
        if (params.returnAnchor != null) {
            setAssignmentIfChanged(
                    FleetAssignment.GO_TO_LOCATION_AND_DESPAWN,
                    params.returnAnchor,
                    params.returnText,
                    1000f
            );
        } else {
            // With no anchor, the escort gets a HOLD order targeting itself for 5 days.
            setAssignmentIfChanged(
                    FleetAssignment.HOLD,
                    escort,
                    params.returnText,
                    5f
            );
        }
    }

    /**
     * Apply a new assignment only if it differs from the last one.
     */
    private void setAssignmentIfChanged(
            FleetAssignment type,
            SectorEntityToken targetToken,
            String text,
            float maxDurDays
    ) {
        // Type and token are compared by identity and the text is ignored, so changing only the
        // text reissues nothing.
        if (type == lastAssignmentType
                && targetToken == lastAssignmentTarget) {
            return;
        }

        // Every other order on the fleet is cleared, so this class owns the escort's whole
        // assignment list.
        escort.clearAssignments();
        escort.addAssignment(type, targetToken, maxDurDays, text);

        lastAssignmentType = type;
        lastAssignmentTarget = targetToken;

        WHDevLogger.info(
                WHEscortCommand.class,
                "Escort assignment -> " + type + " (" + text + ")"
        );
    }

    /**
     * Adjust fleetwide burn bonus and sustained burn usage depending
     * on current state and distance to the target.
     */
    private void applySpeedHandling() {
        // The previous bonus under this id is removed before the new one is added, so bonuses from
        // earlier frames do not pile up.
        escort.getStats().getFleetwideMaxBurnMod().unmodify(params.id);

        boolean catchingUp = (state == State.CATCHING_UP
                || state == State.RENDEZVOUS
                || state == State.JOINING_BATTLE);

        float burnBonus;
        switch (state) {
            case CATCHING_UP:
            case RENDEZVOUS:
            case JOINING_BATTLE:
                burnBonus = params.burnFlatBase + params.burnFlatCatchup;
                break;
            case ESCORTING:
            case WAITING_BATTLE_END:
            case GUARDING:
                burnBonus = params.burnFlatBase;
                break;
            default:
                // Only RETURNING and DESPAWNED reach this branch, and they get a flat +1.
                burnBonus = 1f;
                break;
        }

        escort.getStats().getFleetwideMaxBurnMod().modifyFlat(
                params.id,
                burnBonus
        );

        float sbNeed = isHyper()
                ? params.sbMinDistHyp
                : params.sbMinDistSys;

        // distanceToTarget returns Float.MAX_VALUE when there is no target or it is in another
        // location, so a catching-up escort then always wants sustained burn.
        boolean wantSB = catchingUp
                && params.useSBInCatchup
                && distanceToTarget() > sbNeed;

        updateSB(wantSB);
    }

    /**
     * Toggle sustained burn ability on escort while respecting cooldown.
     */
    private void updateSB(boolean wantOn) {
        try {
            AbilityPlugin sb = escort.getAbility("sustained_burn");
            if (sb == null) return;

            // A change is only acted on after the cooldown runs out, which stops the burn toggling
            // every frame as the distance moves around the threshold.
            if (wantOn != sbOn && sbCooldown <= 0f) {
                if (wantOn) {
                    if (!sb.isActiveOrInProgress()) {
                        sb.activate();
                    }
                } else {
                    if (sb.isActive()) {
                        sb.deactivate();
                    }
                }

                // The request is recorded and the cooldown restarted even when the ability was
                // already in the wanted state.
                sbOn = wantOn;
                sbCooldown = params.sbRetoggleCooldown;
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Used by parkAt to drop sustained burn at once; this does not change sbOn.
     */
    private void deactivateSustainedBurn() {
        try {
            AbilityPlugin sb = escort.getAbility("sustained_burn");
            if (sb != null && sb.isActive()) {
                sb.deactivate();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Float.MAX_VALUE stands for unreachable, so it never passes an entry check and always passes
     * the sustained burn check.
     */
    private float distanceToTarget() {
        if (target == null || escort == null) {
            return Float.MAX_VALUE;
        }

        LocationAPI loc = escort.getContainingLocation();
        if (loc == null
                || loc != target.getContainingLocation()) {
            return Float.MAX_VALUE;
        }

        return Misc.getDistance(
                escort.getLocation(),
                target.getLocation()
        );
    }

    /**
     * Hyperspace is judged by the escort's location, not the target's.
     */
    private boolean isHyper() {
        LocationAPI loc = escort.getContainingLocation();
        return loc != null && loc.isHyperspace();
    }

    /**
     * Only coordinates change, so the escort must already be in the anchor's location.
     */
    private void placeNear(SectorEntityToken anchor, float dist) {
        Vector2f p = anchor.getLocation();
        Vector2f d = Misc.getUnitVectorAtDegreeAngle(
                random.nextFloat() * 360f
        );
        d.scale(dist);
        escort.setLocation(p.x + d.x, p.y + d.y);
    }

    /**
     * Safely move the escort into a target location by removing it from
     * the old location and adding it to the new one.
     */
    private void moveToLocation(LocationAPI newLoc) {
        // After a move the assignment cache is cleared, so the next order is always sent to the
        // fleet.
        LocationAPI old = escort.getContainingLocation();
        if (old == newLoc) {
            return;
        }

        if (old != null) {
            try {
                old.removeEntity(escort);
            } catch (Throwable ignored) {
            }
        }

        newLoc.addEntity(escort);
        lastAssignmentType = null;
        lastAssignmentTarget = null;
    }

    /**
     * Keep escort in the same location as the target when following.
     */
    private void resyncLocationIfNeededForTarget() {
        // Does nothing if the target is missing or outside any location.
        if (target == null) return;

        LocationAPI targetLoc = target.getContainingLocation();
        if (targetLoc == null
                || escort.getContainingLocation() == targetLoc) {
            return;
        }

        WHDevLogger.info(
                WHEscortCommand.class,
                "Resync escort location to target."
        );
        moveToLocation(targetLoc);
        // With the defaults the escort is put 900 * 0.5 + 100 = 550 units from the target.
        placeNear(
                target,
                params.enterEscortDistSys * 0.5f + 100f
        );

        // An escort that was escorting keeps escorting, one joining a live battle keeps joining,
        // and any other state falls back to CATCHING_UP.
        if (state == State.ESCORTING) {
            setAssignmentEscort();
        } else if (state == State.JOINING_BATTLE
                && target.getBattle() != null) {
            setAssignmentJoinBattle();
        } else {
            state = State.CATCHING_UP;
            setAssignmentCatchup();
        }
    }

    /**
     * Keep escort in the same location as its park anchor when guarding.
     */
    private void resyncLocationIfNeededForAnchor() {
        // Does the same for guarding: the escort follows the anchor into its location and is
        // placed 250 units away with the defaults.
        if (parkAnchor == null) return;

        LocationAPI anchorLoc = parkAnchor.getContainingLocation();
        if (anchorLoc == null
                || escort.getContainingLocation() == anchorLoc) {
            return;
        }

        WHDevLogger.info(
                WHEscortCommand.class,
                "Resync escort location to guard anchor."
        );
        moveToLocation(anchorLoc);
        placeNear(
                parkAnchor,
                params.orbitRadius * 0.5f + 100f
        );
        setAssignmentGuard();
    }

    // ---------------------------------------------------------------------
    // Public API
    // ---------------------------------------------------------------------

    /**
     * Release escort: stop guarding/escorting and send it home to
     * returnAnchor (or simply hold if no anchor).
     */
    public void release() {
        // Calling this more than once, or after the script is done, has no effect.
        if (released || done) return;

        released = true;
        parkAnchor = null;

        // Release before startup has no fleet to send home, so the script just ends.
        if (escort == null) {
            state = State.DESPAWNED;
            done = true;
            return;
        }

        state = State.RETURNING;
        setAssignmentReturn();

        // Clearing the busy flags returns the fleet to normal handling while it travels home.
        MemoryAPI mem = escort.getMemoryWithoutUpdate();
        mem.unset("$core_fleetBusy");
        mem.unset(mkBusyReason());
        mem.unset("$core_fleetSpecialAction");
        mem.unset(mkSpecialReason());

        WHDevLogger.info(
                WHEscortCommand.class,
                "Escort released."
        );
    }

    /**
     * Park escort around a static anchor (planet, station, etc.).
     * No despawn; escort will stay until parked mode is left.
     */
    public void parkAt(SectorEntityToken anchor) {
        // Parking is refused after release, before the escort exists, or for an anchor that is in
        // no location.
        if (released || done || escort == null || anchor == null) return;

        LocationAPI anchorLoc = anchor.getContainingLocation();
        if (anchorLoc == null) return;

        parkAnchor = anchor;
        state = State.GUARDING;

        // A failed move is ignored, and placement and the guard order still follow.
        try {
            moveToLocation(anchorLoc);
        } catch (Throwable ignored) {
        }

        placeNear(
                anchor,
                params.orbitRadius * 0.5f + 100f
        );

        setAssignmentGuard();
        // GUARDING never wants sustained burn, so it is turned off here instead of waiting for
        // updateSB.
        deactivateSustainedBurn();

        WHDevLogger.info(
                WHEscortCommand.class,
                "Escort parked at anchor: " + anchor.getId()
        );
    }

    /**
     * Leave guard mode and return to follow (target) mode.
     */
    public void resumeFollowing() {
        // Has no effect after release, once done, or before the escort exists.
        if (released || done || escort == null) return;

        WHDevLogger.info(
                WHEscortCommand.class,
                "Escort resume following requested."
        );
        resumeFollowingInternal();
    }

    /**
     * Internal helper: select ESCORTING or CATCHING_UP depending on
     * distance to target, and clear park anchor.
     */
    private void resumeFollowingInternal() {
        parkAnchor = null;

        // Example in a system: at 700 units the escort resumes ESCORTING, and at 1200 it goes to
        // CATCHING_UP. With no target it is released instead.
        if (target != null) {
            float d = distanceToTarget();
            boolean hyp = isHyper();
            float enter = hyp
                    ? params.enterEscortDistHyp
                    : params.enterEscortDistSys;

            if (d <= enter) {
                state = State.ESCORTING;
                setAssignmentEscort();
            } else {
                state = State.CATCHING_UP;
                setAssignmentCatchup();
            }
        } else {
            // No target to follow, fall back to normal return.
            release();
        }
    }

    /**
     * Null until the script's first frame has run.
     */
    public CampaignFleetAPI getEscort() {
        return escort;
    }

    public State getState() {
        return state;
    }

    public SectorEntityToken getParkAnchor() {
        return parkAnchor;
    }
}
