/*
 * Draws an animated procedural field around campaign ships whose hull passes
 * WHRenovatioQuantumDrive.isRenovatio. The class is a transient per-frame script that also listens
 * for campaign UI rendering. On each unpaused frame, advance walks the visible fleets of the
 * current location, advances one field state per qualifying member view, and drops views not seen
 * that frame. The render callback then draws those stored fields below the UI in world
 * coordinates, rechecking each fleet and view first. registerIfNeeded attaches one instance to
 * both the script list and the listener manager.
 */
package org.mirinor.ships.renovatio;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CampaignUIAPI;
import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.listeners.CampaignUIRenderingListener;
import com.fs.starfarer.api.combat.ViewportAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberViewAPI;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.campaign.fleet.CampaignFleetMemberView;

import java.util.IdentityHashMap;
import java.util.Map;

import org.lwjgl.opengl.GL11;
import org.lwjgl.util.vector.Vector2f;

/**
 * Renders Renovatio quantum-drive fields onto live campaign ship views without using saved Starsector
 * scripts. The field itself is procedural; this listener only draws it during campaign rendering.
 */
public class WHRenovatioQuantumDriveCampaign
        implements EveryFrameScript, CampaignUIRenderingListener {

    /**
     * Per-view state: the field animation, the fleet that owned the view on its last refresh, and
     * the frame number of that refresh. Render uses the fleet to recheck liveness, location and
     * visibility, and advance uses the frame number to prune.
     */
    private static final class ViewState {
        final WHRenovatioQuantumDrive.FieldState field = new WHRenovatioQuantumDrive.FieldState();
        CampaignFleetAPI fleet;
        long lastUpdate;
    }

    /**
     * Keyed by object identity rather than equals, so each live view object has its own state; the
     * map is emptied whenever the current location changes.
     */
    private final Map<CampaignFleetMemberView, ViewState> views = new IdentityHashMap<>();
    private LocationAPI currentLocation;
    /**
     * Incremented once per advancing frame; after the loop, any entry whose lastUpdate differs
     * from it was not seen this frame and is removed.
     */
    private long update;
    private double elapsed;
    /**
     * One-shot flags, so the unsupported-view warning and the first-draw message are each logged
     * at most once per instance.
     */
    private boolean unsupportedReported;
    private boolean renderReported;

    /**
     * Reuses an existing instance among the sector's transient scripts, so repeated calls never
     * add a second script. The instance is added as a listener only if it is not already one, and
     * the true argument registers it as transient, matching the transient script.
     */
    public static void registerIfNeeded() {
        SectorAPI sector = Global.getSector();
        if (sector == null) return;
        WHRenovatioQuantumDriveCampaign effect = null;
        for (EveryFrameScript script : sector.getTransientScripts()) {
            if (script instanceof WHRenovatioQuantumDriveCampaign renderer) {
                effect = renderer;
                break;
            }
        }
        if (effect == null) {
            effect = new WHRenovatioQuantumDriveCampaign();
            sector.addTransientScript(effect);
        }
        if (!sector.getListenerManager().hasListener(effect)) {
            sector.getListenerManager().addListener(effect, true);
            Global.getLogger(WHRenovatioQuantumDriveCampaign.class)
                    .info("Renovatio procedural quantum-drive campaign renderer registered.");
        }
    }

    @Override
    public boolean isDone() { return false; }

    @Override
    public boolean runWhilePaused() { return false; }

    @Override
    public void advance(float amount) {
        SectorAPI sector = Global.getSector();
        if (sector == null) return;
        LocationAPI location = sector.getCurrentLocation();
        // This check runs before the null and pause return, so a location change always empties
        // the map and no state from another location is kept or drawn.
        if (location != currentLocation) {
            views.clear();
            currentLocation = location;
        }
        if (location == null || sector.isPaused() || amount <= 0f) return;

        elapsed += amount;
        update++;
        CampaignFleetAPI player = sector.getPlayerFleet();
        for (CampaignFleetAPI fleet : location.getFleets()) {
            // && binds tighter than ||, so a fleet is skipped when it is dead, or when it is
            // neither the player's fleet nor visible to it.
            if (!fleet.isAlive() || fleet != player && !fleet.isVisibleToPlayerFleet()) continue;
            // Speed for the fleet's current burn level; motionLevel compares the view's own speed
            // against it to get the level the field moves toward.
            float referenceSpeed = Misc.getSpeedForBurnLevel(fleet.getFleetData().getBurnLevel());
            for (FleetMemberViewAPI candidate : fleet.getViews()) {
                if (candidate == null) continue;
                FleetMemberAPI member = candidate.getMember();
                if (member == null || member.isMothballed()
                        || !WHRenovatioQuantumDrive.isRenovatio(member.getHullSpec())) continue;
                // Only CampaignFleetMemberView supplies the scale, absolute location and velocity
                // used below; other view types are skipped with a single warning.
                if (!(candidate instanceof CampaignFleetMemberView view)) {
                    if (!unsupportedReported) {
                        unsupportedReported = true;
                        Global.getLogger(WHRenovatioQuantumDriveCampaign.class)
                                .warn("Renovatio quantum drive: unsupported campaign ship view skipped.");
                    }
                    continue;
                }
                float scale = view.getScaleMult();
                // Rejects zero, negative, NaN and infinite scales before they reach the field
                // state.
                if (scale <= 0f || !Float.isFinite(scale)) continue;

                Vector2f position = view.getAbsoluteLocation();
                Vector2f velocity = view.getAbsoluteVelocity();
                float target = WHRenovatioQuantumDrive.motionLevel(velocity.length(), referenceSpeed);
                // A state is created the first time a view qualifies; its fleet and lastUpdate are
                // refreshed on every frame it qualifies.
                ViewState state = views.computeIfAbsent(view, key -> new ViewState());
                state.fleet = fleet;
                state.lastUpdate = update;
                state.field.advance(amount, target, position.x, position.y,
                        fleet.getFacing(), scale, scale, velocity.x, velocity.y, true);
            }
        }
        // Drop views that were not refreshed this frame
        views.values().removeIf(state -> state.lastUpdate != update);
    }

    /**
     * Draws only when the stored views belong to the location now shown; after a location change
     * the map is stale until advance runs again.
     */
    @Override
    public void renderInUICoordsBelowUI(ViewportAPI viewport) {
        SectorAPI sector = Global.getSector();
        if (sector == null || viewport == null || views.isEmpty() || currentLocation != sector.getCurrentLocation()) {
            return;
        }
        CampaignUIAPI ui = sector.getCampaignUI();
        if (ui == null || ui.isShowingDialog() || ui.isShowingMenu()) return;

        CampaignFleetAPI player = sector.getPlayerFleet();
        // Saves the matrix mode, then sets an orthographic projection over the viewport's visible
        // world rectangle and resets modelview, so world positions map straight to the screen.
        int oldMatrixMode = GL11.glGetInteger(GL11.GL_MATRIX_MODE);
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glPushMatrix();
        GL11.glLoadIdentity();
        GL11.glOrtho(viewport.getLLX(), viewport.getLLX() + viewport.getVisibleWidth(),
                viewport.getLLY(), viewport.getLLY() + viewport.getVisibleHeight(), -1, 1);
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glPushMatrix();
        GL11.glLoadIdentity();
        // The finally block pops modelview and then projection, reversing the pushes, and restores
        // the saved mode even if a render throws.
        try {
            for (Map.Entry<CampaignFleetMemberView, ViewState> entry : views.entrySet()) {
                CampaignFleetMemberView view = entry.getKey();
                ViewState state = entry.getValue();
                CampaignFleetAPI fleet = state.fleet;
                // Between advance and render the fleet can die, leave the location or lose this
                // view, so each condition is rechecked.
                if (!fleet.isAlive() || fleet.getContainingLocation() != currentLocation
                        || !fleet.getViews().contains(view)) continue;
                FleetMemberAPI member = ((FleetMemberViewAPI) view).getMember();
                if (member == null || member.isMothballed()) continue;
                if (fleet != player && !fleet.isVisibleToPlayerFleet()) continue;

                Vector2f position = view.getAbsoluteLocation();
                Vector2f velocity = view.getAbsoluteVelocity();
                float scale = view.getScaleMult();
                if (scale <= 0f || !Float.isFinite(scale)) continue;
                // Cull radius is 65% of the design height times scale, widened by 1.5 times the
                // speed; for example, height 200, scale 1 and speed 100 give 130 + 150 = 280.
                float radius = WHRenovatioQuantumDrive.getDesignHeight() * scale * 0.65f;
                if (!viewport.isNearViewport(position, radius + velocity.length() * 1.5f)) continue;

                // Non-player fleets use the dimmer of the two sensor faders, and the product is
                // clamped to 0..1. For example, faders 0.8 and 0.5 with multipliers 1 and 0.6 give
                // 0.3.
                float visibility = fleet == player ? 1f
                        : Math.min(fleet.getSensorFaderBrightness(), fleet.getSensorContactFaderBrightness());
                float alpha = Math.max(0f, Math.min(1f,
                        visibility * viewport.getAlphaMult() * view.getExtraAlphaMult()));
                if (alpha <= 0f) continue;

                state.field.render(position.x, position.y, fleet.getFacing(), scale, scale,
                        alpha, elapsed, velocity.x, velocity.y, true);
                // Logs once, on the first draw whose field level is above zero.
                if (!renderReported && state.field.getLevel() > 0f) {
                    renderReported = true;
                    Global.getLogger(WHRenovatioQuantumDriveCampaign.class)
                            .info("Renovatio procedural quantum-drive campaign field drawn.");
                }
            }
        } finally {
            GL11.glMatrixMode(GL11.GL_MODELVIEW);
            GL11.glPopMatrix();
            GL11.glMatrixMode(GL11.GL_PROJECTION);
            GL11.glPopMatrix();
            GL11.glMatrixMode(oldMatrixMode);
        }
    }

    @Override
    public void renderInUICoordsAboveUIBelowTooltips(ViewportAPI viewport) {}

    @Override
    public void renderInUICoordsAboveUIAndTooltips(ViewportAPI viewport) {}
}
