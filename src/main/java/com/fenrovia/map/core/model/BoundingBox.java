/*
 * Holds the four edges of a latitude-longitude rectangle, fixed at construction; its center is the
 * plain average of each pair of edges in degrees.
 */
package com.fenrovia.map.core.model;

/**
 * A rectangle of latitudes and longitudes.
 */
public class BoundingBox {
	public final double minLatitude;
	public final double minLongitude;
	public final double maxLatitude;
	public final double maxLongitude;

	public BoundingBox(double minLatitude, double minLongitude, double maxLatitude, double maxLongitude) {
		this.minLatitude = minLatitude;
		this.minLongitude = minLongitude;
		this.maxLatitude = maxLatitude;
		this.maxLongitude = maxLongitude;
	}

	public GeoPoint getCenterPoint() {
		return new GeoPoint((minLatitude + maxLatitude) / 2, (minLongitude + maxLongitude) / 2);
	}
}
