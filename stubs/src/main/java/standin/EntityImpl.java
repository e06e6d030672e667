// Stand-in engine: an entity in a location; also the plain custom entity and token.
package standin;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.InteractionDialogImageVisual;
import com.fs.starfarer.api.campaign.CustomCampaignEntityAPI;
import com.fs.starfarer.api.campaign.CustomEntityPlugin;
import com.fs.starfarer.api.campaign.CustomEntitySpecAPI;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.OrbitAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.MutableStat;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.lwjgl.util.vector.Vector2f;

public class EntityImpl implements CustomCampaignEntityAPI {
    protected String id;
    protected String name;
    protected String customEntityType;
    protected final Vector2f location;
    protected final Vector2f velocity = new Vector2f();
    protected float radius;
    protected float facing;
    protected LocationAPI containingLocation;
    protected final MemoryImpl memory = new MemoryImpl();
    protected MarketAPI market;
    protected String factionId = "neutral";
    protected final Set<String> tags = new LinkedHashSet<>();
    protected boolean expired;
    protected OrbitAPI orbit;
    protected final List<EveryFrameScript> scripts = new ArrayList<>();
    protected PersonAPI activePerson;
    protected String customDescriptionId;
    protected String interactionImage;
    protected Boolean discoverable;
    protected Float discoveryXP;
    protected Float sensorProfile;
    protected final MutableStat detectedRangeMod = new MutableStat(0f);
    protected Float detectionRangeDetailsOverrideMult;
    protected Float extendedDetectedAtRange;
    protected CustomEntityPlugin customPlugin;
    protected Color lightColor = Color.WHITE;
    protected String autogenJumpPointNameInHyper;

    public EntityImpl(String id, String name) {
        this(id, name, new Vector2f());
    }

    /** An entity standing at the given vector: moving one moves the other. */
    protected EntityImpl(String id, String name, Vector2f location) {
        this.id = id;
        this.name = name;
        this.location = location;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getCustomEntityType() {
        return customEntityType;
    }

    public void setCustomEntityType(String type) {
        customEntityType = type;
    }

    @Override
    public Vector2f getLocation() {
        return location;
    }

    @Override
    public void setLocation(float x, float y) {
        location.set(x, y);
    }

    @Override
    public Vector2f getLocationInHyperspace() {
        return containingLocation instanceof StarSystemAPI system ? system.getLocation() : location;
    }

    @Override
    public Vector2f getVelocity() {
        return velocity;
    }

    @Override
    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    @Override
    public float getFacing() {
        return facing;
    }

    @Override
    public void setFacing(float facing) {
        this.facing = facing;
    }

    @Override
    public LocationAPI getContainingLocation() {
        return containingLocation;
    }

    public void setContainingLocation(LocationAPI location) {
        containingLocation = location;
    }

    @Override
    public StarSystemAPI getStarSystem() {
        return containingLocation instanceof StarSystemAPI system ? system : null;
    }

    @Override
    public MemoryAPI getMemory() {
        return memory;
    }

    @Override
    public MemoryAPI getMemoryWithoutUpdate() {
        return memory;
    }

    @Override
    public MarketAPI getMarket() {
        return market;
    }

    @Override
    public void setMarket(MarketAPI market) {
        this.market = market;
    }

    @Override
    public FactionAPI getFaction() {
        return Global.getSector().getFaction(factionId);
    }

    @Override
    public void setFaction(String factionId) {
        this.factionId = factionId;
    }

    @Override
    public boolean hasTag(String tag) {
        return tags.contains(tag);
    }

    @Override
    public void addTag(String tag) {
        tags.add(tag);
    }

    @Override
    public void removeTag(String tag) {
        tags.remove(tag);
    }

    @Override
    public Collection<String> getTags() {
        return tags;
    }

    @Override
    public boolean isExpired() {
        return expired;
    }

    @Override
    public OrbitAPI getOrbit() {
        return orbit;
    }

    @Override
    public void setOrbit(OrbitAPI orbit) {
        this.orbit = orbit;
        if (orbit instanceof Orbit circular) circular.attach(this);
    }

    @Override
    public SectorEntityToken getOrbitFocus() {
        return orbit == null ? null : orbit.getFocus();
    }

    @Override
    public float getCircularOrbitRadius() {
        return orbit instanceof Orbit circular ? circular.getRadius() : 0f;
    }

    @Override
    public boolean isInCurrentLocation() {
        return containingLocation != null && containingLocation == Global.getSector().getCurrentLocation();
    }

    @Override
    public float getCircularOrbitAngle() {
        return orbit instanceof Orbit circular ? circular.getAngle() : 0f;
    }

    @Override
    public float getCircularOrbitPeriod() {
        return orbit instanceof Orbit circular ? circular.getPeriodDays() : 0f;
    }

    @Override
    public void setAutogenJumpPointNameInHyper(String name) {
        autogenJumpPointNameInHyper = name;
    }

    public String getAutogenJumpPointNameInHyper() {
        return autogenJumpPointNameInHyper;
    }

    @Override
    public void setCircularOrbit(SectorEntityToken focus, float angle, float orbitRadius, float orbitDays) {
        setOrbit(new Orbit(focus, angle, orbitRadius, orbitDays));
    }

    /**
     * This is the same as a plain circular orbit here, whereas the game also keeps the entity
     * turned to face its focus.
     */
    @Override
    public void setCircularOrbitPointingDown(SectorEntityToken focus, float angle, float orbitRadius, float orbitDays) {
        setCircularOrbit(focus, angle, orbitRadius, orbitDays);
    }

    /**
     * minSpin and maxSpin are ignored here, so the entity does not spin as it does in the game.
     */
    @Override
    public void setCircularOrbitWithSpin(SectorEntityToken focus, float angle, float orbitRadius, float orbitDays,
                                         float minSpin, float maxSpin) {
        setCircularOrbit(focus, angle, orbitRadius, orbitDays);
    }

    @Override
    public void setFixedLocation(float x, float y) {
        orbit = null;
        location.set(x, y);
    }

    @Override
    public void addScript(EveryFrameScript script) {
        scripts.add(script);
    }

    @Override
    public void removeScript(EveryFrameScript script) {
        scripts.remove(script);
    }

    @Override
    public List<EveryFrameScript> getScripts() {
        return scripts;
    }

    @Override
    public boolean hasScriptOfClass(Class<?> type) {
        return scripts.stream().anyMatch(type::isInstance);
    }

    /** Moves the entity on its orbit and runs its plugin and scripts; memory values count down. */
    @Override
    public void advance(float amount) {
        float days = Global.getSector().getClock().convertToDays(amount);
        if (orbit != null) orbit.advance(days);
        memory.advance(days);
        if (customPlugin != null) customPlugin.advance(amount);
        Scripts.run(scripts, amount);
    }

    @Override
    public void setActivePerson(PersonAPI person) {
        activePerson = person;
    }

    @Override
    public PersonAPI getActivePerson() {
        return activePerson;
    }

    @Override
    public void setCustomDescriptionId(String id) {
        customDescriptionId = id;
    }

    @Override
    public void setInteractionImage(String category, String key) {
        interactionImage = category + "/" + key;
    }

    /** None here: nothing gives an entity its own dialog picture. */
    @Override
    public InteractionDialogImageVisual getCustomInteractionDialogImageVisual() {
        // This is always null in this stub, whereas the game returns the custom dialog image set
        // for the entity.
        return null;
    }

    @Override
    public void setDiscoverable(Boolean discoverable) {
        this.discoverable = discoverable;
    }

    @Override
    public void setDiscoveryXP(Float xp) {
        discoveryXP = xp;
    }

    @Override
    public void setSensorProfile(Float profile) {
        sensorProfile = profile;
    }

    /** True while sensors can still discover it. */
    public Boolean getDiscoverable() {
        return discoverable;
    }

    public Float getSensorProfile() {
        return sensorProfile;
    }

    @Override
    public MutableStat getDetectedRangeMod() {
        return detectedRangeMod;
    }

    @Override
    public void setDetectionRangeDetailsOverrideMult(Float mult) {
        detectionRangeDetailsOverrideMult = mult;
    }

    @Override
    public void setExtendedDetectedAtRange(Float range) {
        extendedDetectedAtRange = range;
    }

    @Override
    public Object getCustomPlugin() {
        return customPlugin;
    }

    public void setCustomPlugin(CustomEntityPlugin plugin) {
        customPlugin = plugin;
    }

    @Override
    public CustomEntitySpecAPI getCustomEntitySpec() {
        return customEntityType == null ? null : Global.getSettings().getCustomEntitySpec(customEntityType);
    }

    @Override
    public Color getLightColor() {
        return lightColor;
    }

    @Override
    public String toString() {
        return name + " (" + id + ")";
    }
}
