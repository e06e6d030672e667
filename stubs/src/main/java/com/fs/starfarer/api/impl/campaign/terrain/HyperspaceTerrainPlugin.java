// Stand-in for the engine API: hyperspace clouds, their storm cells (driven by an automaton) and the abyss.
package com.fs.starfarer.api.impl.campaign.terrain;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.TerrainAIFlags;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.util.Misc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.lwjgl.util.vector.Vector2f;

public class HyperspaceTerrainPlugin extends BaseTiledTerrain {
    public static final float TILE_SIZE = 200f;
    public static final float ABYSS_SENSOR_RANGE_MULT = 0.25f;
    /** Hit strength a storm deals to each ship per day, before corona resistance. */
    public static final float STORM_HIT_PER_DAY = 50f;

    /** A storm cell: it waits, then storms for a while, then is done. */
    public static class CellStateTracker {
        public final int i;
        public final int j;
        public final float wait;
        public final float signal;
        private float elapsed;

        public CellStateTracker(int i, int j, float wait, float signal) {
            this.i = i;
            this.j = j;
            this.wait = wait;
            this.signal = signal;
        }

        public void advance(float days) {
            elapsed += days;
        }

        public boolean isStorming() {
            return elapsed >= wait && !isDone();
        }

        public boolean isDone() {
            return elapsed >= wait + signal;
        }
    }

    protected transient CellStateTracker[][] activeCells;
    protected HyperspaceAutomaton auto;
    /** The storm cells that advance each frame. */
    private transient List<CellStateTracker> live;
    protected HyperspaceAbyssPlugin abyssPlugin = new HyperspaceAbyssPluginImpl();

    @Override
    public void init(String terrainId, SectorEntityToken entity, Object param) {
        super.init(terrainId, entity, param);
    }

    @Override
    protected Object readResolve() {
        super.readResolve();
        activeCells = new CellStateTracker[tiles.length][tiles[0].length];
        if (auto == null) auto = new HyperspaceAutomaton(tiles.length, tiles[0].length, 0.5f, 1.5f);
        return this;
    }

    @Override
    public float getTileSize() {
        return TILE_SIZE;
    }

    /**
     * Starts a storm on cloud tiles whose automaton cell turns on; drops storms that are over. The whole
     * grid is scanned only when the automaton steps; in between, only the cells that storm advance.
     */
    @Override
    public void advance(float amount) {
        float days = Global.getSector().getClock().convertToDays(amount);
        boolean stepped = auto.advance(days);
        if (stepped || live == null) {
            live = new ArrayList<>();
            float interval = auto.getInterval().getIntervalDuration();
            int[][] cells = auto.getCells();
            for (int x = 0; x < tiles.length; x++) {
                for (int y = 0; y < tiles[0].length; y++) {
                    if (stepped && activeCells[x][y] == null && tiles[x][y] >= 0 && cells[x][y] == 1) {
                        activeCells[x][y] = new CellStateTracker(x, y, interval * Misc.random.nextFloat(),
                                interval * (0.5f + 0.5f * Misc.random.nextFloat()));
                    }
                    if (activeCells[x][y] != null) live.add(activeCells[x][y]);
                }
            }
        }
        for (Iterator<CellStateTracker> it = live.iterator(); it.hasNext(); ) {
            CellStateTracker cell = it.next();
            cell.advance(days);
            if (!cell.isDone()) continue;
            if (activeCells[cell.i][cell.j] == cell) activeCells[cell.i][cell.j] = null;
            it.remove();
        }
        super.advance(amount);
    }

    /** Storms damage the ships of fleets that move through them, less by their corona resistance. */
    @Override
    public void applyEffect(SectorEntityToken entity, float days) {
        if (!(entity instanceof CampaignFleetAPI fleet) || abyssPlugin.getAbyssalDepth(entity) > 0f) return;
        int[] tile = getTilePreferStorm(fleet.getLocation(), fleet.getRadius());
        CellStateTracker cell = tile == null ? null : activeCells[tile[0]][tile[1]];
        if (cell == null || !cell.isStorming() || Misc.isSlowMoving(fleet) || fleet.getBattle() != null) return;
        for (FleetMemberAPI member : fleet.getFleetData().getMembersListCopy()) {
            float resistance = member.getStats().getDynamic().getValue("corona_resistance");
            member.getStatus().applyDamage(STORM_HIT_PER_DAY * days * resistance);
        }
    }

    @Override
    public boolean hasAIFlag(Object flag, CampaignFleetAPI fleet) {
        return flag == TerrainAIFlags.TILE_BASED || flag == TerrainAIFlags.DANGEROUS_UNLESS_GO_SLOWLY;
    }

    /** The cloud tile at the point, or a storming cloud tile within the radius if there is one. */
    public int[] getTilePreferStorm(Vector2f loc, float radius) {
        int[] center = getTile(loc);
        if (center == null) return null;
        int reach = (int) Math.ceil(radius / getTileSize());
        for (int x = Math.max(0, center[0] - reach); x <= Math.min(tiles.length - 1, center[0] + reach); x++) {
            for (int y = Math.max(0, center[1] - reach); y <= Math.min(tiles[0].length - 1, center[1] + reach); y++) {
                if (tiles[x][y] >= 0 && activeCells[x][y] != null && activeCells[x][y].isStorming()) {
                    return new int[]{x, y};
                }
            }
        }
        return center;
    }

    public boolean isInClouds(SectorEntityToken entity) {
        int[] tile = getTile(entity.getLocation());
        return tile != null && tiles[tile[0]][tile[1]] >= 0;
    }

    public float getAdjustedSpeedMult(CampaignFleetAPI fleet, float mult) {
        return mult;
    }

    public CellStateTracker[][] getActiveCells() {
        return activeCells;
    }

    /** The star systems whose place in hyperspace lies in the abyss. */
    public List<StarSystemAPI> getAbyssalSystems() {
        List<StarSystemAPI> result = new ArrayList<>();
        for (StarSystemAPI system : Global.getSector().getStarSystems()) {
            if (abyssPlugin.getAbyssalDepth(system.getLocation(), false) > 0f) result.add(system);
        }
        return result;
    }

    public HyperspaceAbyssPlugin getAbyssPlugin() {
        return abyssPlugin;
    }

    public void setAbyssPlugin(HyperspaceAbyssPlugin abyssPlugin) {
        this.abyssPlugin = abyssPlugin;
    }
}
