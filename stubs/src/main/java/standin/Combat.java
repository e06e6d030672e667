// Stand-in engine: a battle between the player's fleet and a hostile fleet. Each frame runs the combat
// plugins of settings.json, the weapons' every-frame effects and the ships' advanceable listeners, then
// moves the ships and lets each fire at its nearest enemy. Particles and arcs are counted and layered
// rendering plugins kept, but nothing is drawn.
package standin;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.combat.BaseEveryFrameCombatPlugin;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.CombatLayeredRenderingPlugin;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.FogOfWarAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;
import com.fs.starfarer.api.impl.campaign.FleetInteractionDialogPluginImpl;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.lwjgl.util.vector.Vector2f;

public class Combat implements CombatEngineAPI {
    /** Seconds per frame: 60 frames a second. */
    public static final float FRAME = 1f / 60f;
    /** How far a side sees from each of its ships. */
    public static final float SIGHT = 4000f;

    private final List<ShipAPI> ships = new ArrayList<>();
    private final List<BaseEveryFrameCombatPlugin> plugins = new ArrayList<>();
    private final List<CombatLayeredRenderingPlugin> layered = new ArrayList<>();
    private final Map<String, Object> customData = new HashMap<>();
    private final String[] sides;
    private float elapsed;
    private int particles;
    private int empArcs;

    /** The player's fleet is side 0, the other side 1; each member's ship, then its modules. */
    public Combat(CampaignFleetAPI player, CampaignFleetAPI enemy) {
        sides = new String[]{player.getName(), enemy.getName()};
        deploy(player, 0);
        deploy(enemy, 1);
    }

    private void deploy(CampaignFleetAPI fleet, int owner) {
        List<FleetMemberAPI> members = fleet.getFleetData().getMembersListCopy();
        for (int i = 0; i < members.size(); i++) {
            FleetMemberAPI member = members.get(i);
            CombatShip ship = new CombatShip(member.getShipName(), member.getVariant(), member, owner, null);
            ship.place((i - (members.size() - 1) / 2f) * 800f, owner == 0 ? -2000f : 2000f, owner == 0 ? 90f : 270f);
            ships.add(ship);
            for (String slot : member.getVariant().getModuleSlots()) {
                ships.add(new CombatShip(member.getShipName() + " " + slot, member.getVariant().getModuleVariant(slot),
                        null, owner, ship));
            }
        }
    }

    /** The battle against the nearest hostile fleet in the player's location. */
    public static void fight(float seconds) throws IOException {
        SectorAPI sector = Global.getSector();
        CampaignFleetAPI player = sector.getPlayerFleet();
        CampaignFleetAPI enemy = null;
        for (CampaignFleetAPI fleet : player.getContainingLocation().getFleets()) {
            if (fleet == player || !fleet.isAlive()) continue;
            if (!fleet.getMemoryWithoutUpdate().getBoolean("$cfai_makeHostile")
                    && sector.getPlayerFaction().getRelationship(fleet.getFaction().getId()) >= 0f) continue;
            if (enemy == null || Misc.getDistance(player, fleet) < Misc.getDistance(player, enemy)) enemy = fleet;
        }
        if (enemy == null) {
            Out.print("No hostile fleet here.");
            return;
        }
        FleetInteractionDialogPluginImpl encounter = FleetInteractionDialogPluginImpl.engage(player, enemy);
        Combat combat = new Combat(player, enemy);
        combat.run(seconds);
        encounter.battleOver(combat.writeBack(), combat.hasShips(0) && !combat.hasShips(1));
        encounter.leave();
    }

    /** Each fleet member's ship's hull goes back to the member; the members whose ships were destroyed. */
    private List<FleetMemberAPI> writeBack() {
        List<FleetMemberAPI> lost = new ArrayList<>();
        for (ShipAPI ship : ships) {
            if (ship.getParentStation() != null || ship.getFleetMember() == null) continue;
            if (!ship.isAlive()) lost.add(ship.getFleetMember());
            else ship.getFleetMember().getStatus().setHullFraction(((CombatShip) ship).hullFraction());
        }
        return lost;
    }

    /** A hostile fleet of the faction with ships of the given variants, 1000 units from the player. */
    public static void spawn(String factionAndVariants) {
        String[] parts = factionAndVariants.split("\\s+");
        if (Global.getSector().getFaction(parts[0]) == null) {
            throw new IllegalArgumentException("No faction " + parts[0]);
        }
        if (parts.length < 2) throw new IllegalArgumentException("A fleet needs ships: spawn <faction> <variant-id> ...");
        for (int i = 1; i < parts.length; i++) Ships.requireVariant(parts[i]);
        CampaignFleetAPI player = Global.getSector().getPlayerFleet();
        CampaignFleetAPI fleet = Global.getFactory().createEmptyFleet(parts[0],
                Global.getSector().getFaction(parts[0]).getDisplayName() + " Fleet", true);
        for (int i = 1; i < parts.length; i++) {
            fleet.getFleetData().addFleetMember(Global.getFactory().createFleetMember(FleetMemberType.SHIP, parts[i]));
        }
        fleet.getMemoryWithoutUpdate().set("$cfai_makeHostile", true);
        player.getContainingLocation().addEntity(fleet);
        fleet.setLocation(player.getLocation().x + 1000f, player.getLocation().y);
        Out.print("Hostile fleet: " + fleet.getName() + ", " + (parts.length - 1) + " ships");
    }

    /**
     * init(engine) for each combat plugin, then frames until the time is up or a side has no ship left.
     * The engine stays the last battle's until the next.
     */
    public void run(float seconds) throws IOException {
        JSONObject named = SettingsImpl.get().getMergedJSON("data/config/settings.json")
                .optJSONObject("plugins", new JSONObject());
        for (String key : named.keySet()) {
            try {
                Class<?> type = Class.forName(named.getString(key), false, Combat.class.getClassLoader());
                if (BaseEveryFrameCombatPlugin.class.isAssignableFrom(type)) {
                    plugins.add((BaseEveryFrameCombatPlugin) SettingsImpl.newInstance(named.getString(key)));
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("No plugin class " + named.getString(key), e);
            }
        }
        Out.print("Battle: " + sides[0] + " against " + sides[1] + ", " + ships.size() + " ships");
        Global.setCombatEngine(this);
        for (BaseEveryFrameCombatPlugin plugin : plugins) plugin.init(this);
        int frames = Math.round(seconds / FRAME);
        for (int i = 0; i < frames && hasShips(0) && hasShips(1); i++) advance(FRAME);
        Out.print("Battle over after " + Math.round(elapsed) + " s");
        for (ShipAPI ship : ships) Out.print("Ship: " + ship);
        Out.print("Effects: " + particles + " particles, " + empArcs + " EMP arcs, " + layered.size()
                + " layered renderers");
    }

    private boolean hasShips(int owner) {
        return ships.stream().anyMatch(ship -> ship.getOwner() == owner && ship.isAlive());
    }

    /**
     * One frame. A ship that the plugins, effects or listeners moved counts a jump; then ships move
     * and fire.
     */
    private void advance(float amount) {
        elapsed += amount;
        Map<ShipAPI, Vector2f> before = new HashMap<>();
        for (ShipAPI ship : ships) before.put(ship, new Vector2f(ship.getLocation()));
        for (BaseEveryFrameCombatPlugin plugin : plugins) plugin.advance(amount, List.of());
        for (ShipAPI ship : new ArrayList<>(ships)) {
            if (ship.isAlive()) ((CombatShip) ship).advanceEffects(amount, this);
        }
        for (ShipAPI ship : ships) {
            if (Misc.getDistance(before.get(ship), ship.getLocation()) > 1f) ((CombatShip) ship).jumps++;
        }
        for (ShipAPI ship : ships) {
            if (ship.isAlive()) ((CombatShip) ship).move(amount, nearestEnemy(ship));
        }
        for (ShipAPI ship : ships) {
            if (ship.isAlive()) ((CombatShip) ship).fire(amount, nearestEnemy(ship), this);
        }
    }

    private ShipAPI nearestEnemy(ShipAPI ship) {
        ShipAPI nearest = null;
        for (ShipAPI other : ships) {
            if (other.getOwner() == ship.getOwner() || !other.isAlive()) continue;
            if (nearest == null || Misc.getDistance(ship.getLocation(), other.getLocation())
                    < Misc.getDistance(ship.getLocation(), nearest.getLocation())) nearest = other;
        }
        return nearest;
    }

    /** The combat plugins of settings.json, as run. */
    public List<BaseEveryFrameCombatPlugin> getPlugins() {
        return plugins;
    }

    @Override
    public List<ShipAPI> getShips() {
        return ships;
    }

    /** The player fleet's flagship. */
    @Override
    public ShipAPI getPlayerShip() {
        FleetMemberAPI flagship = Global.getSector().getPlayerFleet().getFlagship();
        return ships.stream().filter(ship -> ship.getFleetMember() == flagship && flagship != null).findFirst()
                .orElse(null);
    }

    @Override
    public boolean isPaused() {
        return false;
    }

    @Override
    public boolean isEntityInPlay(CombatEntityAPI entity) {
        return ships.contains(entity);
    }

    /** What one side sees: its own ships, and others within sight of one of them. */
    @Override
    public FogOfWarAPI getFogOfWar(int owner) {
        return entity -> entity.getOwner() == owner || ships.stream().anyMatch(ship -> ship.getOwner() == owner
                && ship.isAlive() && Misc.getDistance(ship.getLocation(), entity.getLocation()) <= SIGHT);
    }

    @Override
    public void addLayeredRenderingPlugin(CombatLayeredRenderingPlugin plugin) {
        layered.add(plugin);
    }

    @Override
    public Map<String, Object> getCustomData() {
        return customData;
    }

    @Override
    public float getTotalElapsedTime(boolean includePaused) {
        return elapsed;
    }

    @Override
    public void addHitParticle(Vector2f loc, Vector2f vel, float size, float brightness, float duration, Color color) {
        particles++;
    }

    @Override
    public void addSmoothParticle(Vector2f loc, Vector2f vel, float size, float brightness, float duration,
                                  Color color) {
        particles++;
    }

    @Override
    public void addNebulaParticle(Vector2f loc, Vector2f vel, float size, float endSizeMult, float rampUpFraction,
                                  float fullBrightnessFraction, float totalDuration, Color color) {
        particles++;
    }

    /**
     * The target's damage-taken listeners first, then the shield or hull; the target counts what it took by
     * type, and the EMP. What a shot did counts for its ship's weapons, anything else for the source's effects.
     */
    @Override
    public void applyDamage(Object param, CombatEntityAPI target, Vector2f point, float damageAmount,
                            DamageType damageType, float empAmount, boolean bypassShields, boolean dealsSoftFlux,
                            Object source, boolean playSound) {
        if (!(target instanceof CombatShip ship) || !ship.isAlive()) return;
        float dealt = ship.takeDamage(param, point, damageAmount, damageType, empAmount, bypassShields);
        if (!(source instanceof CombatShip from)) return;
        if (param instanceof DamagingProjectileAPI) from.dealtByWeapons += dealt;
        else from.dealtByEffects += dealt;
    }

    /** Counted; the mod's arcs deal no damage of their own. */
    @Override
    public void spawnEmpArc(ShipAPI damageSource, Vector2f point, CombatEntityAPI pointAnchor,
                            CombatEntityAPI empTarget, DamageType damageType, float damageAmount,
                            float empDamageAmount, float maxRange, String impactSoundId, float thickness,
                            Color fringe, Color core) {
        empArcs++;
    }
}
