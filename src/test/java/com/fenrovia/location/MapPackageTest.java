/*
 * Loads the example building package into a fresh SAILS engine before each test and checks what
 * the engine reports about floors, map files, regions, routes and its geometry and radio helpers.
 * Some tests write small packages into a temporary folder (index.xml, floorlist.xml and per-floor
 * files) to cover edge cases: floors with id 0 or no name, a building with id 0, and a route whose
 * shorter way has more hops. PACKAGE and labels are also used by PositioningTest and MapViewTest.
 * Robolectric supplies the Activity and the Wi-Fi and Bluetooth services the engine reads.
 */
package com.fenrovia.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Floors, regions, routes and helpers on the example building package, loaded as loadCloudBuilding loads it.
 */
@RunWith(RobolectricTestRunner.class)
public class MapPackageTest {
	/**
	 * Relative path, resolved against the working directory; the tests expect floor 1 as a vector
	 * map.xml and floor 2 as a map.jpg under it.
	 */
	static final File PACKAGE = new File("example/buildings/demo-hall");

	/**
	 * A new folder is made for every test and deleted afterwards, so each test can call
	 * newFolder("pkg") without a name clash.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private Activity activity;
	private SAILS sails;

	@Before
	public void load() throws Exception {
		// setup() takes the activity through create, start and resume so it can serve as the
		// engine's Context.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Runs before every test, so no test sees state that another test left in the engine.
		sails = loadExample(activity);
	}

	/** The example building as an app's engine holds it once loaded. */
	public static SAILS loadExample(Activity activity) throws Exception {
		SAILS sails = new SAILS(activity);
		// Loading finishes within this call as far as the tests can tell, because the first test
		// asserts isLoadPackageDone right after it.
		sails.loadFloorMaps(PACKAGE);
		return sails;
	}

	/**
	 * Keeps the order of the given list and keeps duplicates, so assertions on the result also
	 * check the order in which the engine returned its regions.
	 */
	public static List<String> labels(List<LocationRegion> regions) {
		List<String> labels = new ArrayList<String>();
		for (LocationRegion region : regions) {
			labels.add(region.label);
		}
		return labels;
	}

	@Test
	public void floorsComeBackAsTheFilesSay() {
		assertTrue(sails.isLoadPackageDone());
		assertTrue(sails.isMapResourceReady());
		// Names come back in floorlist order, and each floor has its own map format.
		assertEquals(Arrays.asList("1", "2"), sails.getFloorNameList());
		assertEquals(SAILS.SAILSMapFormat.Vector, sails.getMapFormat("1"));
		assertEquals(SAILS.SAILSMapFormat.JPG, sails.getMapFormat("2"));
		assertEquals(new File(PACKAGE, "1/map.xml"), sails.getVectorMapFile("1"));
		assertEquals(new File(PACKAGE, "2/map.jpg"), sails.getJPGMapFile("2"));
		// A vector floor has no JPG file, so this getter returns null.
		assertNull(sails.getJPGMapFile("1"));
		assertEquals("F1 Lobby", sails.getFloorEntireName("1"));
		// With a scale of 1.0, getMapDistanceByLngLat in the helper test equals distanceByLngLat.
		assertEquals(1.0, sails.getMapScale(), 0);
	}

	@Test
	public void unknownFloorsAnswerVoidOrNull() {
		// An unknown floor gives VOID for the format and null, not an empty list, from the other
		// getters, so callers must check for null.
		assertEquals(SAILS.SAILSMapFormat.VOID, sails.getMapFormat("9"));
		assertNull(sails.getVectorMapFile("9"));
		assertNull(sails.getFloorEntireName("9"));
		assertNull(sails.getLocationRegionList("9"));
		assertNull(sails.getLocationRegionTypeList("9"));
	}

	@Test
	public void floorsWithIdZeroOrNoNameAreDropped() throws Exception {
		File dir = temp.newFolder("pkg");
		Files.writeString(new File(dir, "index.xml").toPath(), "<sailsbuilding><building id=\"b\" name=\"B\">"
				+ "<read filepath=\"floorlist.xml\" type=\"floorlist\"/></building></sailsbuilding>");
		// Of the three floors, id 0 is dropped and id 7 is dropped for lacking a name, so only the
		// name "kept" remains.
		Files.writeString(new File(dir, "floorlist.xml").toPath(), "<FloorList><floor id=\"0\" number=\"1\" name=\"zero\"/>"
				+ "<floor id=\"7\" number=\"2\"/><floor id=\"8\" number=\"3\" name=\"kept\"/></FloorList>");
		// A second engine, so that floors from the example package loaded in load() do not mix
		// into the result.
		SAILS other = new SAILS(activity);
		other.loadFloorMaps(dir);
		assertEquals(Arrays.asList("kept"), other.getFloorNameList());
	}

	@Test
	public void aBuildingWithIdZeroLoadsNoFloors() throws Exception {
		File dir = temp.newFolder("pkg");
		// No floorlist.xml is written here, and the building's id is "0".
		Files.writeString(new File(dir, "index.xml").toPath(), "<sailsbuilding><building id=\"0\" name=\"B\">"
				+ "<read filepath=\"floorlist.xml\" type=\"floorlist\"/></building></sailsbuilding>");
		SAILS other = new SAILS(activity);
		other.loadFloorMaps(dir);
		// The floor list is empty rather than null, and the map resources are not ready.
		assertTrue(other.getFloorNameList().isEmpty());
		assertFalse(other.isMapResourceReady());
	}

	@Test
	public void regionsAreFoundByLabelAndType() {
		List<LocationRegion> cafe = sails.findRegionByLabel("Cafe");
		assertEquals(1, cafe.size());
		assertEquals("1", cafe.get(0).getFloorName());
		// A label with no match gives an empty list, not null.
		assertTrue(sails.findRegionByLabel("Nowhere").isEmpty());
		// Floor 1 holds six regions: Hall (building), Lobby and Restroom (facility), Cafe and Gift
		// Shop (store), and Exit (emergency), so 1 + 2 + 2 + 1 = 6.
		assertEquals(6, sails.getLocationRegionList("1").size());
		// Each type appears once, and the list is asserted in alphabetical order.
		assertEquals(Arrays.asList("building", "emergency", "facility", "store"), sails.getLocationRegionTypeList("1"));
		assertEquals(Arrays.asList("Hall"), labels(sails.getLocationBuildingList("1")));
		assertEquals(Arrays.asList("Lobby", "Restroom"), labels(sails.getLocationFacilityList("1")));
		assertEquals(Arrays.asList("Cafe", "Gift Shop"), labels(sails.getLocationStoreList("1")));
		assertEquals(Arrays.asList("Exit"), labels(sails.getLocationEmergencyList("1")));
		assertEquals(Arrays.asList("Gallery", "Office"), labels(sails.getLocationRegionList("2")));
	}

	@Test
	public void regionCentresAndContainment() {
		// The centre is the middle of the span, 21 m east and 4 m north: 121.565 + 21 / (111320 ×
		// cos 25.033°) ≈ 121.565 + 21 / 100864 ≈ 121.5652082, and 25.033 + 4 / 110574 ≈
		// 25.0330362.
		LocationRegion cafe = sails.findRegionByLabel("Cafe").get(0);
		LocationRegion lobby = sails.findRegionByLabel("Lobby").get(0);
		// the Cafe spans 14..28 m east and 0..8 m north of the building's corner
		assertEquals(121.5652082, cafe.getCenterLongitude(), 1e-6);
		assertEquals(25.0330362, cafe.getCenterLatitude(), 1e-6);
		// A region contains its own centre, and the Lobby's centre lies outside the Cafe.
		assertTrue(cafe.isInRegion(cafe.getCenterLongitude(), cafe.getCenterLatitude()));
		assertFalse(cafe.isInRegion(lobby.getCenterLongitude(), lobby.getCenterLatitude()));
	}

	@Test
	public void routeFollowsThePathsBetweenTwoRegions() {
		LocationRegion lobby = sails.findRegionByLabel("Lobby").get(0);
		LocationRegion restroom = sails.findRegionByLabel("Restroom").get(0);
		SAILS.RoutingInfo info = sails.route(lobby, restroom);
		assertTrue(info.success);
		List<SAILS.GeoNode> path = info.getPath();
		assertEquals(8, path.size());
		// The path starts exactly at the start region's centre (delta 0) and ends inside the end
		// region.
		assertEquals(lobby.getCenterLongitude(), path.get(0).longitude, 0);
		SAILS.GeoNode last = path.get(path.size() - 1);
		assertTrue(restroom.isInRegion(last.longitude, last.latitude));
		// about 44 m along the corridor, in centimetres
		assertTrue(info.distance > 4200 && info.distance < 4700);
	}

	@Test
	public void routeTakesTheShorterOfTwoWaysNotTheOneWithFewerHops() throws Exception {
		File dir = temp.newFolder("pkg");
		Files.writeString(new File(dir, "index.xml").toPath(), "<sailsbuilding><building id=\"b\" name=\"B\">"
				+ "<read filepath=\"floorlist.xml\" type=\"floorlist\"/></building></sailsbuilding>");
		Files.writeString(new File(dir, "floorlist.xml").toPath(), "<FloorList><floor id=\"1\" number=\"1\" name=\"1\"/></FloorList>");
		File floor = new File(dir, "1");
		floor.mkdir();
		// Each floor directory needs its own index.xml; map_scale 1.0 keeps distances unscaled.
		Files.writeString(new File(floor, "index.xml").toPath(), "<sailsfloor><floor><parameter map_scale=\"1.0\"/></floor></sailsfloor>");
		// on the equator: a corridor of four segments 1-2-3-4-5 and a service way 1-21-5 over a
		// node 22 m north of the middle
		Files.writeString(new File(floor, "path.xml").toPath(), "<osm>"
				+ "<node id=\"1\" lat=\"0\" lon=\"10.0000\"/><node id=\"2\" lat=\"0\" lon=\"10.0001\"/>"
				+ "<node id=\"3\" lat=\"0\" lon=\"10.0002\"/><node id=\"4\" lat=\"0\" lon=\"10.0003\"/>"
				+ "<node id=\"5\" lat=\"0\" lon=\"10.0004\"/><node id=\"21\" lat=\"0.0002\" lon=\"10.0002\"/>"
				+ "<way><nd ref=\"1\"/><nd ref=\"21\"/><nd ref=\"5\"/></way>"
				+ "<way><nd ref=\"1\"/><nd ref=\"2\"/><nd ref=\"3\"/><nd ref=\"4\"/><nd ref=\"5\"/></way></osm>");
		// Each region is a closed square of four corners about 4.45 m across, around the first and
		// last corridor nodes, with its label in a tag.
		Files.writeString(new File(floor, "region.xml").toPath(), "<osm>"
				+ "<node id=\"1\" lat=\"-0.00002\" lon=\"9.99998\"/><node id=\"2\" lat=\"-0.00002\" lon=\"10.00002\"/>"
				+ "<node id=\"3\" lat=\"0.00002\" lon=\"10.00002\"/><node id=\"4\" lat=\"0.00002\" lon=\"9.99998\"/>"
				+ "<node id=\"5\" lat=\"-0.00002\" lon=\"10.00038\"/><node id=\"6\" lat=\"-0.00002\" lon=\"10.00042\"/>"
				+ "<node id=\"7\" lat=\"0.00002\" lon=\"10.00042\"/><node id=\"8\" lat=\"0.00002\" lon=\"10.00038\"/>"
				+ "<way><nd ref=\"1\"/><nd ref=\"2\"/><nd ref=\"3\"/><nd ref=\"4\"/><tag k=\"label\" v=\"West\"/></way>"
				+ "<way><nd ref=\"5\"/><nd ref=\"6\"/><nd ref=\"7\"/><nd ref=\"8\"/><tag k=\"label\" v=\"East\"/><tag k=\"to\" v=\"1, 2\"/></way></osm>");
		SAILS other = new SAILS(activity);
		other.loadFloorMaps(dir);
		SAILS.RoutingInfo info = other.route(other.findRegionByLabel("West").get(0), other.findRegionByLabel("East").get(0));
		assertTrue(info.success);
		// 0.0004 degrees of the equator: 4 x 6378137 m x pi / 180 x 0.0001 = 44.53 m; the
		// service way is 2 x 31.49 m = 62.97 m
		assertEquals(4452, info.distance, 1);
		assertEquals(6, info.getPath().size());
		// The "to" tag's value "1, 2" comes back as "1" and "2", with the space after the comma
		// gone.
		assertEquals(Arrays.asList("1", "2"), other.findRegionByLabel("East").get(0).toFloorList);
	}

	@Test
	public void aPathSearchSaysWhetherItReachedTheEnd() {
		DijkstraAlgorithm.DijkstraNode a = new DijkstraAlgorithm.DijkstraNode(1, 10, 0);
		DijkstraAlgorithm.DijkstraNode b = new DijkstraAlgorithm.DijkstraNode(2, 10.0001, 0);
		DijkstraAlgorithm.DijkstraNode c = new DijkstraAlgorithm.DijkstraNode(3, 10.0002, 0);
		// a and b are linked both ways; c has no neighbours and no other node points to it.
		a.mNeighborList.add(b);
		b.mNeighborList.add(a);
		List<DijkstraAlgorithm.DijkstraNode> nodes = Arrays.asList(a, b, c);
		assertTrue(DijkstraAlgorithm.searchPath(nodes, a, b, false));
		// searchPath returns false when no path reaches the end node, rather than throwing.
		assertFalse(DijkstraAlgorithm.searchPath(nodes, a, c, false));
	}

	@Test
	public void routesAcrossFloorsOrWithoutAnEndFail() {
		LocationRegion lobby = sails.findRegionByLabel("Lobby").get(0);
		LocationRegion gallery = sails.findRegionByLabel("Gallery").get(0);
		// Regions on different floors give no route, and the path is null rather than empty.
		assertFalse(sails.route(lobby, gallery).success);
		assertNull(sails.route(lobby, gallery).getPath());
		// A null start region makes the route fail rather than throw.
		assertFalse(sails.route(null, lobby).success);
	}

	@Test
	public void helpersAnswerFromTheirInputs() {
		// Bearing in degrees clockwise from north, with arguments ordered (lon1, lat1, lon2,
		// lat2): due east gives 90, due south gives 180.
		assertEquals(90, SAILS.GetBearDegree(121.5, 25.0, 121.6, 25.0), 1e-9);
		assertEquals(180, SAILS.GetBearDegree(121.5, 25.0, 121.5, 24.9), 1e-9);
		// 0.001° of latitude is 6378137 m × π / 180 × 0.001 ≈ 111.32 m.
		assertEquals(111.3, SAILS.distanceByLngLat(121.5, 25.0, 121.5, 25.001), 0.1);
		assertEquals(SAILS.distanceByLngLat(121.5, 25.0, 121.5, 25.001) / sails.getMapScale(),
				sails.getMapDistanceByLngLat(121.5, 25.0, 121.5, 25.001), 1e-9);
		WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		// Robolectric's Wi-Fi shadow records this setting, and isWiFiTurnOn follows it both ways.
		wifi.setWifiEnabled(false);
		assertFalse(sails.isWiFiTurnOn());
		wifi.setWifiEnabled(true);
		assertTrue(sails.isWiFiTurnOn());
		// The default adapter is enabled through its shadow, because there is no real radio under
		// Robolectric.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		assertTrue(sails.isBluetoothTurnOn());
	}
}
