/*
 * Implements the console command wh: it splits the argument string on whitespace, lowercases the
 * first token and dispatches it to one handler per subcommand. Handlers work on campaign state
 * through Global.getSector() and report with Console.showMessage. That state covers sector memory
 * keys for the M2/M2E/M3 mission controllers, terrain entities in star systems, salvage stat mods
 * on the player fleet and character, the player fleet's position and hyperspace pings. Several
 * subcommands are refused while WHSectorHelper.isContentEnabled() is false, and m2/m3 also need
 * WHMissionRegistry.isStrangeChainEnabled(). The only state kept between calls is the static list
 * of fleet ids filled by fleetfind, so fleetdump #n relies on an earlier fleetfind.
 */
package org.mirinor.dev;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CampaignTerrainAPI;
import com.fs.starfarer.api.campaign.CampaignTerrainPlugin;
import com.fs.starfarer.api.campaign.CampaignUIAPI;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.ai.CampaignFleetAIAPI;
import com.fs.starfarer.api.campaign.ai.FleetAssignmentDataAPI;
import com.fs.starfarer.api.campaign.ai.ModularFleetAIAPI;
import com.fs.starfarer.api.campaign.comm.IntelInfoPlugin;
import com.fs.starfarer.api.campaign.econ.EconomyAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.listeners.FleetEventListener;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.AbilityPlugin;
import com.fs.starfarer.api.characters.MutableCharacterStatsAPI;
import com.fs.starfarer.api.combat.MutableStat;
import com.fs.starfarer.api.combat.StatBonus;
import com.fs.starfarer.api.impl.campaign.procgen.Constellation;
import com.fs.starfarer.api.impl.campaign.procgen.StarAge;
import com.fs.starfarer.api.impl.campaign.procgen.themes.BaseThemeGenerator;
import com.fs.starfarer.api.impl.campaign.terrain.BaseTiledTerrain;
import com.fs.starfarer.api.util.DynamicStatsAPI;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import org.lazywizard.console.BaseCommand;
import org.lazywizard.console.Console;
import org.lwjgl.util.vector.Vector2f;
import org.mirinor.campaign.WHMissionRegistry;
import org.mirinor.campaign.WHQuantumEntityCampaign;
import org.mirinor.campaign.missions.strange.WHStrangeCharactersStore;
import org.mirinor.campaign.missions.strange.WHStrangeM2Controller;
import org.mirinor.campaign.missions.strange.WHStrangeM2Flow;
import org.mirinor.campaign.missions.strange.WHStrangeM3Controller;
import org.mirinor.campaign.terrain.WHHyperspaceTerrainPlugin;
import org.mirinor.campaign.terrain.WHStrangeHyperspace;
import org.mirinor.campaign.tuning.WHSalvageTuning;
import org.mirinor.intel.WHStrangeM3Intel;
import org.mirinor.intel.WHStrangeM3ObjectiveIntel;
import org.mirinor.util.WHSectorHelper;

/**
 * Console command handler for Wide Horizons debug/test tooling.
 *
 * <p>This command centralizes development and QA helpers for:
 * <ul>
 *   <li><b>Strange Hyperspace</b> (inspect/spread/rebuild)</li>
 *   <li><b>Teleport tests</b> (void/pulse systems)</li>
 *   <li><b>M2 / M2E flow</b> (force-start/complete/reset stages)</li>
 *   <li><b>M3 flow</b> (force bootstrap/done, resets)</li>
 *   <li><b>Station power</b> (toggle on/off)</li>
 *   <li><b>Diagnostics</b> (tags, hyperspace repair, console output)</li>
 * </ul>
 *
 * <p>Notes:
 * <ul>
 *   <li>Uses {@code org.lazywizard.console} for the in-game debug console.</li>
 *   <li>Most mutators operate on {@link SectorAPI#getMemoryWithoutUpdate()} using
 *       {@code $wh_*} keys that match the Strange M2 / M2E / M3 controllers.</li>
 *   <li>Some sub-commands are placeholders and print a TODO message.</li>
 * </ul>
 */
public class WHCommand implements BaseCommand {

    // ======================================================================
    // Constants (side effects)
    // ======================================================================

    /**
     * Vanilla faction ids that should never be treated as mod-owned systems.
     * Used by {@code wh tags} category classification.
     * Side effects: none (immutable set).
     */
    private static final Set<String> VANILLA_FACTIONS = new HashSet<>(Arrays.asList(
            "hegemony", "tritachyon", "pirates", "independent", "neutral",
            "persean", "luddic_church", "luddic_path", "remnant",
            "derelict", "player", "domain", "scavengers",
            "sindrian_diktat"
    ));

    /**
     * Marker tag added to systems whose hyperspace clouds were rebuilt by {@code wh repairclouds}.
     * Side effects: none (constant).
     */
    private static final String WH_FIXED_TAG = "wh_fixed";

    /**
     * Custom entity type id for the Strange dark station (used by station power toggle).
     * Side effects: none (constant).
     */
    private static final String DARK_STATION_TYPE = "wh_dark_station";

    // ======================================================================
    // Debug helpers / session cache (side effects)
    // ======================================================================

    /**
     * Cache of last {@code wh fleetfind} match ids (used for static indexing).
     * Side effects: mutated by {@code whHandleFleetFind} and read by {@code whHandleFleetDump}.
     */
    private static final java.util.List<String> WH_LAST_FLEET_IDS = new java.util.ArrayList<>();

    // ======================================================================
    // M1/M2 memory keys (mostly side-effect state machine contract)
    // ======================================================================

    // M1 completion gate
    private static final String K_M1_DONE      = "$wh_strangeEncounter_completed";
    /**
     * Set to true together with the M1 completion flag by wh m2 start, bar and m2e, and only read
     * back by wh m2 status; wh m2 reset leaves both M1 keys in place.
     */
    private static final String K_M1_CUBE_GRANTED = "$wh_m1_cubeGranted";

    // M2 core state
    private static final String K_M2_STARTED   = "$wh_m2_started";
    /**
     * Holds a sector clock timestamp; start and bar overwrite it with the current time, m2e writes
     * it only when absent, and status turns it into elapsed days.
     */
    private static final String K_M2_START_TS  = "$wh_m2_startTimestamp";
    /**
     * Stage name string. This command writes only WAIT120 (start, bar) and FAILED (fail); status
     * derives its failed flag purely from equality with FAILED.
     */
    private static final String K_M2_STAGE     = "$wh_m2_stage";
    /**
     * Bar-ready flag: start clears it, bar sets it only after a target market was prepared, and
     * fail clears it again.
     */
    private static final String K_READY_BAR    = "$wh_m2_ready_barAgent";
    /**
     * Target market id; bar stores a user-given id here before asking the flow helper to prepare
     * the market, and status prints it as a fallback label when the market object cannot be
     * resolved.
     */
    private static final String K_TARGET_MARKET_ID = "$wh_m2_targetTtMarketId";
    /**
     * Fleet id of the research flotilla; reset and fail pass it to despawnById, so it must still
     * be set when those run.
     */
    private static final String K_SCI_FLEET_ID = "$wh_m2_scienceFleetId";
    /**
     * Deadline timestamp; this command never writes it, status shows the days remaining via
     * formatDaysUntil, and reset unsets it.
     */
    private static final String K_DEADLINE_TS  = "$wh_m2_deadlineTimestamp";
    private static final String K_M2_COMPLETED = "$wh_m2_completed";

    // M2E core state
    private static final String K_M2E_STARTED  = "$wh_m2e_started";
    /**
     * Read by status and cleared by reset; no subcommand here sets it.
     */
    private static final String K_DECODER_GIVEN= "$wh_m2_decoderGiven";
    private static final String K_SCI_INTEL_ADDED = "$wh_m2e_scienceIntelAdded";

    // M3 core state
    private static final String K_M3_STARTED = "$wh_m3_started";
    /**
     * M3 stage string. Values written here: RECONTACT_READY (start), CONTACT_READY (bar),
     * BOOTSTRAP (bootstrap) and OBJECTIVE_ACTIVE (done, only when no stage exists); status also
     * recognises COMPLETE and FAILED.
     */
    private static final String K_M3_STAGE  = "$wh_m3_stage";
    private static final String K_M3_READY_BAR = "$wh_m3_ready_barAgent";
    /**
     * Contact market id; clearM3State reads it to remove the recontact marker before the key
     * itself is unset.
     */
    private static final String K_M3_CONTACT_MARKET = "$wh_m3_contact_marketId";
    private static final String K_M3_OBJ_MARKET = "$wh_m3_objective_marketId";
    private static final String K_M3_DEBRIEF_MARKET = "$wh_m3_debrief_marketId";
    /**
     * Set by wh m3 done; status prints it and clearM3State unsets it.
     */
    private static final String K_M3_DEBRIEF_DONE = "$wh_m3_debrief_done";
    private static final String K_M3_INTEL_LIVE = "$wh_m3_objectiveIntelLive";
    private static final String K_M3_FINAL_DECODER_DELIVERED = "$wh_m3_finalDecoderDelivered";

    // M3 helpers
    private static final String TAG_M3_RECONTACT = "wh_m3_recontact";     // contact marker tag
    /**
     * Both tags go to Misc.makeImportant or makeUnimportant; the recontact tag is added by
     * primeM3RecontactAtMarket and either tag is removed by clearM3State, so the same string must
     * be used on both sides.
     */
    private static final String TAG_M3_OBJECTIVE = "wh_m3_objective";     // objective marker tag

    // ======================================================================
    // Command entrypoint + dispatcher (side effects)
    // ======================================================================

    @Override
    public CommandResult runCommand(String args, CommandContext context) {
        // A null argument string becomes empty, and stripping first means input made only of
        // spaces also reaches the help branch below instead of producing an empty first token.
        args = (args != null) ? args.strip() : "";
        if (args.isEmpty() == true) {
            printHelp();
            return CommandResult.SUCCESS;
        }

        // Because args were stripped, the split never yields a leading empty token, so parts[0]
        // always exists; runs of spaces collapse, e.g. "m2   bar  x" gives [m2, bar, x].
        String[] parts = args.split("\\s+");
        // Only the subcommand is lowercased with the root locale; later tokens keep their case
        // unless a handler lowercases them, which matters for case-sensitive values such as fleet
        // ids.
        String sub = parts[0].toLowerCase(Locale.ROOT);

        // Gate Wide Horizons - Content behind their respective commands
        if (!WHSectorHelper.isContentEnabled()) {
            // Only these seven subcommands are refused while the content check fails; they print
            // the message and still return SUCCESS. Others such as salvage, tags, repairclouds,
            // showabyss and fleetfind run regardless.
            switch (sub) {
                case "strange":
                case "tpvoid":
                case "tppulse":
                case "m2":
                case "m3":
                case "station":
                case "quantum":
                    Console.showMessage("This command requires Wide Horizons - Content.");
                    return CommandResult.SUCCESS;
            }
        }

        switch (sub) {
            case "help":
                printHelp();
                break;

            // ---------- showabyss ----------
            case "showabyss": {
                // Step defaults to 4 and is clamped to 1..64; a non-numeric value keeps 4. For
                // example 'wh showabyss 100' uses 64 and 'wh showabyss 0' uses 1.
                int step = 4;
                if (parts.length >= 2) {
                    try { step = Math.max(1, Math.min(64, Integer.parseInt(parts[1]))); } catch (Throwable ignored) {}
                }
                int count = showAbyssOverlay(step);
                Console.showMessage("Abyss overlay: created " + count + " pings.");
                return CommandResult.SUCCESS;
            }

            // ---------- repairclouds ----------
            case "repairclouds":
                // wh repairclouds [system|all] [--dry] [--force] [--png=PATH] [--cells=24] [--radius=10] [--density=0.65] [--nebKey=nebula]
                return handleRepairClouds(parts);

            // -----------------------
            // Command: "asscheck" (ASS pre-filter distribution check)
            // -----------------------
            case "asscheck":
                // Handlers that return a CommandResult are returned directly; the cases that only
                // break fall through to the SUCCESS at the end of the method.
                return handleASSCheck(parts);

            // ---------- strange status/spread/clear/rebuild ----------
            case "strange":
                // A bare 'wh strange' prints the same listing as 'wh strange help'; the action
                // token is lowercased, so 'Status' works too.
                if (parts.length == 1 || "help".equalsIgnoreCase(parts[1])) {
                    Console.showMessage("wh strange help        - Show Strange Hyperspace commands");
                    Console.showMessage("wh strange status      - Show current Strange Hyperspace status");
                    Console.showMessage("wh strange spreadnow   - Trigger an immediate growth tick (~30d step)");
                    Console.showMessage("wh strange tick        - Alias for 'spreadnow'");
                    Console.showMessage("wh strange clear       - Remove all Strange tiles");
                    Console.showMessage("wh strange rebuild     - Recreate Strange terrain entity (keeps tiles)");
                } else {
                    String action = parts[1].toLowerCase(Locale.ROOT);
                    if ("spreadnow".equals(action) || "tick".equals(action)) {
                        WHStrangeHyperspace.forceSpreadNow();
                        Console.showMessage("Strange Hyperspace: growth tick requested.");
                    } else if ("status".equals(action)) {
                        printStrangeStatus();
                    } else if ("clear".equals(action)) {
                        WHStrangeHyperspace.clearAll();
                        Console.showMessage("Strange Hyperspace: cleared.");
                    } else if ("rebuild".equals(action)) {
                        WHStrangeHyperspace.rebuildEntity();
                        Console.showMessage("Strange Hyperspace: entity rebuilt.");
                    } else {
                        Console.showMessage("Unknown 'wh strange' subcommand. Try: wh strange help");
                    }
                }
                return CommandResult.SUCCESS;

            case "fleetfind": {
                return whHandleFleetFind(parts);
            }
            case "fleetdump": {
                return whHandleFleetDump(parts);
            }

            case "salvage":
                showSalvageSummary();
                break;

            case "salvagedetail":
                dumpSalvageDetails();
                break;

            case "salvagereapply":
                reapplySalvage();
                break;

            case "salvageclear":
                salvageClear();
                break;

            case "tags": {
                return handleTagsSubcommand(parts);
            }
            case "whfixed": {
                boolean withDetail = true;
                // Detail output is the default; only the word compact (any case) switches to one
                // line per system, and any other second token is ignored.
                if (parts.length >= 2 && "compact".equalsIgnoreCase(parts[1])) withDetail = false;
                listWhFixedSystems(withDetail);
                return CommandResult.SUCCESS;
            }
            // Teleport shortcuts for dev/testing
            case "tpvoid":
                // The target system is searched fresh on every call; see teleportToSpecialSystem
                // for the match order.
                teleportToSpecialSystem("void");
                return CommandResult.SUCCESS;
            case "tppulse":
                teleportToSpecialSystem("pulse");
                return CommandResult.SUCCESS;

            // M2/M2e Debug tools
            case "m2":
            case "m3":
            {
                // Block M2/M3 commands if the Strange mission chain is unavailable
                if (!WHMissionRegistry.isStrangeChainEnabled()) {
                    Console.showMessage("The Strange mission chain is unavailable in this campaign.");
                    return CommandResult.SUCCESS;
                }
                return "m2".equals(sub) ? handleM2(parts) : handleM3(parts);
            }

            // Dark Station on/off
            case "station":
                return handleStationPower(parts);

            // Future hook-ins you can wire later:
            case "gen":
                // These two subcommands only print a message and change nothing.
                Console.showMessage("[TODO] Would call WHSectorProcGen.forceGenerate().");
                break;
            case "test":
                Console.showMessage("[TODO] Would call SomeSystemGenerator.generate().");
                break;

            // Quantum Entity dev spawn (!! campaign context only)
            case "quantum": {
                // Spawning is allowed only from the campaign map context; any other context
                // returns WRONG_CONTEXT before the arguments are checked.
                if (context != CommandContext.CAMPAIGN_MAP) {
                    return CommandResult.WRONG_CONTEXT;
                }
                // Exactly one argument is accepted: 'wh quantum void extra' has three tokens, so
                // the variant becomes empty and the usage message is shown with ERROR.
                String variantArg = (parts.length == 2) ? parts[1].toLowerCase(Locale.ROOT) : "";
                if (!variantArg.equals("pulse") && !variantArg.equals("void")) {
                    Console.showMessage("Usage: wh quantum <pulse|void>");
                    return CommandResult.ERROR;
                }
                // spawnForTest reports failure through its boolean result, which is turned into
                // ERROR here.
                if (!WHQuantumEntityCampaign.spawnForTest(variantArg)) {
                    Console.showMessage("Quantum Entity could not appear. " +
                            "Center the view on the player fleet and check starsector.log if it persists.");
                    return CommandResult.ERROR;
                }
                Console.showMessage("Quantum Entity spawned. Close the console and unpause to see it.");
                return CommandResult.SUCCESS;
            }

            default:
                // Unknown subcommands print the help text and still return SUCCESS.
                printHelp();
                break;
        }

        return CommandResult.SUCCESS;
    }

    // ======================================================================
    // Help / status output (side effects)
    // ======================================================================

    /**
     * Print help text for console usage.
     * Side effects: writes console messages.
     */
    private void printHelp()
    {
        Console.showMessage("Wide Horizons Debug Commands:");
        Console.showMessage("  wh showabyss [step]       - Show abyss tile overlay with pings (optional step: 1..64, default 4)");
        Console.showMessage("  wh repairclouds [system|all] [--dry] [--force] [--png=PATH]  // ohne --png: baut vanilla Nebula neu");
        Console.showMessage("                        [--cells=24] [--radius=10] [--density=0.65] [--nebKey=nebula]");
        Console.showMessage("  wh salvage                - Show salvage multipliers (Luna sliders & applied fleet stats)");
        Console.showMessage("  wh fleetfind [--here] [--namecontains <teil>] [--id <id>] [--faction <id>]");
        Console.showMessage("                 [--mem <key>] [--memstarts <prefix>] [--loc <systemId|hyperspace>] [--limit N]");
        Console.showMessage("  wh fleetdump [#index | --id <id> | --namecontains <teil>]   - Voller Dump der ausgewählten Flotte");
        Console.showMessage("  wh salvagedetail          - List all stat mods for salvage-related stats (flat/percent/mult)");
        Console.showMessage("  wh salvagereapply         - Reapply current salvage multipliers to the player fleet (debug)");
        Console.showMessage("  wh salvageclear           - Clear WH salvage mods from fleet and character until the next update");
        Console.showMessage("  wh tags core|random|mod|all [detail]  - Dump system tags for selected category");
        Console.showMessage("  wh whfixed [compact]      - Show all systems tagged 'wh_fixed' (full tag list; use 'compact' for one-line)");
        Console.showMessage("  wh asscheck [--detail] [--limit N] [--perconst] [--why] [--buckets] - Count tagless + ASS buckets");
        // The quantum, strange, teleport, station and mission lines appear only while the content
        // check passes, matching the gate in runCommand.
        if (WHSectorHelper.isContentEnabled())
        {
            Console.showMessage("  wh quantum <pulse|void>   - Spawn a Quantum Entity near the player fleet");
            Console.showMessage("  wh strange help|status|spreadnow|tick|clear|rebuild");
            Console.showMessage("  wh tpvoid                 - Teleport to the first found Void system");
            Console.showMessage("  wh tppulse                - Teleport to the first found Pulse system");
            Console.showMessage("  wh station on              - Power ON the Dark Station in current location");
            Console.showMessage("  wh station off             - Power OFF the Dark Station in current location");
            Console.showMessage("  wh m2 help                - Show M2/M2E debug commands");
            Console.showMessage("  wh m2 status              - Show current M2/M2E stage and data");
            Console.showMessage("  wh m2 start               - Mark M1 complete and start M2 at WAIT120");
            Console.showMessage("  wh m2 bar [marketId]      - Make the M2 Tri-Tachyon bar scan available now");
            Console.showMessage("  wh m2 m2e                 - Simulate M2 bar completion and start M2E");
            Console.showMessage("  wh m2 finish              - Alias for 'wh m2 m2e'");
            Console.showMessage("  wh m2 fail                - Fail M2/M2E and despawn the research flotilla");
            Console.showMessage("  wh m2 reset               - Clear M2/M2E flags and despawn the research flotilla");
            Console.showMessage("  wh m3 help                - Show M3 debug commands");
            Console.showMessage("  wh m3 status              - Show current M3 stage & data");
            Console.showMessage("  wh m3 start               - Start M3 properly (stage=RECONTACT_READY, controller picks nearest market for bar)");
            Console.showMessage("  wh m3 bar [marketId]      - Force-prime the M3 bar recontact at a specific market (any faction)");
            Console.showMessage("  wh m3 bootstrap           - Debug: simulate 'Proceed' after bar (stage=BOOTSTRAP + started=true)");
            Console.showMessage("  wh m3 done                - Debug: set debrief done (controller completes objective)");
            Console.showMessage("  wh m3 reset               - Clear all M3 flags and remove markers/intels");
        }

        Console.showMessage("  wh help                   - Show this help text");
    }

    /**
     * Print current Strange Hyperspace status (grid size, tile size, active tile count).
     * Side effects: writes console messages.
     */
    private void printStrangeStatus()
    {
        if (Global.getSector() == null)
        {
            Console.showMessage("No sector loaded.");
            return;
        }

        org.mirinor.campaign.terrain.WHStrangeHyperspace inst =
                org.mirinor.campaign.terrain.WHStrangeHyperspace.getInstance();

        // A null instance is reported with a hint to rebuild rather than shown as an empty grid.
        if (inst == null)
        {
            Console.showMessage("Strange Hyperspace status: no instance found.");
            Console.showMessage("Try: 'wh strange rebuild' (and make sure campaign is running).");
            return;
        }

        int tilesX = 0;
        int tilesY = 0;
        float tileSize = 0f;
        // Each getter below has its own try, so one failure leaves only its own default: 0 for
        // grid and tile size, and -1 for active tiles, meaning the tile list could not be read
        // rather than that it is empty.
        int activeTiles = -1;

        // These calls are optional but give a nice status picture if available.
        try { tilesX = inst.getTilesX(); } catch (Throwable ignored) {}
        try { tilesY = inst.getTilesY(); } catch (Throwable ignored) {}
        try { tileSize = inst.getStrangeTileSize(); } catch (Throwable ignored) {}
        try { activeTiles = inst.getStrangeTileLocations().size(); } catch (Throwable ignored) {}

        Console.showMessage("Strange Hyperspace status:");
        Console.showMessage("  grid: " + tilesX + "x" + tilesY + "  tileSize=" + tileSize);
        Console.showMessage("  active tiles: " + activeTiles);
    }

    // ======================================================================
    // System tag tools (read-only unless rebuild is executed)
    // ======================================================================

    /**
     * Implements {@code wh tags core|random|mod|all [detail]}.
     * Side effects: none (read-only dumps).
     */
    private CommandResult handleTagsSubcommand(String[] parts) {
        if (Global.getSector() == null) {
            Console.showMessage("No sector loaded.");
            return CommandResult.SUCCESS;
        }
        if (parts.length < 2) {
            Console.showMessage("Usage: wh tags core|random|mod|all [detail]");
            return CommandResult.SUCCESS;
        }

        // Mode is matched case-insensitively; the optional third token must be the word detail
        // (any case) to switch on the per-tag listing.
        String mode = parts[1].toLowerCase(Locale.ROOT);
        boolean wantDetail = (parts.length >= 3) && "detail".equalsIgnoreCase(parts[2]);

        java.util.List<StarSystemAPI> systems = Global.getSector().getStarSystems();
        java.util.List<StarSystemAPI> out = new java.util.ArrayList<StarSystemAPI>();

        switch (mode) {
            // core and mod are computed independently, so a core-tagged system that also hosts a
            // faction outside VANILLA_FACTIONS appears in both lists.
            case "core":
                for (StarSystemAPI s : systems) {
                    if (isVanillaCoreSystem(s)) out.add(s);
                }
                dumpSystemTags(out, wantDetail, "Vanilla Core Systems");
                break;

            case "mod":
                for (StarSystemAPI s : systems) {
                    if (isLikelyModSystem(s)) out.add(s);
                }
                dumpSystemTags(out, wantDetail, "Likely Mod Systems");
                break;

            case "random":
                // Heuristic: treat anything that is not vanilla core AND not clearly mod as "random/procgen"
                // (e.g., castles, random smalls, caches, etc.)
                for (StarSystemAPI s : systems) {
                    // random is the complement of both tests, so a system is either in random or
                    // in at least one of core and mod, never both.
                    if (!isVanillaCoreSystem(s) && !isLikelyModSystem(s)) {
                        out.add(s);
                    }
                }
                dumpSystemTags(out, wantDetail, "Likely Vanilla Random/Procgen Systems");
                break;

            case "all":
                // all passes the sector list itself; dumpSystemTags copies it before sorting.
                dumpSystemTags(systems, wantDetail, "All Systems");
                break;

            default:
                Console.showMessage("Unknown mode: " + mode + " (use core|random|mod|all)");
                break;
        }

        return CommandResult.SUCCESS;
    }


    // ======================================================================
    // Campaign test helpers (side effects)
    // ======================================================================

    /**
     * Implements {@code wh station on|off}. Sets {@code $wh_darkstation_power_on} on the station.
     * Side effects: mutates station memory and prints status messages.
     */
    private CommandResult handleStationPower(String[] parts) {
        if (Global.getSector() == null) {
            Console.showMessage("No sector loaded.");
            return CommandResult.SUCCESS;
        }
        if (parts.length < 2) {
            Console.showMessage("Usage: wh station on | wh station off");
            return CommandResult.SUCCESS;
        }

        String mode = parts[1].toLowerCase(Locale.ROOT);
        // The choice is boxed so it can be stored as a memory value; any word other than on or off
        // prints usage without touching the station.
        Boolean desired;
        if ("on".equals(mode)) {
            desired = Boolean.TRUE;
        } else if ("off".equals(mode)) {
            desired = Boolean.FALSE;
        } else {
            Console.showMessage("Usage: wh station on | wh station off");
            return CommandResult.SUCCESS;
        }

        // Only the player fleet's current location is searched, so the player must be in the same
        // location as the station.
        CampaignFleetAPI player = Global.getSector().getPlayerFleet();
        if (player == null || player.getContainingLocation() == null) {
            Console.showMessage("Player not in a valid location.");
            return CommandResult.SUCCESS;
        }

        LocationAPI loc = player.getContainingLocation();
        SectorEntityToken station = null;

        // Find the station in the CURRENT location (player is flying here)
        for (SectorEntityToken e : loc.getAllEntities()) {
            // The first entity whose custom entity type matches wins; further matching stations in
            // the same location are left unchanged.
            if (DARK_STATION_TYPE.equals(e.getCustomEntityType())) {
                station = e;
                break;
            }
        }

        if (station == null) {
            Console.showMessage("No '" + DARK_STATION_TYPE + "' found in current location.");
            return CommandResult.SUCCESS;
        }

        // The flag is written to the station's own memory, not the sector memory, so each station
        // keeps its own power state.
        station.getMemoryWithoutUpdate().set("$wh_darkstation_power_on", desired);
        // Falls back to the entity id when the station has no name.
        Console.showMessage("Dark Station " + (station.getName() != null ? station.getName() : station.getId())
                + " -> power " + (desired ? "ON" : "OFF"));
        return CommandResult.SUCCESS;
    }

    // ======================================================================
    // Util helpers (read-only unless they mutate their own targets)
    // ======================================================================

    /**
     * Convenience wrapper for {@code wh tags all detail} filtered by tag {@link #WH_FIXED_TAG}.
     * Side effects: none (read-only dumps).
     */
    private void listWhFixedSystems(boolean wantDetail) {
        if (Global.getSector() == null) {
            Console.showMessage("No sector loaded.");
            return;
        }
        java.util.List<StarSystemAPI> all = Global.getSector().getStarSystems();
        java.util.List<StarSystemAPI> wh = new java.util.ArrayList<StarSystemAPI>();
        // Each system is checked in its own try, so one failing hasTag call does not stop the
        // scan.
        for (StarSystemAPI s : all) {
            try {
                if (s != null && s.hasTag(WH_FIXED_TAG)) wh.add(s);
            } catch (Throwable ignored) {}
        }
        // An empty result prints a dedicated message instead of a header with count=0.
        if (wh.isEmpty()) {
            Console.showMessage("No systems are tagged '" + WH_FIXED_TAG + "'.");
            return;
        }
        dumpSystemTags(wh, wantDetail, "Systems with tag '" + WH_FIXED_TAG + "'");
    }

    /**
     * Heuristic: treat classic vanilla core/theme tags as vanilla-core systems.
     * Side effects: none (pure classification helper).
     */
    private boolean isVanillaCoreSystem(StarSystemAPI sys)
    {
        if (sys == null) return false;
        // Any one of the three core theme tags is enough; a system with none of them, or whose tag
        // lookup throws, is not core.
        try {
            return sys.hasTag("theme_core")
                    || sys.hasTag("theme_core_populated")
                    || sys.hasTag("theme_core_unpopulated");
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Heuristic: detect if the system owns or hosts entities from non-vanilla factions.
     * Checks both market faction and entity faction.
     * Side effects: none (pure classification helper).
     */
    @SuppressWarnings("null")
    private boolean isLikelyModSystem(StarSystemAPI sys)
    {
        if (sys == null) return false;

        // Check markets' factions
        try {
            // First pass looks only at market factions; entities without a market, or with a null
            // faction or faction id, are skipped.
            for (SectorEntityToken e : sys.getAllEntities()) {
                MarketAPI m = e.getMarket();
                if (m == null) continue;
                FactionAPI f = m.getFaction();
                if (f == null) continue;
                String fid = f.getId();
                if (fid == null) continue;
                // A single faction id outside VANILLA_FACTIONS is enough, e.g. one market owned by
                // faction id foo makes the whole system count as a mod system. The comparison is
                // exact and case-sensitive.
                if (!VANILLA_FACTIONS.contains(fid)) return true;
            }
        } catch (Throwable ignored) {}

        // Or entities with factions
        try {
            // Second pass covers entities that carry a faction but no market. It runs even if the
            // first pass threw partway through, because each pass has its own try.
            for (SectorEntityToken e : sys.getAllEntities()) {
                FactionAPI f = e.getFaction();
                if (f == null) continue;
                String fid = f.getId();
                if (fid == null) continue;
                if (!VANILLA_FACTIONS.contains(fid)) return true;
            }
        } catch (Throwable ignored) {}

        // Systems whose faction ids are all listed, or that have no faction-bearing entities, are
        // not mod systems.
        return false;
    }

    /**
     * Print a list of systems plus optional their current tags.
     * Side effects: writes console messages.
     */
    private void dumpSystemTags(java.util.Collection<StarSystemAPI> systems, boolean detail, String header) {
        // Sorting a copy keeps the caller's collection, which may be the sector's own system list,
        // in its original order.
        java.util.List<StarSystemAPI> list = new java.util.ArrayList<StarSystemAPI>(systems);
        // Null systems compare as an empty name, so they sort first and are then skipped when
        // printing; names are compared ignoring case.
        Collections.sort(list, new Comparator<StarSystemAPI>() {
            @Override
            public int compare(StarSystemAPI a, StarSystemAPI b) {
                String an = (a != null) ? a.getBaseName() : "";
                String bn = (b != null) ? b.getBaseName() : "";
                return an.compareToIgnoreCase(bn);
            }
        });

        // The printed count includes null entries that the loop below skips.
        Console.showMessage("=== " + header + " (count=" + list.size() + ") ===");
        for (StarSystemAPI s : list) {
            if (s == null) continue;
            String name = s.getBaseName();
            String id   = s.getId();
            java.util.Collection<String> tags = s.getTags();
            int count = (tags != null) ? tags.size() : 0;

            if (!detail) {
                Console.showMessage(String.format(Locale.US,
                        "- %s  [id=%s]  tags=%d", name != null ? name : "<unnamed>", id != null ? id : "<null>", count));
                continue;
            }

            // Tags are copied and sorted case-insensitively so the detail listing has a stable
            // order between runs.
            java.util.List<String> tl = new java.util.ArrayList<String>();
            if (tags != null) tl.addAll(tags);
            Collections.sort(tl, String.CASE_INSENSITIVE_ORDER);

            Console.showMessage(String.format(Locale.US,
                    "- %s  [id=%s]", name != null ? name : "<unnamed>", id != null ? id : "<null>"));
            if (tl.isEmpty()) {
                Console.showMessage("    (no tags)");
            } else {
                for (String t : tl) Console.showMessage("    - " + t);
            }
        }
    }

    /**
     * Implements {@code wh salvage}: prints configured multipliers and the applied salvage stats.
     */
    private void showSalvageSummary() {
        if (Global.getSector() == null || Global.getSector().getPlayerFleet() == null) {
            Console.showMessage("No sector/player fleet active.");
            return;
        }

        // These are the configured multipliers as read by WHSectorHelper, printed beside the
        // effective stat values so the two can be compared.
        float rareCfg = org.mirinor.util.WHSectorHelper.getRareLootRollsMult();
        float resCfg  = org.mirinor.util.WHSectorHelper.getSuppliesFuelMult();

        Console.showMessage("[WH Salvage] Config (from Luna at load time):");
        Console.showMessage(String.format(Locale.US, "  Rare rolls multiplier     : %.2f", rareCfg));
        Console.showMessage(String.format(Locale.US, "  Supplies & Fuel multiplier: %.2f", resCfg));

        CampaignFleetAPI pf = Global.getSector().getPlayerFleet();

        // read current applied stat mods for sanity
        MutableStat rareF  = pf.getStats().getDynamic().getStat("salvage_value_bonus_fleet");
        // The same three dynamic stat ids are read from the fleet here and from the character
        // stats below; safeValue prints NaN for a stat that cannot be read instead of aborting the
        // summary.
        MutableStat nonRareF = pf.getStats().getDynamic().getStat("salvage_value_bonus_fleet_not_rare");
        MutableStat fuelF  = pf.getStats().getDynamic().getStat("fuel_salvage_value_mult_fleet");

        Console.showMessage("[WH Salvage] Applied on PLAYER FLEET (effective stats):");
        Console.showMessage(String.format(Locale.US, "  RARE   modifiedValue      : %.3f", safeValue(rareF)));
        Console.showMessage(String.format(Locale.US, "  NON-RARE modifiedValue    : %.3f  (flat applied; 1.0 + flat)", safeValue(nonRareF)));
        Console.showMessage(String.format(Locale.US, "  FUEL   modifiedValue      : %.3f", safeValue(fuelF)));

        // Character stats are optional; when absent only the fleet block is printed.
        MutableCharacterStatsAPI cs = Global.getSector().getPlayerStats();
        if (cs != null) {
            MutableStat rareC  = cs.getDynamic().getStat("salvage_value_bonus_fleet");
            MutableStat nonRareC = cs.getDynamic().getStat("salvage_value_bonus_fleet_not_rare");
            MutableStat fuelC  = cs.getDynamic().getStat("fuel_salvage_value_mult_fleet");

            Console.showMessage("[WH Salvage] Applied on PLAYER (character) stats:");
            Console.showMessage(String.format(Locale.US, "  RARE   modifiedValue      : %.3f", safeValue(rareC)));
            Console.showMessage(String.format(Locale.US, "  NON-RARE modifiedValue    : %.3f", safeValue(nonRareC)));
            Console.showMessage(String.format(Locale.US, "  FUEL   modifiedValue      : %.3f", safeValue(fuelC)));
        }

        Console.showMessage("Note: Change sliders in the main menu, then load your save/new game.");
    }

    /**
     * Implements {@code wh salvagedetail}: dumps all mods of the salvage stats for fleet and character.
     */
    private void dumpSalvageDetails() {
        if (Global.getSector() == null || Global.getSector().getPlayerFleet() == null) {
            Console.showMessage("No sector/player fleet active.");
            return;
        }

        CampaignFleetAPI pf = Global.getSector().getPlayerFleet();

        Console.showMessage("=== WH Salvage Stat Mods (PLAYER FLEET) ===");
        // Each stat goes through dumpOneStat, which catches its own errors, so one unreadable stat
        // does not hide the others.
        dumpOneStat("RARE    -> salvage_value_bonus_fleet",
                pf.getStats().getDynamic().getStat("salvage_value_bonus_fleet"));
        dumpOneStat("NONRARE -> salvage_value_bonus_fleet_not_rare",
                pf.getStats().getDynamic().getStat("salvage_value_bonus_fleet_not_rare"));
        dumpOneStat("FUEL    -> fuel_salvage_value_mult_fleet",
                pf.getStats().getDynamic().getStat("fuel_salvage_value_mult_fleet"));

        MutableCharacterStatsAPI cs = Global.getSector().getPlayerStats();
        if (cs != null) {
            Console.showMessage("=== WH Salvage Stat Mods (PLAYER CHARACTER) ===");
            dumpOneStat("RARE    -> salvage_value_bonus_fleet",
                    cs.getDynamic().getStat("salvage_value_bonus_fleet"));
            dumpOneStat("NONRARE -> salvage_value_bonus_fleet_not_rare",
                    cs.getDynamic().getStat("salvage_value_bonus_fleet_not_rare"));
            dumpOneStat("FUEL    -> fuel_salvage_value_mult_fleet",
                    cs.getDynamic().getStat("fuel_salvage_value_mult_fleet"));
        }
    }

    /**
     * Implements {@code wh salvageclear}: removes the WH salvage mods from fleet and character stats.
     */
    private void salvageClear()
    {
        SectorAPI sector = Global.getSector();
        if (sector == null) {
            Console.showMessage("No sector active.");
            return;
        }

        // Fleet and character are cleared independently; a missing fleet or stats object skips
        // only that owner.
        CampaignFleetAPI fleet = sector.getPlayerFleet();
        if (fleet != null && fleet.getStats() != null) {
            clearSalvageStats("PLAYER FLEET", fleet.getStats().getDynamic());
        }

        MutableCharacterStatsAPI character = sector.getPlayerStats();
        if (character != null) {
            clearSalvageStats("PLAYER CHARACTER", character.getDynamic());
        }

        // This path only removes mods; nothing here adds them back.
        Console.showMessage("Current settings will be reapplied by the maintainer or 'wh salvagereapply'.");
    }

    private void clearSalvageStats(String owner, DynamicStatsAPI stats)
    {
        // The header is printed before the three stats are cleared, then one before/after line
        // follows per stat.
        Console.showMessage("[WH Salvage] Cleared MiriNor stat mods: " + owner);
        clearSalvageStat("RARE", stats.getStat("salvage_value_bonus_fleet"));
        clearSalvageStat("NON-RARE", stats.getStat("salvage_value_bonus_fleet_not_rare"));
        clearSalvageStat("FUEL", stats.getStat("fuel_salvage_value_mult_fleet"));
    }

    private void clearSalvageStat(String label, MutableStat stat)
    {
        // unmodify removes only the mod registered under WHSalvageTuning.statId(); mods from other
        // sources stay. If the WH mod was the only one on a stat with base 1, the line reads e.g.
        // 1.500 -> 1.000.
        float before = stat.getModifiedValue();
        stat.unmodify(WHSalvageTuning.statId());
        Console.showMessage(String.format(Locale.US, "  %-8s %.3f -> %.3f", label, before, stat.getModifiedValue()));
    }

    /**
     * Print base/modified value and all flat, percent and mult mods of one stat.
     */
    private void dumpOneStat(String label, MutableStat stat)
    {
        // The whole dump sits in one try, so an exception on any mod prints a single error line
        // for this label and skips its remaining mods.
        try {
            float base = stat.getBaseValue();
            float mod  = stat.getModifiedValue();
            Console.showMessage(String.format(Locale.US, "%s | base=%.3f -> modified=%.3f", label, base, mod));

            // Flat mods print signed with three decimals, percent mods signed with one decimal and
            // a percent sign, mult mods as x followed by the factor.
            if (!stat.getFlatMods().isEmpty()) {
                Console.showMessage("  FLAT:");
                for (MutableStat.StatMod m : stat.getFlatMods().values()) {
                    Console.showMessage(String.format(Locale.US, "    source=%s  value=%+.3f  desc=%s",
                            m.source, m.getValue(), (m.getDesc() == null ? "" : m.getDesc())));
                }
            }
            if (!stat.getPercentMods().isEmpty()) {
                Console.showMessage("  PERCENT:");
                for (MutableStat.StatMod m : stat.getPercentMods().values()) {
                    Console.showMessage(String.format(Locale.US, "    source=%s  value=%+.1f%%  desc=%s",
                            m.source, m.getValue(), (m.getDesc() == null ? "" : m.getDesc())));
                }
            }
            if (!stat.getMultMods().isEmpty()) {
                Console.showMessage("  MULT:");
                for (MutableStat.StatMod m : stat.getMultMods().values()) {
                    Console.showMessage(String.format(Locale.US, "    source=%s  x%.3f  desc=%s",
                            m.source, m.getValue(), (m.getDesc() == null ? "" : m.getDesc())));
                }
            }
        } catch (Throwable t) {
            Console.showMessage("[Error] Could not dump stat mods for " + label + ": " + t);
        }
    }

    /**
     * Modified value of the stat, or NaN if it cannot be read.
     */
    private float safeValue(MutableStat s) {
        // A null stat throws inside the try and yields NaN, which String.format prints as NaN.
        try { return s.getModifiedValue(); } catch (Throwable t) { return Float.NaN; }
    }

    /**
     * Implements {@code wh salvagereapply}.
     */
    private void reapplySalvage() {
        if (Global.getSector() == null || Global.getSector().getPlayerFleet() == null) {
            Console.showMessage("No sector/player fleet active.");
            return;
        }
        // forceReapply uses the settings already loaded; the guard above only checks that a player
        // fleet exists.
        org.mirinor.campaign.tuning.WHSalvageTuning.forceReapply();
        Console.showMessage("WHSalvageTuning reapplied to player fleet (using current loaded settings).");
    }


    private void teleportToSpecialSystem(String type) {
        if (Global.getSector() == null) {
            Console.showMessage("No sector loaded.");
            return;
        }

        StarSystemAPI targetSystem = null;
        // Any type other than void (case-insensitive) is treated as pulse.
        boolean isVoid = "void".equalsIgnoreCase(type);
        String typeName = isVoid ? "Void" : "Pulse";
        // Star type ids are checked first and system tags only when the star does not match, so a
        // system qualifies by either its star type or its tag.
        String voidStar = "wh_dark_star_01";
        String pulseStar = "wh_dark_star_02";

        // Systems are tried in sector order and the first match wins; a system whose checks throw
        // is skipped.
        for (StarSystemAPI sys : Global.getSector().getStarSystems()) {
            if (sys == null) continue;
            boolean match = false;
            // Star-type detection first
            try {
                PlanetAPI star = sys.getStar();
                if (star != null) {
                    String typeId = star.getTypeId();
                    if (isVoid && voidStar.equals(typeId)) {
                        match = true;
                    } else if (!isVoid && pulseStar.equals(typeId)) {
                        match = true;
                    }
                }
                // Fallback to tags if type detection fails
                if (!match) {
                    if (isVoid && sys.hasTag("wh_void_star")) {
                        match = true;
                    } else if (!isVoid && sys.hasTag("wh_pulse_star")) {
                        match = true;
                    }
                }
            } catch (Throwable ignored) {
                // Ignore errors in detection
            }
            if (match) {
                targetSystem = sys;
                break;
            }
        }

        if (targetSystem != null) {
            CampaignFleetAPI playerFleet = Global.getSector().getPlayerFleet();
            if (playerFleet != null) {
                // Both targets lie in hyperspace, so the fleet is moved there first.
                LocationAPI hyper = Global.getSector().getHyperspace();
                // When the fleet is not yet in hyperspace it is removed from its current location,
                // added to hyperspace, and hyperspace becomes the current location, so the anchor
                // coordinates below are applied in hyperspace.
                if (playerFleet.getContainingLocation() != hyper) {
                    if (playerFleet.getContainingLocation() != null) playerFleet.getContainingLocation().removeEntity(playerFleet);
                    hyper.addEntity(playerFleet);
                    Global.getSector().setCurrentLocation(hyper);
                }
                // The fleet is placed on the system's hyperspace anchor; without one, the system's
                // own location is used instead.
                SectorEntityToken anchor = targetSystem.getHyperspaceAnchor();
                if (anchor != null) {
                    playerFleet.setLocation(anchor.getLocation().x, anchor.getLocation().y);
                    Console.showMessage("Teleported to " + typeName + " system: " + targetSystem.getBaseName());
                } else {
                    // Fallback if no anchor exists
                    playerFleet.setLocation(targetSystem.getLocation().x, targetSystem.getLocation().y);
                    Console.showMessage("Teleported to " + typeName + " system (no hyperspace anchor): " + targetSystem.getBaseName());
                }
            } else {
                Console.showMessage("Player fleet not found.");
            }
        } else {
            // Nothing is moved when no system matches.
            Console.showMessage("No " + typeName + " system found.");
        }
    }

    // ======================================================================
    // ASS candidate scan (read-only)
    // ======================================================================

    /**
     * Implements {@code wh asscheck}. Scans tagless systems and reports eligible pool + optional reasons/buckets.
     * Side effects: none (read-only scan + console output).
     */
    private CommandResult handleASSCheck(String[] parts) {
        if (Global.getSector() == null) {
            Console.showMessage("No sector loaded.");
            return CommandResult.SUCCESS;
        }

        // The switches are independent: detail lists eligible systems, perConst counts them per
        // constellation, why counts exclusion reasons and buckets prints the bucket diagnostics.
        boolean detail = false;
        boolean perConst = false;
        boolean why = false;
        boolean buckets = false;
        int limit = 30;

        for (int i = 1; i < parts.length; i++) {
            String p = parts[i];
            // Switches compare case-insensitively, except --limit=, which must be lowercase and
            // written with an equals sign; unknown tokens are ignored.
            if ("--detail".equalsIgnoreCase(p) || "-d".equalsIgnoreCase(p)) detail = true;
            else if ("--perconst".equalsIgnoreCase(p)) perConst = true;
            else if ("--why".equalsIgnoreCase(p)) why = true;
            else if ("--buckets".equalsIgnoreCase(p)) buckets = true;
            else if (p.startsWith("--limit=")) {
                // A parse failure keeps the default of 30 and values below 1 become 1, e.g.
                // --limit=0 gives 1.
                try { limit = Math.max(1, Integer.parseInt(p.substring("--limit=".length()))); } catch (Throwable ignored) {}
            }
        }

        java.util.List<StarSystemAPI> systems = Global.getSector().getStarSystems();

        // 1) Constellation mit major theme (Remnant/Derelict/Ruins) sammeln
        java.util.Set<Constellation> major = new java.util.HashSet<Constellation>();
        // First pass: a constellation is marked when any of its systems carries a remnant,
        // derelict or ruins theme tag, which then excludes every system in it below.
        for (StarSystemAPI sys : systems) {
            if (sys == null) continue;
            Constellation c = sys.getConstellation();
            if (c == null) continue;
            if (sys.hasTag("theme_remnant") || sys.hasTag("theme_derelict") || sys.hasTag("theme_ruins")) {
                major.add(c);
            }
        }

        // 2) Zähler
        int total = 0, tagless = 0, eligible = 0;
        // Per-constellation counts are filled only with --perconst; the reason map keeps insertion
        // order, so reasons print in first-seen order.
        java.util.Map<Constellation, Integer> eligibleByConst = new java.util.HashMap<Constellation, Integer>();
        java.util.List<StarSystemAPI> eligibleList = new java.util.ArrayList<StarSystemAPI>();
        java.util.Map<String, Integer> whyCounts = new java.util.LinkedHashMap<String, Integer>();

        // ASS buckets (unweighted)
        int exoCandidates = 0;            // non-empty, non-black-hole systems that pass the fitness checks below
        int emptyVoidCandidates = 0;      // empty systems with black hole star
        int backupEmptyCandidates = 0;    // empty systems with NON-black-hole star

        // 3) Durchlauf
        for (StarSystemAPI sys : systems) {
            if (sys == null) continue;
            total++;

            // Tagless means the tag collection is empty, so a system with any tag at all is not
            // eligible.
            boolean isTagless = sys.getTags().isEmpty();
            if (isTagless) tagless++;

            Constellation c = sys.getConstellation();
            boolean isMajorConst = (c != null) && major.contains(c);

            boolean badMiscSkip  = sys.hasTag("theme_misc_skip");
            boolean badSpecial   = sys.hasTag("theme_special");
            boolean badDerelict  = sys.hasTag("theme_derelict");
            boolean badHidden    = sys.hasTag("theme_hidden");

            // A system is eligible when its constellation is unmarked, it has no tags, none of the
            // four theme tags and a star. Since a tagless system cannot carry those tags, the
            // deciding tests for eligibility are constellation, tags and star.
            boolean ok = !isMajorConst && !badMiscSkip && !badSpecial && !badDerelict && !badHidden
                    && isTagless
                    && (sys.getStar() != null);

            if (ok) {
                eligible++;
                eligibleList.add(sys);
                if (perConst && c != null) {
                    Integer old = eligibleByConst.get(c);
                    eligibleByConst.put(c, old == null ? 1 : old + 1);
                }
            } else if (why) {
                // Each excluded system is counted once, under the first reason that applies in
                // this order: no star, marked constellation, has tags, then the individual theme
                // tags.
                String reason;
                if (sys.getStar() == null) reason = "NO_STAR";
                else if (isMajorConst) reason = "CONST_MAJOR_THEME";
                else if (!isTagless) reason = "HAS_TAGS";
                else if (badMiscSkip) reason = "THEME_MISC_SKIP";
                else if (badSpecial)  reason = "THEME_SPECIAL";
                else if (badDerelict) reason = "THEME_DERELICT";
                else if (badHidden)   reason = "THEME_HIDDEN";
                else                  reason = "OTHER";
                Integer cnt = whyCounts.get(reason);
                whyCounts.put(reason, cnt == null ? 1 : cnt + 1);
            }

            // ASS-like bucketing (only for systems that would otherwise be eligible)
            if (!isMajorConst && isTagless && !badMiscSkip && !badSpecial && !badDerelict && !badHidden && sys.getStar() != null) {
                // Only eligible systems are bucketed: empty ones by whether their star is a black
                // hole, non-empty ones as exo candidates when they pass the fitness checks;
                // non-empty black-hole systems fall into no bucket.
                boolean isEmpty = BaseThemeGenerator.systemIsEmpty(sys);

                if (isEmpty) {
                    if (sys.getStar().isBlackHole()) {
                        emptyVoidCandidates++;
                    } else {
                        backupEmptyCandidates++;
                    }
                } else {
                    // exo candidate: not blue/red supergiant, not binary (more than 1 star),
                    // and no uninhabited planet with the habitable condition
                    if (!sys.getStar().isBlackHole()) {
                        boolean unfit = false;

                        // Only planets whose market is a condition-only market are checked, so a
                        // populated planet with the habitable condition does not make the system
                        // unfit.
                        for (PlanetAPI p : sys.getPlanets()) {
                            if (p.getMarket() != null && p.getMarket().isPlanetConditionMarketOnly()) {
                                if (p.getMarket().hasCondition("habitable")) {
                                    unfit = true;
                                    break;
                                }
                            }
                        }

                        // Counts every planet flagged as a star; a second star marks the system
                        // unfit.
                        int starCount = 0;
                        for (PlanetAPI p : sys.getPlanets()) {
                            if (p.isStar()) starCount++;
                        }
                        if (starCount > 1) unfit = true;

                        String st = sys.getStar().getTypeId();
                        // Blue and red supergiant primaries are unfit; other star types pass this
                        // check.
                        if ("star_blue_supergiant".equals(st) || "star_red_supergiant".equals(st)) {
                            unfit = true;
                        }

                        if (!unfit) exoCandidates++;
                    }
                }
            }
        }

        // 4) Ausgabe
        Console.showMessage("[ASS] Candidate scan");
        // total counts every non-null system, including ones excluded for any reason.
        Console.showMessage("  Systems: total=" + total + ", tagless=" + tagless + ", eligible=" + eligible);

        // ASS bucket diagnostics (no WeightedRandomPicker required)
        if (buckets) {
            Console.showMessage("  Buckets (ASS logic, unweighted):");
            Console.showMessage("    exodyne candidates       = " + exoCandidates + "  (needs >= 2)");
            Console.showMessage("    empty blackhole          = " + emptyVoidCandidates + "  (fallback to backup if 0)");
            Console.showMessage("    empty non-blackhole (bk) = " + backupEmptyCandidates + "  (needs >= 1 in total with empty BH)");

            // simple crash-risk heuristic: fewer than 2 exo candidates or no empty candidates at all
            boolean crashRisk = (exoCandidates < 2) || (emptyVoidCandidates == 0 && backupEmptyCandidates == 0);
            // Crash risk is YES when fewer than two exo candidates exist or both empty buckets are
            // zero, e.g. exo=1 gives YES, while exo=3 with empty black hole=0 and empty
            // non-black-hole=2 gives NO.
            Console.showMessage("    Crash risk: " + (crashRisk ? "YES" : "NO"));
        }

        if (detail) {
            // Eligible systems print in sector order up to the limit, with the name falling back
            // to the id.
            Console.showMessage("  --- Eligible systems (up to " + limit + "):");
            int shown = 0;
            for (StarSystemAPI sys : eligibleList) {
                if (shown >= limit) break;
                String name = (sys.getName() != null) ? sys.getName() : sys.getId();
                String star = (sys.getStar() != null) ? sys.getStar().getTypeId() : "no-star";
                String cid  = (sys.getConstellation() != null) ? sys.getConstellation().getName() : "no-const";
                Console.showMessage("    - " + name + "  [star=" + star + ", const=" + cid + "]");
                shown++;
            }
        }

        if (perConst && !eligibleByConst.isEmpty()) {
            Console.showMessage("  --- Eligible per constellation:");
            java.util.List<java.util.Map.Entry<Constellation, Integer>> entries =
                    new java.util.ArrayList<java.util.Map.Entry<Constellation, Integer>>(eligibleByConst.entrySet());
            Collections.sort(entries, new Comparator<java.util.Map.Entry<Constellation, Integer>>() {
                @Override public int compare(java.util.Map.Entry<Constellation, Integer> a,
                                             java.util.Map.Entry<Constellation, Integer> b) {
                    // Sorted by count, highest first; the same limit also caps this list.
                    return b.getValue().compareTo(a.getValue());
                }
            });
            int shown = 0;
            for (java.util.Map.Entry<Constellation, Integer> e : entries) {
                if (shown >= limit) break;
                Constellation c = e.getKey();
                Console.showMessage("    - " + (c != null ? c.getName() : "null") + ": " + e.getValue());
                shown++;
            }
        }

        // Reasons are collected only with --why, so this block prints nothing without it.
        if (why && !whyCounts.isEmpty()) {
            Console.showMessage("  --- Exclusion reasons:");
            for (java.util.Map.Entry<String, Integer> e : whyCounts.entrySet()) {
                Console.showMessage("    " + e.getKey() + ": " + e.getValue());
            }
        }

        return CommandResult.SUCCESS;
    }

    // ======================================================================
    // Hyperspace cloud repair tools (side effects: can remove/add terrain)
    // ======================================================================

    /**
     * Implements {@code wh repairclouds}. Scans/repairs hyperspace-cloud terrain in target systems.
     * Removes broken/too-large tile grids (all WH grids with --force) and rebuilds them; --dry only reports.
     * Side effects: may remove entities and rebuild terrain; adds tags; prints status.
     */
    private CommandResult handleRepairClouds(String[] parts) {
        if (Global.getSector() == null) {
            Console.showMessage("No sector loaded.");
            return CommandResult.SUCCESS;
        }

        // Parse args
        boolean dry = false;
        // Options are parsed once for all targets: --dry and --force are switches, other --key or
        // --key=value tokens go into flags, and everything else forms the system name.
        boolean force = false;
        java.util.Map<String, String> flags = new java.util.HashMap<String, String>();
        java.util.List<String> nameParts = new java.util.ArrayList<String>();

        for (int i = 1; i < parts.length; i++) {
            String a = parts[i];
            if ("--dry".equalsIgnoreCase(a)) dry = true;
            else if ("--force".equalsIgnoreCase(a)) force = true;
            else if (a.startsWith("--")) {
                int eq = a.indexOf('=');
                if (eq > 2) {
                    // The key is lowercased and the value kept as typed, e.g. --PNG=Data/a.png
                    // stores png -> Data/a.png; a bare --cells stores cells -> true, which later
                    // fails to parse and falls back to the default.
                    flags.put(a.substring(2, eq).toLowerCase(Locale.ROOT), a.substring(eq + 1));
                } else {
                    flags.put(a.substring(2).toLowerCase(Locale.ROOT), "true");
                }
            } else {
                nameParts.add(a);
            }
        }

        // Name tokens are rejoined with single spaces, so a two-word name such as Alpha Beta works
        // without quotes.
        String target = join(nameParts, " ").trim();
        String pngPath = flags.get("png");

        // Fallback (vanilla Nebula) params if no PNG is provided:
        int cells   = parseInt(flags.get("cells"), 24);
        // The radius default depends on cells: the default 24 cells give max(6, 10.8) = 10.8
        // tiles, and --cells=10 gives max(6, 4.5) = 6.
        float radius= parseFloat(flags.get("radius"), Math.max(6f, cells * 0.45f)); // tiles
        // Density is clamped to 0..1 only when tiles are generated; the value printed after a
        // rebuild is the unclamped one.
        float density = parseFloat(flags.get("density"), 0.65f);
        // Flag keys were lowercased, so the lookup uses nebkey; --nebKey=x and --nebkey=x both
        // work, and a blank value falls back to nebula.
        String nebKey = getOrDefault(flags.get("nebkey"), "nebula");

        // System(e) bestimmen: explizit, 'all', oder aktuelle Location
        java.util.List<StarSystemAPI> targets = new java.util.ArrayList<StarSystemAPI>();
        // Without a name the player's current system is the only target; outside a star system the
        // command stops with a hint.
        if (target.length() == 0) {
            SectorEntityToken loc = Global.getSector().getPlayerFleet();
            if (loc == null || !(loc.getContainingLocation() instanceof StarSystemAPI)) {
                Console.showMessage("You're not inside a star system. Specify a system name or use 'all'.");
                return CommandResult.SUCCESS;
            }
            targets.add((StarSystemAPI) loc.getContainingLocation());
        } else if ("all".equalsIgnoreCase(target)) {
            targets.addAll(Global.getSector().getStarSystems());
        } else {
            // Lookup prefers an exact base name, then an exact id, then a base-name substring.
            StarSystemAPI sys = getSystemByNameOrId(target);
            if (sys == null) {
                Console.showMessage("System not found: " + target);
                return CommandResult.SUCCESS;
            }
            targets.add(sys);
        }

        int scanned = 0, removed = 0, rebuilt = 0, notBroken = 0, skipped = 0;

        for (StarSystemAPI sys : targets) {
            if (sys == null) continue;
            // Only entities tagged terrain are examined; a system without any is skipped and adds
            // nothing to the counters.
            java.util.List<SectorEntityToken> terrains = sys.getEntitiesWithTag("terrain");
            if (terrains == null || terrains.isEmpty()) continue;

            // Tracks whether this system lost at least one grid, so a rebuild happens once per
            // system however many grids were removed, and never after only dry runs or failed
            // removals.
            boolean removedInThisSystem = false;

            for (SectorEntityToken t : terrains) {
                scanned++;

                // Non-terrain entities, terrains with another plugin and terrains outside a star
                // system all count as skipped, as do grids that cannot be read or are empty.
                if (!(t instanceof CampaignTerrainAPI)) { skipped++; continue; }
                CampaignTerrainAPI terr = (CampaignTerrainAPI) t;
                CampaignTerrainPlugin plug = terr.getPlugin();
                if (!(plug instanceof org.mirinor.campaign.terrain.WHHyperspaceTerrainPlugin)) {
                    skipped++; 
                    continue;
                }
                if (!(t.getContainingLocation() instanceof StarSystemAPI)) { 
                    skipped++; 
                    continue;
                }

                // Prüfe kaputt
                org.mirinor.campaign.terrain.WHHyperspaceTerrainPlugin wh = 
                        (org.mirinor.campaign.terrain.WHHyperspaceTerrainPlugin) plug;
                
                int[][] tiles;
                try { 
                    tiles = wh.getTiles(); 
                } 
                catch(Throwable ex) { 
                    skipped++; 
                    continue; 
                }

                if (tiles == null || tiles.length == 0 || tiles[0] == null) { 
                    skipped++; 
                    continue; 
                }

                // A grid is processed when it is broken, or with --force even when it is not;
                // otherwise it only increments notBroken.
                boolean broken = isBrokenTiles(tiles);
                if (!broken && !force) { 
                    notBroken++; 
                    continue; 
                }

                String sysName = (sys.getBaseName() != null) ? sys.getBaseName() : sys.getName();
                String info = "System='" + sysName + "' tiles=" + tiles.length + "x" + tiles[0].length
                        + (broken ? " [BROKEN]" : " [FORCED]");

                // Dry runs report each grid that would be removed and change nothing, so removed
                // and rebuilt stay 0.
                if (dry) {
                    Console.showMessage("[DRY] Would remove deep_hyperspace terrain: " + info);
                    continue;
                }

                try {
                    // removed and the per-system flag change only if removeEntity returns
                    // normally; a failure prints the error and leaves the system unrebuilt unless
                    // another grid in it was removed.
                    sys.removeEntity(t);
                    removed++;
                    removedInThisSystem = true;
                    Console.showMessage("Removed deep_hyperspace terrain: " + info);
                } catch (Throwable ex) {
                    Console.showMessage("Failed to remove terrain in " + sysName + ": " + ex);
                }
            }

            // Nachbauen
            if (!dry && removedInThisSystem) {
                // A non-blank --png path takes precedence over the procedural rebuild; both
                // branches add the fixed tag only on success.
                if (pngPath != null && pngPath.trim().length() > 0) {
                    try {
                        // The nebula is centred on the star, else on the system center, else on
                        // the system's location.
                        SectorEntityToken anchor = sys.getStar() != null ? sys.getStar() : sys.getCenter();
                        float cx = anchor != null ? anchor.getLocation().x : sys.getLocation().x;
                        float cy = anchor != null ? anchor.getLocation().y : sys.getLocation().y;
                        // Builds the nebula from the image, centred at cx, cy in this system; any
                        // exception, such as an unreadable path, is caught below and the system
                        // counts as not rebuilt.
                        Misc.addNebulaFromPNG(pngPath, cx, cy, sys, "terrain", "deep_hyperspace", 4, 4, "hyperspace", StarAge.OLD);
                        rebuilt++;
                        Console.showMessage("Rebuilt deep_hyperspace (PNG) in '" + (sys.getBaseName() != null ? sys.getBaseName() : sys.getName()) + "'");

                        // WH_FIXED_TAG is what 'wh whfixed' lists. It is added only after a
                        // rebuild succeeded.
                        sys.addTag(WH_FIXED_TAG);
                    } catch (Throwable ex) {
                        Console.showMessage("PNG rebuild failed: " + ex);
                    }
                } else {
                    // Fallback: Vanilla-Nebula nach Klumpenregel (cells/radius/density)
                    if (rebuildNebulaProcedural(sys, cells, radius, density, nebKey)) {
                        // rebuilt counts systems, not grids.
                        rebuilt++;
                        sys.addTag(WH_FIXED_TAG);
                    }
                }
            }
        }

        // scanned counts every terrain-tagged entity, so it equals removed + notBroken + skipped
        // plus grids that were dry-run or failed to remove.
        Console.showMessage(String.format(Locale.US,
                "Repair scan finished. scanned=%d, removed=%d, rebuilt=%d, notBroken=%d, skipped=%d",
                 scanned, removed, rebuilt, notBroken, skipped));

        return CommandResult.SUCCESS;
    }

    /**
     * Erzeugt vanilla Nebula als großen Klumpen über zufälliges Noise in einem Kreismaskenbereich.
     * gridPxPerCellXY wird hier auf [4,4] gestellt.
     */
    private boolean rebuildNebulaProcedural(StarSystemAPI sys, int cells, float radiusTiles, float density, String spriteKey) {
        try {
            // A fresh seed from Misc.random makes each rebuild produce a different pattern.
            long seed = Misc.random.nextLong();
            // Square grid of cells by cells; density is clamped to 0..1 here.
            String tilesStr = buildCircularNoiseTiles(cells, cells, radiusTiles, clamp01(density), seed);
            BaseTiledTerrain.TileParams p = new BaseTiledTerrain.TileParams(
                    tilesStr,
                    cells, cells,                 // tilesXxY
                    "terrain",
                    spriteKey,
                    4, 4,                         // gridPxPerCellXY
                    "WH Repair Nebula"
            );
            // The terrain is added first and placed afterwards with setLocation.
            SectorEntityToken tok = sys.addTerrain("nebula", p);

            // Platzieren im Zentrum/Star
            SectorEntityToken anchor = sys.getStar() != null ? sys.getStar() : sys.getCenter();
            float cx = anchor != null ? anchor.getLocation().x : sys.getLocation().x;
            float cy = anchor != null ? anchor.getLocation().y : sys.getLocation().y;
            tok.setLocation(cx, cy);

            Console.showMessage(String.format(Locale.US,
                    "Rebuilt vanilla nebula in '%s' [cells=%d, radius=%.1f, density=%.2f, sprite=%s]",
                    (sys.getBaseName() != null ? sys.getBaseName() : sys.getName()),
                    cells, radiusTiles, density, spriteKey));
            // Returns true only when every step succeeded; any exception prints a message and
            // returns false, so the caller neither counts nor tags the system.
            return true;
        } catch (Throwable t) {
            Console.showMessage("Nebula rebuild failed: " + t);
            return false;
        }
    }

    /**
     * Baut den Tile-String: '#' innerhalb des Kreisradius mit Wahrscheinlichkeit {@code density}, sonst ' '.
     */
    private String buildCircularNoiseTiles(int tilesX, int tilesY, float radiusTiles, float density, long seed) {
        StringBuilder sb = new StringBuilder(tilesX * tilesY);
        // The circle is centred on the grid and cell centres sit at x+0.5, y+0.5. For 24 cells the
        // centre is 12, so cell (0,0) lies at hypot(-11.5, -11.5) ≈ 16.3 and stays empty with the
        // default 10.8 radius, while cell (12,12) at ≈ 0.71 is inside.
        float cx = tilesX / 2f;
        float cy = tilesY / 2f;
        Random r = new Random(seed);
        // Rows are the outer loop, so the string is row-major: character index y * tilesX + x.
        for (int y = 0; y < tilesY; y++) {
            for (int x = 0; x < tilesX; x++) {
                float dx = x + 0.5f - cx;
                float dy = y + 0.5f - cy;
                float d = (float) Math.hypot(dx, dy);
                // Because of the short-circuit, a random number is drawn only for cells inside the
                // circle; density 1 fills the whole circle, and density 0 marks only cells where
                // nextFloat returns exactly 0.
                if (d <= radiusTiles && r.nextFloat() <= density) sb.append('#');
                else sb.append(' ');
            }
        }
        return sb.toString();
    }

    /**
     * Limits v to [0, 1], e.g. 1.4 becomes 1 and -0.2 becomes 0.
     */
    private float clamp01(float v){ return Math.max(0, Math.min(1, v)); }
    /**
     * A null or malformed value throws inside Float.parseFloat and the default is returned.
     */
    private float parseFloat(String v, float def){ try { return Float.parseFloat(v); } catch (Throwable t){ return def; } }

    // ======================================================================
    // Debug/QA formatting helpers (read-only)
    // ======================================================================

    /**
     * Days elapsed since the timestamp stored under {@code key}.
     */
    private String formatElapsedDaysSince(MemoryAPI mem, String key)
    {
        if (mem == null || key == null || !mem.contains(key)) {
            return "<unset>";
        }
        // The key is checked with contains first, so getLong runs only for set keys; a clock
        // failure shows <error>.
        long ts = mem.getLong(key);
        try {
            float days = Global.getSector().getClock().getElapsedDaysSince(ts);
            return String.format(Locale.US, "%.1f", days);
        } catch (Throwable ignored) {
            return "<error>";
        }
    }

    /**
     * Days left until the timestamp stored under {@code key}.
     */
    private String formatDaysUntil(MemoryAPI mem, String key)
    {
        if (mem == null || key == null || !mem.contains(key)) {
            return "<unset>";
        }
        long ts = mem.getLong(key);
        try {
            // Elapsed days since a future timestamp are negative, so negating gives days left: a
            // deadline 10 days ahead prints 10.0, and one passed 3 days ago prints -3.0.
            float daysLeft = -Global.getSector().getClock().getElapsedDaysSince(ts);
            return String.format(Locale.US, "%.1f", daysLeft);
        } catch (Throwable ignored) {
            return "<error>";
        }
    }

    /**
     * Raw timestamp stored under {@code key}.
     */
    private String formatTimestampValue(MemoryAPI mem, String key)
    {
        if (mem == null || key == null || !mem.contains(key)) {
            return "<unset>";
        }
        long ts = mem.getLong(key);
        // The raw clock value is printed unconverted.
        return String.valueOf(ts);
    }

    /**
     * String stored under {@code key}, or {@code <unset>} if missing or empty.
     */
    private String formatMemoryString(MemoryAPI mem, String key)
    {
        if (mem == null || key == null || !mem.contains(key)) {
            return "<unset>";
        }
        String value = mem.getString(key);
        // An empty stored string is reported the same as a missing key.
        return (value == null || value.isEmpty()) ? "<unset>" : value;
    }

    // ======================================================================
    // M2 / M2E debug commands (side effects: sector memory, fleets)
    // ======================================================================

    /**
     * Implements {@code wh m2 ...}.
     */
    private CommandResult handleM2(String[] parts) {
        if (Global.getSector() == null) {
            Console.showMessage("No sector loaded.");
            return CommandResult.SUCCESS;
        }
        // Registration runs before any subcommand, including help and status, so any 'wh m2' call
        // leaves an M2 controller among the sector scripts.
        ensureM2Registered();
        // All mission keys live in sector-level memory, read without triggering a memory update.
        MemoryAPI mem = Global.getSector().getMemoryWithoutUpdate();

        if (parts.length == 1 || "help".equalsIgnoreCase(parts[1])) {
            Console.showMessage("M2 / M2E Debug:");
            Console.showMessage("  wh m2 status          - Show current M2/M2E state");
            Console.showMessage("  wh m2 start           - Mark M1 complete and start M2 at WAIT120");
            Console.showMessage("  wh m2 bar [marketId]  - Make the M2 Tri-Tachyon bar scan available now");
            Console.showMessage("  wh m2 m2e             - Simulate M2 bar completion and start M2E");
            Console.showMessage("  wh m2 finish          - Alias for 'wh m2 m2e'");
            Console.showMessage("  wh m2 fail            - Fail M2/M2E and despawn the research flotilla");
            Console.showMessage("  wh m2 reset           - Clear M2/M2E flags and despawn the research flotilla");
            return CommandResult.SUCCESS;
        }

        String sub = parts[1].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "status": {
                boolean m1Done = mem.getBoolean(K_M1_DONE);
                boolean cubeGranted = mem.getBoolean(K_M1_CUBE_GRANTED);
                boolean started = mem.getBoolean(K_M2_STARTED);
                boolean m2Completed = mem.getBoolean(K_M2_COMPLETED);
                boolean m2eStarted = mem.getBoolean(K_M2E_STARTED);
                boolean decoderGiven = mem.getBoolean(K_DECODER_GIVEN);
                boolean sciIntelAdded = mem.getBoolean(K_SCI_INTEL_ADDED);
                String stage = mem.getString(K_M2_STAGE);
                // failed is derived only from the stage string, not from a separate flag.
                boolean failed = "FAILED".equals(stage);
                String ttmid = mem.getString(K_TARGET_MARKET_ID);
                // The target is resolved through the flow helper, while the stored id goes to
                // marketLabel, so an unresolved id still shows as id (<missing>).
                MarketAPI target = WHStrangeM2Flow.getTargetMarket();
                MarketAPI here = getCurrentMarketFromInteraction();
                // Being at the target is known only while an interaction dialog with a market is
                // open; otherwise here is null and atTarget is false.
                boolean atTarget = here != null && target != null && here.getId().equals(target.getId());
                String startDays = formatElapsedDaysSince(mem, K_M2_START_TS);
                String deadlineLeft = formatDaysUntil(mem, K_DEADLINE_TS);
                boolean analysisInProgress = mem.getBoolean("$wh_m2_analysisInProgress");
                boolean analysisFinished = mem.getBoolean("$wh_m2_analysisFinished");
                boolean scienceEscorting = mem.getBoolean("$wh_m2_scienceEscorting");
                boolean eidolonSpawned = mem.getBoolean("$wh_m2_eidolonSpawned");
                boolean recontactTriggered = mem.getBoolean("$wh_m2_recontactTriggered");
                boolean resultsRetrieved = mem.getBoolean("$wh_m2_resultsRetrieved");
                boolean delayActive = mem.getBoolean("$wh_m3_resultsDelayActive");
                String delayStartTs = formatTimestampValue(mem, "$wh_m3_resultsDelayStartTs");
                String delayStartDays = formatElapsedDaysSince(mem, "$wh_m3_resultsDelayStartTs");
                String delayDays = "<unset>";
                // getFloat is called only when the key exists, so an unset delay prints <unset>
                // rather than 0.0.
                if (mem.contains("$wh_m3_resultsDelayDays")) {
                    delayDays = String.format(Locale.US, "%.1f", mem.getFloat("$wh_m3_resultsDelayDays"));
                }
                String pendingDecoderId = formatMemoryString(mem, "$wh_m3_pendingDecoderId");
                String m3Stage = formatMemoryString(mem, K_M3_STAGE);
                String m3ObjectiveMarketId = formatMemoryString(mem, K_M3_OBJ_MARKET);

                Console.showMessage("M2 started=" + started + ", stage=" + (stage != null ? stage : "<null>")
                        + ", failed=" + failed + ", m1Done=" + m1Done + ", cubeGranted=" + cubeGranted);
                Console.showMessage("  m2Completed=" + m2Completed + ", m2eStarted=" + m2eStarted
                        + ", decoderGiven=" + decoderGiven + ", scienceIntelAdded=" + sciIntelAdded);
                Console.showMessage("  targetMarket=" + marketLabel(target, ttmid) + ", here="
                        + marketLabel(here, here != null ? here.getId() : null) + ", atTarget=" + atTarget);
                Console.showMessage("  barReady=" + mem.getBoolean(K_READY_BAR) + ", startDays="
                        + startDays + ", deadlineLeft(d)=" + deadlineLeft);
                Console.showMessage("  sciFleetId=" + formatMemoryString(mem, K_SCI_FLEET_ID));
                Console.showMessage("  analysisInProgress=" + analysisInProgress + ", analysisFinished="
                        + analysisFinished + ", resultsRetrieved=" + resultsRetrieved);
                Console.showMessage("  scienceEscorting=" + scienceEscorting + ", eidolonSpawned="
                        + eidolonSpawned + ", recontactTriggered=" + recontactTriggered);
                Console.showMessage("  m3DelayActive=" + delayActive + ", m3DelayDays=" + delayDays
                        + ", m3DelayStartTs=" + delayStartTs + ", m3DelayStartDays=" + delayStartDays);
                Console.showMessage("  pendingDecoderId=" + pendingDecoderId + ", m3Stage=" + m3Stage
                        + ", m3ObjectiveMarketId=" + m3ObjectiveMarketId);
                // Reports whether the controller scripts are registered; the M2 one was ensured at
                // the top of this method.
                Console.showMessage("  m2ControllerPresent=" + hasScript(WHStrangeM2Controller.class)
                        + ", m3ControllerPresent=" + hasScript(WHStrangeM3Controller.class));
                return CommandResult.SUCCESS;
            }

            case "reset": {
                // The flotilla is despawned before its id key is unset, since the id is needed to
                // find the fleet.
                despawnById(mem.getString(K_SCI_FLEET_ID));
                String[] keys = new String[] {
                        K_M2_STARTED, K_M2_START_TS, K_M2_STAGE, K_READY_BAR, K_TARGET_MARKET_ID,
                        K_SCI_FLEET_ID, K_DEADLINE_TS, K_M2_COMPLETED, K_M2E_STARTED, K_DECODER_GIVEN,
                        K_SCI_INTEL_ADDED,
                        "$wh_m2_analysisStartTs", "$wh_m2_contactIntelAdded",
                        "$wh_m2_analysisInProgress", "$wh_m2_analysisFinished", "$wh_m2_scienceEscorting",
                        "$wh_m2_eidolonSpawned", "$wh_m2_recontactTriggered", "$wh_m2_resultsRetrieved",
                        "$wh_m2_decoderCalibrated", "$wh_m2_calibrationType", "$wh_m2_needCalibration",
                        "$wh_m2_calibrationProbeId", "$wh_m2_bar_asked_who", "$wh_m2_bar_asked_why",
                        "$wh_m2_agentAsked_who", "$wh_m2_agentAsked_why", "$wh_m2_scienceAsked_who",
                        "$wh_m2_scienceAsked_why", "$wh_m2_scientistName", "$wh_m2_scientistGender",
                        "$wh_m2_scientistCharId", "$wh_m2_scientistPersonId", "$wh_m2_agentSpawned",
                        "$wh_m2_agentFleetId", "$wh_m2_agentName", "$wh_m2_agentGender", "$wh_m2_agentCharId",
                        "$wh_m2_agentPersonId"
                };
                // Only M2/M2E keys are removed; M1 keys and the M3 delay and decoder keys shown by
                // status stay set.
                for (String k : keys) mem.unset(k);
                Console.showMessage("M2/M2E state cleared. M1 state was not cleared.");
                return CommandResult.SUCCESS;
            }

            case "start": {
                // Start also marks M1 complete and cube granted, resets the start time to now and
                // puts the stage at WAIT120, clearing any bar-ready flag from an earlier run.
                mem.set(K_M1_DONE, true);
                mem.set(K_M1_CUBE_GRANTED, true);
                mem.set(K_M2_STARTED, true);
                mem.set(K_M2_START_TS, Global.getSector().getClock().getTimestamp());
                mem.set(K_M2_STAGE, "WAIT120");
                mem.unset(K_READY_BAR);
                try {
                    // Errors while picking characters are swallowed, so the stage change above
                    // stays in effect even if picking fails.
                    WHStrangeCharactersStore.ensureM2AgentPicked(mem);
                    WHStrangeCharactersStore.ensureM2ScientistPicked(mem);
                } catch (Throwable ignored) {}
                Console.showMessage("M2 started at WAIT120. Use 'wh m2 bar [marketId]' to make the bar scan available immediately.");
                return CommandResult.SUCCESS;
            }

            case "bar": {
                // An optional third token overrides the stored target market id; it is trimmed,
                // and a blank value keeps the existing id.
                String marketId = (parts.length >= 3) ? parts[2] : null;
                if (marketId != null && marketId.trim().length() > 0) {
                    mem.set(K_TARGET_MARKET_ID, marketId.trim());
                }
                mem.set(K_M1_DONE, true);
                mem.set(K_M1_CUBE_GRANTED, true);
                mem.set(K_M2_STARTED, true);
                mem.set(K_M2_START_TS, Global.getSector().getClock().getTimestamp());
                mem.set(K_M2_STAGE, "WAIT120");
                try {
                    WHStrangeCharactersStore.ensureM2AgentPicked(mem);
                    WHStrangeCharactersStore.ensureM2ScientistPicked(mem);
                } catch (Throwable ignored) {}
                // If preparation fails, the start flags written above remain but the bar-ready
                // flag stays unset.
                if (!WHStrangeM2Flow.prepareTargetMarketForBarEvent()) {
                    Console.showMessage("M2 bar: Could not prepare a Tri-Tachyon target market.");
                    return CommandResult.SUCCESS;
                }
                mem.set(K_READY_BAR, true);
                MarketAPI target = WHStrangeM2Flow.getTargetMarket();
                Console.showMessage("M2 bar scan primed at: " + marketLabel(target, mem.getString(K_TARGET_MARKET_ID)));
                Console.showMessage("Dock there and open the bar to meet the Tri-Tachyon analyst.");
                return CommandResult.SUCCESS;
            }

            case "m2e":
            case "finish": {
                mem.set(K_M1_DONE, true);
                mem.set(K_M1_CUBE_GRANTED, true);
                mem.set(K_M2_STARTED, true);
                // Unlike start and bar, an existing start timestamp is kept here.
                if (!mem.contains(K_M2_START_TS)) {
                    mem.set(K_M2_START_TS, Global.getSector().getClock().getTimestamp());
                }
                // Completing M2 and starting M2E is delegated to the flow helper with a null
                // argument; only its boolean result is used here.
                boolean ok = WHStrangeM2Flow.completeBarMeetingAndStartM2E(null);
                if (ok) {
                    Console.showMessage("M2 completed. M2E started: decoder granted and research flotilla spawned.");
                } else {
                    Console.showMessage("M2E start failed. Check log for details.");
                }
                return CommandResult.SUCCESS;
            }

            case "fail": {
                // Fail keeps the other M2 keys; only the stage, fleet id and bar flag change, and
                // the fleet is despawned before its id is unset.
                mem.set(K_M2_STAGE, "FAILED");
                despawnById(mem.getString(K_SCI_FLEET_ID));
                mem.unset(K_SCI_FLEET_ID);
                mem.unset(K_READY_BAR);
                Console.showMessage("M2/M2E failed. Research flotilla despawned if it existed.");
                return CommandResult.SUCCESS;
            }

            default:
                Console.showMessage("Unknown 'wh m2' subcommand. Try: wh m2 help");
                return CommandResult.SUCCESS;
        }
    }

    // ======================================================================
    // M3 debug commands (side effects: sector memory, markers, intel)
    // ======================================================================

    /**
     * Implements {@code wh m3 ...}.
     */
    private CommandResult handleM3(String[] parts) {
        if (Global.getSector() == null) {
            Console.showMessage("No sector loaded.");
            return CommandResult.SUCCESS;
        }
        // As with m2, the controller is registered before any subcommand runs, help included.
        ensureM3Registered();
        MemoryAPI mem = Global.getSector().getMemoryWithoutUpdate();

        if (parts.length == 1 || "help".equalsIgnoreCase(parts[1])) {
            Console.showMessage("M3 Debug:");
            Console.showMessage("  wh m3 status           - Show current M3 state");
            Console.showMessage("  wh m3 start            - Start M3 recontact flow");
            Console.showMessage("  wh m3 bar [marketId]   - Prime M3 recontact bar event at a market");
            Console.showMessage("  wh m3 bootstrap        - Simulate accepting the M3 bar lead");
            Console.showMessage("  wh m3 done             - Mark commander debrief as done");
            Console.showMessage("  wh m3 reset            - Clear M3 state");
            return CommandResult.SUCCESS;
        }

        String sub = parts[1].toLowerCase(Locale.ROOT);

        if ("status".equals(sub)) {
            String stage = mem.getString(K_M3_STAGE);
            // Ids are resolved through getMarketById, which returns null for empty or unknown ids
            // instead of throwing.
            MarketAPI contact = getMarketById(mem.getString(K_M3_CONTACT_MARKET));
            MarketAPI objective = getMarketById(mem.getString(K_M3_OBJ_MARKET));
            MarketAPI debrief = getMarketById(mem.getString(K_M3_DEBRIEF_MARKET));
            MarketAPI here = getCurrentMarketFromInteraction();
            String hereId = (here != null) ? here.getId() : null;
            String contactId = mem.getString(K_M3_CONTACT_MARKET);
            String objectiveId = mem.getString(K_M3_OBJ_MARKET);
            String debriefId = mem.getString(K_M3_DEBRIEF_MARKET);
            boolean atContact = hereId != null && contactId != null && hereId.equals(contactId);
            boolean atObjective = hereId != null && objectiveId != null && hereId.equals(objectiveId);
            boolean atDebrief = hereId != null && debriefId != null && hereId.equals(debriefId);
            // waitingForContact covers both contact stages, while contactReady additionally needs
            // the bar flag and a non-empty contact id.
            boolean waitingForContact = "RECONTACT_READY".equals(stage) || "CONTACT_READY".equals(stage);
            boolean contactReady = "CONTACT_READY".equals(stage) && mem.getBoolean(K_M3_READY_BAR)
                    && contactId != null && contactId.length() > 0;
            boolean bootstrapPending = "BOOTSTRAP".equals(stage);
            boolean objectiveActive = "OBJECTIVE_ACTIVE".equals(stage);
            boolean complete = "COMPLETE".equals(stage);
            boolean failed = "FAILED".equals(stage);

            Console.showMessage("M3 started=" + mem.getBoolean(K_M3_STARTED) + ", stage="
                    + (stage != null ? stage : "<null>") + ", complete=" + complete + ", failed=" + failed
                    + ", debriefDone=" + mem.getBoolean(K_M3_DEBRIEF_DONE));
            Console.showMessage("  waitingForContact=" + waitingForContact + ", contactReady=" + contactReady
                    + ", bootstrapPending=" + bootstrapPending + ", objectiveActive=" + objectiveActive);
            Console.showMessage("  contactMarket=" + marketLabel(contact, contactId) + ", atContact=" + atContact
                    + ", barEventHere=" + (contactReady && atContact));
            Console.showMessage("  objectiveMarket=" + marketLabel(objective, objectiveId) + ", atObjective=" + atObjective);
            Console.showMessage("  debriefMarket=" + marketLabel(debrief, debriefId) + ", atDebrief=" + atDebrief);
            Console.showMessage("  here=" + marketLabel(here, hereId));
            Console.showMessage("  objectiveIntelLive=" + mem.getBoolean(K_M3_INTEL_LIVE)
                    + ", finalDecoderDelivered=" + mem.getBoolean(K_M3_FINAL_DECODER_DELIVERED));
            Console.showMessage("  m3ControllerPresent=" + hasScript(WHStrangeM3Controller.class));
            return CommandResult.SUCCESS;
        }

        if ("start".equals(sub)) {
            // Start wipes all M3 keys, markers and intel first, then sets only the stage; the
            // started flag is left unset.
            clearM3State(mem, true);
            try {
                WHStrangeCharactersStore.ensureM2AgentPicked(mem);
                WHStrangeCharactersStore.ensureM2ScientistPicked(mem);
            } catch (Throwable ignored) {}
            mem.set(K_M3_STAGE, "RECONTACT_READY");
            Console.showMessage("M3 started at RECONTACT_READY. The controller will pick a contact market.");
            return CommandResult.SUCCESS;
        }

        if ("bar".equals(sub)) {
            String marketId = (parts.length >= 3) ? parts[2] : null;
            // The market is chosen by id if usable, else the current dialog market, else the
            // market nearest the player, so an unknown id still primes some market.
            MarketAPI contact = resolveObjectiveMarket(marketId);
            if (contact == null) {
                Console.showMessage("M3 bar: No suitable contact market found.");
                return CommandResult.SUCCESS;
            }
            // Priming clears M3 keys without touching markers or intel, then marks the contact
            // market.
            primeM3RecontactAtMarket(mem, contact);
            Console.showMessage("M3 recontact bar event primed at: " + marketLabel(contact, contact.getId()));
            Console.showMessage("Dock there and open the bar to meet the Tri-Tachyon analyst.");
            return CommandResult.SUCCESS;
        }

        if ("bootstrap".equals(sub)) {
            // Bootstrap sets started and the BOOTSTRAP stage and clears the bar flag; markers and
            // intel stay as they are.
            mem.set(K_M3_STARTED, true);
            mem.set(K_M3_STAGE, "BOOTSTRAP");
            mem.unset(K_M3_READY_BAR);
            Console.showMessage("M3 bootstrap set. Controller should create the Magec objective on the next tick.");
            return CommandResult.SUCCESS;
        }

        if ("done".equals(sub)) {
            // An existing stage is kept, e.g. RECONTACT_READY stays; only when no stage exists are
            // started and OBJECTIVE_ACTIVE set.
            if (!mem.contains(K_M3_STAGE)) {
                mem.set(K_M3_STARTED, true);
                mem.set(K_M3_STAGE, "OBJECTIVE_ACTIVE");
            }
            mem.set(K_M3_DEBRIEF_DONE, true);
            Console.showMessage("M3 debrief marked done. Controller should complete M3 on the next tick.");
            return CommandResult.SUCCESS;
        }

        if ("reset".equals(sub)) {
            // Reset also removes markers and ends M3 intel, unlike priming.
            clearM3State(mem, true);
            Console.showMessage("M3 state cleared.");
            return CommandResult.SUCCESS;
        }

        Console.showMessage("Unknown 'wh m3' subcommand. Try: wh m3 help");
        return CommandResult.SUCCESS;
    }

    /**
     * Adds the M2 controller script to the sector if it is not registered yet.
     */
    private void ensureM2Registered() {
        SectorAPI sector = Global.getSector();
        if (sector == null) return;
        // If iterating the scripts throws, has stays false and a new controller is added.
        boolean has = false;
        try {
            for (EveryFrameScript s : sector.getScripts()) {
                if (s instanceof WHStrangeM2Controller) { has = true; break; }
            }
        } catch (Throwable ignored) {}
        // A controller is added only when none of that class is registered, so repeated commands
        // do not stack controllers.
        if (!has) sector.addScript(new WHStrangeM2Controller());
    }

    /**
     * Adds the M3 controller script to the sector if it is not registered yet.
     */
    private void ensureM3Registered() {
        SectorAPI sector = Global.getSector();
        if (sector == null) return;
        // Same scan as ensureM2Registered, for the M3 controller class.
        boolean has = false;
        try {
            for (EveryFrameScript s : sector.getScripts()) {
                if (s instanceof WHStrangeM3Controller) { has = true; break; }
            }
        } catch (Throwable ignored) {}
        if (!has) sector.addScript(new WHStrangeM3Controller());
    }

    /**
     * Despawns the first fleet with the given id in any location.
     */
    private void despawnById(String id) {
        // A null id does nothing; otherwise every location is scanned and only the first fleet
        // with that id is despawned.
        if (id == null) return;
        for (LocationAPI loc : Global.getSector().getAllLocations()) {
            for (CampaignFleetAPI f : loc.getFleets()) {
                if (id.equals(f.getId())) {
                    f.despawn();
                    return;
                }
            }
        }
    }

    /**
     * Market of the current interaction target, or null if there is none.
     */
    private MarketAPI getCurrentMarketFromInteraction() {
        // Sector, UI, dialog and target are each checked for null and any exception also yields
        // null; a target without a market returns null as well.
        try {
            SectorAPI sector = Global.getSector();
            if (sector == null) return null;
            CampaignUIAPI ui = sector.getCampaignUI();
            if (ui == null) return null;
            InteractionDialogAPI dialog = ui.getCurrentInteractionDialog();
            if (dialog == null) return null;
            SectorEntityToken target = dialog.getInteractionTarget();
            if (target == null) return null;
            return target.getMarket();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Faction is not checked, so a market of any faction qualifies if it is visible and has a
     * primary entity.
     */
    private boolean isUsableObjectiveMarket(MarketAPI m) {
        if (m == null) return false;
        if (m.isHidden()) return false;
        if (m.getPrimaryEntity() == null) return false;
        return true;
    }

    /**
     * Market by id if usable, otherwise the current interaction market, otherwise the nearest market.
     */
    private MarketAPI resolveObjectiveMarket(String idOrNull) {
        // A given id wins only if that market exists and is usable; lookup errors are swallowed
        // and the search falls through.
        try {
            if (idOrNull != null) {
                String id = idOrNull.trim();
                if (!id.isEmpty()) {
                    MarketAPI byId = Global.getSector().getEconomy().getMarket(id);
                    if (isUsableObjectiveMarket(byId)) return byId;
                }
            }
        } catch (Throwable ignored) {}
        MarketAPI here = getCurrentMarketFromInteraction();
        if (isUsableObjectiveMarket(here)) return here;
        return pickNearestMarketToPlayer();
    }

    /**
     * Nearest usable market to the player fleet (hyperspace distance).
     */
    private MarketAPI pickNearestMarketToPlayer() {
        CampaignFleetAPI pf = Global.getSector().getPlayerFleet();
        if (pf == null) return null;

        Vector2f playerHyp = null;
        // The hyperspace position is preferred so distances to markets in other systems are
        // comparable; the local position is only a fallback.
        try { playerHyp = pf.getLocationInHyperspace(); } catch (Throwable ignored) {}
        if (playerHyp == null) {
            try { playerHyp = pf.getLocation(); } catch (Throwable ignored) {}
        }
        if (playerHyp == null) return null;

        EconomyAPI econ = Global.getSector().getEconomy();
        MarketAPI best = null;
        float bestDist = Float.MAX_VALUE;
        // Works on a copy of the market list; markets whose primary entity has no hyperspace
        // location are skipped.
        for (MarketAPI m : econ.getMarketsCopy()) {
            if (!isUsableObjectiveMarket(m)) continue;
            SectorEntityToken primary = m.getPrimaryEntity();
            if (primary == null) continue;
            Vector2f loc = null;
            try { loc = primary.getLocationInHyperspace(); } catch (Throwable ignored) {}
            if (loc == null) continue;
            float d = Misc.getDistance(playerHyp, loc);
            // Strict less-than keeps the first market when two are equally near; null is returned
            // if no market qualified.
            if (d < bestDist) {
                bestDist = d;
                best = m;
            }
        }
        return best;
    }

    /**
     * Get market by identifier.
     */
    private MarketAPI getMarketById(String id) {
        // Null or empty ids and a missing economy return null; for other ids the economy's own
        // result is returned.
        if (id == null || id.length() == 0) return null;
        try {
            EconomyAPI economy = Global.getSector().getEconomy();
            if (economy == null) return null;
            return economy.getMarket(id);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Formats as id (Name) when resolved, id (<missing>) when only the id is known, and <unset>
     * when both are null.
     */
    private String marketLabel(MarketAPI m, String fallbackId) {
        if (m != null) return m.getId() + " (" + m.getName() + ")";
        if (fallbackId != null) return fallbackId + " (<missing>)";
        return "<unset>";
    }

    /**
     * Resets M3 state (keeping markers/intel) and primes the bar recontact at the given market.
     */
    private void primeM3RecontactAtMarket(MemoryAPI mem, MarketAPI contact) {
        if (mem == null || contact == null) return;
        // Keys are cleared first so the stage, bar flag and contact id below replace any earlier
        // M3 state; markers and intel from a previous run are not removed here.
        clearM3State(mem, false);
        try {
            WHStrangeCharactersStore.ensureM2AgentPicked(mem);
            WHStrangeCharactersStore.ensureM2ScientistPicked(mem);
        } catch (Throwable ignored) {}
        // The started flag is not set here; only stage, bar flag and contact market are.
        mem.set(K_M3_STAGE, "CONTACT_READY");
        mem.set(K_M3_READY_BAR, true);
        mem.set(K_M3_CONTACT_MARKET, contact.getId());
        try {
            if (contact.getPrimaryEntity() != null) {
                // Marks the contact market's primary entity as important under the recontact tag;
                // clearM3State removes it with the same tag.
                Misc.makeImportant(contact.getPrimaryEntity(), TAG_M3_RECONTACT);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Clears all M3 memory keys; optionally also removes markers and ends M3 intel.
     */
    private void clearM3State(MemoryAPI mem, boolean removeMarkersAndIntels) {
        if (mem == null) return;
        // Markers are removed before the keys are unset because the market ids are read from those
        // keys.
        if (removeMarkersAndIntels) {
            try {
                MarketAPI contact = getMarketById(mem.getString(K_M3_CONTACT_MARKET));
                if (contact != null && contact.getPrimaryEntity() != null) {
                    Misc.makeUnimportant(contact.getPrimaryEntity(), TAG_M3_RECONTACT);
                }
            } catch (Throwable ignored) {}
            try {
                MarketAPI objective = getMarketById(mem.getString(K_M3_OBJ_MARKET));
                if (objective != null && objective.getPrimaryEntity() != null) {
                    Misc.makeUnimportant(objective.getPrimaryEntity(), TAG_M3_OBJECTIVE);
                }
            } catch (Throwable ignored) {}
            try {
                // Every intel of each M3 intel class is ended with zero delay; each step has its
                // own try, so one failure does not block the rest.
                for (IntelInfoPlugin intel : Global.getSector().getIntelManager().getIntel(WHStrangeM3Intel.class)) {
                    if (intel instanceof WHStrangeM3Intel) {
                        ((WHStrangeM3Intel) intel).endAfterDelay(0f);
                    }
                }
            } catch (Throwable ignored) {}
            try {
                for (IntelInfoPlugin intel : Global.getSector().getIntelManager().getIntel(WHStrangeM3ObjectiveIntel.class)) {
                    if (intel instanceof WHStrangeM3ObjectiveIntel) {
                        ((WHStrangeM3ObjectiveIntel) intel).endAfterDelay(0f);
                    }
                }
            } catch (Throwable ignored) {}
        }
        // Includes two keys without constants; keys that are already absent are simply unset
        // again.
        String[] keys = new String[] {
                K_M3_STARTED, K_M3_STAGE, K_M3_READY_BAR, K_M3_CONTACT_MARKET,
                K_M3_OBJ_MARKET, K_M3_DEBRIEF_MARKET, K_M3_DEBRIEF_DONE,
                K_M3_INTEL_LIVE, K_M3_FINAL_DECODER_DELIVERED, "$wh_m3_cmdMarked",
                "$wh_m3_pendingDecoderId"
        };
        for (String key : keys) mem.unset(key);
    }

    /**
     * Best-scored visible Tri-Tachyon market (size, military presence, not in hyperspace).
     */
    private MarketAPI pickSuitableTtMarket() {
        EconomyAPI econ = Global.getSector().getEconomy();
        MarketAPI best = null;
        int bestScore = Integer.MIN_VALUE;
        for (MarketAPI m : econ.getMarketsCopy()) {
            if (!"tritachyon".equals(m.getFactionId()) || m.isHidden() || m.getPrimaryEntity() == null) continue;
            int score = m.getSize();
            if (m.hasIndustry("militarybase") || m.hasIndustry("highcommand")) score += 5;
            if (m.hasSubmarket("generic_military")) score += 3;
            if (m.isInHyperspace()) score -= 2;
            if (score > bestScore) {
                bestScore = score;
                best = m;
            }
        }
        return best;
    }

    /**
     * Prüft die Tile-Abmessungen auf Sanity.
     * Kriterien:
     * - > 256 Tiles in einer Achse → kaputt
     * - > 65.536 Tiles insgesamt → kaputt
     */
    private boolean isBrokenTiles(int[][] tiles) {
        try {
            // Size is taken from the first column, so the grid is treated as rectangular.
            int sx = tiles.length;
            int sy = (sx > 0 && tiles[0] != null) ? tiles[0].length : 0;
            // An empty grid is not broken here; the caller already skips such grids.
            if (sx <= 0 || sy <= 0) return false; // nichts zu tun
            long product = (long) sx * (long) sy;
            // Example: 300x10 is broken by the axis test, while 256x256 = 65,536 tiles passes both
            // tests.
            if (sx > 256 || sy > 256) return true;
            if (product > 65_536L) return true;
            return false;
        } catch (Throwable t) {
            return false; // defensiv: lieber nicht zu aggressiv
        }
    }

    // ---------- Tiles/Utils ----------

    /**
     * Join the parts.
     */
    private String join(java.util.List<String> parts, String sep) {
        // A null or empty list gives an empty string.
        if (parts == null || parts.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (int i=0;i<parts.size();i++){
            if (i>0) sb.append(sep);
            sb.append(parts.get(i));
        }
        return sb.toString();
    }

    /**
     * Find a star system by base name, id, or base-name substring.
     */
    private StarSystemAPI getSystemByNameOrId(String nameOrId) {
        if (nameOrId == null) return null;

        // Three passes in priority order: exact base name, exact id, then base-name substring, all
        // ignoring case. A system whose id equals the input wins over one whose name merely
        // contains it; within a pass the first system in sector order wins.
        java.util.List<StarSystemAPI> all = Global.getSector().getStarSystems();
        // exakte Namensübereinstimmung
        for (StarSystemAPI s : all) {
            String bn = s.getBaseName();
            if (bn != null && bn.equalsIgnoreCase(nameOrId)) return s;
        }
        // exakte id-Übereinstimmung
        for (StarSystemAPI s : all) {
            String id = s.getId();
            if (id != null && id.equalsIgnoreCase(nameOrId)) return s;
        }
        // Teilstring-fuzzy
        String needle = nameOrId.toLowerCase(Locale.ROOT);
        for (StarSystemAPI s : all) {
            String bn = s.getBaseName();
            if (bn != null && bn.toLowerCase(Locale.ROOT).contains(needle)) return s;
        }
        return null;
    }

    /**
     * Hat Script.
     */
    private boolean hasScript(Class<?> clazz) {
        // isInstance also matches subclasses of the given class.
        SectorAPI sector = Global.getSector();
        if (sector == null || clazz == null) {
            return false;
        }
        try {
            for (com.fs.starfarer.api.EveryFrameScript s : sector.getScripts()) {
                if (clazz.isInstance(s)) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Value, or {@code def} if null or blank.
     */
    private String getOrDefault(String v, String def){ return (v==null || v.trim().isEmpty()) ? def : v; }
    /**
     * A null or malformed value returns the default.
     */
    private int parseInt(String v, int def){ try { return Integer.parseInt(v); } catch (Throwable t){ return def; } }

    // ======================================================================
    // Abyss overlay (ping visualization; side effects: creates pings)
    // ======================================================================
    /**
     * Ping spec ids tried in order until one works.
     */
    private static final String[] PING_CANDIDATES = new String[] { 
            "sensor_burst",
            "distress_call",
            "transverse_jump",
            "warning",
            "beacon_warning" 
    };

    /**
     * Creates a ping on every {@code step}-th abyss tile (negative tile value) of the hyperspace terrain.
     */
    private int showAbyssOverlay(int step) {
        CampaignTerrainAPI terrain = Misc.getHyperspaceTerrain();
        // Only works when the hyperspace terrain uses the WH plugin; otherwise nothing is created.
        if (terrain == null || !(terrain.getPlugin() instanceof WHHyperspaceTerrainPlugin)) {
            Console.showMessage("HyperspaceTerrainPlugin not found!");
            return 0;
        }
        WHHyperspaceTerrainPlugin plugin = (WHHyperspaceTerrainPlugin) terrain.getPlugin();
        // tiles is indexed [x][y] and the grid is centred on the terrain entity.
        int[][] tiles = plugin.getTiles();
        SectorEntityToken token = plugin.getEntity();

        float tileSize = plugin.getTileSize();
        // The grid origin is the entity position minus half the grid size, e.g. an entity at x=0
        // with 100 columns of size 200 starts at x=-10000.
        float startX = token.getLocation().x - tiles.length * tileSize / 2f;
        float startY = token.getLocation().y - tiles[0].length * tileSize / 2f;

        Color abyssColor = new Color(100, 100, 255, 150);
        int created = 0;
        String selectedPingId = null;

        // Only every step-th column and row is sampled, so step 4 looks at one tile in sixteen.
        for (int x = 0; x < tiles.length; x += Math.max(1, step)) {
            // The label is on the inner loop, so break columnLoop ends the current column and
            // continues with the next x.
            columnLoop:
            for (int y = 0; y < tiles[0].length; y += Math.max(1, step)) {
                if (tiles[x][y] < 0) {
                    // Pings go to the tile centre, half a tile in from the tile's corner.
                    float wx = startX + x * tileSize + tileSize / 2f;
                    float wy = startY + y * tileSize + tileSize / 2f;
                    // A token is created for each sampled abyss tile before the ping attempt.
                    SectorEntityToken ping = Global.getSector().getHyperspace().createToken(wx, wy);

                    // Until an id works, candidates are tried in array order; a candidate counts
                    // as working when addPing does not throw.
                    if (selectedPingId == null) {
                        // erster Versuch: Kandidaten-IDs der Reihe nach probieren; nach Erfolg weiter mit nächster Spalte
                        for (String candidate : PING_CANDIDATES) {
                            try {
                                Global.getSector().addPing(ping, candidate, abyssColor);
                                selectedPingId = candidate;
                                created++;
                                Console.showMessage("Using pingId: " + selectedPingId);
                                break columnLoop;
                            } catch (Throwable t) {
                                // try next candidate
                            }
                        }
                        // If no candidate works on the first abyss tile, the overlay stops with
                        // created still 0.
                        if (selectedPingId == null) {
                            Console.showMessage("No working CampaignPingSpec id found (tried common IDs). Aborting overlay.");
                            return created;
                        }
                    } else {
                        // schnellpfad: reuse pingId
                        try { 
                            // Once an id is chosen it is reused; the first failure aborts and
                            // returns the count so far.
                            Global.getSector().addPing(ping, selectedPingId, abyssColor); 
                            created++; 
                        } catch (Throwable t) {
                            // bei Fehler abbrechen
                            Console.showMessage("Ping failed for id '" + selectedPingId + "' – aborting overlay: " + t);
                            return created;
                        }
                    }
                }
            }
        }
        return created;
    }

    // ======================================================================
    // Fleet inspection / dump (side effects: prints to console)
    // ======================================================================

    /**
     * Pretty dump for a fleet.
     * @param f Fleet to print.
     */
    private void dumpFleetFull(CampaignFleetAPI f) {
        try {
            Console.showMessage("==================================================");
            // Steps outside the nested try blocks share this outer try, so a failure there prints
            // one Dump error line and ends the dump, while the sections with their own try report
            // their error and continue.
            Console.showMessage("FLEET: " + f.getName() + "  [" + f.getFaction().getId() + "]  id=" + f.getId());

            LocationAPI loc = f.getContainingLocation();
            String locName = (loc != null) ? loc.getName() : "<no location>";
            Vector2f p = f.getLocation();
            Console.showMessage("Loc: " + locName + " @ (" + (int)p.x + ", " + (int)p.y + ")");

            // Burn
            float currBurn = 0f;
            // Burn level is optional; 0 is printed when it cannot be read.
            try { currBurn = f.getCurrBurnLevel(); } catch (Throwable ignored) {}
            StatBonus burn = f.getStats().getFleetwideMaxBurnMod();
            String burnDesc = (burn != null) ? burn.toString() : "<null>";
            Console.showMessage("Burn: curr=" + currBurn + "  | bonus=" + burnDesc);

            // Abilities (wichtige Standards prüfen)
            String[] abilIds = new String[] { "sustained_burn", "emergency_burn", "go_dark", "sensor_burst", "interdiction_pulse" };
            StringBuilder ab = new StringBuilder("Abilities: ");
            boolean anyAb = false;
            for (int i=0;i<abilIds.length;i++){
                String id = abilIds[i];
                AbilityPlugin ap = null;
                try { ap = f.getAbility(id); } catch (Throwable ignored) {}
                if (ap != null){
                    anyAb = true;
                    ab.append(id).append("=").append(ap.isActive() ? "ACTIVE" : "off");
                    if (i < abilIds.length-1) ab.append(", ");
                }
            }
            Console.showMessage(anyAb ? ab.toString() : "Abilities: <none>");

            // AI
            CampaignFleetAIAPI ai = f.getAI();
            // The AI class name is printed first; assignment details follow in their own try.
            if (ai == null) {
                Console.showMessage("AI: <null>");
            } else {
                Console.showMessage("AI: " + ai.getClass().getName());
                // Aktuelle Assignment + Queue
                try {
                    // The current assignment shows its type, target name, elapsed days and maximum
                    // days.
                    FleetAssignmentDataAPI cur = ai.getCurrentAssignment();
                    String curLine = (cur == null) ? "<none>" :
                            (cur.getAssignment() + " -> " + (cur.getTarget()!=null? cur.getTarget().getName() : "null") +
                             "  (elapsed=" + cur.getElapsedDays() + " / max=" + cur.getMaxDurationInDays() + ")");
                    Console.showMessage("Current assignment: " + curLine);

                    // The queue is a copy, so printing cannot change the fleet's assignments;
                    // expired entries are marked.
                    java.util.List<FleetAssignmentDataAPI> queue = ai.getAssignmentsCopy();
                    Console.showMessage("Assignment queue (" + queue.size() + "):");
                    for (int i=0;i<queue.size();i++){
                        FleetAssignmentDataAPI a = queue.get(i);
                        Console.showMessage("  [" + i + "] " + a.getAssignment() +
                                " -> " + (a.getTarget()!=null? a.getTarget().getName() : "null") +
                                " | elapsed=" + a.getElapsedDays() + " / max=" + a.getMaxDurationInDays() +
                                (a.isExpired() ? "  EXPIRED" : ""));
                    }

                    // Modular?
                    if (ai instanceof ModularFleetAIAPI) {
                        ModularFleetAIAPI mai = (ModularFleetAIAPI) ai;
                        boolean frozen = false;
                        // The frozen flag defaults to false when the assignment module cannot be
                        // read.
                        try { frozen = mai.getAssignmentModule().areAssignmentsFrozen(); } catch (Throwable ignored) {}
                        Console.showMessage("AssignmentModule: frozen=" + frozen +
                                " | strategic=" + (mai.getStrategicModule()!=null? mai.getStrategicModule().getClass().getName() : "null") +
                                " | tactical="  + (mai.getTacticalModule() !=null? mai.getTacticalModule ().getClass().getName() : "null"));
                    } else {
                        Console.showMessage("AssignmentModule: <not modular>");
                    }
                } catch (Throwable t) {
                    Console.showMessage("AI dump error: " + t);
                }
            }

            // Scripts
            try {
                // Each script is printed by class name only.
                @SuppressWarnings("rawtypes")
                java.util.List scripts = f.getScripts();
                Console.showMessage("Scripts (" + (scripts!=null?scripts.size():0) + "):");
                if (scripts != null) {
                    for (int i=0;i<scripts.size();i++) {
                        Object s = scripts.get(i);
                        Console.showMessage("  - " + s.getClass().getName());
                    }
                }
            } catch (Throwable t) {
                Console.showMessage("Scripts: <error> " + t);
            }

            // Event listeners
            try {
                // Entries are cast to FleetEventListener; a failing cast ends this section with an
                // error line.
                java.util.List<?> els = f.getEventListeners();
                Console.showMessage("EventListeners (" + (els!=null?els.size():0) + "):");
                if (els != null) {
                    for (int i=0;i<els.size();i++) {
                        FleetEventListener l = (FleetEventListener) els.get(i);
                        Console.showMessage("  - " + l.getClass().getName());
                    }
                }
            } catch (Throwable t) {
                Console.showMessage("EventListeners: <error> " + t);
            }

            // Memory keys + types + (falls erreichbar) required-keys
            MemoryAPI mem = f.getMemoryWithoutUpdate();
            // Keys are sorted so the listing has a stable order; each value prints with its simple
            // class name and any required-key reasons.
            ArrayList<String> keys = new ArrayList<String>();
            keys.addAll(mem.getKeys());
            java.util.Collections.sort(keys);

            Console.showMessage("Memory keys (" + keys.size() + "):");
            for (String k : keys) {
                Object val = mem.get(k);
                String type = (val == null) ? "null" : val.getClass().getSimpleName();
                java.util.Set<String> req = null;
                try { req = mem.getRequired(k); } catch (Throwable ignored) {}
                Console.showMessage("  " + k + " = " + (val==null? "null" : val.toString()) + "  <" + type + ">" +
                        (req!=null && !req.isEmpty()? ("  reasons=" + req) : ""));
            }
            // A second pass over the same sorted keys repeats just the $ai_ keys for quick
            // reading.
            Console.showMessage("AI flags ($ai_*):");
            for (String k : keys){
                if (k.startsWith("$ai_")) {
                    Object val = mem.get(k);
                    Console.showMessage("  " + k + " = " + (val==null? "null" : val.toString()));
                }
            }

        } catch (Throwable t) {
            Console.showMessage("Dump error: " + t);
        }
    }

    /**
     * wh fleetfind [--here] [--namecontains <teil>] [--id <id>] [--faction <id>]
     *              [--mem <key>] [--memstarts <prefix>] [--loc <systemId|hyperspace>] [--limit N]
     */
    private CommandResult whHandleFleetFind(String[] parts) {
        try {
            SectorAPI sector = Global.getSector();
            if (sector == null) { 
                Console.showMessage("No sector."); 
                return CommandResult.ERROR; 
            }

            // --- Args parsen ---
            boolean onlyHere = false;
            String nameContains = null;
            String idEq = null;
            String factionId = null;
            String memKey = null;
            String memStarts = null;
            String locFilter = null;
            // Default cap of 50 results across all searched locations.
            int limit = 50;

            // Options that take a value consume the next token; an option given as the last token
            // is ignored. Only --namecontains has quotes stripped, and since tokens are split on
            // whitespace its value is one word.
            for (int i=1;i<parts.length;i++){
                String t = parts[i];
                if ("--here".equalsIgnoreCase(t)) onlyHere = true;
                else if ("--namecontains".equalsIgnoreCase(t) && i+1<parts.length) { nameContains = unq(parts[++i]); }
                else if ("--id".equalsIgnoreCase(t) && i+1<parts.length) { idEq = parts[++i]; }
                else if ("--faction".equalsIgnoreCase(t) && i+1<parts.length) { factionId = parts[++i]; }
                else if ("--mem".equalsIgnoreCase(t) && i+1<parts.length) { memKey = parts[++i]; }
                else if ("--memstarts".equalsIgnoreCase(t) && i+1<parts.length) { memStarts = parts[++i]; }
                else if ("--loc".equalsIgnoreCase(t) && i+1<parts.length) { locFilter = parts[++i]; }
                else if ("--limit".equalsIgnoreCase(t) && i+1<parts.length) {
                    // A bad number keeps 50. The size check runs after each add, so a limit of 0
                    // or less still returns the first match.
                    try { limit = Integer.parseInt(parts[++i]); } catch (Throwable ignored) {}
                }
            }

            // --- Locations bestimmen ---
            java.util.List<LocationAPI> locs = new java.util.ArrayList<LocationAPI>();
            // --here takes precedence over --loc; if the fleet has no location the search list
            // stays empty.
            if (onlyHere) {
                CampaignFleetAPI pf = Global.getSector().getPlayerFleet();
                if (pf != null && pf.getContainingLocation() != null) locs.add(pf.getContainingLocation());
            } else if (locFilter != null) {
                // hyperspace?
                if ("hyperspace".equalsIgnoreCase(locFilter)) {
                    // The word hyperspace is matched ignoring case.
                    if (sector.getHyperspace() != null) locs.add(sector.getHyperspace());
                } else {
                    // Systemname/ID exakt (ohne Groß-/Kleinschreibung)
                    for (StarSystemAPI sys : sector.getStarSystems()) {
                        // --loc matches a system id or name exactly, ignoring case; several
                        // systems can match, and none gives an empty search.
                        if (locFilter.equalsIgnoreCase(sys.getId()) || locFilter.equalsIgnoreCase(sys.getName())) locs.add(sys);
                    }
                }
            } else {
                // alles: hyperspace + systeme
                if (sector.getHyperspace() != null) locs.add(sector.getHyperspace());
                // Without a location filter hyperspace comes first and then all star systems, so
                // hyperspace fleets fill the limit first.
                for (StarSystemAPI sys : sector.getStarSystems()) locs.add(sys);
            }

            // --- Suchen ---
            java.util.List<CampaignFleetAPI> results = new java.util.ArrayList<CampaignFleetAPI>();
            for (LocationAPI loc : locs){
                for (CampaignFleetAPI f : loc.getFleets()){
                    // All given filters must match; see whFleetMatches.
                    if (!whFleetMatches(f, nameContains, idEq, factionId, memKey, memStarts)) continue;
                    results.add(f);
                    if (results.size() >= limit) break;
                }
                if (results.size() >= limit) break;
            }

            // Cache fürs static dump per index
            WH_LAST_FLEET_IDS.clear();
            // The cache was emptied just above, so after a search with no matches any earlier
            // #index is invalid.
            if (results.isEmpty()){
                Console.showMessage("No fleets matched.");
                return CommandResult.SUCCESS;
            }

            Console.showMessage("=== FLEETFIND results (" + results.size() + ") ===");
            int idx = 1;
            for (CampaignFleetAPI f : results){
                // Display index #1 maps to cache element 0; fleetdump subtracts one.
                WH_LAST_FLEET_IDS.add(f.getId());
                String where = (f.getContainingLocation()!=null)? f.getContainingLocation().getName() : "<no loc>";
                Vector2f p = f.getLocation();
                String fac = (f.getFaction()!=null)? f.getFaction().getId() : "null";
                Console.showMessage("#"+idx+"  id="+f.getId()+"  name=\""+f.getName()+"\"  fac="+fac+"  loc="+where+"  @("+(int)p.x+","+(int)p.y+")");
                idx++;
            }
            Console.showMessage("Tipp: 'wh fleetdump #<index>' oder 'wh fleetdump --id <id>'");
            return CommandResult.SUCCESS;

        } catch (Throwable t) {
            Console.showMessage("fleetfind failed: " + t);
            return CommandResult.ERROR;
        }
    }


    /**
     * wh fleetdump [#index | --id <id> | --namecontains <teil>]
     */
    private CommandResult whHandleFleetDump(String[] parts) {
        try {
            SectorAPI sector = Global.getSector();
            if (sector == null) { 
                Console.showMessage("No sector."); 
                return CommandResult.ERROR; 
            }

            CampaignFleetAPI target = null;

            // 1) #index
            if (parts.length >= 2 && parts[1].startsWith("#")){
                // The index must parse and lie in 1..cache size, e.g. #3 after a search with two
                // results is rejected.
                int n = -1;
                try { n = Integer.parseInt(parts[1].substring(1)); } catch (Throwable ignored) {}
                if (n <= 0 || n > WH_LAST_FLEET_IDS.size()) {
                    Console.showMessage("Invalid index. Run 'wh fleetfind' first.");
                    return CommandResult.ERROR;
                }
                String id = WH_LAST_FLEET_IDS.get(n-1);
                // If the cached fleet no longer exists, target stays null and the --id and
                // --namecontains paths below are still tried.
                target = whFindFleetById(sector, id);
            }

            // 2) --id <id>
            if (target == null) {
                // Only the first --id followed by a token is used; an id with no match leaves
                // target null.
                for (int i=1;i+1<parts.length;i++){
                    if ("--id".equalsIgnoreCase(parts[i])) {
                        target = whFindFleetById(sector, parts[i+1]);
                        break;
                    }
                }
            }

            // 3) --namecontains <teil>
            if (target == null){
                // The name search uses hyperspace first and then star systems, and takes the first
                // case-insensitive substring match.
                String nameContains = null;
                for (int i=1;i+1<parts.length;i++){
                    if ("--namecontains".equalsIgnoreCase(parts[i])) { nameContains = unq(parts[i+1]); break; }
                }
                if (nameContains != null){
                    for (LocationAPI loc : whAllLocations(sector)){
                        for (CampaignFleetAPI f : loc.getFleets()){
                            String nm = (f.getName()==null? "" : f.getName());
                            if (nm.toLowerCase(Locale.ROOT).contains(nameContains.toLowerCase(Locale.ROOT))) {
                                target = f; break;
                            }
                        }
                        if (target != null) break;
                    }
                }
            }

            if (target == null){
                Console.showMessage("No fleet selected. Use '#index', '--id <id>' or '--namecontains <teil>'.");
                return CommandResult.ERROR;
            }

            // Exactly one fleet is dumped.
            dumpFleetFull(target);
            Console.showMessage("======== DONE ========");
            return CommandResult.SUCCESS;

        } catch (Throwable t) {
            Console.showMessage("fleetdump failed: " + t);
            return CommandResult.ERROR;
        }
    }

    /**
     * Strips one pair of surrounding single or double quotes.
     */
    private String unq(String s){ 
        // Quotes must match at both ends: "abc" and 'abc' become abc, while "abc' and a lone quote
        // are returned unchanged.
        if (s==null) return null; 
        if (s.length()>=2 && (s.startsWith("\"") && s.endsWith("\"") || s.startsWith("'") && s.endsWith("'"))) 
            return s.substring(1, s.length()-1); 
        return s; 
    }

    /**
     * All locations.
     */
    private java.util.List<LocationAPI> whAllLocations(SectorAPI sector){
        // Hyperspace plus star systems only; despawnById instead walks getAllLocations.
        java.util.List<LocationAPI> out = new java.util.ArrayList<LocationAPI>();
        if (sector.getHyperspace()!=null) out.add(sector.getHyperspace());
        for (StarSystemAPI sys : sector.getStarSystems()) out.add(sys);
        return out;
    }

    /**
     * Search a fleet by id in all locations.
     */
    private CampaignFleetAPI whFindFleetById(SectorAPI sector, String id){
        // Exact, case-sensitive id match; the first fleet found is returned.
        for (LocationAPI loc : whAllLocations(sector)){
            for (CampaignFleetAPI f : loc.getFleets()){
                if (id.equals(f.getId())) return f;
            }
        }
        return null;
    }

    /**
     * Prüft einzelne Fleet gegen Filter.
     */
    private boolean whFleetMatches(CampaignFleetAPI f,
                                   String nameContains,
                                   String idEq,
                                   String factionId,
                                   String memKey,
                                   String memStarts){
        // Each non-null filter must pass and null filters are ignored, so with no filters every
        // fleet matches.
        if (idEq != null) {
            if (!idEq.equals(f.getId())) 
                return false;
        }
        // Name and faction compare ignoring case; the id, memory key and prefix compare exactly,
        // e.g. --memstarts $wh matches a fleet with any memory key starting with $wh.
        if (nameContains != null) {
            String nm = (f.getName()==null? "" : f.getName());
            if (!nm.toLowerCase(Locale.ROOT).contains(nameContains.toLowerCase(Locale.ROOT))) 
                return false;
        }
        if (factionId != null) {
            String fid = (f.getFaction()!=null? f.getFaction().getId() : null);
            if (fid==null || !fid.equalsIgnoreCase(factionId)) 
                return false;
        }
        // Memory is read without update; when both are given, the key test and the prefix test
        // must both pass.
        if (memKey != null || memStarts != null){
            MemoryAPI m = f.getMemoryWithoutUpdate();
            if (memKey != null && !m.contains(memKey)) return false;
            if (memStarts != null){
                boolean ok = false;
                for (String k : m.getKeys()){
                    if (k.startsWith(memStarts)) { ok=true; break; }
                }
                if (!ok) return false;
            }
        }
        return true;
    }
}
