// Stand-in engine: an open interaction dialog; its text and options are printed, and the launcher's
// "option" command picks one.
package standin;

import com.fs.starfarer.api.InteractionDialogImageVisual;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.InteractionDialogPlugin;
import com.fs.starfarer.api.campaign.OptionPanelAPI;
import com.fs.starfarer.api.campaign.ResourceCostPanelAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.TextPanelAPI;
import com.fs.starfarer.api.campaign.VisualPanelAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.LabelAPI;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

public class Dialog implements InteractionDialogAPI {
    private final SectorEntityToken target;
    private InteractionDialogPlugin plugin;
    private final Text text = new Text();
    private final Options options = new Options();
    private final Visual visual = new Visual();
    private String promptText = "";
    private Object escapeOption;
    private boolean dismissed;

    public Dialog(InteractionDialogPlugin plugin, SectorEntityToken target) {
        this.plugin = plugin;
        this.target = target;
    }

    public boolean isDismissed() {
        return dismissed;
    }

    /** Picks the n-th option (from 1), as the player would. */
    public void pick(int n) {
        if (n < 1 || n > options.options.size()) {
            throw new IllegalArgumentException("No option " + n + ": the dialog offers " + options.options.size());
        }
        Options.Option option = options.options.get(n - 1);
        if (!option.enabled) throw new IllegalArgumentException("Option " + n + " is disabled");
        Out.print("> " + option.text);
        plugin.optionSelected(option.text, option.data);
    }

    public void printOptions() {
        if (dismissed) return;
        for (int i = 0; i < options.options.size(); i++) {
            Options.Option option = options.options.get(i);
            Out.print("  " + (i + 1) + ". " + option.text + (option.enabled ? "" : " (disabled)"));
        }
    }

    @Override
    public SectorEntityToken getInteractionTarget() {
        return target;
    }

    @Override
    public InteractionDialogPlugin getPlugin() {
        return plugin;
    }

    @Override
    public void setPlugin(InteractionDialogPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public TextPanelAPI getTextPanel() {
        return text;
    }

    @Override
    public OptionPanelAPI getOptionPanel() {
        return options;
    }

    @Override
    public VisualPanelAPI getVisualPanel() {
        return visual;
    }

    @Override
    public String getPromptText() {
        return promptText;
    }

    @Override
    public void setPromptText(String text) {
        promptText = text;
    }

    /**
     * Only the option's data is kept, and no escape key exists here to pick it, whereas the game's
     * dialog selects that option when the player presses Escape.
     */
    @Override
    public void setOptionOnEscape(String text, Object optionData) {
        escapeOption = optionData;
    }

    @Override
    public void dismiss() {
        dismissed = true;
        Out.print("[dialog closed]");
    }

    /** Paragraphs are printed as they are added; a format's highlights fill its %s. */
    private static final class Text implements TextPanelAPI {
        @Override
        public LabelAPI addPara(String text) {
            Out.print(text);
            return new Ui.Label(text);
        }

        @Override
        public LabelAPI addPara(String text, Color color) {
            return addPara(text);
        }

        /**
         * The colours are dropped and only the filled text is printed, while the game's panel
         * draws each highlight in the highlight colour.
         */
        @Override
        public LabelAPI addPara(String format, Color highlightColor, String... highlights) {
            return addPara(Ui.fill(format, highlights));
        }

        @Override
        public LabelAPI addPara(String format, Color color, Color highlightColor, String... highlights) {
            return addPara(Ui.fill(format, highlights));
        }

        /**
         * Does nothing here; the game's panel colours the given strings within the last paragraph.
         */
        @Override
        public void highlightInLastPara(Color color, String... highlights) {
        }

        @Override
        public ResourceCostPanelAPI addCostPanel(String title, float height, Color color, Color bgColor) {
            return new CostPanel(title);
        }

        @Override
        public void clear() {
            Out.print("[text cleared]");
        }

        /**
         * Font changes are ignored, since the text is only printed.
         */
        @Override
        public void setFontInsignia() {
        }

        @Override
        public void setFontSmallInsignia() {
        }
    }

    private static final class Options implements OptionPanelAPI {
        private static final class Option {
            final String text;
            final Object data;
            String tooltip;
            boolean enabled = true;

            Option(String text, Object data, String tooltip) {
                this.text = text;
                this.data = data;
                this.tooltip = tooltip;
            }
        }

        private final List<Option> options = new ArrayList<>();

        private Option find(Object data) {
            for (Option option : options) {
                if (option.data.equals(data)) return option;
            }
            return null;
        }

        @Override
        public void addOption(String text, Object data) {
            addOption(text, data, null);
        }

        @Override
        public void addOption(String text, Object data, String tooltip) {
            options.add(new Option(text, data, tooltip));
        }

        @Override
        public void addOption(String text, Object data, Color color, String tooltip) {
            addOption(text, data, tooltip);
        }

        @Override
        public void clearOptions() {
            options.clear();
        }

        @Override
        public void setEnabled(Object data, boolean enabled) {
            Option option = find(data);
            if (option != null) option.enabled = enabled;
        }

        /**
         * The tooltip is stored but never printed, unlike the game, which shows it when the option
         * is hovered.
         */
        @Override
        public void setTooltip(Object data, String tooltip) {
            Option option = find(data);
            if (option != null) option.tooltip = tooltip;
        }

        /**
         * Shortcuts are ignored and options are picked only by number through pick, while the game
         * binds the key to the option.
         */
        @Override
        public void setShortcut(Object data, int code, boolean ctrl, boolean alt, boolean shift, boolean putLast) {
        }
    }

    /** Prints who is shown. */
    private static final class Visual implements VisualPanelAPI {
        @Override
        public void showPersonInfo(PersonAPI person, boolean minimalMode) {
            Out.print("[person] " + person);
        }

        @Override
        public void hideFirstPerson() {
        }

        @Override
        public void showImageVisual(InteractionDialogImageVisual visual) {
        }

        @Override
        public void setVisualFade(float in, float out) {
        }

        @Override
        public void showImagePortion(String category, String id, float x, float y, float w, float h, float xOffset,
                                     float yOffset) {
            SettingsImpl.get().getSpriteName(category, id);
            Out.print("[image] " + category + "/" + id);
        }
    }

    /** Keeps its costs; update prints them in one line. */
    private static final class CostPanel implements ResourceCostPanelAPI {
        private final List<String> costs = new ArrayList<>();
        private final String title;

        CostPanel(String title) {
            this.title = title;
        }

        @Override
        public void addCost(String commodityId, String text, Color color) {
            costs.add(commodityId + " " + text);
        }

        @Override
        public void setNumberOnlyMode(boolean numberOnly) {
        }

        @Override
        public void setWithBorder(boolean withBorder) {
        }

        @Override
        public void setAlignment(Alignment alignment) {
        }

        @Override
        public void update() {
            Out.print("[costs" + (title.isEmpty() ? "" : ": " + title) + "] " + String.join(", ", costs));
        }
    }
}
