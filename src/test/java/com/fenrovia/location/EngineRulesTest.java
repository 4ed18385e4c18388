/*
 * Unit tests for the locating rules, built from hand-made fingerprints, access point entries and
 * scans, except scansOfUnknownAccessPointsAreOutsideTheBuilding, which drives PositioningTest's
 * own setup. They cover how a fingerprint scores a scan, reading fingerprint XML, when the
 * estimator gives no position, pairwise floor choice, accuracy-weighted fusing, smoothing of
 * beacon levels, and which scanned access points the filter keeps.
 */
package com.fenrovia.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules under positioning: fingerprint matching, fusing fixes, beacon smoothing and
 * the building check.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineRulesTest {
	/**
	 * These are access point entries with keys 1, 2 and 3, shared by the fingerprints that node
	 * builds.
	 */
	static final TimedEntry AP1 = new TimedEntry(1, "a");
	static final TimedEntry AP2 = new TimedEntry(2, "b");
	static final TimedEntry AP3 = new TimedEntry(3, "c");

	/**
	 * Builds a fingerprint at (x, 0) listing AP1, AP2 and AP3 with the given levels in that order.
	 */
	static WknnLocator node(double x, double... rssi) {
		WknnLocator node = new WknnLocator(x, 0);
		node.referencePoints.addAll(Arrays.asList(AP1, AP2, AP3));
		for (double level : rssi) {
			node.referenceRssi.add(level);
		}
		return node;
	}

	@Test
	public void theFingerprintClosestToTheScanRanksFirst() {
		List<TimedEntry> scanned = Arrays.asList(AP1, AP2, AP3);
		List<Double> levels = Arrays.asList(-40.0, -60.0, -70.0);
		WknnLocator.Candidate same = node(1, -40, -60, -70).locate(scanned, levels);
		WknnLocator.Candidate other = node(2, -40, -45, -80).locate(scanned, levels);
		// The exact match has the smaller spread; the other fingerprint differs by 15 dB on AP2
		// and 10 dB on AP3.
		assertTrue(same.spread < other.spread);
		List<WknnLocator.Candidate> ranked = new ArrayList<WknnLocator.Candidate>(Arrays.asList(other, same));
		// Sorting puts the smaller spread first: the exact match at x = 1.
		java.util.Collections.sort((List) ranked);
		assertEquals(1, ranked.get(0).x, 0);
		assertEquals(0, same.compareTo(same));
		// a reference level below -90 dBm weighs 1, not the weight of the level before it (40)
		assertEquals(40 + 1, node(3, -40, -55, -95).locate(scanned, levels).score);
	}

	@Test
	public void fingerprintsAreReadPastOtherChildrenOfANode() throws Exception {
		IndoorMap map = new FloorPlan("0", "test").defaultFloor;
		map.apList.addAll(Arrays.asList(AP1, AP2));
		// The first node has a mag child ahead of its ap children, which the parser must step
		// past; lon becomes originX, which is checked as 3 on the second node.
		map.parseFingerprints(new InputStreamReader(new ByteArrayInputStream(("<RSSFingerPrintList><way>"
				+ "<node lon=\"1\" lat=\"2\"><mag x=\"3\"/><ap id=\"1\" ssid=\"a\" avgPow=\"-40\"/><ap id=\"2\" ssid=\"b\" avgPow=\"-50\"/></node>"
				+ "<node lon=\"3\" lat=\"4\"><ap id=\"2\" ssid=\"b\" avgPow=\"-45\"/></node></way></RSSFingerPrintList>").getBytes())));
		List<WknnLocator> way = (List<WknnLocator>) map.wayList.get(0);
		assertEquals(2, way.size());
		// The ap ids resolve to the map's apList entries, here AP1 and AP2.
		assertEquals(Arrays.asList(AP1, AP2), way.get(0).referencePoints);
		assertEquals(3, way.get(1).originX, 0);
	}

	@Test
	public void theEstimatorTakesOnlyAMatchedAndNearRoadsATightPosition() {
		LocationTracker tracker = new LocationTracker(Robolectric.buildActivity(Activity.class).get());
		ArrayList scanned = new ArrayList(Arrays.asList(AP1, AP2, AP3));
		// start-up: the best candidate matches no access point past the first, so it gives no position
		tracker.indoorMap.wayList.add(Arrays.asList(node(0.0001, -40, -100, -100), node(0.00011, -40, -60, -70)));
		// 3000 is the accuracy every rejected estimate in this test returns.
		assertEquals(3000, tracker.estimator.estimate(scanned, new ArrayList(Arrays.asList(-40.0, -100.0, -100.0))).accuracy, 0);
		ArrayList levels = new ArrayList(Arrays.asList(-40.0, -60.0, -70.0));
		tracker.indoorMap.wayList.set(0, Arrays.asList(node(0.0001, -40, -60, -70)));
		// With only the exact match in the way, the estimate is accepted at accuracy 1.
		assertEquals(1, tracker.estimator.estimate(scanned, levels).accuracy, 0);
		tracker.positionEstimator.fuse(0, 0, 0, 2);
		// a miss widens the gate from 5 to 6 map units
		tracker.indoorMap.wayList.clear();
		assertEquals(3000, tracker.estimator.estimate(scanned, levels).accuracy, 0);
		// near a road, two candidates 11 units apart are too spread out, though under twice the gate
		tracker.indoor = true;
		tracker.hasRegions = true;
		tracker.stepCounter.wallSnapped = true;
		// Two equally strong matches lie on either side of x = 0, at ±0.000495.
		tracker.indoorMap.wayList.add(Arrays.asList(node(0.000495, -40, -60, -70), node(-0.000495, -40, -61, -70)));
		assertEquals(3000, tracker.estimator.estimate(scanned, levels).accuracy, 0);
	}

	@Test
	public void floorsAreComparedPairwisePastAFloorThatHearsNothing() {
		FloorPlan plan = new FloorPlan("0", "test");
		List<android.net.wifi.ScanResult> scans = new ArrayList<android.net.wifi.ScanResult>();
		// floor 1 hears nothing, floor 2 one access point it stores as weak, floor 3 seven strong ones
		int[] heard = { 0, 1, 7 };
		for (int floor = 0; floor < 3; floor++) {
			IndoorMap map = new IndoorMap(plan, "" + floor, "" + floor, "" + floor, floor + 1);
			for (int i = 1; i <= heard[floor]; i++) {
				android.net.wifi.ScanResult result = heard(String.format("02:00:00:00:%02x:%02x", floor, i), "f" + floor, -60);
				scans.add(result);
				TimedEntry entry = new TimedEntry(TimedEntry.parseHexKey(result.BSSID), result.SSID);
				// The map with one access point stores it at -80, and the other maps store theirs
				// at -50.
				entry.value = floor == 1 ? -80 : -50;
				map.apList.add(entry);
				plan.positions.add(entry);
			}
			Collections.sort(map.apList);
			plan.floors.add(map);
		}
		Collections.sort(plan.positions);
		// The floor with seven stored and heard access points wins, as mapId 3.
		assertEquals(3, PositionEstimator.WifiLocator.locate(plan, scans).node.mapId);
		// floor 3 won its comparison with floor 2
		assertTrue(PositionEstimator.WifiLocator.debugLog.contains("F03 mc:7 score:1"));
	}

	@Test
	public void aFingerprintWhoseStrongestApIsNotHeardGivesNoCandidate() {
		WknnLocator node = new WknnLocator(1, 0);
		node.referencePoints.add(new TimedEntry(9, "z"));
		node.referenceRssi.add(-40.0);
		// None of the fingerprint's entries is heard, and a spread of Double.MAX_VALUE means no
		// candidate.
		assertEquals(Double.MAX_VALUE,
				node.locate(Arrays.asList(AP1, AP2, AP3), Arrays.asList(-40.0, -60.0, -70.0)).spread, 0);
	}

	@Test
	public void fixesAreWeighedByTheirAccuracy() {
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		PositionEstimator estimator = new LocationTracker(activity).positionEstimator;
		estimator.fuse(0, 25.0, 121.0, 2);
		// The first fix is taken as it is.
		assertEquals(25.0, estimator.lat, 0);
		estimator.fuse(System.currentTimeMillis(), 25.4, 121.4, 6);
		// the older fix, with a third of the error, keeps three quarters of the weight
		assertEquals(25.1, estimator.lat, 1e-9);
		assertEquals(121.1, estimator.lon, 1e-9);
		// The expected values fit weights inverse to accuracy: 1/2 and 1/6 normalise to 0.75 and
		// 0.25, giving 0.75·25.0 + 0.25·25.4 = 25.1, and the accuracy is 1 / (1/2 + 1/6) = 1.5.
		assertEquals(1.5, estimator.getAccuracy(), 1e-9);
	}

	@Test
	public void beaconLevelsAreSmoothedAndDecayWhenStale() {
		LocationSmoother smoother = new LocationSmoother(new FixRecord());
		smoother.update(-50);
		smoother.smooth();
		// The first level is taken unsmoothed.
		assertEquals(-50, smoother.getSmoothed(), 1e-9);
		smoother.update(-40);
		smoother.smooth();
		// Each later level keeps 0.68 of the old value and adds 0.32 of the new: -34 - 12.8 =
		// -46.8.
		assertEquals(0.68 * -50 + 0.32 * -40, smoother.getSmoothed(), 1e-9);
		smoother.resetRaw();
		smoother.smooth();
		// With no new level, a smooth step scales the value by 0.68, from -46.8 to -31.824,
		// decaying toward 0.
		assertEquals(0.68 * (0.68 * -50 + 0.32 * -40), smoother.getSmoothed(), 1e-9);
		// the same beacon, with no name, is found again
		assertEquals(0, new LocationSmoother.FixComparator().compare(smoother, new LocationSmoother(new FixRecord())));
	}

	@Test
	public void scansOfUnknownAccessPointsAreOutsideTheBuilding() throws Exception {
		PositioningTest test = new PositioningTest();
		test.start();
		test.sails.startLocatingEngine();
		List<android.net.wifi.ScanResult> unknown = PositioningTest.scanAt(20, 10);
		for (android.net.wifi.ScanResult result : unknown) {
			// Only the BSSID prefix changes, so the levels stay those heard at (20, 10) but no
			// address matches the ones scanAt produces.
			result.BSSID = result.BSSID.replace("02:1a", "06:1a");
		}
		test.deliver(unknown);
		assertFalse(test.sails.isInThisBuilding());
		// Outside the building the floor is the empty string.
		assertEquals("", test.sails.getFloor());
		test.stop();
	}

	static android.net.wifi.ScanResult heard(String bssid, String ssid, int level) {
		android.net.wifi.ScanResult result = new android.net.wifi.ScanResult();
		result.BSSID = bssid;
		result.SSID = ssid;
		result.level = level;
		return result;
	}

	@Test
	public void theScanFilterKeepsTheStrongestListedAccessPoints() {
		WifiScanFilter filter = new WifiScanFilter();
		for (String ssid : new String[] { "a", "b", "c" }) {
			filter.entries.add(filter.new FilterRule(TimedEntry.parseHexKey("02:00:00:00:00:0" + ssid), ssid, null, 1));
		}
		// x and c also get rules with key 0 and last argument 0. c is then left out, though it is
		// also listed with 1 and heard at -45; d, the strongest at -30, has no rule.
		filter.entries.add(filter.new FilterRule(0, "x", null, 0));
		filter.entries.add(filter.new FilterRule(0, "c", null, 0));
		List<android.net.wifi.ScanResult> scans = Arrays.asList(heard("02:00:00:00:00:0a", "a", -50),
				heard("02:00:00:00:00:0b", "b", -40), heard("02:00:00:00:00:0c", "c", -45), heard("02:00:00:00:00:0d", "d", -30));
		// The limit of 5 exceeds what passes, so b (-40) and a (-50) come back, strongest first; a
		// limit of 1 keeps one.
		List<android.net.wifi.ScanResult> kept = filter.strongestResults(scans, 5);
		assertEquals(2, kept.size());
		assertEquals("b", kept.get(0).SSID);
		assertEquals("a", kept.get(1).SSID);
		assertEquals(1, filter.strongestResults(scans, 1).size());
	}
}
