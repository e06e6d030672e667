// Stand-in engine: a ship in battle, built from a variant and its hull's .ship file: hull points, flux,
// a shield the AI keeps up unless overloaded, and the weapons of its .wpn files, which fire at one target.
// It starts with its fleet member's hull and CR.
package standin;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.DamageAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.EveryFrameWeaponEffectPlugin;
import com.fs.starfarer.api.combat.FluxTrackerAPI;
import com.fs.starfarer.api.combat.MutableStat;
import com.fs.starfarer.api.combat.ShieldAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipHullSpecAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.combat.listeners.AdvanceableListener;
import com.fs.starfarer.api.combat.listeners.DamageTakenModifier;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.lwjgl.util.vector.Vector2f;

public class CombatShip implements ShipAPI {
    /** Seconds a ship stays overloaded once its shield takes more flux than it can hold. */
    public static final float OVERLOAD_SECONDS = 4f;

    private final String id = Misc.genUID();
    private final String name;
    private final ShipVariantAPI variant;
    private FleetMemberAPI member;
    private final int owner;
    private final CombatShip parent;
    private final HullSize hullSize;
    private final float maxHull;
    private final float maxFlux;
    private final float dissipation;
    private final float maxSpeed;
    private final float maxTurnRate;
    private final float collisionRadius;
    private final Ui.Sprite sprite;
    private final Shield shield;
    private final List<Weapon> weapons = new ArrayList<>();
    private final List<Object> listeners = new ArrayList<>();
    private final Map<String, Object> customData = new HashMap<>();
    private final Vector2f location = new Vector2f();
    private final Vector2f velocity = new Vector2f();
    private float facing;
    private float angularVelocity;
    private float hull;
    private final float cr;
    private float flux;
    private float overload;
    private boolean hulk;
    // What the battle's summary shows.
    private int jitters;
    private float minJitter = Float.MAX_VALUE;
    private float maxJitter;
    private float lastJitter;
    private float taken;
    private float absorbed;
    private final Map<DamageType, Float> takenByType = new EnumMap<>(DamageType.class);
    private float empTaken;
    int jumps;
    float dealtByWeapons;
    float dealtByEffects;

    /** A fleet member's ship, or with a parent and no member one of its modules. */
    public CombatShip(String name, ShipVariantAPI variant, FleetMemberAPI member, int owner, CombatShip parent) {
        this.name = name;
        this.variant = variant;
        this.member = member;
        this.owner = owner;
        this.parent = parent;
        String hullId = variant.getHullSpec().getHullId();
        JSONObject spec = Ships.file("data/hulls/" + hullId + ".ship");
        if (spec == null) spec = new JSONObject();
        hullSize = HullSize.valueOf(spec.optString("hullSize", "FRIGATE"));
        maxHull = (float) spec.optDouble("hitpoints", 1000);
        maxFlux = (float) spec.optDouble("fluxCapacity", 2000);
        dissipation = (float) spec.optDouble("fluxDissipation", 100);
        maxSpeed = (float) spec.optDouble("maxSpeed", 100);
        maxTurnRate = (float) spec.optDouble("maxTurnRate", 30);
        collisionRadius = (float) spec.optDouble("collisionRadius", 50);
        sprite = new Ui.Sprite(spec.optString("spriteName", null));
        sprite.setSize((float) spec.optDouble("width", 64), (float) spec.optDouble("height", 64));
        shield = !spec.has("shieldType") ? null : new Shield(ShieldAPI.ShieldType.valueOf(spec.getString("shieldType")),
                (float) spec.optDouble("shieldArc", 90));
        Map<String, String> mounted = new HashMap<>();
        JSONObject builtIn = spec.optJSONObject("builtInWeapons", new JSONObject());
        for (String slot : builtIn.keySet()) mounted.put(slot, builtIn.getString(slot));
        if (variant instanceof Ships.Variant fitted) mounted.putAll(fitted.weapons);
        for (String weaponId : mounted.values()) weapons.add(new Weapon(weaponId));
        hull = member != null ? maxHull * member.getStatus().getHullFraction() : maxHull;
        cr = member != null ? member.getRepairTracker().getCR() : parent.cr;
    }

    /** What is left of the hull, from 0 to 1. */
    float hullFraction() {
        return hull / maxHull;
    }

    void place(float x, float y, float facing) {
        location.set(x, y);
        this.facing = facing;
    }

    /** The weapons' every-frame effects, then the advanceable listeners. */
    void advanceEffects(float amount, CombatEngineAPI engine) {
        for (Weapon weapon : weapons) {
            if (weapon.effect != null) weapon.effect.advance(amount, engine, weapon);
        }
        for (Object listener : new ArrayList<>(listeners)) {
            if (listener instanceof AdvanceableListener advanceable) advanceable.advance(amount);
        }
    }

    /**
     * Modules ride on their parent. Other ships turn towards the target and close in to their
     * shortest weapon range, then circle it at half speed. Flux dissipates; the shield is up unless
     * the ship is overloaded.
     */
    void move(float amount, ShipAPI target) {
        // Flux here drains at the full dissipation rate every frame, whether the shield is up or
        // not, and all of it sits in one pool. In the game, hard flux from shield hits does not
        // dissipate while the shield is up.
        flux = Math.max(0f, flux - dissipation * amount);
        overload = Math.max(0f, overload - amount);
        if (shield != null) shield.on = overload <= 0f;
        if (parent != null) {
            // Modules sit at the parent's centre here. In the game, each module sits at its slot's
            // offset from the parent.
            location.set(parent.location);
            velocity.set(parent.velocity);
            facing = parent.facing;
            return;
        }
        angularVelocity = 0f;
        velocity.set(0f, 0f);
        if (target == null) return;
        Vector2f to = Vector2f.sub(target.getLocation(), location, new Vector2f());
        float distance = Math.max(1f, to.length());
        float turn = (float) Math.toDegrees(Math.atan2(to.y, to.x)) - facing;
        turn = ((turn % 360f) + 540f) % 360f - 180f;
        turn = Math.max(-maxTurnRate * amount, Math.min(maxTurnRate * amount, turn));
        facing += turn;
        angularVelocity = turn / amount;
        float range = 600f;
        for (Weapon weapon : weapons) {
            if (weapon.damage > 0f) range = Math.min(range, weapon.range);
        }
        if (distance > range * 0.9f) velocity.set(to.x / distance * maxSpeed, to.y / distance * maxSpeed);
        else velocity.set(-to.y / distance * maxSpeed / 2f, to.x / distance * maxSpeed / 2f);
        location.set(location.x + velocity.x * amount, location.y + velocity.y * amount);
    }

    /** Each loaded weapon in range fires one shot, if the ship can take its flux. */
    void fire(float amount, ShipAPI target, CombatEngineAPI engine) {
        for (Weapon weapon : weapons) {
            weapon.cooldown -= amount;
            if (weapon.damage <= 0f || weapon.cooldown > 0f || target == null || overload > 0f) continue;
            float distance = Misc.getDistance(location, target.getLocation());
            // Range is the only check here, and the weapon's mount arc is ignored. In the game, a
            // weapon can only fire within its mount's arc.
            if (distance - target.getCollisionRadius() > weapon.range || flux + weapon.flux > maxFlux) continue;
            flux += weapon.flux;
            weapon.cooldown = weapon.refire;
            Vector2f toShooter = Vector2f.sub(location, target.getLocation(), new Vector2f());
            toShooter.scale(target.getCollisionRadius() / Math.max(1f, distance));
            Vector2f point = Vector2f.add(target.getLocation(), toShooter, new Vector2f());
            engine.applyDamage(new Shot(this), target, point, weapon.damage, weapon.type, 0f, false, false, this,
                    false);
        }
    }

    /**
     * Damage after the damage-taken listeners: on the shield as flux, else on the hull; counted by type,
     * with its EMP.
     */
    float takeDamage(Object param, Vector2f point, float amount, DamageType type, float emp, boolean bypassShields) {
        boolean shieldHit = !bypassShields && shield != null && shield.covers(point);
        Damage damage = new Damage(amount);
        for (Object listener : new ArrayList<>(listeners)) {
            if (listener instanceof DamageTakenModifier modifier) {
                modifier.modifyDamageTaken(param, this, damage, point, shieldHit);
            }
        }
        float dealt = amount * damage.modifier.getModifiedValue();
        absorbed += amount - dealt;
        taken += dealt;
        takenByType.merge(type, dealt, Float::sum);
        empTaken += emp;
        // Damage type and shield efficiency change nothing here, and there is no armour. In the
        // game, kinetic damage counts double on shields and half on armour, high explosive does
        // the reverse, and fragmentation does a quarter to both. Shield hits also turn into flux
        // scaled by the shield's efficiency.
        if (shieldHit) {
            flux += dealt;
            if (flux >= maxFlux) {
                flux = maxFlux;
                overload = OVERLOAD_SECONDS;
            }
        } else {
            hull -= dealt;
            if (hull <= 0f) {
                hull = 0f;
                hulk = true;
            }
        }
        return dealt;
    }

    /** What the battle did to the ship, and what the plugins and effects did with it. */
    @Override
    public String toString() {
        String jitter = jitters == 0 ? "0"
                : jitters + " (" + round(minJitter) + " to " + round(maxJitter) + ", last " + round(lastJitter) + ")";
        return name + " (" + getHullSpec().getHullId() + ", side " + owner + "): "
                + (hulk ? "destroyed" : "hull " + Math.round(hull / maxHull * 100f) + "%") + ", flux "
                + Math.round(getFluxLevel() * 100f) + "%, jitter " + jitter + ", jumps " + jumps
                + (member == null ? ", no fleet member" : "") + ", taken " + Math.round(taken) + " (absorbed "
                + Math.round(absorbed) + byType() + "), EMP " + Math.round(empTaken) + ", dealt "
                + Math.round(dealtByWeapons) + " by weapons, "
                + Math.round(dealtByEffects) + " by effects";
    }

    /** The damage taken of each type, e.g. "; KINETIC 20, ENERGY 100"; a type all absorbed is left out. */
    private String byType() {
        StringBuilder types = new StringBuilder();
        takenByType.forEach((type, amount) -> {
            if (Math.round(amount) > 0) {
                types.append(types.length() == 0 ? "; " : ", ").append(type).append(' ').append(Math.round(amount));
            }
        });
        return types.toString();
    }

    private static float round(float value) {
        return Math.round(value * 100f) / 100f;
    }

    private void jitter(float intensity) {
        jitters++;
        minJitter = Math.min(minJitter, intensity);
        maxJitter = Math.max(maxJitter, intensity);
        lastJitter = intensity;
    }

    @Override
    public Vector2f getLocation() {
        return location;
    }

    @Override
    public Vector2f getVelocity() {
        return velocity;
    }

    @Override
    public float getFacing() {
        return facing;
    }

    @Override
    public float getAngularVelocity() {
        return angularVelocity;
    }

    @Override
    public float getCollisionRadius() {
        return collisionRadius;
    }

    @Override
    public int getOwner() {
        return owner;
    }

    @Override
    public ShipHullSpecAPI getHullSpec() {
        return variant.getHullSpec();
    }

    @Override
    public float getMaxSpeed() {
        return maxSpeed;
    }

    @Override
    public float getMaxTurnRate() {
        return maxTurnRate;
    }

    @Override
    public SpriteAPI getSpriteAPI() {
        return sprite;
    }

    @Override
    public float getAlphaMult() {
        return 1f;
    }

    @Override
    public float getExtraAlphaMult() {
        return 1f;
    }

    @Override
    public float getExtraAlphaMult2() {
        return 1f;
    }

    @Override
    public boolean isAlive() {
        return !hulk;
    }

    @Override
    public boolean isHulk() {
        return hulk;
    }

    @Override
    public boolean isPiece() {
        return false;
    }

    /**
     * Never phased here, even for a phase hull. In the game, this is true while the phase cloak is
     * active.
     */
    @Override
    public boolean isPhased() {
        return false;
    }

    @Override
    public boolean isStationModule() {
        return parent != null;
    }

    @Override
    public ShipAPI getParentStation() {
        return parent;
    }

    /**
     * No fighters or drones are built here, so this and isDrone are always false. In the game,
     * they are true for wing craft and drones.
     */
    @Override
    public boolean isFighter() {
        return false;
    }

    @Override
    public boolean isDrone() {
        return false;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public HullSize getHullSize() {
        return hullSize;
    }

    @Override
    public ShipVariantAPI getVariant() {
        return variant;
    }

    @Override
    public FleetMemberAPI getFleetMember() {
        return member;
    }

    @Override
    public void setFleetMember(FleetMemberAPI member) {
        this.member = member;
    }

    /**
     * Fixed at its starting value for the whole battle. In the game, CR starts to fall once a
     * ship's peak performance time runs out.
     */
    @Override
    public float getCurrentCR() {
        return cr;
    }

    @Override
    public float getFluxLevel() {
        return flux / maxFlux;
    }

    @Override
    public FluxTrackerAPI getFluxTracker() {
        return () -> overload > 0f;
    }

    @Override
    public ShieldAPI getShield() {
        return shield;
    }

    @Override
    public Map<String, Object> getCustomData() {
        return customData;
    }

    @Override
    public void setCustomData(String key, Object value) {
        customData.put(key, value);
    }

    @Override
    public void addListener(Object listener) {
        listeners.add(listener);
    }

    /**
     * This and setJitterUnder only count the call for the summary. The game draws jittering copies
     * of the ship.
     */
    @Override
    public void setJitter(Object source, Color color, float intensity, int copies, float minRange, float range) {
        jitter(intensity);
    }

    @Override
    public void setJitterUnder(Object source, Color color, float intensity, int copies, float minRange, float range) {
        jitter(intensity);
    }

    /** A shield; an omni shield turns to meet each hit, a front one covers its arc around the facing. */
    private final class Shield implements ShieldAPI {
        private ShieldType type;
        private float activeArc;
        private boolean on = true;

        Shield(ShieldType type, float arc) {
            this.type = type;
            activeArc = arc;
        }

        /**
         * Here an omni shield covers every hit, whatever its arc. In the game, an omni shield
         * covers only its arc, which turns towards threats at a limited rate.
         */
        boolean covers(Vector2f point) {
            if (!on) return false;
            if (type == ShieldType.OMNI) return true;
            float angle = (float) Math.toDegrees(Math.atan2(point.y - location.y, point.x - location.x)) - facing;
            return Math.abs(((angle % 360f) + 540f) % 360f - 180f) <= activeArc / 2f;
        }

        @Override
        public void setType(ShieldType type) {
            this.type = type;
        }

        /**
         * setArc, setRadius, setCenter and the two colour setters do nothing here, unlike in the
         * game. Only setType and setActiveArc change which hits covers accepts.
         */
        @Override
        public void setArc(float arc) {
        }

        @Override
        public void setActiveArc(float activeArc) {
            this.activeArc = activeArc;
        }

        @Override
        public void setRadius(float radius) {
        }

        @Override
        public void setCenter(float x, float y) {
        }

        @Override
        public void setInnerColor(Color color) {
        }

        @Override
        public void setRingColor(Color color) {
        }

        @Override
        public boolean isOff() {
            return !on;
        }

        @Override
        public void toggleOn() {
            on = true;
        }
    }

    /** A weapon of its .wpn file: damage, type, range, seconds between shots, flux a shot, effect. */
    private final class Weapon implements WeaponAPI {
        private final float damage;
        private final DamageType type;
        private final float range;
        private final float refire;
        private final float flux;
        private final EveryFrameWeaponEffectPlugin effect;
        private float cooldown;

        Weapon(String weaponId) {
            JSONObject spec = Ships.file("data/weapons/" + weaponId + ".wpn");
            if (spec == null) throw new IllegalStateException("No weapon " + weaponId);
            damage = (float) spec.optDouble("damage", 0);
            type = DamageType.valueOf(spec.optString("damageType", "ENERGY"));
            range = (float) spec.optDouble("range", 0);
            refire = (float) spec.optDouble("refire", 1);
            flux = (float) spec.optDouble("flux", 0);
            String effectClass = spec.optString("everyFrameEffect", null);
            effect = effectClass == null ? null : (EveryFrameWeaponEffectPlugin) SettingsImpl.newInstance(effectClass);
        }

        @Override
        public ShipAPI getShip() {
            return CombatShip.this;
        }
    }

    /** A shot of a ship's weapon; it hits the moment it is fired. */
    private record Shot(ShipAPI source) implements DamagingProjectileAPI {
        @Override
        public ShipAPI getSource() {
            return source;
        }
    }

    private static final class Damage implements DamageAPI {
        private final float damage;
        private final MutableStat modifier = new MutableStat(1f);

        Damage(float damage) {
            this.damage = damage;
        }

        @Override
        public float getDamage() {
            return damage;
        }

        @Override
        public MutableStat getModifier() {
            return modifier;
        }
    }
}
