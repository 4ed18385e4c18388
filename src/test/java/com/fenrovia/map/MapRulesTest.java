/*
 * Checks the rules beneath the map control: Mercator conversions between degrees and map pixels,
 * conversion between view pixels and geo points on a laid-out MapView, clamping of zoom levels to
 * their bounds, and the ordering of MapRegion used to keep regions sorted for drawing.
 */
package com.fenrovia.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Point;
import android.view.ViewGroup;

import com.fenrovia.map.core.model.GeoPoint;
import com.fenrovia.map.core.model.MapPosition;
import com.fenrovia.map.core.util.MercatorProjection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules under the map control: projections, zoom bounds and the order regions are drawn in.
 */
@RunWith(RobolectricTestRunner.class)
public class MapRulesTest {
	@Test
	public void mercatorRoundTripsAndClampsLatitudes() {
		byte zoom = 20;
		double x = MercatorProjection.longitudeToPixelX(121.565, zoom);
		double y = MercatorProjection.latitudeToPixelY(25.033, zoom);
		// Converting to pixels and back at zoom 20 returns the input to within 1e-9 degrees.
		assertEquals(121.565, MercatorProjection.pixelXToLongitude(x, zoom), 1e-9);
		assertEquals(25.033, MercatorProjection.pixelYToLatitude(y, zoom), 1e-9);
		// The equator maps to exactly half the map's height.
		assertEquals(MercatorProjection.getMapSize(zoom) / 2.0, MercatorProjection.latitudeToPixelY(0, zoom), 1e-6);
		// a longitude passed as a latitude gives the map's edge, not an error
		double edge = MercatorProjection.latitudeToPixelY(121.565, zoom);
		// The out-of-range latitude is clamped into [0, map size).
		assertTrue(edge >= 0 && edge < MercatorProjection.getMapSize(zoom));
	}

	/**
	 * Fills the activity and idles the main looper so layout has run and the view has a real width
	 * and height before any projection call.
	 */
	MapView laidOut() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MapView map = new MapView(activity);
		activity.setContentView(map, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		return map;
	}

	@Test
	public void viewPixelsAndGeoPointsConvertBothWays() {
		MapView map = laidOut();
		map.getMapViewPosition().setMapPosition(new MapPosition(new GeoPoint(25.033, 121.565), (byte) 20));
		Point center = map.getProjection().toPixels(new GeoPoint(25.033, 121.565), null);
		// The centre geo point lands on half the width and half the height, using integer
		// division.
		assertEquals(map.getWidth() / 2, center.x);
		assertEquals(map.getHeight() / 2, center.y);
		GeoPoint corner = map.getProjection().fromPixels(10, 20);
		Point back = map.getProjection().toPixels(corner, null);
		// Converting view pixels to a geo point and back returns the same pixel.
		assertEquals(10, back.x);
		assertEquals(20, back.y);
		// 1 m near 25 degrees north at zoom 20 is about 7.4 pixels
		assertEquals(7.4, map.getProjection().metersToPixels(1, (byte) 20), 0.1);
	}

	@Test
	public void zoomStaysWithinItsBounds() {
		MapView map = laidOut();
		map.getMapZoomControls().setZoomLevelMin((byte) 14);
		map.getMapZoomControls().setZoomLevelMax((byte) 18);
		map.getMapViewPosition().setZoomLevel((byte) 25);
		// With bounds 14 to 18, a request for 25 gives 18 and a request for 3 gives 14.
		assertEquals(18, map.getMapViewPosition().getZoomLevel());
		map.getMapViewPosition().setZoomLevel((byte) 3);
		assertEquals(14, map.getMapViewPosition().getZoomLevel());
		map.getMapZoomControls().setZoomLevelBound((byte) 16);
		map.getMapViewPosition().setZoomLevel((byte) 15);
		// setZoomLevelBound acts as a further lower limit: with a bound of 16, a request for 15
		// gives 16.
		assertEquals(16, map.getMapViewPosition().getZoomLevel());
	}

	@Test
	public void regionsSortByStackThenByCreationAndNeverTie() {
		List<MapRegion> regions = new ArrayList<MapRegion>();
		MapRegion first = new MapRegion();
		MapRegion second = new MapRegion();
		MapRegion below = new MapRegion();
		first.stack = 1;
		second.stack = 1;
		below.stack = 0;
		// Inserted in an order unlike the creation order, so the result shows that ties are broken
		// by creation.
		for (MapRegion region : new MapRegion[] { second, below, first }) {
			int i = Collections.binarySearch(regions, region);
			// Every search misses, because compareTo never returns 0, even between regions with
			// the same stack.
			assertTrue(i < 0);
			regions.add(-i - 1, region);
		}
		assertEquals(List.of(below, first, second), regions);
		assertFalse(first.compareTo(second) == 0);
	}
}
