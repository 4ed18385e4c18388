package com.fenrovia.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.fenrovia.location.LocationRegion;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * Plays the Android host for ExampleActivity under Robolectric: starts the cloud stand-in on this
 * machine, points the SDK at it, runs the Activity, hands it Wi-Fi scans and prints what the SDK
 * answered. The picture of the map goes to target/example-map.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleLauncher {
	/** What a phone in the middle of floor 1's corridor hears: access point 1..7 and its level. */
	static final int[] LEVELS = { -66, -57, -68, -63, -60, -65, -50 };

	private final ShadowLooper looper = shadowOf(Looper.getMainLooper());

	@Test
	public void run() throws Exception {
		Process cloud = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"stubs/CloudService.java", "example/buildings").redirectErrorStream(true).start();
		try {
			String line = new BufferedReader(new InputStreamReader(cloud.getInputStream())).readLine();
			System.setProperty("fenrovia.cloud.url", line.substring("listening on ".length()));
			ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
			for (int i = 0; i < 300 && activity.route == null && activity.failure == null; i++) {
				looper.idleFor(Duration.ofMillis(50));
				Thread.sleep(50);
			}
			if (activity.failure != null) {
				throw new IllegalStateException("loading the building failed: " + activity.failure);
			}
			for (String floor : activity.sails.getFloorNameList()) {
				System.out.println("floor " + activity.sails.getFloorEntireName(floor) + " (" + activity.sails.getMapFormat(floor) + ")");
				for (LocationRegion region : activity.sails.getLocationRegionList(floor)) {
					System.out.println("  region " + region.label + " (" + region.type + ")");
				}
			}
			System.out.println("route Lobby -> Restroom: " + activity.route.distance + " cm over " + activity.route.getPath().size() + " points");

			deliver(activity);
			Thread.sleep(1000); // the floor's fingerprints load on their own threads
			for (int i = 0; i < 3; i++) {
				deliver(activity);
			}
			for (int i = 0; i < 100; i++) {
				looper.idleFor(Duration.ofMillis(20));
			}
			System.out.printf("position %.7f, %.7f on floor %s, accuracy %.2f, in %s%n", activity.sails.getLongitude(),
					activity.sails.getLatitude(), activity.sails.getFloor(), activity.sails.getAccuracy(),
					activity.sails.getCurrentInRegions().isEmpty() ? "no region" : activity.sails.getCurrentInRegions().get(0).label);

			Thread.sleep(500); // the map view renders on its own thread
			looper.idleFor(Duration.ofMillis(100));
			Bitmap picture = Bitmap.createBitmap(activity.mapView.getWidth(), activity.mapView.getHeight(), Bitmap.Config.ARGB_8888);
			activity.mapView.draw(new Canvas(picture));
			new File("target").mkdirs();
			try (FileOutputStream out = new FileOutputStream("target/example-map.png")) {
				picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("map picture: target/example-map.png");
		} finally {
			cloud.destroy();
		}
	}

	/**
	 * One scan result broadcast. The engine asks for the next scan at once, which the shadow would
	 * answer at once as well; a real scan takes seconds, so the results are cleared before it asks,
	 * by a receiver registered after the engine's, as the map's render thread may queue its own
	 * tasks on the main looper between the broadcast's.
	 */
	private void deliver(ExampleActivity activity) {
		List<ScanResult> results = new ArrayList<ScanResult>();
		for (int i = 0; i < LEVELS.length; i++) {
			ScanResult result = new ScanResult();
			result.BSSID = String.format("02:1a:11:00:01:%02x", i + 1);
			result.SSID = "demo-1-" + (i + 1);
			result.level = LEVELS[i];
			results.add(result);
		}
		ShadowWifiManager wifi = shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE));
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
}
