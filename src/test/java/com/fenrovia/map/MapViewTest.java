package com.fenrovia.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Looper;
import android.view.ViewGroup;

import com.fenrovia.location.LocationRegion;
import com.fenrovia.location.PositioningTest;
import com.fenrovia.location.SAILS;
import com.fenrovia.map.core.model.GeoPoint;
import com.fenrovia.map.core.model.MapPosition;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Jobs 11 to 18: a SAILSMapView in an Activity, drawn with native graphics.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapViewTest {
	static final double LON0 = 121.565;
	static final double LAT0 = 25.033;
	static final double METRE_LON = 1 / (111320 * Math.cos(Math.toRadians(LAT0)));
	static final double METRE_LAT = 1 / 110574.0;

	PositioningTest engine = new PositioningTest();
	Activity activity;
	SAILS sails;
	SAILSMapView map;

	@Before
	public void show() throws Exception {
		engine.start();
		activity = engine.activity;
		sails = engine.sails;
		map = new SAILSMapView(activity);
		map.setSAILSEngine(sails);
		activity.setContentView(map, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		idle(100);
	}

	void idle(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	static GeoPoint at(double x, double y) {
		return new GeoPoint(LAT0 + y * METRE_LAT, LON0 + x * METRE_LON);
	}

	/** The view as drawn once its overlays were rendered on their own thread. */
	Bitmap picture(String name) throws Exception {
		for (int i = 0; i < 20; i++) {
			idle(20);
			Thread.sleep(20);
		}
		Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(new File("target", name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return bitmap;
	}

	int pixelAt(Bitmap bitmap, GeoPoint geoPoint) {
		Point point = map.getProjection().toPixels(geoPoint, null);
		return bitmap.getPixel(point.x, point.y);
	}

	@After
	public void stop() {
		engine.stop();
	}

	static boolean near(int color, int expected) {
		return Math.abs(Color.red(color) - Color.red(expected)) < 24 && Math.abs(Color.green(color) - Color.green(expected)) < 24
				&& Math.abs(Color.blue(color) - Color.blue(expected)) < 24;
	}

	/** A view pixel n pixels above the one of a geo point. */
	int pixelAbove(Bitmap bitmap, GeoPoint geoPoint, int n) {
		Point point = map.getProjection().toPixels(geoPoint, null);
		return bitmap.getPixel(point.x, point.y - n);
	}

	@Test
	public void aVectorFloorShowsItsRegionsLabelsAndIcons() throws Exception {
		assertTrue(map.loadFloorMap("1"));
		Bitmap bitmap = picture("vector-floor");
		assertTrue(near(pixelAt(bitmap, at(15, 1)), Color.parseColor("#ffe0b2")));
		assertTrue(near(pixelAt(bitmap, at(1, 1)), Color.parseColor("#bbdefb")));
		assertTrue(near(pixelAt(bitmap, at(1, 10)), Color.parseColor("#eeeeee")));
		assertTrue(near(pixelAbove(bitmap, at(34, 4), 6), Color.parseColor("#1565c0")));
		boolean label = false;
		Point cafe = map.getProjection().toPixels(at(21, 4), null);
		for (int x = cafe.x - 20; x < cafe.x + 20; x++) {
			label |= near(bitmap.getPixel(x, cafe.y - 3), Color.parseColor("#bf360c"));
		}
		assertTrue("Cafe label", label);
		// zoomed so the whole floor shows, one level above the lowest allowed
		Point corner = map.getProjection().toPixels(at(0, 0), null);
		Point farCorner = map.getProjection().toPixels(at(40, 20), null);
		assertTrue(corner.x >= 0 && farCorner.x <= map.getWidth() && farCorner.y >= 0 && corner.y <= map.getHeight());
		assertEquals(map.getMapViewPosition().getZoomLevel() - 1, map.getMapZoomControls().getMinZoomLevel());
	}

	@Test
	public void aJpgFloorShowsItsImage() throws Exception {
		assertTrue(map.loadFloorMap("2"));
		map.getMapViewPosition().setMapPosition(new MapPosition(new GeoPoint(-0.0025, 0.005), (byte) 16));
		Bitmap bitmap = picture("jpg-floor");
		assertTrue(near(bitmap.getPixel(map.getWidth() / 2, map.getHeight() / 2), Color.parseColor("#8d6e63")));
		assertFalse(near(bitmap.getPixel(2, 2), Color.parseColor("#8d6e63")));
	}
}
