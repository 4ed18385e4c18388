package com.fenrovia.map.core.util;

/**
 * Spherical (web) Mercator conversions between degrees and pixels of a map made of 256-pixel
 * tiles; at zoom level z the map is 256 * 2^z pixels wide and high.
 */
public final class MercatorProjection {
	private static final int TILE_SIZE = 256;

	public static long getMapSize(byte zoomLevel) {
		return (long) TILE_SIZE << zoomLevel;
	}

	public static double longitudeToPixelX(double longitude, byte zoomLevel) {
		return (longitude + 180) / 360 * getMapSize(zoomLevel);
	}

	/**
	 * Any latitude is accepted: the sine is clamped just inside +-1, so the poles and values
	 * beyond them give the map's edge instead of an error.
	 */
	public static double latitudeToPixelY(double latitude, byte zoomLevel) {
		double sinLatitude = Math.max(-0.9999999, Math.min(0.9999999, Math.sin(Math.toRadians(latitude))));
		double y = 0.5 - Math.log((1 + sinLatitude) / (1 - sinLatitude)) / (4 * Math.PI);
		return y * getMapSize(zoomLevel);
	}

	public static double pixelXToLongitude(double pixelX, byte zoomLevel) {
		return 360 * (pixelX / getMapSize(zoomLevel)) - 180;
	}

	public static double pixelYToLatitude(double pixelY, byte zoomLevel) {
		double y = 0.5 - pixelY / getMapSize(zoomLevel);
		return 90 - 360 * Math.atan(Math.exp(-y * 2 * Math.PI)) / Math.PI;
	}

	private MercatorProjection() {
		throw new IllegalStateException();
	}
}
