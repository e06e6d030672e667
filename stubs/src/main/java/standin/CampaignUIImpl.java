// Stand-in engine: the campaign screen: messages are printed; one dialog at a time is open.
package standin;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.PluginPick;
import com.fs.starfarer.api.campaign.CampaignPlugin;
import com.fs.starfarer.api.campaign.CampaignUIAPI;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.InteractionDialogPlugin;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.characters.PersonAPI;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

public class CampaignUIImpl implements CampaignUIAPI {
    private final List<String> messages = new ArrayList<>();
    private Dialog dialog;

    @Override
    public void addMessage(String text, Color color) {
        addMessage(text);
    }

    @Override
    public void addMessage(String text) {
        messages.add(text);
        Out.print("[message] " + text);
    }

    /** The messages shown since the last call. */
    public List<String> takeMessages() {
        List<String> taken = new ArrayList<>(messages);
        messages.clear();
        return taken;
    }

    /** Opens the dialog unless one is open already. */
    @Override
    public boolean showInteractionDialog(InteractionDialogPlugin plugin, SectorEntityToken interactionTarget) {
        if (isShowingDialog()) return false;
        dialog = new Dialog(plugin, interactionTarget);
        Out.print("[dialog" + (interactionTarget == null ? "" : ": " + interactionTarget.getName()) + "]");
        plugin.init(dialog);
        dialog.printOptions();
        return true;
    }

    /** The dialog of the entity: the registered campaign plugins' pick of highest priority, else the rules'. */
    public void interact(SectorEntityToken target) {
        PluginPick<InteractionDialogPlugin> best = null;
        for (CampaignPlugin plugin : ((SectorImpl) Global.getSector()).getPlugins()) {
            PluginPick<InteractionDialogPlugin> pick = plugin.pickInteractionDialogPlugin(target);
            if (pick != null && (best == null || pick.priority.ordinal() > best.priority.ordinal())) best = pick;
        }
        open(best != null ? best.plugin : new RuleDialog(null), target);
    }

    /** A comm link with the person, from their market, else from the player's fleet. */
    public void talk(PersonAPI person) {
        MarketAPI market = person.getMarket();
        open(new RuleDialog(person), market != null && market.getPrimaryEntity() != null ? market.getPrimaryEntity()
                : Global.getSector().getPlayerFleet());
    }

    private void open(InteractionDialogPlugin plugin, SectorEntityToken target) {
        if (!showInteractionDialog(plugin, target)) throw new IllegalStateException("A dialog is open already");
    }

    /** Picks option n (from 1) of the open dialog, then shows what it offers next. */
    public void pick(int n) {
        if (!isShowingDialog()) throw new IllegalStateException("No dialog is open");
        dialog.pick(n);
        dialog.printOptions();
    }

    @Override
    public boolean isShowingDialog() {
        return dialog != null && !dialog.isDismissed();
    }

    @Override
    public boolean isShowingMenu() {
        return false;
    }

    @Override
    public Object getCurrentCoreTab() {
        return null;
    }

    @Override
    public InteractionDialogAPI getCurrentInteractionDialog() {
        return isShowingDialog() ? dialog : null;
    }
}
