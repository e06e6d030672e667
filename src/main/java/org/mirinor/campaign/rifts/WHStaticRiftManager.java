/*
 * Creates and links static rift campaign entities: a local rift that orbits a station and, on
 * calibration, a far-side rift in a Hybrasil Echo star system. Opening a rift writes the rift id
 * and flags into the station's memory and writes the source station id into the rift's memory.
 * Calibration reuses or opens the local rift, gets the target system from the generator, finds or
 * creates the far rift, and then writes into each rift a destination id and label that point at
 * the other. Transit reads these keys back and moves the player fleet only when the rift is
 * active, calibrated and tied to Hybrasil Echo. Ids, angles and orbit radii come from the station
 * id, so repeated calls find the same entities instead of making duplicates.
 */
package org.mirinor.campaign.rifts;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CustomCampaignEntityAPI;
import com.fs.starfarer.api.campaign.JumpPointAPI;
import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;
import java.util.List;

import org.lwjgl.util.vector.Vector2f;
import org.mirinor.dev.WHDevLogger;
import org.mirinor.util.WHText;
import org.mirinor.world.systems.WHHybrasilEchoSystemGenerator;

public final class WHStaticRiftManager {

    /**
     * isValidStaticRift checks this custom entity type. TAG_STATIC_RIFT has the same string value
     * but is a separate tag, which findExistingRiftForStation uses with getEntitiesWithTag.
     */
    public static final String ENTITY_TYPE_STATIC_RIFT = "wh_static_rift";
    public static final String ENTITY_TYPE_DARK_STATION = "wh_dark_station";

    public static final String TAG_STATIC_RIFT = "wh_static_rift";
    /**
     * buildFarSideRiftId uses this as the system id only when it is given no target system.
     */
    public static final String HYBRASIL_ECHO_SYSTEM_ID = "wh_hybrasil_echo";
    public static final String TAG_HYBRASIL_ECHO_SYSTEM = "wh_hybrasil_echo";

    /**
     * These are station-side keys. The stored rift id is the first lookup path in
     * findExistingRiftForStation.
     */
    public static final String MEM_STATION_RIFT_OPENED = "$wh_static_rift_opened";
    public static final String MEM_STATION_RIFT_ID = "$wh_static_rift_id";
    public static final String MEM_STATION_RIFT_CALIBRATED = "$wh_static_rift_calibrated";

    /**
     * These are rift-side keys. MEM_RIFT_CALIBRATED has the same string as
     * MEM_STATION_RIFT_CALIBRATED, but one is stored on rift memory and the other on station
     * memory, so they never collide.
     */
    public static final String MEM_RIFT_ACTIVE = "$wh_static_rift_active";
    public static final String MEM_RIFT_CALIBRATED = "$wh_static_rift_calibrated";
    public static final String MEM_RIFT_SOURCE_STATION_ID = "$wh_static_rift_source_station_id";

    /**
     * Only linkRifts writes these two keys, and getDestinationForRift resolves the id through the
     * sector's getEntityById.
     */
    public static final String MEM_RIFT_DESTINATION_ID = "$wh_static_rift_destination_id";
    public static final String MEM_RIFT_LINK_LABEL = "$wh_static_rift_link_label";

    /**
     * Used when the localized text lookup yields nothing usable.
     */
    private static final String FALLBACK_RIFT_NAME = "Static Rift";
    private static final String FALLBACK_HYBRASIL_ECHO_NAME = "Hybrasil Echo";

    private static final float RIFT_ORBIT_RADIUS = 680f;
    private static final float RIFT_ORBIT_DAYS = 75f;

    /**
     * The far-side orbit radius is this base plus zero to four steps picked from the station id
     * hash, so it ranges from 1600 to 2320.
     */
    private static final float FAR_RIFT_ORBIT_RADIUS = 1600f;
    private static final float FAR_RIFT_ORBIT_RADIUS_STEP = 180f;
    private static final float FAR_RIFT_ORBIT_DAYS = 88f;

    /**
     * The first color is for the opening ping and message; the second is for calibration and
     * transit.
     */
    private static final Color RIFT_COLOR = new Color(80, 200, 255, 255);
    private static final Color RIFT_CALIBRATED_COLOR = new Color(120, 220, 255, 255);

    private WHStaticRiftManager() {
    }

    /**
     * Returns an existing rift for the station when one is found, and creates a new one only
     * otherwise. It returns null when the station or its location is missing.
     */
    public static SectorEntityToken openStaticRiftForStation(SectorEntityToken station) {
        if (station == null) {
            WHDevLogger.warn(WHStaticRiftManager.class, "Cannot open Static Rift: station is null.");
            return null;
        }

        LocationAPI loc = station.getContainingLocation();
        if (loc == null) {
            WHDevLogger.warn(WHStaticRiftManager.class, "Cannot open Static Rift: station has no containing location.");
            return null;
        }

        MemoryAPI stationMem = station.getMemoryWithoutUpdate();

        SectorEntityToken existing = findExistingRiftForStation(loc, station);
        if (existing != null) {
            // A rift found through the tag scan gets its id written back here, so the next call
            // resolves it directly. This path does not reset the calibrated flag, so a reused rift
            // keeps its link.
            stationMem.set(MEM_STATION_RIFT_OPENED, true);
            stationMem.set(MEM_STATION_RIFT_ID, existing.getId());

            WHDevLogger.info(WHStaticRiftManager.class, "Static Rift already exists for station: " + safeId(station));
            return existing;
        }

        // The id comes from the station id, so the same station always maps to the same rift id
        // unless that id is empty.
        String riftId = buildRiftId(station);
        String riftName = getRiftName();

        CustomCampaignEntityAPI rift = loc.addCustomEntity(riftId, riftName, ENTITY_TYPE_STATIC_RIFT, "neutral");

        // The angle is a hash of the station id taken modulo 360, so the rift always appears at
        // the same bearing around the same station.
        float angle = getStableAngle(station);
        rift.setCircularOrbit(station, angle, RIFT_ORBIT_RADIUS, RIFT_ORBIT_DAYS);

        setupRiftCommon(rift);

        MemoryAPI riftMem = rift.getMemoryWithoutUpdate();
        riftMem.set(MEM_RIFT_ACTIVE, true);
        // A freshly opened rift is not calibrated, so getTransitDestination refuses it until
        // calibrateStaticRiftForStation links it.
        riftMem.set(MEM_RIFT_CALIBRATED, false);
        riftMem.set(MEM_RIFT_SOURCE_STATION_ID, safeId(station));

        stationMem.set(MEM_STATION_RIFT_OPENED, true);
        stationMem.set(MEM_STATION_RIFT_ID, rift.getId());
        stationMem.set(MEM_STATION_RIFT_CALIBRATED, false);

        // Ping and message appear only when the player fleet is in this same location.
        showRiftFeedback(loc, rift, "static_rift.message.opened", RIFT_COLOR);

        WHDevLogger.info(WHStaticRiftManager.class,
                "Opened Static Rift "
                        + safeId(rift)
                        + " for station "
                        + safeId(station)
                        + " in location "
                        + loc.getName());

        return rift;
    }

    /**
     * Calls openStaticRiftForStation first, so calibrating an unopened station opens it as a side
     * effect. It then returns early if the rift is already linked to Hybrasil Echo, and otherwise
     * builds the far side and links the two rifts both ways.
     */
    public static SectorEntityToken calibrateStaticRiftForStation(SectorEntityToken station) {
        if (station == null) {
            WHDevLogger.warn(WHStaticRiftManager.class, "Cannot calibrate Static Rift: station is null.");
            return null;
        }

        SectorEntityToken localRift = openStaticRiftForStation(station);
        if (localRift == null) {
            WHDevLogger.warn(WHStaticRiftManager.class, "Cannot calibrate Static Rift: local rift could not be opened.");
            return null;
        }

        // The destination is looked up only when the calibrated flag is set. A null here lets
        // control fall through to full calibration.
        SectorEntityToken destination = isRiftCalibrated(localRift)
                ? getDestinationForRift(localRift)
                : null;

        if (destination != null && isRiftLinkedToHybrasilEcho(localRift, destination)) {
            station.getMemoryWithoutUpdate().set(MEM_STATION_RIFT_CALIBRATED, true);

            WHDevLogger.info(WHStaticRiftManager.class,
                    "Static Rift is already calibrated to Hybrasil Echo: " + safeId(localRift));

            return localRift;
        }

        LocationAPI loc = station.getContainingLocation();
        // At this point the local rift is already open and stays open, but it cannot be linked
        // from a location that is not a star system.
        if (!(loc instanceof StarSystemAPI)) {
            WHDevLogger.warn(WHStaticRiftManager.class, "Cannot calibrate Static Rift: station is not in a star system.");
            return null;
        }

        StarSystemAPI sourceSystem = (StarSystemAPI) loc;
        StarSystemAPI targetSystem = WHHybrasilEchoSystemGenerator.getOrCreateForStaticRift(sourceSystem);

        if (targetSystem == null) {
            WHDevLogger.warn(WHStaticRiftManager.class, "Cannot calibrate Static Rift: Hybrasil Echo could not be prepared.");
            return null;
        }

        SectorEntityToken farRift = findOrCreateHybrasilEchoFarSideRift(station, targetSystem);
        if (farRift == null) {
            WHDevLogger.warn(WHStaticRiftManager.class, "Cannot calibrate Static Rift: far-side Hybrasil Echo rift could not be created.");
            return null;
        }

        // Each rift is labeled with the system it leads into: the local rift gets the echo
        // system's name and the far rift gets the source system's name.
        linkRifts(localRift, farRift, getHybrasilEchoName(targetSystem));
        linkRifts(farRift, localRift, sourceSystem.getName());

        station.getMemoryWithoutUpdate().set(MEM_STATION_RIFT_CALIBRATED, true);
        // The id is written again so that the station's memory matches the rift that was actually
        // linked.
        station.getMemoryWithoutUpdate().set(MEM_STATION_RIFT_ID, localRift.getId());

        showRiftFeedback(station.getContainingLocation(), localRift, "static_rift.message.calibrated", RIFT_CALIBRATED_COLOR);

        WHDevLogger.info(WHStaticRiftManager.class,
                "Calibrated Static Rift link: "
                        + safeId(localRift)
                        + " -> "
                        + safeId(farRift)
                        + " | source="
                        + sourceSystem.getName()
                        + " | target="
                        + getHybrasilEchoName(targetSystem));

        return localRift;
    }

    public static boolean isRiftActive(SectorEntityToken rift) {
        if (!isValidStaticRift(rift)) {
            return false;
        }

        return rift.getMemoryWithoutUpdate().getBoolean(MEM_RIFT_ACTIVE);
    }

    public static boolean isRiftCalibrated(SectorEntityToken rift) {
        if (!isValidStaticRift(rift)) {
            return false;
        }

        return rift.getMemoryWithoutUpdate().getBoolean(MEM_RIFT_CALIBRATED);
    }

    /**
     * A rift that sits inside the echo system counts as linked whatever its destination. Otherwise
     * its stored destination must resolve and lie in the echo system.
     */
    public static boolean isRiftLinkedToHybrasilEcho(SectorEntityToken rift) {
        if (!isValidStaticRift(rift)) {
            return false;
        }

        if (isHybrasilEchoLocation(rift.getContainingLocation())) {
            return true;
        }

        return isHybrasilEchoDestination(getDestinationForRift(rift));
    }

    private static boolean isRiftLinkedToHybrasilEcho(SectorEntityToken rift, SectorEntityToken destination) {
        return isHybrasilEchoLocation(rift.getContainingLocation())
                || isHybrasilEchoDestination(destination);
    }

    private static boolean isHybrasilEchoDestination(SectorEntityToken destination) {
        return destination != null
                && isHybrasilEchoLocation(destination.getContainingLocation());
    }

    /**
     * Returns the same result as isRiftLinkedToHybrasilEcho.
     */
    public static boolean isRiftPartOfEidolonNetwork(SectorEntityToken rift) {
        return isRiftLinkedToHybrasilEcho(rift);
    }

    /**
     * Returns null unless the stored id resolves to a live entity of the static rift type. An
     * expired destination therefore breaks the link without clearing any memory key.
     */
    public static SectorEntityToken getDestinationForRift(SectorEntityToken rift) {
        if (!isValidStaticRift(rift)) {
            return null;
        }

        SectorAPI sector = Global.getSector();
        if (sector == null) {
            return null;
        }

        String destinationId = rift.getMemoryWithoutUpdate().getString(MEM_RIFT_DESTINATION_ID);
        if (destinationId == null || destinationId.isEmpty()) {
            return null;
        }

        SectorEntityToken destination = sector.getEntityById(destinationId);
        if (!isValidStaticRift(destination)) {
            return null;
        }

        return destination;
    }

    /**
     * Returns an empty string, never null, when the rift is invalid or has no label.
     */
    public static String getLinkLabel(SectorEntityToken rift) {
        if (!isValidStaticRift(rift)) {
            return "";
        }

        String label = rift.getMemoryWithoutUpdate().getString(MEM_RIFT_LINK_LABEL);
        return label == null ? "" : label;
    }

    /**
     * Runs the same checks as transit, but without logging.
     */
    public static boolean canTransitThroughRift(SectorEntityToken rift) {
        return getTransitDestination(rift, false) != null;
    }

    /**
     * Checks run in this order: active and calibrated, then linked to Hybrasil Echo, then
     * destination present. A calibrated rift inside the echo system with an unresolvable
     * destination passes the link check, logs a missing destination and returns null.
     */
    private static SectorEntityToken getTransitDestination(SectorEntityToken rift, boolean logFailure) {
        if (!isRiftActive(rift) || !isRiftCalibrated(rift)) {
            if (logFailure) {
                WHDevLogger.warn(WHStaticRiftManager.class, "Static Rift transit failed: rift is not active and calibrated.");
            }

            return null;
        }

        SectorEntityToken destination = getDestinationForRift(rift);
        if (!isRiftLinkedToHybrasilEcho(rift, destination)) {
            if (logFailure) {
                WHDevLogger.warn(WHStaticRiftManager.class, "Static Rift transit failed: rift is not linked to Hybrasil Echo.");
            }

            return null;
        }

        if (destination == null && logFailure) {
            WHDevLogger.warn(WHStaticRiftManager.class, "Static Rift transit failed: destination is missing for " + safeId(rift));
        }

        return destination;
    }

    public static boolean transitPlayerThroughRift(SectorEntityToken rift) {
        SectorEntityToken destination = getTransitDestination(rift, true);
        if (destination == null) {
            return false;
        }

        SectorAPI sector = Global.getSector();
        if (sector == null) {
            return false;
        }

        CampaignFleetAPI playerFleet = sector.getPlayerFleet();
        if (playerFleet == null) {
            WHDevLogger.warn(WHStaticRiftManager.class, "Static Rift transit failed: player fleet is null.");
            return false;
        }

        if (sector.getCampaignUI() != null) {
            sector.getCampaignUI().addMessage(
                    WHText.get("static_rift.message.transit"),
                    RIFT_CALIBRATED_COLOR
            );
        }

        // The fleet arrives somewhere between 120 and 260 units beyond the destination rift's
        // radius. For a radius of 50, that is 170 to 310 from its center.
        JumpPointAPI.JumpDestination dest = new JumpPointAPI.JumpDestination(destination, null);
        dest.setMinDistFromToken(destination.getRadius() + 120f);
        dest.setMaxDistFromToken(destination.getRadius() + 260f);

        sector.setPaused(false);
        sector.doHyperspaceTransition(playerFleet, rift, dest, 1.5f);

        WHDevLogger.info(WHStaticRiftManager.class,
                "Player fleet entered Static Rift: "
                        + safeId(rift)
                        + " -> "
                        + safeId(destination));

        return true;
    }

    private static boolean isHybrasilEchoLocation(LocationAPI loc) {
        return loc instanceof StarSystemAPI
                && WHHybrasilEchoSystemGenerator.isHybrasilEchoSystem((StarSystemAPI) loc);
    }

    /**
     * The far rift id comes from the station and the system, so calibrating again finds the same
     * rift. An existing far rift gets its tags and active flag refreshed but keeps its orbit.
     */
    private static SectorEntityToken findOrCreateHybrasilEchoFarSideRift(SectorEntityToken sourceStation, StarSystemAPI targetSystem) {
        if (targetSystem == null) {
            return null;
        }

        String farRiftId = buildFarSideRiftId(sourceStation, targetSystem);

        SectorEntityToken existing = targetSystem.getEntityById(farRiftId);
        if (isValidStaticRift(existing)) {
            setupRiftCommon(existing);
            activateFarSideRift(existing, sourceStation);
            return existing;
        }

        String riftName = getRiftName();
        CustomCampaignEntityAPI farRift = targetSystem.addCustomEntity(
                farRiftId,
                riftName,
                ENTITY_TYPE_STATIC_RIFT,
                "neutral"
        );

        setupRiftCommon(farRift);

        // If the system has no center, a non-star center is set up. If that still gives null, the
        // rift is placed at a fixed point measured from the location's origin.
        SectorEntityToken anchor = targetSystem.getCenter();
        if (anchor == null) {
            anchor = targetSystem.initNonStarCenter();
        }

        // The far rift sits opposite the local bearing: a local angle of 100 gives 280. The sum is
        // not reduced, so an angle of 300 gives 480.
        float angle = getStableAngle(sourceStation) + 180f;
        float orbitRadius = getFarSideOrbitRadius(sourceStation);

        if (anchor != null) {
            farRift.setCircularOrbit(anchor, angle, orbitRadius, FAR_RIFT_ORBIT_DAYS);
        } else {
            // Scaling the unit vector puts the rift orbitRadius units from the origin along that
            // angle.
            Vector2f pos = Misc.getUnitVectorAtDegreeAngle(angle);
            pos.scale(orbitRadius);
            farRift.setLocation(pos.x, pos.y);
        }

        activateFarSideRift(farRift, sourceStation);

        WHDevLogger.info(WHStaticRiftManager.class,
                "Created Hybrasil Echo far-side Static Rift "
                        + safeId(farRift)
                        + " in "
                        + getHybrasilEchoName(targetSystem));

        return farRift;
    }

    /**
     * Marks the rift active and records its source, but leaves calibration and the destination to
     * linkRifts.
     */
    private static void activateFarSideRift(SectorEntityToken rift, SectorEntityToken sourceStation) {
        MemoryAPI memory = rift.getMemoryWithoutUpdate();
        memory.set(MEM_RIFT_ACTIVE, true);
        memory.set(MEM_RIFT_SOURCE_STATION_ID, safeId(sourceStation));
    }

    /**
     * Writes one direction only, and does nothing if either end is not a valid rift, so the caller
     * must call it twice for a two-way link.
     */
    private static void linkRifts(SectorEntityToken from, SectorEntityToken to, String targetLabel) {
        if (!isValidStaticRift(from) || !isValidStaticRift(to)) {
            return;
        }

        MemoryAPI mem = from.getMemoryWithoutUpdate();
        mem.set(MEM_RIFT_ACTIVE, true);
        mem.set(MEM_RIFT_CALIBRATED, true);
        mem.set(MEM_RIFT_DESTINATION_ID, safeId(to));
        mem.set(MEM_RIFT_LINK_LABEL, targetLabel == null ? "" : targetLabel);
    }

    /**
     * The tag added here is what findExistingRiftForStation scans for. Without it, a rift whose id
     * is no longer stored on the station cannot be found.
     */
    private static void setupRiftCommon(SectorEntityToken rift) {
        if (rift == null) {
            return;
        }

        rift.setDiscoverable(true);
        rift.setDiscoveryXP(750f);
        rift.setSensorProfile(350f);

        rift.addTag(TAG_STATIC_RIFT);
        rift.addTag("has_interaction_dialog");
    }

    private static void showRiftFeedback(LocationAPI loc, SectorEntityToken rift, String messageId, Color color) {
        SectorAPI sector = Global.getSector();
        if (sector == null) {
            return;
        }

        CampaignFleetAPI playerFleet = sector.getPlayerFleet();
        if (playerFleet == null || playerFleet.getContainingLocation() != loc) {
            return;
        }

        sector.addPing(rift, "wh_pulse_anomaly_ping", color);

        if (sector.getCampaignUI() != null) {
            sector.getCampaignUI().addMessage(WHText.get(messageId), color);
        }
    }

    /**
     * Tries the id stored on the station first, then scans the location's tagged rifts for one
     * whose recorded source station id equals this station's id.
     */
    private static SectorEntityToken findExistingRiftForStation(LocationAPI loc, SectorEntityToken station) {
        if (loc == null || station == null) {
            return null;
        }

        MemoryAPI stationMem = station.getMemoryWithoutUpdate();
        if (stationMem.contains(MEM_STATION_RIFT_ID)) {
            String storedId = stationMem.getString(MEM_STATION_RIFT_ID);

            // An empty or stale stored id, or one that now names an entity of another type, falls
            // through to the tag scan.
            if (storedId != null && storedId.length() > 0) {
                SectorEntityToken byId = loc.getEntityById(storedId);

                if (isValidStaticRift(byId)) {
                    return byId;
                }
            }
        }

        String stationId = safeId(station);
        List<SectorEntityToken> rifts = loc.getEntitiesWithTag(TAG_STATIC_RIFT);
        if (rifts == null || rifts.isEmpty()) {
            return null;
        }

        for (SectorEntityToken rift : rifts) {
            if (!isValidStaticRift(rift)) {
                continue;
            }

            MemoryAPI riftMem = rift.getMemoryWithoutUpdate();
            if (!riftMem.contains(MEM_RIFT_SOURCE_STATION_ID)) {
                continue;
            }

            String sourceId = riftMem.getString(MEM_RIFT_SOURCE_STATION_ID);
            if (stationId.equals(sourceId)) {
                return rift;
            }
        }

        return null;
    }

    /**
     * A rift is valid only when it is non-null, not expired and of the static rift custom type.
     */
    private static boolean isValidStaticRift(SectorEntityToken entity) {
        if (entity == null) {
            return false;
        }

        if (entity.isExpired()) {
            return false;
        }

        return ENTITY_TYPE_STATIC_RIFT.equals(entity.getCustomEntityType());
    }

    /**
     * A station id of "abc" gives "abc_static_rift". An empty id gets a random UID suffix instead,
     * so it cannot be found again by its id.
     */
    private static String buildRiftId(SectorEntityToken station) {
        String stationId = safeId(station);

        if (stationId.length() <= 0) {
            return ENTITY_TYPE_STATIC_RIFT + "_" + Misc.genUID();
        }

        return stationId + "_static_rift";
    }

    /**
     * Station "abc" in system "wh_hybrasil_echo" gives "abc_static_rift_far_wh_hybrasil_echo".
     */
    private static String buildFarSideRiftId(SectorEntityToken sourceStation, StarSystemAPI targetSystem) {
        String stationId = safeId(sourceStation);
        String systemId = targetSystem == null ? HYBRASIL_ECHO_SYSTEM_ID : targetSystem.getId();

        if (stationId.length() <= 0) {
            return ENTITY_TYPE_STATIC_RIFT + "_far_" + systemId + "_" + Misc.genUID();
        }

        return stationId + "_static_rift_far_" + systemId;
    }

    /**
     * The bucket is |hash| % 5, a value from 0 to 4. Bucket 3 gives 1600 + 3 × 180 = 2140. An
     * empty id gets the base radius.
     */
    private static float getFarSideOrbitRadius(SectorEntityToken sourceStation) {
        String id = safeId(sourceStation);
        if (id.length() <= 0) {
            return FAR_RIFT_ORBIT_RADIUS;
        }

        int hash = id.hashCode();
        // Math.abs(Integer.MIN_VALUE) would stay negative
        if (hash == Integer.MIN_VALUE) {
            hash = 0;
        }

        hash = Math.abs(hash);
        int bucket = hash % 5;

        return FAR_RIFT_ORBIT_RADIUS + bucket * FAR_RIFT_ORBIT_RADIUS_STEP;
    }

    /**
     * Returns whole degrees from 0 to 359, or 45 for an empty id. A hash of -725 becomes 725, and
     * 725 % 360 = 5.
     */
    private static float getStableAngle(SectorEntityToken entity) {
        String id = safeId(entity);

        if (id.length() <= 0) {
            return 45f;
        }

        int hash = id.hashCode();
        // Math.abs(Integer.MIN_VALUE) would stay negative
        if (hash == Integer.MIN_VALUE) {
            hash = 0;
        }

        hash = Math.abs(hash);
        return hash % 360;
    }

    /**
     * A null or empty result, or one starting with "!!", is treated as a missing text and replaced
     * by the fallback name.
     */
    private static String getRiftName() {
        String name = WHText.get("term.static_rift");

        if (name == null || name.length() <= 0 || name.startsWith("!!")) {
            return FALLBACK_RIFT_NAME;
        }

        return name;
    }

    /**
     * Uses the system's own name when it is non-empty, and otherwise the fixed fallback name.
     */
    private static String getHybrasilEchoName(StarSystemAPI system) {
        if (system != null) {
            String name = system.getName();
            if (name != null && name.length() > 0) {
                return name;
            }
        }

        return FALLBACK_HYBRASIL_ECHO_NAME;
    }

    /**
     * Never returns null. A null entity or id gives an empty string, which the id builders and
     * hash helpers take to mean that no id is available.
     */
    private static String safeId(SectorEntityToken entity) {
        if (entity == null) {
            return "";
        }

        String id = entity.getId();
        if (id == null) {
            return "";
        }

        return id;
    }
}
