/*
 * Draws a filled and/or outlined circle in an overlay pass. The center is projected to Mercator
 * pixels at the pass's zoom, shifted by the draw position, scaled by screen density and rotated
 * about the canvas center, and the radius in metres is turned into pixels at the circle's own
 * latitude. Draw and the setters share the object's lock, so a change made from another thread
 * never lands halfway through a draw.
 */
package com.fenrovia.map.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.fenrovia.map.core.model.BoundingBox;
import com.fenrovia.map.core.model.GeoPoint;
import com.fenrovia.map.core.model.Point;
import com.fenrovia.map.core.util.MercatorProjection;

/**
 * A circle of a radius in metres around a geographical position.
 */
public class Circle implements OverlayItem {
	private GeoPoint geoPoint;
	private float radius;
	private Paint paintFill;
	/**
	 * Only the stroke paint is fixed; the fill can be swapped or removed through setPaintFill.
	 */
	private final Paint paintStroke;

	public Circle(GeoPoint geoPoint, float radius, Paint paintFill, Paint paintStroke) {
		this.geoPoint = geoPoint;
		this.radius = radius;
		this.paintFill = paintFill;
		this.paintStroke = paintStroke;
	}

	/**
	 * Draws nothing and returns false without a position, without a paint or with no radius.
	 */
	@Override
	public synchronized boolean draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point drawPosition, int centerX, int centerY, float angle) {
		if (geoPoint == null || radius <= 0 || (paintFill == null && paintStroke == null)) {
			return false;
		}
		double pixelX = MercatorProjection.longitudeToPixelX(geoPoint.longitude, zoomLevel) - drawPosition.x;
		double pixelY = MercatorProjection.latitudeToPixelY(geoPoint.latitude, zoomLevel) - drawPosition.y;
		double x = (pixelX - centerX) * ScreenDensity.density;
		double y = (pixelY - centerY) * ScreenDensity.density;
		// the same rotation about the center as Marker
		double rotatedX = x * Math.cos(-angle / 180.0 * Math.PI) + y * Math.sin(-angle / 180.0 * Math.PI);
		double rotatedY = y * Math.cos(-angle / 180.0 * Math.PI) - x * Math.sin(-angle / 180.0 * Math.PI);
		// At latitude 0 and zoom 20 one pixel covers about 0.149 m, so a 10 m radius is about 67
		// pixels before density.
		double groundResolution = Math.cos(Math.toRadians(geoPoint.latitude)) * 2 * Math.PI * 6378137 / MercatorProjection.getMapSize(zoomLevel);
		float pixelRadius = (float) (radius / groundResolution * ScreenDensity.density);
		// The fill is drawn first, so the outline is painted over its edge.
		if (paintFill != null) {
			canvas.drawCircle((float) rotatedX + centerX, (float) rotatedY + centerY, pixelRadius, paintFill);
		}
		if (paintStroke != null) {
			canvas.drawCircle((float) rotatedX + centerX, (float) rotatedY + centerY, pixelRadius, paintStroke);
		}
		return true;
	}

	public synchronized void setPaintFill(Paint paintFill) {
		this.paintFill = paintFill;
	}

	public synchronized void setGeoPoint(GeoPoint geoPoint) {
		this.geoPoint = geoPoint;
	}

	/**
	 * @param radius in metres
	 */
	public synchronized void setRadius(float radius) {
		this.radius = radius;
	}
}
