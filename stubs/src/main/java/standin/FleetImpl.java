// Stand-in engine: a fleet. It follows its first assignment: it moves to the target at its burn speed,
// holds or orbits there, and despawns at the end of a go-and-despawn assignment. The player's fleet
// moves to the point its course is set to, the same way.
package standin;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.BattleAPI;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.FleetAssignment;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.ai.CampaignFleetAIAPI;
import com.fs.starfarer.api.campaign.ai.FleetAssignmentDataAPI;
import com.fs.starfarer.api.campaign.listeners.FleetEventListener;
import com.fs.starfarer.api.characters.AbilityPlugin;
import com.fs.starfarer.api.characters.MutableCharacterStatsAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.fleet.FleetDataAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberViewAPI;
import com.fs.starfarer.api.fleet.MutableFleetStatsAPI;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.campaign.fleet.CampaignFleetMemberView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lwjgl.util.vector.Vector2f;

public class FleetImpl extends EntityImpl implements CampaignFleetAPI {
    private final FleetDataImpl fleetData = new FleetDataImpl(this);
    private final CargoImpl cargo = new CargoImpl(fleetData);
    private final FleetStats stats = new FleetStats();
    private final Map<String, Ability> abilities = new HashMap<>();
    private final List<Assignment> assignments = new ArrayList<>();
    /** Each member's view, kept while the member is in the fleet. */
    private final Map<FleetMemberAPI, FleetMemberViewAPI> views = new HashMap<>();
    private PersonAPI commander;
    private boolean alive = true;
    private boolean despawning;
    private boolean aiMode;
    private boolean noAutoDespawn;
    private boolean noFactionInName;
    private boolean transponderOn = true;
    private boolean stationMode;
    private BattleAPI battle;
    /** The point of its location the player's fleet sails to; null when it has none. */
    private Vector2f course;
    /** The player's fleet's velocity of its last move, beside which scripts may add their own. */
    private final Vector2f moved = new Vector2f();

    private record Assignment(FleetAssignment type, SectorEntityToken target, float maxDays, float[] daysLeft,
                              String text) implements FleetAssignmentDataAPI {
        @Override
        public FleetAssignment getAssignment() {
            return type;
        }

        @Override
        public SectorEntityToken getTarget() {
            return target;
        }

        @Override
        public float getElapsedDays() {
            return maxDays - daysLeft[0];
        }

        @Override
        public float getMaxDurationInDays() {
            return maxDays;
        }

        @Override
        public boolean isExpired() {
            return daysLeft[0] <= 0f;
        }
    }

    /** An ability that is on or off. */
    private static class Ability implements AbilityPlugin {
        private final String id;
        private boolean active;

        Ability(String id) {
            this.id = id;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public void activate() {
            active = true;
        }

        @Override
        public void deactivate() {
            active = false;
        }

        @Override
        public boolean isActive() {
            return active;
        }

        @Override
        public boolean isActiveOrInProgress() {
            // There is no charge-up or cooldown here, so in progress means exactly active.
            return active;
        }
    }

    /** The interdiction pulse: each use marks the fleet, for a moment, as having just pulsed. */
    private final class InterdictionPulse extends Ability {
        InterdictionPulse() {
            super("interdiction_pulse");
        }

        @Override
        public void activate() {
            // This only sets the memory flag for 0.1 days, whereas the game's pulse charges up and
            // interdicts nearby fleets.
            memory.set("$justDidInterdictionPulse", true, 0.1f);
        }
    }

    public FleetImpl(String id, String name, String factionId, boolean aiMode) {
        super(id, name);
        this.factionId = factionId;
        this.aiMode = aiMode;
        radius = 30f;
        for (String ability : new String[]{"transponder", "sustained_burn", "emergency_burn", "go_dark"}) {
            abilities.put(ability, new Ability(ability));
        }
        abilities.get("transponder").activate();
        abilities.put("interdiction_pulse", new InterdictionPulse());
    }

    @Override
    public boolean isPlayerFleet() {
        return Global.getSector() != null && Global.getSector().getPlayerFleet() == this;
    }

    @Override
    public boolean isAlive() {
        return alive;
    }

    @Override
    public boolean isDespawning() {
        return despawning;
    }

    @Override
    public void despawn() {
        despawning = true;
        alive = false;
        if (containingLocation != null) containingLocation.removeEntity(this);
    }

    @Override
    public FleetDataAPI getFleetData() {
        return fleetData;
    }

    @Override
    public CargoAPI getCargo() {
        return cargo;
    }

    @Override
    public MutableFleetStatsAPI getStats() {
        return stats;
    }

    @Override
    public PersonAPI getCommander() {
        return commander;
    }

    @Override
    public void setCommander(PersonAPI commander) {
        this.commander = commander;
    }

    @Override
    public MutableCharacterStatsAPI getCommanderStats() {
        return commander == null ? null : commander.getStats();
    }

    @Override
    public FleetMemberAPI getFlagship() {
        for (FleetMemberAPI member : fleetData.getMembersListCopy()) {
            if (commander != null && member.getCaptain() == commander) return member;
        }
        List<FleetMemberAPI> members = fleetData.getMembersListCopy();
        return members.isEmpty() ? null : members.get(0);
    }

    @Override
    public void setFaction(String factionId, boolean includeCaptains) {
        this.factionId = factionId;
        if (!includeCaptains) return;
        for (FleetMemberAPI member : fleetData.getMembersListCopy()) {
            if (member.getCaptain() != null) member.getCaptain().setFaction(factionId);
        }
    }

    @Override
    public void addAssignment(FleetAssignment assignment, SectorEntityToken target, float maxDurationInDays,
                              String actionText) {
        assignments.add(new Assignment(assignment, target, maxDurationInDays, new float[]{maxDurationInDays}, actionText));
    }

    @Override
    public void clearAssignments() {
        assignments.clear();
    }

    @Override
    public AbilityPlugin getAbility(String id) {
        return abilities.get(id);
    }

    @Override
    public BattleAPI getBattle() {
        return battle;
    }

    @Override
    public float getCurrBurnLevel() {
        return velocity.length() / Misc.getSpeedForBurnLevel(1f);
    }

    @Override
    public boolean isInHyperspaceTransition() {
        // This is always false here, whereas in the game it is true while the fleet jumps between
        // locations.
        return false;
    }

    /** Visible when in the player's location with its transponder on, or within 2000 units. */
    @Override
    public boolean isVisibleToPlayerFleet() {
        // The game instead compares the player's sensor range with this fleet's sensor profile,
        // not a fixed distance.
        CampaignFleetAPI player = Global.getSector().getPlayerFleet();
        if (player == null || player.getContainingLocation() != containingLocation) return false;
        return transponderOn || Misc.getDistance(player.getLocation(), location) <= 2000f;
    }

    @Override
    public float getSensorFaderBrightness() {
        // Brightness jumps straight between 0 and 1 here, while the game fades it in and out over
        // time.
        return isVisibleToPlayerFleet() ? 1f : 0f;
    }

    @Override
    public float getSensorContactFaderBrightness() {
        return getSensorFaderBrightness();
    }

    @Override
    public List<FleetMemberViewAPI> getViews() {
        List<FleetMemberAPI> members = fleetData.getMembersListCopy();
        views.keySet().retainAll(members);
        List<FleetMemberViewAPI> list = new ArrayList<>();
        for (FleetMemberAPI member : members) {
            list.add(views.computeIfAbsent(member, key -> new CampaignFleetMemberView(this, key)));
        }
        return list;
    }

    /**
     * This is empty here, so nothing is resynced as it is in the game.
     */
    @Override
    public void forceSync() {
    }

    @Override
    public void setAIMode(boolean aiMode) {
        this.aiMode = aiMode;
    }

    @Override
    public void setNoAutoDespawn(boolean noAutoDespawn) {
        this.noAutoDespawn = noAutoDespawn;
    }

    @Override
    public void setNoFactionInName(boolean noFactionInName) {
        this.noFactionInName = noFactionInName;
    }

    @Override
    public void setTransponderOn(boolean on) {
        transponderOn = on;
        if (on) abilities.get("transponder").activate();
        else abilities.get("transponder").deactivate();
    }

    @Override
    public void advance(float amount) {
        super.advance(amount);
        float days = Global.getSector().getClock().convertToDays(amount);
        stats.advance(days);
        for (FleetMemberAPI member : fleetData.getMembersListCopy()) member.getBuffManager().advance(days);
        if (isPlayerFleet()) followCourse(days);
        else if (aiMode) followAssignment(days);
    }

    /** Sets the player's course to a point of the fleet's location, or clears it with null. */
    public void setCourse(Vector2f point) {
        course = point == null ? null : new Vector2f(point);
        moved.set(velocity);
    }

    /**
     * What scripts added to the velocity since the last frame moves the fleet once and settles; then,
     * as an AI fleet's, the velocity is the move's alone.
     */
    private void followCourse(float days) {
        float seconds = Global.getSector().getClock().convertToSeconds(days);
        location.set(location.x + (velocity.x - moved.x) * seconds, location.y + (velocity.y - moved.y) * seconds);
        velocity.set(0f, 0f);
        boolean arrived = course != null && moveTo(course, days);
        moved.set(velocity);
        if (!arrived) return;
        course = null;
        Out.print("Fleet arrived at (" + Math.round(location.x) + ", " + Math.round(location.y) + ")");
    }

    private void followAssignment(float days) {
        velocity.set(0f, 0f);
        if (assignments.isEmpty()) return;
        Assignment current = assignments.get(0);
        current.daysLeft()[0] -= days;
        if (current.daysLeft()[0] <= 0f) {
            assignments.remove(0);
            return;
        }
        SectorEntityToken target = current.target();
        // A target in another location is not pursued here, whereas the game's AI routes the fleet
        // there through hyperspace.
        if (target == null || target == this || target.getContainingLocation() != containingLocation) return;
        // Whatever the assignment type, the fleet just stops at the target here, and only
        // go-and-despawn ends in a despawn; the game's AI patrols, orbits or attacks as the type
        // asks.
        if (moveTo(target.getLocation(), days) && current.type() == FleetAssignment.GO_TO_LOCATION_AND_DESPAWN) {
            despawn();
        }
    }

    /**
     * One frame toward the point at the fleet's burn speed, its velocity that of the move; true when it
     * is there, stopped.
     */
    private boolean moveTo(Vector2f point, float days) {
        float distance = Misc.getDistance(location, point);
        float speed = Misc.getSpeedForBurnLevel(fleetData.getBurnLevel());
        float step = speed * Global.getSector().getClock().convertToSeconds(days);
        if (distance <= step) {
            location.set(point);
            return true;
        }
        Vector2f dir = Vector2f.sub(point, location, new Vector2f());
        dir.scale(1f / distance);
        velocity.set(dir.x * speed, dir.y * speed);
        location.set(location.x + dir.x * step, location.y + dir.y * step);
        return false;
    }

    /** A fleet in AI mode follows its assignments; the player's fleet has no AI. */
    @Override
    public CampaignFleetAIAPI getAI() {
        return aiMode ? new AI() : null;
    }

    private final class AI implements CampaignFleetAIAPI {
        @Override
        public FleetAssignmentDataAPI getCurrentAssignment() {
            return assignments.isEmpty() ? null : assignments.get(0);
        }

        @Override
        public List<FleetAssignmentDataAPI> getAssignmentsCopy() {
            return new ArrayList<>(assignments);
        }
    }

    /** Nothing adds fleet event listeners in the stand-in. */
    @Override
    public List<FleetEventListener> getEventListeners() {
        // This is always a new empty list here, so listeners added to it are dropped; the game
        // returns the fleet's own listener list.
        return new ArrayList<>();
    }

    @Override
    public boolean isStationMode() {
        return stationMode;
    }

    @Override
    public void setStationMode(boolean stationMode) {
        this.stationMode = stationMode;
    }
}
