package com.fenrovia.map.core.model;

/**
 * A map center and its zoom level.
 */
public class MapPosition {
	public final GeoPoint geoPoint;
	public final byte zoomLevel;

	public MapPosition(GeoPoint geoPoint, byte zoomLevel) {
		this.geoPoint = geoPoint;
		this.zoomLevel = zoomLevel;
	}
}
