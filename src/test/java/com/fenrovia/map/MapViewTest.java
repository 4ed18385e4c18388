/*
 * Puts a SAILSMapView over the example engine in an Activity, then checks rendered pixels,
 * projection, modes, gestures, zoom controls and saved state. show() borrows PositioningTest's
 * start to build the activity and engine, then sets the map as the content view, and stop() ends
 * the engine through the same helper. picture renders the view into a bitmap after giving the
 * overlay thread time, and near compares colours with a tolerance. The touch helpers build
 * MotionEvent sequences and dispatch them straight to the view.
 */
package com.fenrovia.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.os.Looper;
import android.view.ViewGroup;

import com.fenrovia.location.LocationRegion;
import com.fenrovia.location.MapPackageTest;
import com.fenrovia.location.PositioningTest;
import com.fenrovia.location.SAILS;
import com.fenrovia.map.core.model.GeoPoint;
import com.fenrovia.map.core.model.MapPosition;
import com.fenrovia.map.core.util.MercatorProjection;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The map control: a SAILSMapView in an Activity, drawn with native graphics.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapViewTest {
	static final double LON0 = 121.565;
	static final double LAT0 = 25.033;
	/**
	 * Degrees per metre near LAT0: 1 m east is 1 / (111320 × cos 25.033°) ≈ 1 / 100864 ≈ 9.91e-6°.
	 */
	static final double METRE_LON = 1 / (111320 * Math.cos(Math.toRadians(LAT0)));
	static final double METRE_LAT = 1 / 110574.0;

	PositioningTest engine = new PositioningTest();
	Activity activity;
	SAILS sails;
	SAILSMapView map;

	@Before
	public void show() throws Exception {
		// Must run first, because it creates the activity and the engine that the following lines
		// read.
		engine.start();
		activity = engine.activity;
		sails = engine.sails;
		map = new SAILSMapView(activity);
		map.setSAILSEngine(sails);
		activity.setContentView(map, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Gives the view time to be laid out before any test reads its size or projection.
		idle(100);
	}

	void idle(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	static GeoPoint at(double x, double y) {
		// GeoPoint takes latitude first: x metres east and y metres north of the floor's corner.
		return new GeoPoint(LAT0 + y * METRE_LAT, LON0 + x * METRE_LON);
	}

	/** The view as drawn once its overlays were rendered on their own thread. */
	Bitmap picture(String name) throws Exception {
		// Both looper idling and real sleeping are needed, because the overlays render on their
		// own thread, which idling the looper alone does not advance.
		for (int i = 0; i < 20; i++) {
			idle(20);
			Thread.sleep(20);
		}
		Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(bitmap));
		// Writes a PNG under target in the working directory; FileOutputStream throws if that
		// directory does not exist.
		try (FileOutputStream out = new FileOutputStream(new File("target", name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return bitmap;
	}

	int pixelAt(Bitmap bitmap, GeoPoint geoPoint) {
		Point point = map.getProjection().toPixels(geoPoint, null);
		// getPixel throws if the geo point falls outside the view.
		return bitmap.getPixel(point.x, point.y);
	}

	@After
	public void stop() {
		engine.stop();
	}

	static boolean near(int color, int expected) {
		// Each RGB channel must be within 23 of the expected value; alpha is ignored.
		return Math.abs(Color.red(color) - Color.red(expected)) < 24 && Math.abs(Color.green(color) - Color.green(expected)) < 24
				&& Math.abs(Color.blue(color) - Color.blue(expected)) < 24;
	}

	/** A view pixel n pixels above the one of a geo point. */
	int pixelAbove(Bitmap bitmap, GeoPoint geoPoint, int n) {
		Point point = map.getProjection().toPixels(geoPoint, null);
		// Subtracts n because view y grows downward.
		return bitmap.getPixel(point.x, point.y - n);
	}

	@Test
	public void aVectorFloorShowsItsRegionsLabelsAndIcons() throws Exception {
		assertTrue(map.loadFloorMap("1"));
		Bitmap bitmap = picture("vector-floor");
		// (15, 1) lies inside the Cafe's 14–28 m by 0–8 m span, and (1, 10) shows the floor's
		// #eeeeee.
		assertTrue(near(pixelAt(bitmap, at(15, 1)), Color.parseColor("#ffe0b2")));
		assertTrue(near(pixelAt(bitmap, at(1, 1)), Color.parseColor("#bbdefb")));
		assertTrue(near(pixelAt(bitmap, at(1, 10)), Color.parseColor("#eeeeee")));
		assertTrue(near(pixelAbove(bitmap, at(34, 4), 6), Color.parseColor("#1565c0")));
		boolean label = false;
		// Scans 40 pixels of the row 3 px above the Cafe's centre, since the label's text may fall
		// anywhere along that row.
		Point cafe = map.getProjection().toPixels(at(21, 4), null);
		for (int x = cafe.x - 20; x < cafe.x + 20; x++) {
			label |= near(bitmap.getPixel(x, cafe.y - 3), Color.parseColor("#bf360c"));
		}
		assertTrue("Cafe label", label);
		// zoomed so the whole floor shows, one level above the lowest allowed
		Point corner = map.getProjection().toPixels(at(0, 0), null);
		Point farCorner = map.getProjection().toPixels(at(40, 20), null);
		// View y grows downward, so the south-west corner has the larger y and the north-east
		// corner the smaller.
		assertTrue(corner.x >= 0 && farCorner.x <= map.getWidth() && farCorner.y >= 0 && corner.y <= map.getHeight());
		assertEquals(map.getMapViewPosition().getZoomLevel() - 1, map.getMapZoomControls().getMinZoomLevel());
		// a zoom through the view's position draws the floor at the new level
		map.getMapViewPosition().zoomIn();
		assertTrue(near(pixelAt(picture("vector-floor-zoomed"), at(15, 1)), Color.parseColor("#ffe0b2")));
	}

	@Test
	public void aJpgFloorShowsItsImage() throws Exception {
		assertTrue(map.loadFloorMap("2"));
		Bitmap bitmap = picture("jpg-floor");
		// fitted and centred: the image's brown middle spans the view's middle
		for (int dx = -80; dx <= 80; dx += 80) {
			// Samples at −80, 0 and +80 px from the centre.
			assertTrue(near(bitmap.getPixel(map.getWidth() / 2 + dx, map.getHeight() / 2), Color.parseColor("#8d6e63")));
		}
		// The corner pixel is not the image's brown, so the fitted image leaves the view's edge
		// uncovered.
		assertFalse(near(bitmap.getPixel(2, 2), Color.parseColor("#8d6e63")));
	}

	GeoPoint user() {
		// Read from the engine each time, so it follows the latest estimate.
		return new GeoPoint(sails.getLatitude(), sails.getLongitude());
	}

	@Test
	public void theLocatorShowsWhereTheEngineIs() throws Exception {
		engine.fixOnFloorOne();
		map.loadFloorMap("1");
		Paint accuracy = new Paint();
		accuracy.setColor(Color.argb(110, 255, 0, 255));
		map.setLocationMarker(android.R.drawable.presence_online, android.R.drawable.arrow_up_float, accuracy, 24);
		Bitmap shown = picture("locator");
		assertFalse(near(pixelAt(shown, user()), Color.parseColor("#eeeeee")));
		// (4, 10) is 16 m west of the fix at (20, 10), where only the floor colour shows.
		assertTrue(near(pixelAt(shown, at(4, 10)), Color.parseColor("#eeeeee")));
		// at zoom 22 the circle of 0.5 m reaches 14 px, past the locator's dot of 9 px; its
		// colour is the given Paint's over the floor's #eeeeee
		map.getMapViewPosition().setMapPosition(new MapPosition(user(), (byte) 22));
		idle(3000);
		// 12 px lies between the dot's 9 px and the circle's 14 px. An alpha of 110 over 238 gives
		// red 110 + 238 × 145 / 255 ≈ 245, and green 238 × 145 / 255 ≈ 135.
		assertTrue(near(pixelAbove(picture("accuracy"), user(), 12), Color.rgb(245, 135, 245)));
		map.setLocatorMarkerVisible(false);
		assertTrue(near(pixelAt(picture("locator-hidden"), user()), Color.parseColor("#eeeeee")));
	}

	@Test
	public void modesFollowTheUserAndReportTheirChanges() throws Exception {
		engine.fixOnFloorOne();
		map.loadFloorMap("1");
		map.setLocatorMarkerVisible(true);
		List<Integer> modes = new ArrayList<Integer>();
		map.setOnModeChangedCallback(modes::add);
		map.setMode(SAILSMapView.LOCATION_CENTER_LOCK);
		map.setMode(SAILSMapView.LOCATION_CENTER_LOCK);
		// Setting the same mode twice reports it only once.
		assertEquals(List.of(SAILSMapView.LOCATION_CENTER_LOCK), modes);
		map.setAnimationMoveMapTo(at(2, 2));
		idle(3000);
		GeoPoint center = map.getMapViewPosition().getCenter();
		// After the animated move, the centre is still on the user to within half a metre, so the
		// lock wins over the move.
		assertEquals(sails.getLongitude(), center.longitude, METRE_LON / 2);
		assertEquals(sails.getLatitude(), center.latitude, METRE_LAT / 2);
		// dragging the map ends the lock
		drag(160, 200, 110, 200);
		assertFalse(map.isCenterLock());
		// Leaving the lock reports GENERAL as the latest mode.
		assertEquals(SAILSMapView.GENERAL, (int) modes.get(modes.size() - 1));
		// with auto floor switch the map returns to the user's floor
		List<String> floors = new ArrayList<String>();
		map.setOnFloorChangedListener(floors::add);
		map.setMode(SAILSMapView.AUTO_FLOOR_SWITCH);
		map.loadFloorMap("2");
		idle(100);
		// Browsing floor 2 is reported, then the switch back to the user's floor 1.
		assertEquals(List.of("2", "1"), floors);
		assertEquals("1", map.getCurrentBrowseFloorName());
	}

	@Test
	public void theGoalMarkerShowsAndHides() throws Exception {
		map.loadFloorMap("1");
		GeoPoint goal = at(21, 2);
		// GeoNode takes longitude first, the opposite order to GeoPoint.
		map.setGoalMarker(android.R.drawable.star_big_on, new SAILS.GeoNode(goal.longitude, goal.latitude));
		// The goal at (21, 2) lies inside the Cafe, so 10 px above it the marker hides the Cafe's
		// fill.
		assertFalse(near(pixelAbove(picture("goal"), goal, 10), Color.parseColor("#ffe0b2")));
		map.setGoalMarkerVisible(false);
		assertTrue(near(pixelAbove(picture("goal-hidden"), goal, 10), Color.parseColor("#ffe0b2")));
	}

	@Test
	public void theRoutePathShowsAndHides() throws Exception {
		map.loadFloorMap("1");
		LocationRegion lobby = sails.findRegionByLabel("Lobby").get(0);
		LocationRegion restroom = sails.findRegionByLabel("Restroom").get(0);
		map.setPath(sails.route(lobby, restroom).getPath());
		map.setPathVisible(true);
		// (16, 10) lies on the drawn route between Lobby and Restroom, where the stroke is (229,
		// 57, 53).
		assertTrue(near(pixelAt(picture("path"), at(16, 10)), Color.rgb(229, 57, 53)));
		map.setPathVisible(false);
		assertTrue(near(pixelAt(picture("path-hidden"), at(16, 10)), Color.parseColor("#eeeeee")));
	}

	void touch(int action, float x, float y, long downTime, long eventTime) {
		map.dispatchTouchEvent(MotionEvent.obtain(downTime, eventTime, action, x, y, 0));
	}

	void drag(float fromX, float fromY, float toX, float toY) {
		long now = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, fromX, fromY, now, now);
		// The move comes 300 ms after the down, at 50 px left, well past any tap slop.
		touch(MotionEvent.ACTION_MOVE, toX, toY, now, now + 300);
		touch(MotionEvent.ACTION_UP, toX, toY, now, now + 320);
	}

	/** Two fingers: the first stays at (100, 200), the second moves through the given points. */
	void twoFingers(float[][] second) {
		long now = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] properties = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		properties[1].id = 1;
		touch(MotionEvent.ACTION_DOWN, 100, 200, now, now);
		// Runs once more than the number of points: index 0 is pointer-down, the last index is
		// pointer-up at the final point (Math.min clamps the index), and the ones between are
		// moves.
		for (int i = 0; i <= second.length; i++) {
			float[] at = second[Math.min(i, second.length - 1)];
			MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
			coords[0].x = 100;
			coords[0].y = 200;
			coords[1].x = at[0];
			coords[1].y = at[1];
			int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN : i == second.length ? MotionEvent.ACTION_POINTER_UP : MotionEvent.ACTION_MOVE;
			if (action != MotionEvent.ACTION_MOVE) {
				// Pointer-down and pointer-up must carry the second pointer's index, 1, in the
				// action's index bits.
				action |= 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			}
			map.dispatchTouchEvent(MotionEvent.obtain(now, now + 10 * i + 10, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		}
		long end = now + 10 * second.length + 20;
		// The first finger lifts 10 ms after the second, closing the gesture.
		touch(MotionEvent.ACTION_UP, 100, 200, now, end);
	}

	@Test
	public void tapsAndLongPressesDeliverTheRegionsUnderThem() throws Exception {
		map.loadFloorMap("1");
		List<List<String>> clicks = new ArrayList<List<String>>();
		map.setOnRegionClickListener(regions -> clicks.add(MapPackageTest.labels(regions)));
		map.setOnRegionLongClickListener(regions -> clicks.add(MapPackageTest.labels(regions)));
		Point cafe = map.getProjection().toPixels(at(21, 4), null);
		long now = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, cafe.x, cafe.y, now, now);
		touch(MotionEvent.ACTION_UP, cafe.x, cafe.y, now, now + 50);
		idle(300);
		// One tap lists every region under the point, Cafe before Hall; idling first lets delayed
		// work on the main looper run.
		assertEquals(List.of(List.of("Cafe", "Hall")), clicks);
		touch(MotionEvent.ACTION_DOWN, cafe.x, cafe.y, now + 1000, now + 1000);
		touch(MotionEvent.ACTION_UP, cafe.x, cafe.y, now + 1000, now + 1700);
		// Held for 700 ms, the second press adds a single long click and no tap.
		assertEquals(2, clicks.size());
		assertEquals(List.of("Cafe", "Hall"), clicks.get(1));
	}

	@Test
	public void gesturesPanZoomAndRotate() throws Exception {
		map.loadFloorMap("1");
		byte zoom = map.getMapViewPosition().getZoomLevel();
		double longitude = map.getMapViewPosition().getCenter().longitude;
		drag(160, 200, 110, 200);
		// Dragging 50 px left moves the centre 50 map pixels east at the same zoom.
		assertEquals(50, MercatorProjection.longitudeToPixelX(map.getMapViewPosition().getCenter().longitude, zoom)
				- MercatorProjection.longitudeToPixelX(longitude, zoom), 1.5);
		// pinch out past twice the distance: one level in
		twoFingers(new float[][] { { 200, 200 }, { 250, 200 }, { 320, 200 }, { 420, 200 } });
		assertEquals(zoom + 1, map.getMapViewPosition().getZoomLevel());
		// twist past 20 degrees, then 10 more
		double radius = 100;
		float[][] twist = new float[4][];
		double[] degrees = { 0, 0, 25, 35 };
		for (int i = 0; i < 4; i++) {
			// The second finger stays 100 px from the first, at 0, 0, 25 and 35 degrees; only the
			// magnitude of the angle is checked.
			twist[i] = new float[] { (float) (100 + radius * Math.cos(Math.toRadians(degrees[i]))), (float) (200 + radius * Math.sin(Math.toRadians(degrees[i]))) };
		}
		twoFingers(twist);
		assertEquals(10, Math.abs(map.getRotationAngle()), 0.5);
		// double tap: one level in
		map.setRotationAngle(0);
		long now = SystemClock.uptimeMillis();
		for (int i = 0; i < 2; i++) {
			touch(MotionEvent.ACTION_DOWN, 160, 200, now + 100 * i, now + 100 * i);
			touch(MotionEvent.ACTION_UP, 160, 200, now + 100 * i, now + 100 * i + 30);
		}
		idle(1000);
		// After the pinch's one level, the double tap's second level gives zoom + 2.
		assertEquals(zoom + 2, map.getMapViewPosition().getZoomLevel());
	}

	@Test
	public void zoomButtonsAndCallsChangeZoomRotationAndCentre() throws Exception {
		map.loadFloorMap("1");
		byte zoom = map.getMapViewPosition().getZoomLevel();
		Button zoomIn = null;
		for (int i = 0; i < map.getChildCount(); i++) {
			if (map.getChildAt(i) instanceof Button && "+".equals(((Button) map.getChildAt(i)).getText().toString())) {
				zoomIn = (Button) map.getChildAt(i);
			}
		}
		// Throws NullPointerException if the view has no "+" button among its direct children.
		zoomIn.performClick();
		idle(1000);
		assertEquals(zoom + 1, map.getMapViewPosition().getZoomLevel());
		map.zoomOut();
		idle(1000);
		assertEquals(zoom, map.getMapViewPosition().getZoomLevel());
		// a zoom out while the zoom in still runs takes the map back
		map.zoomIn();
		map.zoomOut();
		idle(2000);
		// A zoom-out started during an unfinished zoom-in returns the map to the original level.
		assertEquals(zoom, map.getMapViewPosition().getZoomLevel());
		map.setAnimationToZoom((byte) 22);
		idle(3000);
		assertEquals(22, map.getMapViewPosition().getZoomLevel());
		// At level 22, the zoom-in button is disabled.
		assertFalse(zoomIn.isEnabled());
		map.setRotationAngle(270);
		// 270 comes back as −90, the same direction.
		assertEquals(-90, map.getRotationAngle(), 1e-3);
		map.setAnimatingToRotationAngle(45);
		idle(2000);
		assertEquals(45, map.getRotationAngle(), 1e-3);
		map.setAnimationMoveMapTo(at(30, 15));
		idle(3000);
		assertEquals(at(30, 15).longitude, map.getMapViewPosition().getCenter().longitude, 1e-9);
	}

	@Test
	public void stateIsKeptAcrossTheActivityLife() throws Exception {
		engine.fixOnFloorOne();
		map.loadFloorMap("1");
		map.getMapViewPosition().setMapPosition(new MapPosition(at(30, 15), (byte) 21));
		map.setRotationAngle(30);
		map.setMode(SAILSMapView.LOCATION_CENTER_LOCK);
		map.onPause();
		// Pausing the view stops the engine, and resuming starts it again.
		assertFalse(sails.isLocationEngineStarted());
		map.onResume();
		assertTrue(sails.isLocationEngineStarted());
		map.onPause();
		Bundle state = new Bundle();
		// Saved after the second pause, so the bundle is written while the engine is stopped.
		map.onSaveInstanceState(state);

		SAILSMapView restored = new SAILSMapView(activity);
		restored.setSAILSEngine(sails);
		activity.setContentView(restored);
		idle(100);
		restored.loadSavedInstanceState(state);
		idle(200);
		assertEquals("1", restored.getCurrentBrowseFloorName());
		assertEquals(21, restored.getMapViewPosition().getZoomLevel());
		assertEquals(at(30, 15).latitude, restored.getMapViewPosition().getCenter().latitude, 1e-9);
		assertEquals(30, restored.getRotationAngle(), 1e-3);
		assertEquals(SAILSMapView.LOCATION_CENTER_LOCK, restored.getMode());
		// After the restore, the engine runs again, even though the last call was onPause.
		assertTrue(sails.isLocationEngineStarted());
	}
}
