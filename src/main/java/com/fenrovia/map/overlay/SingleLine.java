/*
 * Draws one straight segment between two geographic points. Each endpoint is projected to Mercator
 * pixels and shifted to the canvas, then scaled and rotated about the view center before the line
 * is drawn with the stroke Paint.
 */
package com.fenrovia.map.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.fenrovia.map.core.model.BoundingBox;
import com.fenrovia.map.core.model.GeoPoint;
import com.fenrovia.map.core.model.Point;
import com.fenrovia.map.core.util.MercatorProjection;

public class SingleLine implements OverlayItem {
	/**
	 * The start and end points of this line.
	 */
	private GeoPoint start;
	private GeoPoint end;

	/**
	 * Paint used to draw the line.
	 */
	private Paint paintStroke;

	public SingleLine(GeoPoint start, GeoPoint end, Paint paintStroke) {
		this.start = start;
		this.end = end;
		this.paintStroke = paintStroke;
	}

	/**
	 * Scales the offset from (centerX, centerY) by the density, then rotates it; since cos is
	 * even, this matches the rotation by -angle used elsewhere. Example: density 1, center
	 * (100,100), point (110,100), angle 90 gives cx=10, cy=0, xx=0, yy=10, result (100,110); the
	 * int casts truncate toward zero.
	 */
	protected int[] getRotateXY(float x, float y, int centerX, int centerY, float angle) {
		int[] result = new int[2];
		double cx = (x - centerX) * ScreenDensity.density;
		double cy = (y - centerY) * ScreenDensity.density;
		double xx = cx * Math.cos(angle / 180.0 * Math.PI) + cy * Math.sin(-angle / 180.0 * Math.PI);
		double yy = cy * Math.cos(angle / 180.0 * Math.PI) - cx * Math.sin(-angle / 180.0 * Math.PI);
		xx += centerX;
		yy += centerY;
		result[0] = (int) xx;
		result[1] = (int) yy;
		return result;
	}

	@Override
	public synchronized boolean draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point drawPosition, int centerX, int centerY,
			float angle) {
		// Nothing is drawn without both endpoints and a Paint.
		if (this.start == null || this.end == null || this.paintStroke == null) {
			return false;
		}
		// The start is made relative to the canvas origin before rotation.
		float pixelX = (float) (MercatorProjection.longitudeToPixelX(this.start.longitude, zoomLevel) - drawPosition.x);
		float pixelY = (float) (MercatorProjection.latitudeToPixelY(this.start.latitude, zoomLevel) - drawPosition.y);
		int[] startXY = getRotateXY(pixelX, pixelY, centerX, centerY, angle);
		pixelX = (float) (MercatorProjection.longitudeToPixelX(this.end.longitude, zoomLevel) - drawPosition.x);
		pixelY = (float) (MercatorProjection.latitudeToPixelY(this.end.latitude, zoomLevel) - drawPosition.y);
		int[] endXY = getRotateXY(pixelX, pixelY, centerX, centerY, angle);
		canvas.drawLine(startXY[0], startXY[1], endXY[0], endXY[1], this.paintStroke);

		return true;
	}

	public synchronized Paint getPaintStroke() {
		return this.paintStroke;
	}

	public synchronized GeoPoint getStart() {
		return this.start;
	}

	public synchronized GeoPoint getEnd() {
		return this.end;
	}

	public synchronized void setPaintStroke(Paint paintStroke) {
		this.paintStroke = paintStroke;
	}

	/**
	 * Both endpoints change under the lock draw holds, so a frame never mixes an old and a new
	 * endpoint.
	 */
	synchronized public void setStartEnd(GeoPoint start, GeoPoint end){
		this.start = start;
		this.end = end;
	}
}
