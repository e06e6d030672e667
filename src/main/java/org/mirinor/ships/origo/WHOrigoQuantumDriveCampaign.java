/*
 * Draws a procedural quantum-drive effect for Origo-hull ships on the campaign map, as one object
 * that is both a per-frame script and a UI rendering listener. advance keeps an identity map from
 * each qualifying ship view to a ViewState holding its flight state and owning fleet, rescanning
 * the current location every 0.2 seconds and pruning stale entries every frame. For each entry it
 * forces the view's facing to the fleet's facing and steps the flight state with unpaused time.
 * renderInUICoordsBelowUI then draws every entry that still passes usable, reading that same map
 * and the shared elapsed clock. Changing location discards all state.
 */
package org.mirinor.ships.origo;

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

public final class WHOrigoQuantumDriveCampaign implements EveryFrameScript, CampaignUIRenderingListener {
    /**
     * Seconds between full rescans; between scans entries are only pruned, so a newly visible
     * Origo ship can wait up to this long before it gains an effect.
     */
    private static final float VIEW_SCAN_INTERVAL = 0.20f;
    private static final class ViewState {
        final WHOrigoQuantumDrive.FlightState flight = new WHOrigoQuantumDrive.FlightState();
        final CampaignFleetAPI fleet;
        long lastScan;
        ViewState(CampaignFleetAPI fleet) { this.fleet = fleet; }
    }
    /**
     * Identity keys make each view object count once, and its flight state lives on across frames
     * until the entry is removed.
     */
    private final Map<CampaignFleetMemberView, ViewState> views = new IdentityHashMap<>();
    private LocationAPI location;
    /**
     * Countdown to the next scan; setting it to zero forces a scan on the next advance.
     */
    private float untilScan;
    /**
     * Unpaused seconds only, used as the animation clock when rendering.
     */
    private double elapsed;
    /**
     * Generation number stamped into each entry found by a scan, so that unstamped entries can be
     * dropped.
     */
    private long scan;
    /**
     * Reuses an instance already among the transient scripts, so repeated calls keep one script,
     * and adds it as a listener only if it is not one yet.
     */
    public static void registerIfNeeded() {
        SectorAPI sector = Global.getSector();
        if(sector==null) return;
        WHOrigoQuantumDriveCampaign renderer = null;
        for(EveryFrameScript script : sector.getTransientScripts()) if(script instanceof WHOrigoQuantumDriveCampaign found){renderer=found;break;}
        if(renderer==null){renderer=new WHOrigoQuantumDriveCampaign();sector.addTransientScript(renderer);}
        if(!sector.getListenerManager().hasListener(renderer)) sector.getListenerManager().addListener(renderer,true);
    }
    @Override public boolean isDone(){return false;}
    @Override public boolean runWhilePaused(){return true;}
    @Override public void advance(float amount){
        SectorAPI sector=Global.getSector(); if(sector==null) return;
        // A new location resets untilScan to zero, so the map is refilled on this same call.
        LocationAPI loc=sector.getCurrentLocation(); if(loc!=location){views.clear();location=loc;untilScan=0f;}
        if(location==null||sector.isInNewGameAdvance()) return;
        // Zero while paused, which freezes the flight state and clock even though advance keeps
        // running.
        float delta=sector.isPaused()?0f:Math.max(0f,amount); elapsed+=delta;
        // The countdown also runs on zero or negative frame times by charging 1/60 s, so with
        // amount 0 a scan still fires after 12 calls (0.2 / (1/60)).
        untilScan-=amount>0f?amount:(1f/60f); CampaignFleetAPI player=sector.getPlayerFleet();
        if(untilScan<=0f){scanViews(player);untilScan=VIEW_SCAN_INTERVAL;}
        views.entrySet().removeIf(e->!usable(e.getKey(),e.getValue().fleet,player));
        for(Map.Entry<CampaignFleetMemberView,ViewState> entry:views.entrySet()){
            CampaignFleetMemberView view=entry.getKey(); ViewState state=entry.getValue(); CampaignFleetAPI fleet=state.fleet;
            float scale=view.getScaleMult(); if(scale<=0f||!Float.isFinite(scale)) continue;
            // Facing is pinned even while paused; only the flight step needs time.
            view.setFacing(fleet.getFacing()); if(delta<=0f) continue;
            Vector2f velocity=view.getAbsoluteVelocity(); float max=Misc.getSpeedForBurnLevel(fleet.getFleetData().getBurnLevel());
            // Actual speed is compared against the fleet's top speed for its burn level.
            float motion=WHOrigoQuantumDrive.motionLevel(velocity.length(),max);
            state.flight.advance(delta,motion,view.getAbsoluteLocation(),velocity,fleet.getFacing(),scale,scale);
        }
    }
    /**
     * Stamps every live, visible, unmothballed Origo view with the new scan number, creating state
     * for new views.
     */
    private void scanViews(CampaignFleetAPI player){
        scan++; for(CampaignFleetAPI fleet:location.getFleets()){
            if(!fleet.isAlive()||(fleet!=player&&!fleet.isVisibleToPlayerFleet())) continue;
            for(FleetMemberViewAPI candidate:fleet.getViews()) if(candidate instanceof CampaignFleetMemberView view){
                FleetMemberAPI m=candidate.getMember();
                if(m==null||m.isMothballed()||!WHOrigoQuantumDrive.isOrigo(m.getHullSpec())) continue;
                ViewState state=views.get(view);
                // A view now in a different fleet gets fresh flight state.
                if(state==null||state.fleet!=fleet){state=new ViewState(fleet);views.put(view,state);}
                state.lastScan=scan;
            }
        }
        // With scan at 5, an entry last stamped 4 was not seen and is removed.
        views.values().removeIf(state->state.lastScan!=scan);
    }
    /**
     * Repeats the scan filter and also requires the fleet to be in the tracked location and still
     * hold this view.
     */
    private boolean usable(CampaignFleetMemberView view,CampaignFleetAPI fleet,CampaignFleetAPI player){
        if(!(fleet.isAlive()&&fleet.getContainingLocation()==location&&(fleet==player||fleet.isVisibleToPlayerFleet())&&fleet.getViews().contains(view))) return false;
        FleetMemberAPI m=((FleetMemberViewAPI)view).getMember();
        return m!=null&&!m.isMothballed()&&WHOrigoQuantumDrive.isOrigo(m.getHullSpec());
    }
    @Override public void renderInUICoordsBelowUI(ViewportAPI vp){
        SectorAPI sector=Global.getSector();
        if(sector==null||sector.isInNewGameAdvance()||vp==null||views.isEmpty()||sector.getCurrentLocation()!=location) return;
        CampaignUIAPI ui=sector.getCampaignUI(); if(ui==null||ui.isShowingDialog()||ui.isShowingMenu()) return;
        CampaignFleetAPI player=sector.getPlayerFleet(); int old=GL11.glGetInteger(GL11.GL_MATRIX_MODE);
        // An orthographic projection spanning the viewport's visible world rectangle lets the
        // effect draw in world coordinates.
        GL11.glMatrixMode(GL11.GL_PROJECTION);GL11.glPushMatrix();GL11.glLoadIdentity();GL11.glOrtho(vp.getLLX(),vp.getLLX()+vp.getVisibleWidth(),vp.getLLY(),vp.getLLY()+vp.getVisibleHeight(),-1f,1f);
        GL11.glMatrixMode(GL11.GL_MODELVIEW);GL11.glPushMatrix();GL11.glLoadIdentity();
        try{
            for(Map.Entry<CampaignFleetMemberView,ViewState> entry:views.entrySet()){
                CampaignFleetMemberView view=entry.getKey(); ViewState state=entry.getValue(); CampaignFleetAPI fleet=state.fleet;
                if(!usable(view,fleet,player)) continue;
                float scale=view.getScaleMult(); if(scale<=0f||!Float.isFinite(scale)) continue;
                // At scale 1 the radius is 915 × 0.65 = 594.75.
                Vector2f loc=view.getAbsoluteLocation(); float radius=WHOrigoQuantumDrive.HEIGHT*scale*0.65f;
                // The culling margin grows with speed: 100 units/s adds 120 to the radius.
                if(!vp.isNearViewport(loc,radius+view.getAbsoluteVelocity().length()*1.20f)) continue;
                // The player fleet is always fully bright; other fleets use the dimmer of their
                // two sensor faders.
                float seen=fleet==player?1f:Math.min(fleet.getSensorFaderBrightness(),fleet.getSensorContactFaderBrightness());
                float alpha=seen*vp.getAlphaMult()*view.getExtraAlphaMult();
                WHOrigoQuantumDrive.renderCampaign(state.flight,loc,fleet.getFacing(),scale,alpha,elapsed);
            }
        }finally{GL11.glPopMatrix();GL11.glMatrixMode(GL11.GL_PROJECTION);GL11.glPopMatrix();GL11.glMatrixMode(old);}
    }
    /**
     * Nothing is drawn above the UI.
     */
    @Override public void renderInUICoordsAboveUIBelowTooltips(ViewportAPI vp){}
    @Override public void renderInUICoordsAboveUIAndTooltips(ViewportAPI vp){}
}
