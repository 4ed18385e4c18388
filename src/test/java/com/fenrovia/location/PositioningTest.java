package com.fenrovia.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * Positioning through the running engine: Wi-Fi scans of the example building's access points,
 * its BLE beacons, the motion sensors, floor lock and routing from the user.
 */
@RunWith(RobolectricTestRunner.class)
public class PositioningTest {
	static final double LON0 = 121.565;
	static final double LAT0 = 25.033;
	static final double METRE_LON = 1 / (111320 * Math.cos(Math.toRadians(LAT0)));
	static final double METRE_LAT = 1 / 110574.0;
	/**
	 * The access points of each floor, in metres east and north of the floor's corner: floor 1's
	 * corner is (LON0, LAT0), floor 2's the JPG image's south-west corner, at METRE_2 degrees a metre.
	 */
	static final double[][] APS = { { 5, 1 }, { 17, 3 }, { 39, 1 }, { 9, 17 }, { 26, 18 }, { 35, 17 }, { 24, 11 } };
	static final double METRE_2 = 0.00025;

	public Activity activity;
	public SAILS sails;
	int changes = 0;

	@Before
	public void start() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		sails = new SAILS(activity);
		sails.loadFloorMaps(MapPackageTest.PACKAGE);
		sails.setOnLocationChangeEventListener(new SAILS.OnLocationChangeEventListener() {
			@Override
			public void OnLocationChange() {
				changes++;
			}
		});
	}

	@After
	public void stop() {
		sails.stopLocatingEngine();
	}

	/** What a phone x metres east and y metres north of the corner hears on floor 1. */
	public static List<ScanResult> scanAt(double x, double y) {
		return scanAt(1, x, y);
	}

	/** What a phone hears on the given floor. */
	static List<ScanResult> scanAt(int floor, double x, double y) {
		List<ScanResult> results = new ArrayList<ScanResult>();
		for (int i = 0; i < APS.length; i++) {
			ScanResult result = new ScanResult();
			result.BSSID = String.format("02:1a:11:00:%02x:%02x", floor, i + 1);
			result.SSID = "demo-" + floor + "-" + (i + 1);
			result.level = (int) Math.round(-35 - 25 * Math.log10(Math.max(1, Math.hypot(APS[i][0] - x, APS[i][1] - y))));
			results.add(result);
		}
		return results;
	}

	/**
	 * One scan result broadcast. The engine asks for the next scan at once; the shadow would
	 * answer that at once too, so the results are cleared before it asks, as a real scan takes
	 * seconds. A receiver registered after the engine's clears them, as the map's render thread
	 * may queue its own tasks on the main looper between the broadcast's.
	 */
	public void deliver(List<ScanResult> results) {
		ShadowWifiManager wifi = shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE));
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		BroadcastReceiver clear = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				wifi.setScanResults(new ArrayList<ScanResult>());
			}
		};
		looper.idle();
		wifi.setScanResults(results);
		activity.registerReceiver(clear, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		activity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		looper.idleFor(Duration.ofMillis(100));
		activity.unregisterReceiver(clear);
	}

	/**
	 * The first scan finds the floor and starts loading its fingerprints on their own threads;
	 * the engine then locates from each scan when the next one arrives.
	 */
	void firstScanAt(double x, double y) throws Exception {
		deliver(scanAt(x, y));
		awaitFingerprints();
	}

	/** Waits, at most 30 s, until the floor the engine chose has loaded its fingerprints. */
	void awaitFingerprints() throws Exception {
		Field engineField = SAILS.class.getDeclaredField("engine");
		engineField.setAccessible(true);
		LocationTracker engine = (LocationTracker) engineField.get(sails);
		long end = System.currentTimeMillis() + 30000;
		while ((engine.activeMap == null || !engine.activeMap.isLoaded()) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
	}

	/** Lets the displayed position settle on the estimate. */
	void settle() {
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	double metresFrom(double x, double y) {
		return SAILS.distanceByLngLat(sails.getLongitude(), sails.getLatitude(), LON0 + x * METRE_LON, LAT0 + y * METRE_LAT);
	}

	double metresOnFloorTwoFrom(double x, double y) {
		return Math.hypot(sails.getLongitude() - x * METRE_2, sails.getLatitude() - (-0.005 + y * METRE_2)) / METRE_2;
	}

	@Test
	public void wifiScansGiveAPositionNearTheMatchingFingerprint() throws Exception {
		sails.startLocatingEngine();
		assertTrue(sails.isLocationEngineStarted());
		firstScanAt(20, 10);
		deliver(scanAt(24, 10));
		settle();
		assertTrue(metresFrom(20, 10) + " m", metresFrom(20, 10) < 2);
		assertEquals("1", sails.getFloor());
		assertTrue(sails.isInThisBuilding());
		assertFalse(Double.isNaN(sails.getAccuracy()));
		assertEquals(List.of("Hall"), MapPackageTest.labels(sails.getCurrentInRegions()));
		assertTrue(changes > 0);

		double before = sails.getLongitude();
		deliver(scanAt(24, 10));
		settle();
		assertTrue("moved east", sails.getLongitude() > before + METRE_LON);

		sails.stopLocatingEngine();
		assertFalse(sails.isLocationEngineStarted());
	}

	@Test
	public void wifiScansOnTheJpgFloorGiveAPositionThere() throws Exception {
		sails.startLocatingEngine();
		deliver(scanAt(2, 12, 10));
		awaitFingerprints();
		deliver(scanAt(2, 12, 10));
		settle();
		assertEquals("2", sails.getFloor());
		assertTrue(metresOnFloorTwoFrom(12, 10) + " m", metresOnFloorTwoFrom(12, 10) < 2);
	}

	/** Starts the engine and fixes the user at (20, 10) on floor 1 from Wi-Fi. */
	public void fixOnFloorOne() throws Exception {
		sails.startLocatingEngine();
		firstScanAt(20, 10);
		deliver(scanAt(20, 10));
		settle();
		assertTrue(metresFrom(20, 10) + " m", metresFrom(20, 10) < 2);
	}

	@Test
	public void aStrongBeaconDecidesTheFloorAndFixesThePosition() throws Exception {
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothAdapter adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		sails.startLocatingEngine();
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		looper.idleFor(Duration.ofMillis(2500));
		// floor 2's beacon, heard strongly while the engine scans
		for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
			callback.onLeScan(adapter.getRemoteDevice("C0:FE:00:00:00:02"), -35, new byte[0]);
		}
		looper.idleFor(Duration.ofMillis(2000));
		// the floor the beacons chose is taken at the next Wi-Fi scan
		deliver(new ArrayList<ScanResult>());
		looper.idleFor(Duration.ofMillis(1000));
		assertEquals("2", sails.getFloor());
		assertTrue(metresOnFloorTwoFrom(20, 10) + " m", metresOnFloorTwoFrom(20, 10) < 0.5);
	}

	SensorEvent event(Sensor sensor, float x, float y, float z) {
		return SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] { x, y, z }).setTimestamp(System.nanoTime()).build();
	}

	@Test
	public void sensorsGiveTheHeadingAndStepsMoveThePosition() throws Exception {
		ShadowSensorManager sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
		sensors.addSensor(accelerometer);
		sensors.addSensor(magnetometer);
		sensors.addSensor(gyroscope);
		fixOnFloorOne();
		assertTrue(sails.isHeadingAvailable());
		double startLatitude = sails.getLatitude();
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// lying flat, top towards magnetic north, walking at 1.6 steps a second
		for (int i = 0; i < 250; i++) {
			float bounce = (float) (5 * Math.sin(2 * Math.PI * 1.6 * i * 0.02));
			sensors.sendSensorEventToListeners(event(accelerometer, 0, 0, 9.8f + bounce));
			sensors.sendSensorEventToListeners(event(magnetometer, 0, 20, -40));
			sensors.sendSensorEventToListeners(event(gyroscope, 0, 0, 0));
			looper.idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		settle();
		assertEquals(0, sails.getUserHeading(), 5);
		double walked = SAILS.distanceByLngLat(sails.getLongitude(), startLatitude, sails.getLongitude(), sails.getLatitude());
		assertTrue(walked + " m north", sails.getLatitude() > startLatitude && walked > 1);
	}

	@Test
	public void aLockedFloorHoldsUntilUnlocked() throws Exception {
		fixOnFloorOne();
		sails.lockFloor("2");
		deliver(scanAt(20, 10));
		assertEquals("2", sails.getFloor());
		sails.unlockFloor();
		deliver(scanAt(20, 10));
		assertEquals("1", sails.getFloor());
	}

	@Test
	public void routesFromWhereTheUserIs() throws Exception {
		fixOnFloorOne();
		LocationRegion restroom = sails.findRegionByLabel("Restroom").get(0);
		SAILS.RoutingInfo info = sails.route(restroom);
		assertTrue(info.success);
		assertEquals(sails.getLongitude(), info.getPath().get(0).longitude, 0);
		SAILS.GeoNode last = info.getPath().get(info.getPath().size() - 1);
		assertTrue(restroom.isInRegion(last.longitude, last.latitude));
		assertTrue(sails.route(sails.findRegionByLabel("Gallery").get(0)).isRoutedDifferentFloor);
	}
}
