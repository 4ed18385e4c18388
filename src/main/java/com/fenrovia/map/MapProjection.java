/*
 * Converts between view pixels and geographic positions with spherical Mercator, anchored at the
 * MapView's current center and zoom level, which every call reads afresh from the view. fromPixels
 * and toPoint use the same half-size offset, so a point sent through toPixels and back lands
 * within half a pixel of where it started. The spans come from the position's bounding box, and
 * metersToPixels from the ground resolution at the center.
 */
package com.fenrovia.map;

import android.graphics.Point;

import com.fenrovia.map.core.model.BoundingBox;
import com.fenrovia.map.core.model.GeoPoint;
import com.fenrovia.map.core.util.MercatorProjection;

/**
 * Projection of a MapView: view pixels are Mercator pixels measured from the view's center, which
 * sits at (width / 2, height / 2), before scale, density and rotation are applied.
 */
class MapProjection implements Projection {
	private final MapView mapView;

	MapProjection(MapView mapView) {
		this.mapView = mapView;
	}

	@Override
	public GeoPoint fromPixels(int x, int y) {
		GeoPoint center = mapView.getMapViewPosition().getCenter();
		byte zoomLevel = mapView.getMapViewPosition().getZoomLevel();
		// The halves are integer divisions: with a width of 480, x = 240 gives the center's own
		// pixel X and so the center's longitude.
		double pixelX = MercatorProjection.longitudeToPixelX(center.longitude, zoomLevel) + x - mapView.getWidth() / 2;
		double pixelY = MercatorProjection.latitudeToPixelY(center.latitude, zoomLevel) + y - mapView.getHeight() / 2;
		return new GeoPoint(MercatorProjection.pixelYToLatitude(pixelY, zoomLevel), MercatorProjection.pixelXToLongitude(pixelX, zoomLevel));
	}

	@Override
	public double getLatitudeSpan() {
		BoundingBox box = mapView.getMapViewPosition().getBoundingBox();
		return box.maxLatitude - box.minLatitude;
	}

	@Override
	public double getLongitudeSpan() {
		BoundingBox box = mapView.getMapViewPosition().getBoundingBox();
		return box.maxLongitude - box.minLongitude;
	}

	/**
	 * Uses the ground resolution at the latitude of the view's center.
	 */
	@Override
	public float metersToPixels(float meters, byte zoomLevel) {
		double latitude = mapView.getMapViewPosition().getCenter().latitude;
		// Metres per map pixel are the equator (2π·6378137 m) over the map size. At zoom 20, 256
		// << 20 pixels give about 0.149 m, and at latitude 60 half that, so 1 m is about 13.4
		// pixels.
		double groundResolution = Math.cos(Math.toRadians(latitude)) * 2 * Math.PI * 6378137 / MercatorProjection.getMapSize(zoomLevel);
		return (float) (meters / groundResolution);
	}

	@Override
	public Point toPixels(GeoPoint geoPoint, Point point) {
		return toPoint(geoPoint, point, mapView.getMapViewPosition().getZoomLevel());
	}

	@Override
	public Point toPoint(GeoPoint geoPoint, Point point, byte zoomLevel) {
		GeoPoint center = mapView.getMapViewPosition().getCenter();
		double x = MercatorProjection.longitudeToPixelX(geoPoint.longitude, zoomLevel) - MercatorProjection.longitudeToPixelX(center.longitude, zoomLevel);
		double y = MercatorProjection.latitudeToPixelY(geoPoint.latitude, zoomLevel) - MercatorProjection.latitudeToPixelY(center.latitude, zoomLevel);
		// A Point the caller passes in is filled in place and returned; null gets a new one.
		Point result = point == null ? new Point() : point;
		result.set((int) Math.round(x) + mapView.getWidth() / 2, (int) Math.round(y) + mapView.getHeight() / 2);
		return result;
	}
}
