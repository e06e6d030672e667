// Stand-in engine: the campaign sector: locations, factions, the player, scripts, plugins and time.
package standin;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.BaseCampaignEventListener;
import com.fs.starfarer.api.campaign.CampaignClockAPI;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CampaignPlugin;
import com.fs.starfarer.api.campaign.CampaignUIAPI;
import com.fs.starfarer.api.campaign.CharacterDataAPI;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.JumpPointAPI;
import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.comm.IntelManagerAPI;
import com.fs.starfarer.api.campaign.econ.EconomyAPI;
import com.fs.starfarer.api.campaign.listeners.DiscoverEntityListener;
import com.fs.starfarer.api.campaign.listeners.ListenerManagerAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.ImportantPeopleAPI;
import com.fs.starfarer.api.characters.MutableCharacterStatsAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.ViewportAPI;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.lwjgl.util.vector.Vector2f;

public class SectorImpl implements SectorAPI {
    private final MemoryImpl memory = new MemoryImpl();
    private final Map<String, Object> persistentData = new HashMap<>();
    private final String seedString;
    private final Clock clock = new Clock(Clock.START);
    private final List<StarSystemAPI> systems = new ArrayList<>();
    private final LocationImpl hyperspace = new LocationImpl("hyperspace", "Hyperspace", true);
    private LocationAPI currentLocation = hyperspace;
    private CampaignFleetAPI playerFleet;
    private final PersonImpl playerPerson = new PersonImpl("player");
    private final Map<String, FactionAPI> factions = new LinkedHashMap<>();
    private final MemoryImpl characterMemory = new MemoryImpl();
    private final EconomyImpl economy = new EconomyImpl();
    private final Managers.People people = new Managers.People();
    private final Managers.Intel intel = new Managers.Intel();
    private final Managers.Listeners listeners = new Managers.Listeners();
    private final CampaignUIImpl campaignUI = new CampaignUIImpl();
    private final Ui.Viewport viewport = new Ui.Viewport();
    private final List<EveryFrameScript> scripts = new ArrayList<>();
    private final List<EveryFrameScript> transientScripts = new ArrayList<>();
    private final List<CampaignPlugin> plugins = new ArrayList<>();
    /** Listeners made with BaseCampaignEventListener(true); kept with the sector. */
    private final List<BaseCampaignEventListener> campaignEventListeners = new ArrayList<>();
    private boolean paused;

    public SectorImpl(long seed) {
        seedString = "CS" + seed;
        playerPerson.setPlayer(true);
        playerPerson.setFaction("player");
    }

    /**
     * getMemory hands back the same memory as getMemoryWithoutUpdate, with no update first, unlike
     * the game's getMemory, which updates the memory before returning it; the memory here only
     * moves on in advance.
     */
    @Override
    public MemoryAPI getMemory() {
        return memory;
    }

    @Override
    public MemoryAPI getMemoryWithoutUpdate() {
        return memory;
    }

    @Override
    public Map<String, Object> getPersistentData() {
        return persistentData;
    }

    @Override
    public String getSeedString() {
        return seedString;
    }

    @Override
    public CampaignClockAPI getClock() {
        return clock;
    }

    @Override
    public List<StarSystemAPI> getStarSystems() {
        return new ArrayList<>(systems);
    }

    /** By id, name or base name, ignoring case. */
    @Override
    public StarSystemAPI getStarSystem(String nameOrId) {
        for (StarSystemAPI system : systems) {
            if (system.getId().equalsIgnoreCase(nameOrId) || system.getName().equalsIgnoreCase(nameOrId)
                    || system.getBaseName().equalsIgnoreCase(nameOrId)) {
                return system;
            }
        }
        return null;
    }

    @Override
    public StarSystemAPI createStarSystem(String name) {
        StarSystemImpl system = new StarSystemImpl(name.toLowerCase(Locale.ROOT), name);
        systems.add(system);
        return system;
    }

    public void removeStarSystem(StarSystemAPI system) {
        systems.remove(system);
    }

    @Override
    public LocationAPI getHyperspace() {
        return hyperspace;
    }

    @Override
    public List<LocationAPI> getAllLocations() {
        List<LocationAPI> all = new ArrayList<>();
        all.add(hyperspace);
        all.addAll(systems);
        return all;
    }

    @Override
    public LocationAPI getCurrentLocation() {
        return currentLocation;
    }

    @Override
    public void setCurrentLocation(LocationAPI location) {
        currentLocation = location;
    }

    @Override
    public SectorEntityToken getEntityById(String id) {
        for (LocationAPI location : getAllLocations()) {
            SectorEntityToken entity = location.getEntityById(id);
            if (entity != null) return entity;
        }
        return null;
    }

    @Override
    public CampaignFleetAPI getPlayerFleet() {
        return playerFleet;
    }

    public void setPlayerFleet(CampaignFleetAPI fleet) {
        playerFleet = fleet;
    }

    @Override
    public PersonAPI getPlayerPerson() {
        return playerPerson;
    }

    @Override
    public MutableCharacterStatsAPI getPlayerStats() {
        return playerPerson.getStats();
    }

    @Override
    public FactionAPI getPlayerFaction() {
        return getFaction("player");
    }

    @Override
    public FactionAPI getFaction(String id) {
        return factions.get(id);
    }

    public void addFaction(FactionAPI faction) {
        factions.put(faction.getId(), faction);
    }

    /**
     * Each call builds a new wrapper that holds only the character memory; the game's character
     * data carries more than this, such as the player's abilities and portrait.
     */
    @Override
    public CharacterDataAPI getCharacterData() {
        return new CharacterDataAPI() {
            @Override
            public MemoryAPI getMemory() {
                return characterMemory;
            }

            @Override
            public MemoryAPI getMemoryWithoutUpdate() {
                return characterMemory;
            }
        };
    }

    @Override
    public EconomyAPI getEconomy() {
        return economy;
    }

    @Override
    public ImportantPeopleAPI getImportantPeople() {
        return people;
    }

    @Override
    public IntelManagerAPI getIntelManager() {
        return intel;
    }

    @Override
    public ListenerManagerAPI getListenerManager() {
        return listeners;
    }

    @Override
    public CampaignUIAPI getCampaignUI() {
        return campaignUI;
    }

    @Override
    public ViewportAPI getViewport() {
        return viewport;
    }

    @Override
    public void addScript(EveryFrameScript script) {
        scripts.add(script);
    }

    @Override
    public void removeScript(EveryFrameScript script) {
        scripts.remove(script);
        transientScripts.remove(script);
    }

    @Override
    public void removeScriptsOfClass(Class<?> type) {
        scripts.removeIf(script -> script.getClass() == type);
        transientScripts.removeIf(script -> script.getClass() == type);
    }

    @Override
    public boolean hasScript(Class<?> type) {
        return scripts.stream().anyMatch(script -> script.getClass() == type);
    }

    @Override
    public List<EveryFrameScript> getScripts() {
        return scripts;
    }

    @Override
    public void addTransientScript(EveryFrameScript script) {
        transientScripts.add(script);
    }

    @Override
    public boolean hasTransientScript(Class<?> type) {
        return transientScripts.stream().anyMatch(script -> script.getClass() == type);
    }

    @Override
    public List<EveryFrameScript> getTransientScripts() {
        return transientScripts;
    }

    @Override
    public void registerPlugin(CampaignPlugin plugin) {
        plugins.add(plugin);
    }

    public List<CampaignPlugin> getPlugins() {
        return plugins;
    }

    public void addCampaignEventListener(BaseCampaignEventListener listener) {
        campaignEventListeners.add(listener);
    }

    /** The campaign event listeners of the sector and of the listener manager. */
    public List<BaseCampaignEventListener> getCampaignEventListeners() {
        List<BaseCampaignEventListener> all = new ArrayList<>(campaignEventListeners);
        all.addAll(listeners.getListeners(BaseCampaignEventListener.class));
        return all;
    }

    /**
     * Only prints a line, after the sound check; no ping is drawn on the map, as it would be in
     * the game.
     */
    @Override
    public void addPing(SectorEntityToken entity, String pingType, Color color) {
        Ui.Sound.checkDefined("sounds", pingType);
        Out.print("[ping] " + pingType + " at " + entity.getName());
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    @Override
    public boolean isInNewGameAdvance() {
        // The launcher starts play right after a new game is made, without advancing it first.
        return false;
    }

    /**
     * Always false in this stub; the game reports true while it runs its fast-forward iterations.
     */
    @Override
    public boolean isFastForwardIteration() {
        return false;
    }

    /**
     * Moves a fleet through a jump point to its destination, at a random point within the destination's
     * distances from it; the player's fleet takes the view along.
     */
    @Override
    public void doHyperspaceTransition(CampaignFleetAPI fleet, SectorEntityToken jumpLocation,
                                       JumpPointAPI.JumpDestination dest, float delay) {
        // The delay argument is ignored, so the fleet moves at once instead of after a jump delay
        // as in the game.
        SectorEntityToken to = dest.getDestination();
        Vector2f offset = Misc.getUnitVectorAtDegreeAngle(Misc.random.nextFloat() * 360f);
        offset.scale(dest.getMinDistFromToken()
                + Misc.random.nextFloat() * (dest.getMaxDistFromToken() - dest.getMinDistFromToken()));
        moveFleet(fleet, to.getContainingLocation(), to.getLocation().x + offset.x, to.getLocation().y + offset.y);
    }

    /**
     * Puts the fleet at the point, at rest; the player's fleet ends its course, and its entering a star
     * system is reported to the listeners.
     */
    public void moveFleet(CampaignFleetAPI fleet, LocationAPI location, float x, float y) {
        LocationAPI from = fleet.getContainingLocation();
        location.addEntity(fleet);
        fleet.setLocation(x, y);
        fleet.getVelocity().set(0f, 0f);
        if (fleet != playerFleet) return;
        ((FleetImpl) fleet).setCourse(null);
        currentLocation = location;
        if (location != from && Global.getSoundPlayer() instanceof Ui.Sound sound) {
            sound.playerMoved(location == hyperspace);
        }
        if (location != from && location instanceof StarSystemAPI system) {
            for (BaseCampaignEventListener listener : getCampaignEventListeners()) {
                listener.reportPlayerEnteredStarSystem(system);
            }
        }
    }

    /** One frame of campaign time. */
    public void advance(float amount) {
        if (!paused) {
            float days = clock.convertToDays(amount);
            clock.advance(days);
            memory.advance(days);
            characterMemory.advance(days);
        }
        Scripts.run(scripts, amount);
        Scripts.run(transientScripts, amount);
        if (!paused) {
            for (LocationAPI location : getAllLocations()) location.advance(amount);
            economy.advance(amount);
            intel.removeFinished();
            sensorPass();
        }
        if (playerFleet != null && Global.getSoundPlayer() instanceof Ui.Sound sound) {
            sound.advanceMusic(amount, playerFleet.getContainingLocation() == hyperspace);
        }
    }

    /** The player's sensors: each discoverable entity in range is discovered, and the listeners are told. */
    private void sensorPass() {
        if (playerFleet == null) return;
        float range = playerFleet.getStats().getSensorRangeMod().computeEffective(FleetStats.BASE_SENSOR_RANGE);
        for (SectorEntityToken entity : new ArrayList<>(playerFleet.getContainingLocation().getAllEntities())) {
            if (!(entity instanceof EntityImpl found) || !Boolean.TRUE.equals(found.discoverable)
                    || Misc.getDistance(entity.getLocation(), playerFleet.getLocation()) > range) continue;
            found.setDiscoverable(false);
            Out.print("[discovered] " + entity.getName());
            for (DiscoverEntityListener listener : listeners.getListeners(DiscoverEntityListener.class)) {
                listener.reportEntityDiscovered(entity);
            }
        }
        if (Global.getSoundPlayer() instanceof Ui.Sound sound) sound.endFrame();
    }

    /** What a reload drops: transient scripts, listeners and plugins. */
    public void dropTransient() {
        transientScripts.clear();
        listeners.dropTransient();
        plugins.removeIf(CampaignPlugin::isTransient);
    }
}
