// Stand-in engine: the campaign screen: messages are printed; one dialog at a time is open.
package standin;

import com.fs.starfarer.api.campaign.CampaignUIAPI;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.InteractionDialogPlugin;
import com.fs.starfarer.api.campaign.SectorEntityToken;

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
