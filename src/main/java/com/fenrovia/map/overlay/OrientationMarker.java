/*
 * Draws a bitmap centered on a geographic position and turned by its own rotation plus the map
 * angle, using the same projection, density scaling and center rotation as the other overlay
 * items. The public geoPoint must be non-null whenever a bitmap is set, since draw reads it
 * without a check.
 */
package com.fenrovia.map.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.fenrovia.map.core.model.BoundingBox;
import com.fenrovia.map.core.model.GeoPoint;
import com.fenrovia.map.core.model.Point;
import com.fenrovia.map.core.util.MercatorProjection;

public class OrientationMarker   implements OverlayItem {

	public GeoPoint geoPoint;
	private Bitmap bitmap = null;
	private float rotation;

	private final Paint paint;

	public OrientationMarker(GeoPoint geoPoint, Bitmap bmp) {
		super();
		this.geoPoint = geoPoint;
		bitmap = bmp;
		this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.paint.setFilterBitmap(true);
}
	public void setBitmap(Bitmap bmp){
		bitmap = bmp;
	}

	@Override
	public boolean draw(
			BoundingBox boundingBox, 
			byte zoomLevel, 
			Canvas canvas, 
			Point point, 
			int centerx, 
			int centery,
			float angle) {

		if(bitmap == null)
			return true;
		
		// Pixel position relative to the top-left origin passed in by the list overlay.
		int tmp_x = (int)(MercatorProjection.longitudeToPixelX(geoPoint.longitude, zoomLevel) - point.x);
		int tmp_y = (int)(MercatorProjection.latitudeToPixelY(geoPoint.latitude, zoomLevel) - point.y);
		//Move the drawing position relative to the center
		double x = (tmp_x - centerx) * ScreenDensity.density;
		double y = (tmp_y - centery) * ScreenDensity.density;
		double rotatedX = x * Math.cos(- angle / 180.0 * Math.PI) + y * Math.sin(- angle / 180.0 * Math.PI);
		double rotatedY = y * Math.cos(- angle / 180.0 * Math.PI) - x * Math.sin(- angle / 180.0 * Math.PI);
		x = rotatedX + centerx;
		y = rotatedY + centery;
		int left = (int)x;
		int top = (int)y;
		
		// Loose visibility test: with a 40-pixel-wide bitmap, a left of -30 still draws because
		// -30 + 40 > 0.
		if(left + bitmap.getWidth() > 0 && left - bitmap.getWidth()/2 < canvas.getWidth() 
		&& top + bitmap.getHeight() > 0 && top - bitmap.getHeight()/2 < canvas.getHeight()){
			Matrix m = new Matrix();
			// Rotates about the bitmap's center first, then translates so that center lands on the
			// projected point.
			m.setRotate(rotation + angle,(bitmap.getWidth()/2),(bitmap.getHeight()/2) );
			m.postTranslate(
				left - bitmap.getWidth()/2,
				top - bitmap.getHeight()/2
				);
			canvas.drawBitmap(bitmap, m,paint);
		}
		
		// Returns true even when the bitmap is missing or off screen.
		return true;
	}
	public void setRotation(float r){
		rotation = r;
	}
	public float getRotation(){
		return rotation;
	}
	synchronized public void setGeoPoint(GeoPoint geoPoint) {
		this.geoPoint = geoPoint;
	}
	synchronized public GeoPoint getGeoPoint() {
		return this.geoPoint;
	}
}
