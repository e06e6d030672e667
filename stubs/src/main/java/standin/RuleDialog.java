// Stand-in engine: the dialog that rules.csv drives. Opening it fires OpenInteractionDialog, or
// OpenCommLink when it talks to a person; each choice sets $option in local memory and fires
// DialogOptionSelected. A choice that no rule takes up closes the dialog.
package standin;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.InteractionDialogPlugin;
import com.fs.starfarer.api.campaign.RuleBasedDialog;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.EngagementResultAPI;

import java.util.HashMap;
import java.util.Map;

public class RuleDialog implements InteractionDialogPlugin, RuleBasedDialog {
    private final PersonAPI person;
    private InteractionDialogAPI dialog;
    private final Map<String, MemoryAPI> memoryMap = new HashMap<>();

    /** With a person, a comm link to them; else the dialog of the target itself. */
    public RuleDialog(PersonAPI person) {
        this.person = person;
    }

    /** Memories: global, player, entity and local (the target's), market, faction, person. */
    @Override
    public void init(InteractionDialogAPI dialog) {
        this.dialog = dialog;
        SectorEntityToken target = dialog.getInteractionTarget();
        target.setActivePerson(person);
        memoryMap.put("global", Global.getSector().getMemoryWithoutUpdate());
        memoryMap.put("player", Global.getSector().getPlayerFleet().getMemoryWithoutUpdate());
        memoryMap.put("entity", target.getMemoryWithoutUpdate());
        memoryMap.put("local", target.getMemoryWithoutUpdate());
        if (target.getMarket() != null) memoryMap.put("market", target.getMarket().getMemoryWithoutUpdate());
        if (target.getFaction() != null) memoryMap.put("faction", target.getFaction().getMemoryWithoutUpdate());
        notifyActivePersonChanged();
        if (person != null) {
            dialog.getVisualPanel().showPersonInfo(person, false);
        } else if (target.getMarket() != null && !target.getMarket().getPeopleCopy().isEmpty()) {
            Out.print("[people] " + String.join(", ", target.getMarket().getPeopleCopy().stream()
                    .map(p -> p.getId() + " (" + p.getNameString() + ", " + p.getPostId() + ")").toList()));
        }
        if (person == null && target.getMarket() != null && !target.getMarket().getSubmarketsCopy().isEmpty()) {
            Out.print("[submarkets] " + String.join(", ", target.getMarket().getSubmarketsCopy().stream()
                    .map(s -> s.getSpecId() + " (" + s.getPlugin().getName() + ")").toList()));
        }
        if (!Rules.fire(dialog, memoryMap, person != null ? Rules.COMM_LINK : Rules.OPEN, true)) dialog.dismiss();
    }

    @Override
    public void optionSelected(String optionText, Object optionData) {
        memoryMap.get("local").set("$option", optionData);
        dialog.getOptionPanel().clearOptions();
        if (!Rules.fire(dialog, memoryMap, Rules.OPTION, false)) dialog.dismiss();
    }

    @Override
    public void notifyActivePersonChanged() {
        PersonAPI active = dialog.getInteractionTarget().getActivePerson();
        if (active != null) memoryMap.put("person", active.getMemoryWithoutUpdate());
        else memoryMap.remove("person");
    }

    @Override
    public Map<String, MemoryAPI> getMemoryMap() {
        return memoryMap;
    }

    @Override
    public void optionMousedOver(String optionText, Object optionData) {
    }

    @Override
    public void advance(float amount) {
    }

    @Override
    public void backFromEngagement(EngagementResultAPI battleResult) {
    }

    @Override
    public Object getContext() {
        return null;
    }
}
