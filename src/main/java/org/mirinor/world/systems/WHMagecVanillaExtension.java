/*
 * Places a Tri-Tachyon field-test station in the Magec star system and keeps it consistent across
 * repeated runs. applyIfPresent finds the system by trying two capitalisations of its name. It
 * then creates or reuses the station entity, its hidden market, an amber dust nebula and an
 * Eidolon debris ring, each first looked up by a fixed id so nothing is added twice. The market
 * step sets faction, hidden status, tariff and submarkets, strips population content, then seats
 * staff: the saved scientist as admin, the saved agent, and three generated people with fixed ids.
 * Each person is checked, then registered in the market, its comm directory and the sector's
 * important people.
 */
package org.mirinor.world.systems;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.PersonImportance;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.econ.EconomyAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.ImportantPeopleAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.impl.campaign.ids.Factions;
import com.fs.starfarer.api.impl.campaign.ids.Industries;
import com.fs.starfarer.api.impl.campaign.ids.Ranks;
import com.fs.starfarer.api.impl.campaign.ids.Submarkets;
import com.fs.starfarer.api.impl.campaign.ids.Voices;
import com.fs.starfarer.api.impl.campaign.terrain.BaseTiledTerrain;

import org.mirinor.campaign.missions.strange.WHStrangeCharactersStore;
import org.mirinor.dev.WHDevLogger;
import org.mirinor.eidolon.WHEidolonDebrisFieldTerrainPlugin;

public final class WHMagecVanillaExtension {

    private WHMagecVanillaExtension() {
    }

    /**
     * Fixed ids let later runs find the entities an earlier run created instead of adding
     * duplicates.
     */
    private static final String STATION_ENTITY_ID = "wh_magec_tt_ftt_station_entity";
    private static final String DUST_ENTITY_ID = "wh_magec_tt_ftt_dust";
    private static final String EIDOLON_TERRAIN_ID = "wh_magec_tt_ftt_eidolon_terrain";

    /**
     * Economy lookup key; ensureStationMarket reuses a market already registered under this id
     * before creating a new one.
     */
    public static final String MARKET_ID = "wh_magec_tt_ftt_station_market";

    /**
     * Custom submarket id added next to storage by ensureStationSubmarkets.
     */
    private static final String SPECIALS_SUBMARKET_ID = "wh_tt_ftt_specials";

    /**
     * Can run repeatedly, for example on every load, because each step reuses what an earlier run
     * created. A missing sector, system or star ends it with no changes.
     */
    public static void applyIfPresent() {
        SectorAPI sector = Global.getSector();
        if (sector == null) return;

        StarSystemAPI magec = sector.getStarSystem("Magec");
        if (magec == null) {
            magec = sector.getStarSystem("magec");
        }
        if (magec == null) return;

        PlanetAPI star = magec.getStar();
        if (star == null) return;

        // The station comes first because the market attaches to it and the dust and debris orbit
        // it.
        SectorEntityToken station = ensureStation(magec, star);

		// Add market/econ link (do this before world decorations).
		ensureStationMarket(sector, station);

        ensureStationDust(magec, station);
        ensureEidolonDebris(magec, station);
    }

    /**
     * Returns the existing station when its id is already in the system; otherwise creates one
     * outside the outermost orbit around the star.
     */
    private static SectorEntityToken ensureStation(StarSystemAPI magec, PlanetAPI star) {
        SectorEntityToken station = magec.getEntityById(STATION_ENTITY_ID);
        if (station == null) {
            float maxOrbit = 0f;
            for (SectorEntityToken e : magec.getAllEntities()) {
                if (e == null) continue;
                // Only bodies orbiting the star directly count, so moons orbiting planets do not
                // push the radius out.
                if (e.getOrbitFocus() != star) continue;
                float r = e.getCircularOrbitRadius();
                if (r > maxOrbit) maxOrbit = r;
            }

            // Orbit outside everything already circling the star.
            float orbitRadius = Math.max(13500f, maxOrbit + 1200f);
            // Radius example: an outermost body at 12000 gives max(13500, 13200) = 13500, while
            // one at 14000 gives 15200. The station starts at 310 degrees and takes 1200 days per
            // orbit.
            float orbitDays = 1200f;
            float angle = 310f;

            station = magec.addCustomEntity(
                    STATION_ENTITY_ID,
                    "Tri-Tachyon Field Test Station",
                    "wh_astroid_ftt_station",
                    "tritachyon"
            );
            station.setCircularOrbitWithSpin(star, angle, orbitRadius, orbitDays, 2f, 6f);

            // Marked discoverable with a sensor profile of 160, so it is subject to detection
            // rather than known from the start.
            station.setDiscoverable(true);
            station.setSensorProfile(160f);

            WHDevLogger.info(WHMagecVanillaExtension.class, "Added TT field-test station to Magec (entityId=" + STATION_ENTITY_ID + ").");
        }
        return station;
    }

    private static void ensureStationDust(StarSystemAPI magec, SectorEntityToken station) {
        SectorEntityToken dust = magec.getEntityById(DUST_ENTITY_ID);
        if (dust == null) {
            // Tile layout read as a grid of the width and height passed just after it (9 by 9),
            // one character per tile.
            String dustTiles = "   xxx     xxxxx   xxx xxx xxx   xxxxx     xxxxx   xxx xxx xxx   xxxxx     xxx   ";
            dust = magec.addTerrain("nebula", new BaseTiledTerrain.TileParams(dustTiles, 9, 9,
                    "terrain", "nebula_amber",
                    4, 4,
                    null
            ));
            // Setting the fixed id is what lets the lookup above find this terrain on the next
            // run.
            dust.setId(DUST_ENTITY_ID);
            // A zero orbit radius keeps the nebula centred on the station as the station moves.
            dust.setCircularOrbit(station, 0f, 0f, 100f);
        }
    }

    private static void ensureEidolonDebris(StarSystemAPI magec, SectorEntityToken station) {
        SectorEntityToken terrain = magec.getEntityById(EIDOLON_TERRAIN_ID);
        if (terrain == null) {
            WHEidolonDebrisFieldTerrainPlugin.Params p = new WHEidolonDebrisFieldTerrainPlugin.Params();
            p.outerRadius = 900f;
            p.innerMult = 0.55f;
            p.pieceMult = 1.1f;
            p.name = "Eidolon Remnants";

            terrain = magec.addTerrain("wh_eidolon_debris_field", p);
            // Same fixed-id and zero-radius orbit pattern as the dust, so the ring stays centred
            // on the station.
            terrain.setId(EIDOLON_TERRAIN_ID);
            terrain.setCircularOrbit(station, 0f, 0f, 100f);

            WHDevLogger.info(WHMagecVanillaExtension.class, "Added Eidolon debris terrain ring around TT station in Magec (id=" + EIDOLON_TERRAIN_ID + ").");
        }
    }

	/**
	 * Create/attach a full market at the TT station (Magec) and give it a baseline set of staff.
	 */
	@SuppressWarnings("deprecation")
	private static void ensureStationMarket(SectorAPI sector, SectorEntityToken station) {
		// Both branches end in the same state: market and station linked both ways, hidden
		// Tri-Tachyon settings, tariff, submarkets and staff. The else branch reapplies all of it
		// to a market loaded from a save.
		if (sector == null || station == null) return;

		EconomyAPI econ = sector.getEconomy();
		if (econ == null) return;

		MarketAPI market = econ.getMarket(MARKET_ID);
		if (market == null) {
			// Size 3 market named after the station; it is fully configured before addMarket
			// registers it with the economy.
			market = Global.getFactory().createMarket(MARKET_ID, station.getName(), 3);
			market.setPrimaryEntity(station);
			market.getConnectedEntities().add(station);
			configureHiddenStationMarket(market);
			applySecretStationMarketRules(market);
			// The faction read here is the one configureHiddenStationMarket just set. modifyFlat
			// under the same source key replaces its earlier value, so rerunning does not stack
			// tariffs.
			market.getTariff().modifyFlat("default_tariff", market.getFaction().getTariffFraction());
			ensureStationSubmarkets(market);
			station.setMarket(market);
			configureStationEntity(station);
			econ.addMarket(market, true);
			WHDevLogger.info(WHMagecVanillaExtension.class, "Created market for Magec TT field-test station (marketId=" + MARKET_ID + ").");
		} else {
			// Ensure consistent linking if save already contains it.
			if (market.getPrimaryEntity() != station) {
				market.setPrimaryEntity(station);
			}
			market.getConnectedEntities().add(station);
			if (station.getMarket() != market) {
				station.setMarket(market);
			}
			configureHiddenStationMarket(market);
			market.getTariff().modifyFlat("default_tariff", market.getFaction().getTariffFraction());
			applySecretStationMarketRules(market);
			configureStationEntity(station);
			ensureStationSubmarkets(market);
		}

		// Staff are seated on both branches, so missing people are restored on every call.
		ensureStationStaff(sector, market);
	}

	/**
	 * Sets the faction that the tariff step and ensureRandomStaff later read through
	 * market.getFaction().
	 */
	private static void configureHiddenStationMarket(MarketAPI market) {
		market.setFactionId(Factions.TRITACHYON);
		market.setHidden(true);
		market.setEconGroup("wh_hidden");
		market.setHasSpaceport(true);
	}

	private static void configureStationEntity(SectorEntityToken station) {
		station.setFaction(Factions.TRITACHYON);
		station.addTag("station");
		station.getMemoryWithoutUpdate().set("$stationMarket", true);
	}

	private static void ensureStationSubmarkets(MarketAPI market) {
		// Each submarket is checked before adding, so repeated runs keep exactly one storage and
		// one specials submarket.
		if (market.getSubmarket(Submarkets.SUBMARKET_STORAGE) == null) {
			market.addSubmarket(Submarkets.SUBMARKET_STORAGE);
		}
		if (market.getSubmarket(SPECIALS_SUBMARKET_ID) == null) {
			market.addSubmarket(SPECIALS_SUBMARKET_ID);
		}
	}

	/**
	 * Ensure the station market has:
	 * - a stable TT executive (Magec Scientist) as station leader (admin)
	 * - agent and a few idle station staff with fixed IDs (deduplicated if already recorded via missions)
	 */
	private static void ensureStationStaff(SectorAPI sector, MarketAPI market) {
		if (sector == null || market == null) return;

		MemoryAPI mem = sector.getMemoryWithoutUpdate();
		ImportantPeopleAPI ip = sector.getImportantPeople();

		// Prefer the canonical missions store, but ensure it exists.
		WHStrangeCharactersStore.ensureM2ScientistPicked(mem);
		WHStrangeCharactersStore.ensureM2AgentPicked(mem);

		// Read only after the ensure calls above, which make sure the scientist and agent have
		// been picked first.
		String sciId = WHStrangeCharactersStore.getSavedPersonId("wh_m2_scientist");
		String agId = WHStrangeCharactersStore.getSavedPersonId("wh_m2_agent");

		// Station leader: must remain Magec scientist and become "Senior Executive" post "Station Commander".
		PersonAPI leader = findStationPerson(market, ip, sciId);
		// Lookup order is the market's own people, then important people, and only then does the
		// store recreate the scientist.
		if (leader == null) {
			leader = WHStrangeCharactersStore.getOrRecreateM2Scientist();
		}
		if (leader != null) {
			// These attributes are reapplied on every run, even to a person already found in the
			// market.
			leader.setFaction(Factions.TRITACHYON);
			leader.setRankId(Ranks.SENIOR_EXECUTIVE);
			leader.setPostId(Ranks.POST_STATION_COMMANDER);
			leader.setImportance(PersonImportance.HIGH);
			leader.setVoice(Voices.BUSINESS);

			// Comm index 0 puts the leader first; the agent and generated staff take indexes 1 to
			// 4.
			addPersonToMarketIfMissing(market, ip, leader, 0);
			// Use the instance actually held by the market, if any.
			PersonAPI leaderInMarket = getPersonFromMarketById(market, leader.getId());
			if (leaderInMarket == null) leaderInMarket = leader;

			// Make this person the station admin.
			PersonAPI curAdmin = null;
			// Any exception from getAdmin is swallowed and treated as having no admin.
			try {
				curAdmin = market.getAdmin();
			} catch (Throwable ignored) {
			}
			// Compared by id, so the admin is replaced only when nobody or a different person
			// holds the post.
			if (curAdmin == null || curAdmin.getId() == null || !curAdmin.getId().equals(leaderInMarket.getId())) {
				market.setAdmin(leaderInMarket);
			}
		}

		// Magec agent: keep volatile instance if possible; recreate only if lost.
		PersonAPI agent = findStationPerson(market, ip, agId);
		if (agent == null) {
			agent = WHStrangeCharactersStore.getOrRecreateM2Agent();
		}
		if (agent != null) {
			agent.setFaction(Factions.TRITACHYON);
			agent.setRankId(Ranks.SPECIAL_AGENT);
			agent.setPostId(Ranks.POST_AGENT);
			agent.setImportance(PersonImportance.MEDIUM);
			agent.setVoice(Voices.BUSINESS);
			addPersonToMarketIfMissing(market, ip, agent, 1);
		}

		// A few idle staff slots (deterministic IDs, unique to this station).
		ensureRandomStaff(market, ip, "wh_magec_tt_ftt_portmaster", Ranks.EXECUTIVE, Ranks.POST_PORTMASTER, PersonImportance.MEDIUM, Voices.BUSINESS, 2);
		ensureRandomStaff(market, ip, "wh_magec_tt_ftt_supply", Ranks.EXECUTIVE, Ranks.POST_SUPPLY_MANAGER, PersonImportance.LOW, Voices.SPACER, 3);
		ensureRandomStaff(market, ip, "wh_magec_tt_ftt_security", Ranks.SPACE_COMMANDER, Ranks.POST_SECURITY_CHIEF, PersonImportance.LOW, Voices.SOLDIER, 4);
	}

	/**
	 * Prefers the instance the market holds over the important-people entry with the same id; a
	 * null id gives null.
	 */
	private static PersonAPI findStationPerson(MarketAPI market, ImportantPeopleAPI ip, String personId) {
		if (personId == null) return null;
		PersonAPI person = getPersonFromMarketById(market, personId);
		if (person == null && ip != null) {
			person = ip.getPerson(personId);
		}
		return person;
	}

	private static void ensureRandomStaff(
			MarketAPI market,
			ImportantPeopleAPI ip,
			String personId,
			String rankId,
			String postId,
			PersonImportance importance,
			String voice,
			int commIndex
	) {
		if (market == null || personId == null) return;
		// Presence is checked by id before generating, so a person made on an earlier run is kept
		// rather than replaced.
		if (isPersonPresentInMarket(market, personId)) return;

		PersonAPI p = market.getFaction().createRandomPerson();
		p.setFaction(market.getFaction().getId());
		// The fixed id replaces the random one so later runs find this person by id.
		p.setId(personId);
		p.setRankId(rankId);
		p.setPostId(postId);
		if (importance != null) p.setImportance(importance);
		if (voice != null) p.setVoice(voice);

		addPersonToMarketIfMissing(market, ip, p, commIndex);
	}

	private static boolean isPersonPresentInMarket(MarketAPI market, String personId) {
		if (market == null || personId == null) return false;
		// Scans a copy of the market's people, ignoring null entries.
		for (PersonAPI p : market.getPeopleCopy()) {
			if (p != null && personId.equals(p.getId())) return true;
		}
		return false;
	}

	private static PersonAPI getPersonFromMarketById(MarketAPI market, String personId) {
		if (market == null || personId == null) return null;
		// Same scan as isPersonPresentInMarket, but returns the match and turns any exception into
		// null.
		try {
			for (PersonAPI p : market.getPeopleCopy()) {
				if (p != null && personId.equals(p.getId())) return p;
			}
		} catch (Throwable ignored) {
		}
		return null;
	}

	/**
	 * Registers the person in three places: market people, comm directory and important people.
	 * Each is checked first, so repeated calls add nothing twice.
	 */
	private static void addPersonToMarketIfMissing(MarketAPI market, ImportantPeopleAPI ip, PersonAPI person, int commIndex) {
		if (market == null || person == null) return;
		if (!isPersonPresentInMarket(market, person.getId())) {
			market.addPerson(person);
		}
		if (market.getCommDirectory() != null && market.getCommDirectory().getEntryForPerson(person.getId()) == null) {
			// A negative index appends instead of inserting at a fixed position.
			if (commIndex >= 0) market.getCommDirectory().addPerson(person, commIndex);
			else market.getCommDirectory().addPerson(person);
		}
		if (ip != null) {
			if (ip.getPerson(person.getId()) == null) {
				ip.addPerson(person);
			}
			ImportantPeopleAPI.PersonDataAPI data = ip.getData(person.getId());
			// The location is pointed at this market and its station on every call, including for
			// people already registered.
			if (data != null && data.getLocation() != null) {
				data.getLocation().setMarket(market);
				data.getLocation().setEntity(market.getPrimaryEntity());
			}
		}
	}

	/**
	 * Make the station market "secret" and functional.
	 */
	@SuppressWarnings("deprecation")
	private static void applySecretStationMarketRules(MarketAPI market) {
		// Called on both creation and reload, so every step is written to be repeatable.
		if (market == null) return;

		// Base market hidden state.
		market.setHidden(true);
		market.setEconGroup("wh_hidden");

		// Prevent decivilization (core-like safety rail).
		try {
			// Kept in its own try so a failure here does not stop the removals below.
			market.getMemoryWithoutUpdate().set("$core_noDeciv", true);
		} catch (Throwable ignored) {}

		// Remove populace-centric industries.
		removeIndustryIfPresent(market, Industries.POPULATION);
		removeIndustryIfPresent(market, Industries.SPACEPORT);
		removeIndustryIfPresent(market, "waystation");

		// Remove every rank of population condition.
		removeConditionIfPresent(market, "population_1");
		removeConditionIfPresent(market, "population_2");
		removeConditionIfPresent(market, "population_3");
		removeConditionIfPresent(market, "population_4");
		removeConditionIfPresent(market, "population_5");
		removeConditionIfPresent(market, "population_6");
		removeConditionIfPresent(market, "population_7");
		removeConditionIfPresent(market, "population_8");
		removeConditionIfPresent(market, "population_9");
		removeConditionIfPresent(market, "population_10");

		// Stability for station baseline.
		market.getStability().modifyFlat("wh_tt_ftt_secret_station", 10f);

		// Pull shortages from stockpiles.
		market.setUseStockpilesForShortages(true);
	}

	/**
	 * Exceptions are swallowed so one failed removal does not stop the remaining rules.
	 */
	private static void removeIndustryIfPresent(MarketAPI market, String industryId) {
		try {
			if (market.getIndustry(industryId) != null) {
				market.removeIndustry(industryId, MarketAPI.MarketInteractionMode.LOCAL, false);
			}
		} catch (Throwable ignored) {}
	}

	private static void removeConditionIfPresent(MarketAPI market, String conditionId) {
		try {
			if (market.getCondition(conditionId) != null) {
				market.removeCondition(conditionId);
			}
		} catch (Throwable ignored) {}
	}
}
