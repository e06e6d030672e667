// Stand-in engine: the host's part. Loads the mod folders, calls the mod plugins and runs the
// player's commands, one a line from standard input (see README).
package standin;

import com.fs.starfarer.api.BaseModPlugin;
import com.fs.starfarer.api.GameState;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.Script;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.CargoStackAPI;
import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.SectorProcGenPlugin;
import com.fs.starfarer.api.campaign.SpecialItemData;
import com.fs.starfarer.api.campaign.SpecialItemPlugin;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.comm.IntelInfoPlugin;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.AbilityPlugin;
import com.fs.starfarer.api.characters.CharacterCreationData;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;
import com.fs.starfarer.api.impl.campaign.ids.MemKeys;
import com.fs.starfarer.api.impl.campaign.procgen.StarSystemGenerator;
import com.fs.starfarer.api.util.DynamicStatsAPI;
import com.fs.starfarer.api.util.Misc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import exerelin.campaign.ExerelinSetupData;
import exerelin.campaign.PlayerFactionStore;
import exerelin.campaign.customstart.CustomStart;
import exerelin.campaign.customstart.CustomStartDefs;

import lunalib.backend.ui.settings.LunaSettingsData;
import lunalib.backend.ui.settings.LunaSettingsLoader;
import lunalib.lunaSettings.LunaSettings;

import org.json.JSONObject;
import org.lazywizard.lazylib.JSONUtils;
import org.lwjgl.util.vector.Vector2f;

import particleengine.ParticleEngineModPlugin;

public class Launcher {
    /** Seconds of play per frame: 40 frames a day. */
    public static final float FRAME = Clock.SECONDS_PER_DAY / 40f;

    private final List<BaseModPlugin> plugins = new ArrayList<>();
    private final long seed;

    /**
     * Options: --mods id,id (other mods to enable), --dev, --seed N, --common folder (where
     * LunaLib and other common data are saved; default saves/common).
     */
    public Launcher(Path root, String... args) throws Exception {
        List<String> mods = new ArrayList<>();
        boolean dev = false;
        long seedArg = 1L;
        Path common = root.resolve("saves/common");
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--mods" -> mods.addAll(Arrays.asList(args[++i].split(",")));
                case "--dev" -> dev = true;
                case "--seed" -> seedArg = Long.parseLong(args[++i]);
                case "--common" -> common = Path.of(args[++i]);
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        seed = seedArg;
        mods.replaceAll(String::strip);
        Global.setSettings(new SettingsImpl(root, mods, dev));
        Global.setFactory(new FactoryImpl());
        Global.setSoundPlayer(new Ui.Sound());
        Global.setSector(null);
        Global.setCurrentState(GameState.TITLE);
        JSONUtils.setCommonFolder(common);
        Content.loadMusic(new Random(seed));
        ParticleEngineModPlugin.enabled = SettingsImpl.get().getModManager().isModEnabled("particleengine");
        LunaSettingsLoader.INSTANCE.load();
        for (SettingsImpl.Mod mod : SettingsImpl.get().getEnabledMods()) {
            if (mod.folder() == null) continue;
            JSONObject info = new JSONObject(Files.readString(mod.folder().resolve("mod_info.json")));
            if (info.has("modPlugin")) plugins.add((BaseModPlugin) SettingsImpl.newInstance(info.getString("modPlugin")));
        }
        for (BaseModPlugin plugin : plugins) plugin.onApplicationLoad();
        Out.print("Application loaded: " + SettingsImpl.get().getEnabledMods().stream().map(SettingsImpl.Mod::id).toList());
    }

    public static void main(String[] args) throws Exception {
        Launcher launcher;
        try {
            launcher = new Launcher(Path.of("."), args);
        } catch (Exception e) {
            Out.print("The game could not start: " + e.getMessage());
            System.exit(1);
            return;
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.isBlank()) continue;
            if (line.strip().equals("quit")) break;
            try {
                launcher.run(line.strip());
            } catch (IllegalArgumentException | IllegalStateException e) {
                // A refusal: what the host would tell the player.
                Out.print(e.getMessage());
            } catch (RuntimeException e) {
                Out.print("Error: " + e);
            }
        }
    }

    /** Runs one command. */
    public void run(String command) throws IOException {
        String[] parts = command.split("\\s+", 2);
        String arg = parts.length > 1 ? parts[1] : "";
        if (Global.getSector() == null && !parts[0].equals("newgame") && !parts[0].equals("setting")) {
            throw new IllegalStateException("No game is running: start one with newgame");
        }
        switch (parts[0]) {
            case "newgame" -> newGame(arg);
            case "advance" -> advance((float) number(arg));
            case "goto" -> goTo(arg);
            case "move" -> move(arg);
            case "status" -> status();
            case "save" -> save();
            case "load" -> load();
            case "addship" -> addShip(arg);
            case "addsystems" -> addSystems(wholeNumber(arg));
            case "spawn" -> Combat.spawn(arg);
            case "combat" -> Combat.fight((float) number(arg));
            case "setting" -> setting(arg);
            case "ability" -> useAbility(arg);
            case "interact" -> interact(arg);
            case "talk" -> talk(arg);
            case "option" -> ((CampaignUIImpl) sector().getCampaignUI()).pick(wholeNumber(arg));
            case "colonize" -> MarketScreens.colonize(arg);
            case "build" -> MarketScreens.build(arg);
            case "install" -> MarketScreens.install(arg);
            case "condition" -> MarketScreens.condition(arg);
            case "buy" -> MarketScreens.buy(arg);
            case "sell" -> MarketScreens.sell(arg);
            case "additem" -> addItem(arg);
            case "use" -> use(arg);
            default -> {
                if (!ConsoleCommands.run(command)) Out.print("Unknown command: " + command);
            }
        }
    }

    public SectorImpl sector() {
        return (SectorImpl) Global.getSector();
    }

    /** A number the player typed. */
    static double number(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a number: " + text);
        }
    }

    static int wholeNumber(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a whole number: " + text);
        }
    }

    /** newgame [start-id] [--random-sector] */
    private void newGame(String arg) throws IOException {
        List<String> words = new ArrayList<>(Arrays.asList(arg.split("\\s+")));
        boolean randomSector = words.remove("--random-sector");
        if (randomSector && !Global.getSettings().getModManager().isModEnabled("nexerelin")) {
            throw new IllegalArgumentException("A random sector is Nexerelin's: enable it with --mods nexerelin");
        }
        String startId = String.join(" ", words);
        CharacterCreationData data = new CharacterCreationData();
        data.setSeed(seed);
        if (!startId.isEmpty()) customStart(startId, data);
        StarSystemGenerator.random = new Random(seed);
        Misc.random = new Random(seed);
        SectorImpl sector = new SectorImpl(seed);
        Global.setSector(sector);
        Global.setCurrentState(GameState.CAMPAIGN);
        // Nexerelin's new-game screen leaves its sector mode in the sector's memory.
        if (randomSector) sector.getMemoryWithoutUpdate().set("$nex_randomSector", true);
        Content.buildBase(sector);
        Content.playerFleet(sector, 0f, 0f, data.getStartingVariants());
        sector.getHyperspace().addTerrain("hyperspace", Content.hyperspaceTiles(seed));
        for (BaseModPlugin plugin : plugins) plugin.onNewGame();
        generateSector(data);
        for (BaseModPlugin plugin : plugins) plugin.onNewGameAfterProcGen();
        for (BaseModPlugin plugin : plugins) plugin.onNewGameAfterEconomyLoad();
        // What the chosen start left to do once the sector exists.
        for (Script script : data.getScripts()) script.run();
        for (BaseModPlugin plugin : plugins) plugin.onGameLoad(true);
        Out.print("New game: " + sector.getStarSystems().size() + " star systems, " + sector.getClock().getDateString());
    }

    /**
     * As Nexerelin's new-game screen: the chosen custom start runs with the character-creation data
     * in local memory; the ships it picks make the starting fleet.
     */
    private static void customStart(String id, CharacterCreationData data) {
        if (!Global.getSettings().getModManager().isModEnabled("nexerelin")) {
            throw new IllegalArgumentException("Custom starts need Nexerelin");
        }
        CustomStartDefs.CustomStartDef def = CustomStartDefs.getStartDefs().stream().filter(d -> d.id.equals(id))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("No custom start " + id));
        MemoryAPI local = new MemoryImpl();
        local.set("$characterData", data);
        Map<String, MemoryAPI> memoryMap = new HashMap<>(Map.of(MemKeys.LOCAL, local));
        ((CustomStart) SettingsImpl.newInstance(def.className)).execute(new Dialog(null, null), memoryMap);
        Out.print("Custom start: " + def.name + ", faction " + PlayerFactionStore.getPlayerFactionIdNGC()
                + (ExerelinSetupData.getInstance().freeStart ? ", free start" : ""));
    }

    /** Runs the sector generator a mod names in settings.json; the loading screen's texts are printed. */
    private void generateSector(CharacterCreationData data) throws IOException {
        String className = SettingsImpl.get().getMergedJSON("data/config/settings.json")
                .optJSONObject("plugins", new JSONObject()).optString("newGameSectorProcGen", null);
        if (className == null) return;
        SectorProcGenPlugin procGen = (SectorProcGenPlugin) SettingsImpl.newInstance(className);
        procGen.prepare(data);
        String[] shown = {null};
        procGen.generate(data, (text, progress) -> {
            if (!text.equals(shown[0])) Out.print("Loading: " + text);
            shown[0] = text;
        });
    }

    private void advance(float days) {
        SectorImpl sector = sector();
        int frames = Math.round(days * Clock.SECONDS_PER_DAY / FRAME);
        for (int i = 0; i < frames && !sector.getCampaignUI().isShowingDialog(); i++) sector.advance(FRAME);
        Out.print("Date: " + sector.getClock().getDateString()
                + (sector.getCampaignUI().isShowingDialog() ? " (paused: a dialog is open)" : ""));
    }

    /** Into a star system (near its centre), to an entity, to hyperspace where the fleet is or to a point of it. */
    private void goTo(String target) {
        SectorImpl sector = sector();
        CampaignFleetAPI player = sector.getPlayerFleet();
        StarSystemAPI system = sector.getStarSystem(target);
        String[] point = target.split("\\s+");
        if (point.length == 3 && point[0].equals("hyperspace")) {
            sector.moveFleet(player, sector.getHyperspace(), (float) number(point[1]), (float) number(point[2]));
        } else if (system != null) {
            SectorEntityToken center = system.getCenter();
            sector.moveFleet(player, system, center.getLocation().x + 2000f, center.getLocation().y);
        } else if (target.equals("hyperspace")) {
            sector.moveFleet(player, sector.getHyperspace(), player.getLocationInHyperspace().x,
                    player.getLocationInHyperspace().y);
        } else {
            SectorEntityToken entity = sector.getEntityById(target);
            if (entity == null) throw new IllegalArgumentException("No system or entity " + target);
            sector.moveFleet(player, entity.getContainingLocation(), entity.getLocation().x, entity.getLocation().y);
        }
        Out.print("Fleet in " + player.getContainingLocation().getName() + " at " + point(player));
    }

    /** As a click on the map: the fleet sets course to the point of its location; advance takes it there. */
    private void move(String arg) {
        String[] xy = arg.split("\\s+");
        if (xy.length != 2) throw new IllegalArgumentException("A course needs a point: move <x> <y>");
        FleetImpl player = (FleetImpl) sector().getPlayerFleet();
        Vector2f to = new Vector2f((float) number(xy[0]), (float) number(xy[1]));
        player.setCourse(to);
        float burn = player.getFleetData().getBurnLevel();
        float distance = Misc.getDistance(player.getLocation(), to);
        Out.print(String.format(Locale.ROOT, "Course set to (%.0f, %.0f) in %s: %.0f units, %.1f days at burn %.1f",
                to.x, to.y, player.getContainingLocation().getName(), distance,
                distance / Misc.getSpeedForBurnLevel(burn) / Clock.SECONDS_PER_DAY, burn));
    }

    private void status() {
        SectorImpl sector = sector();
        CampaignFleetAPI player = sector.getPlayerFleet();
        LocationAPI where = player.getContainingLocation();
        Out.print("Date: " + sector.getClock().getDateString());
        Out.print("Location: " + where.getName() + " at " + point(player));
        for (FleetMemberAPI member : player.getFleetData().getMembersListCopy()) Out.print("Ship: " + member);
        float range = player.getStats().getSensorRangeMod().computeEffective(FleetStats.BASE_SENSOR_RANGE);
        Out.print(String.format(Locale.ROOT, "Sensors: range %.0f, detected at %.0f; max burn %.1f", range,
                player.getStats().getDetectedRangeMod().computeEffective(FleetStats.BASE_DETECTED_RANGE),
                player.getFleetData().getBurnLevel()));
        Out.print("Cargo: " + player.getCargo());
        DynamicStatsAPI salvage = player.getStats().getDynamic();
        Out.print(String.format(Locale.ROOT, "Logistics: fuel use x%.2f in hyperspace, x%.2f in normal space; "
                        + "%.1f supplies a month; salvage: rare x%.2f, not rare x%.2f, fuel x%.2f",
                player.getStats().getFuelUseHyperMult().getModifiedValue(),
                player.getStats().getFuelUseNormalMult().getModifiedValue(),
                player.getFleetData().getMembersListCopy().stream()
                        .mapToDouble(m -> m.getStats().getSuppliesPerMonth().getModifiedValue()).sum(),
                salvage.getValue("salvage_value_bonus_fleet"), salvage.getValue("salvage_value_bonus_fleet_not_rare"),
                salvage.getValue("fuel_salvage_value_mult_fleet")));
        for (CampaignFleetAPI fleet : where.getFleets()) {
            if (fleet != player && fleet.isVisibleToPlayerFleet()) {
                Out.print("Fleet: " + fleet.getName() + " at " + point(fleet) + ", " + fleet.getViews());
            }
        }
        // Those with a dialog, and every custom entity within sensor range.
        for (SectorEntityToken entity : where.getAllEntities()) {
            String type = entity.getCustomEntityType();
            if (entity.hasTag("has_interaction_dialog")
                    || type != null && Misc.getDistance(entity.getLocation(), player.getLocation()) <= range) {
                Out.print("Entity: " + entity + (type == null ? "" : " [" + type + "]") + " at " + point(entity));
            }
        }
        for (String message : ((CampaignUIImpl) sector.getCampaignUI()).takeMessages()) {
            Out.print("Message: " + message);
        }
        for (IntelInfoPlugin intel : sector.getIntelManager().getIntel()) {
            Ui.Tooltip info = new Ui.Tooltip();
            intel.createIntelInfo(info, IntelInfoPlugin.ListInfoMode.INTEL);
            Out.print("Intel: " + String.join(" / ", info.getParagraphs()));
            SectorEntityToken onMap = intel.getMapLocation(null);
            if (onMap != null) Out.print("  on the map: " + onMap.getId());
        }
    }

    /** The fleet flies to the entity, then its dialog opens. */
    private void interact(String id) {
        SectorImpl sector = sector();
        SectorEntityToken entity = sector.getEntityById(id);
        if (entity == null) throw new IllegalArgumentException("No entity " + id);
        sector.moveFleet(sector.getPlayerFleet(), entity.getContainingLocation(), entity.getLocation().x,
                entity.getLocation().y);
        ((CampaignUIImpl) sector.getCampaignUI()).interact(entity);
    }

    /** A comm link with a person known to the sector or held by a market. */
    private void talk(String id) {
        SectorImpl sector = sector();
        PersonAPI person = sector.getImportantPeople().getPerson(id);
        for (MarketAPI market : sector.getEconomy().getMarketsCopy()) {
            List<PersonAPI> people = new ArrayList<>(market.getPeopleCopy());
            if (market.getAdmin() != null) people.add(market.getAdmin());
            for (PersonAPI held : people) {
                if (person == null && held.getId().equals(id)) person = held;
            }
        }
        if (person == null) throw new IllegalArgumentException("No person " + id);
        ((CampaignUIImpl) sector.getCampaignUI()).talk(person);
    }

    private void save() {
        // No file is written here: saving only runs each plugin's before-save and after-save hooks
        // around the message, whereas the game writes the sector to a save file between them.
        for (BaseModPlugin plugin : plugins) plugin.beforeGameSave();
        Out.print("Game saved.");
        for (BaseModPlugin plugin : plugins) plugin.afterGameSave();
    }

    /** Loads the saved sector again: what is transient is gone, then the plugins are told. */
    private void load() {
        // Nothing is read back from disk: the running sector is kept and only its transient data
        // is dropped before the plugins hear onGameLoad(false), unlike the game, which rebuilds
        // the sector from the save file.
        sector().dropTransient();
        for (BaseModPlugin plugin : plugins) plugin.onGameLoad(false);
        Out.print("Game loaded.");
    }

    /** A ship of the variant joins the player's fleet. */
    private void addShip(String variantId) {
        Ships.requireVariant(variantId);
        FleetMemberAPI member = Global.getFactory().createFleetMember(FleetMemberType.SHIP, variantId);
        sector().getPlayerFleet().getFleetData().addFleetMember(member);
        Out.print("Ship: " + member);
    }

    /** Adds star systems, each a star with its anchor in hyperspace, as other mods' content would. */
    private void addSystems(int count) {
        SectorImpl sector = sector();
        Random random = new Random(seed);
        for (int i = 0; i < count; i++) {
            StarSystemAPI system = sector.createStarSystem("Added " + sector.getStarSystems().size());
            system.getLocation().set(random.nextFloat() * 80000f - 40000f, random.nextFloat() * 80000f - 40000f);
            system.initStar(system.getId() + "_star", "star_yellow", 500f, 300f);
            system.generateAnchorIfNeeded();
        }
        Out.print("Sector: " + sector.getStarSystems().size() + " star systems");
    }

    /** Uses an ability of the player's fleet, as its button does: one that is on goes off. */
    private void useAbility(String id) {
        AbilityPlugin ability = sector().getPlayerFleet().getAbility(id);
        if (ability == null) throw new IllegalArgumentException("No ability " + id);
        boolean wasOn = ability.isActive();
        if (wasOn) ability.deactivate();
        else ability.activate();
        Out.print("Ability " + id + (wasOn ? " off" : ability.isActive() ? " on" : " used"));
    }

    /** As LunaLib's settings screen does: saves the value, typed as its field, then tells the listeners. */
    private void setting(String arg) throws IOException {
        String[] idAndValue = arg.split("\\s+", 2);
        LunaSettingsData field = LunaSettingsLoader.getSettingsData().stream()
                .filter(data -> data.getFieldID().equals(idAndValue[0])).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No setting " + idAndValue[0]));
        String text = idAndValue.length > 1 ? idAndValue[1] : "";
        Object value = switch (field.getFieldType()) {
            case "Boolean" -> {
                if (!text.equalsIgnoreCase("true") && !text.equalsIgnoreCase("false")) {
                    throw new IllegalArgumentException(field.getFieldID() + " is true or false");
                }
                yield Boolean.valueOf(text);
            }
            case "Double" -> within(field, number(text));
            case "Int" -> (int) within(field, wholeNumber(text));
            case "Radio" -> {
                List<String> choices = Arrays.stream(String.valueOf(field.getSecondaryValue()).split(","))
                        .map(String::strip).toList();
                if (!choices.contains(text)) {
                    throw new IllegalArgumentException(field.getFieldID() + " is one of: " + String.join(", ", choices));
                }
                yield text;
            }
            case "Header" -> throw new IllegalArgumentException(field.getFieldID() + " is a header, not a setting");
            default -> text;
        };
        JSONUtils.CommonDataJSONObject saved = LunaSettingsLoader.getSettings().get(field.getModID());
        saved.put(field.getFieldID(), value);
        saved.save();
        Out.print("Setting " + field.getFieldID() + " of " + field.getModID() + " saved: " + value);
        LunaSettings.reportSettingsChanged(field.getModID());
    }

    /** The value, if the settings screen's slider reaches it. */
    private static double within(LunaSettingsData field, double value) {
        if (value < field.getMinValue() || value > field.getMaxValue()) {
            throw new IllegalArgumentException(String.format(Locale.ROOT, "%s is from %s to %s", field.getFieldID(),
                    field.getMinValue(), field.getMaxValue()));
        }
        return value;
    }

    /**
     * As the console mod's add-item command: a special item of special_items.csv (its row's params are
     * its data), or a commodity, into the cargo.
     */
    private void addItem(String arg) {
        String[] parts = arg.split("\\s+");
        int count = parts.length > 1 ? wholeNumber(parts[1]) : 1;
        if (count < 1) throw new IllegalArgumentException("Not a count: " + count);
        CargoAPI cargo = sector().getPlayerFleet().getCargo();
        JSONObject special = SettingsImpl.get().specRow("data/campaign/special_items.csv", parts[0]);
        if (special != null) {
            String data = special.optString("params");
            cargo.addSpecial(new SpecialItemData(parts[0], data.isEmpty() ? null : data), count);
        } else if (SettingsImpl.get().specRow("data/campaign/commodities.csv", parts[0]) != null) {
            cargo.addCommodity(parts[0], count);
        } else {
            throw new IllegalArgumentException("No special item or commodity " + parts[0]);
        }
        Out.print("Cargo: " + cargo);
    }

    /** As the cargo screen's right click on a special item of the cargo: its action, if it has one. */
    private void use(String itemId) {
        CargoAPI cargo = sector().getPlayerFleet().getCargo();
        CargoStackAPI stack = cargo.getStacksCopy().stream()
                .filter(each -> each.isSpecialStack() && each.getSpecialDataIfSpecial().getId().equals(itemId))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("No special item " + itemId + " in the cargo"));
        SpecialItemPlugin plugin = stack.getPlugin();
        if (!plugin.hasRightClickAction()) {
            throw new IllegalArgumentException(stack.getSpecialItemSpecIfSpecial().getName() + " can not be used now");
        }
        plugin.performRightClickAction();
        if (plugin.shouldRemoveOnRightClickAction()) cargo.removeItems(stack.getType(), stack.getData(), 1f);
        Out.print("Cargo: " + cargo);
    }

    private static String point(SectorEntityToken entity) {
        return "(" + Math.round(entity.getLocation().x) + ", " + Math.round(entity.getLocation().y) + ")";
    }
}
