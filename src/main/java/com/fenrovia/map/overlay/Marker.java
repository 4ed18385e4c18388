/*
 * Draws a drawable anchored at a geographic position. The point is projected to pixels relative to
 * the caller's top-left origin, its offset from the screen center is scaled by density and rotated
 * against the map angle, and then the drawable's preset bounds are shifted to that spot. Static
 * helpers set those preset bounds so the anchor falls at the center or at the bottom center.
 */
package com.fenrovia.map.overlay;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.fenrovia.map.core.model.BoundingBox;
import com.fenrovia.map.core.model.GeoPoint;
import com.fenrovia.map.core.model.Point;
import com.fenrovia.map.core.util.MercatorProjection;

public class Marker implements OverlayItem {
	private Drawable drawable;
	private GeoPoint geoPoint;

	public static Drawable boundCenter(Drawable drawable) {
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		// Width 20 and height 30 give (-10, -15, 10, 15); odd sizes truncate, so width 21 spans
		// -10 to 10.
		drawable.setBounds(width / -2, height / -2, width / 2, height / 2);
		return drawable;
	}
	
	public static Drawable boundCenterBottom(Drawable drawable) {
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		// Width 20 and height 30 give (-10, -30, 10, 0), putting the anchor at the bottom center.
		drawable.setBounds(width / -2, -height, width / 2, 0);
		return drawable;
	}

	/**
	 * @param drawable
	 *            the drawable to be displayed at the given geographical position (may be null).
	 */
	public Marker(GeoPoint geoPoint, Drawable drawable) {
		this.geoPoint = geoPoint;
		this.drawable = drawable;
	}

	/* (non-Javadoc)
	 * @see com.fenrovia.map.overlay.OverlayItem#draw(com.fenrovia.map.core.model.BoundingBox, byte, android.graphics.Canvas, com.fenrovia.map.core.model.Point, int, int, float)
	 */
	@Override
	public synchronized boolean draw(BoundingBox boundingBox, byte zoomLevel,
			Canvas canvas, Point topLeftPoint, int centerx, int centery, float angle) {
		if (this.geoPoint == null || this.drawable == null) {
			return false;
		}
		double latitude = this.geoPoint.latitude;
		double longitude = this.geoPoint.longitude;
		int pixelX = (int) (MercatorProjection.longitudeToPixelX(longitude, zoomLevel) - topLeftPoint.x);
		int pixelY = (int) (MercatorProjection.latitudeToPixelY(latitude, zoomLevel) - topLeftPoint.y);
		//Move the drawing position relative to the center
		double x = (pixelX - centerx) * ScreenDensity.density;
		double y = (pixelY - centery) * ScreenDensity.density;
		// Rotating by 90 degrees maps an offset of (10, 0) to (0, 10).
		double rotatedX = x * Math.cos(- angle / 180.0 * Math.PI) + y * Math.sin(- angle / 180.0 * Math.PI);
		double rotatedY = y * Math.cos(- angle / 180.0 * Math.PI) - x * Math.sin(- angle / 180.0 * Math.PI);
		x = rotatedX + centerx;
		y = rotatedY + centery;
		int left = (int)x;
		int top = (int)y;
		Rect bounds = drawable.copyBounds();
		int newLeft = left + bounds.left;
		int newTop = top + bounds.top;
		int newRight = left + bounds.right;
		int newBottom = top + bounds.bottom;
		
		//check if visible
		if(newRight < 0 || newLeft > canvas.getWidth() || newBottom < 0 || newTop > canvas.getHeight()) {
			return false;
		}

		this.drawable.setBounds(newLeft, newTop, newRight, newBottom);
		this.drawable.draw(canvas);
		// Restores the anchor-relative bounds so the next draw shifts from them rather than from
		// this frame's screen position.
		this.drawable.setBounds(bounds);
		
		return true;
	}

	public synchronized Drawable getDrawable() {
		return this.drawable;
	}

	public synchronized GeoPoint getGeoPoint() {
		return this.geoPoint;
	}

	public synchronized void setDrawable(Drawable drawable) {
		this.drawable = drawable;
	}

	public synchronized void setGeoPoint(GeoPoint geoPoint) {
		this.geoPoint = geoPoint;
	}
}
