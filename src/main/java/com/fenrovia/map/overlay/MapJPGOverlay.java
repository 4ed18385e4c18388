/*
 * Draws a single bitmap over the map, scaled so its width spans the projected horizontal distance
 * between two fixed geo points, offset from the screen center and rotated with the map angle. The
 * bitmap can be replaced, recycled or saved as JPEG. mMapView must be set before a frame is drawn
 * with a bitmap loaded, since draw projects through it.
 */
package com.fenrovia.map.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.widget.ImageButton;

import com.fenrovia.map.MapView;
import com.fenrovia.map.core.model.BoundingBox;
import com.fenrovia.map.core.model.GeoPoint;

import java.io.File;
import java.io.FileOutputStream;

public class MapJPGOverlay implements OverlayItem {

	public static int LOGLEVEL = 0;
	public static boolean WARN = false;
	/**
	 * Evaluated once at class load, so later changes to LOGLEVEL do not update it.
	 */
	public static boolean DEBUG = LOGLEVEL > 0;
	public static final int DefaultRefreshPeriod = 100;
	
	public MapView 		mMapView = null;
	public ImageButton 	mLockButton = null;
	
	private Bitmap	bitmap = null;

	private final Paint paint;
	private Point pixelPosition = new Point();
	private Point referencePixel = new Point();

	private GeoPoint origin = new GeoPoint(0.0,0.0);
	private GeoPoint referencePoint = new GeoPoint(0.01, 0.01);
	
	public MapJPGOverlay(Bitmap bmp) {
		super();
		bitmap = bmp;
		this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.paint.setFilterBitmap(true);
}

	public boolean isLoadMap(){
		if(bitmap == null)
			return false;
		else 
			return true;
	}
	/**
	 * Recycles the previous bitmap before replacing it, so callers must not keep using the old
	 * one.
	 */
	public synchronized void loadJPGMap(Bitmap bmp){
		if(bitmap != null)
			bitmap.recycle();
		bitmap = bmp;
	}
	public boolean toSaveBMP(File fn){
		if(bitmap == null)
			return false;
		try(FileOutputStream fos = new FileOutputStream(fn)){
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			return true;
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * With a referencePoint longitude of 0.01 and a 200x100 bitmap this gives -0.0025 and 0.005;
	 * with no bitmap it returns the zero point.
	 */
	public GeoPoint getBMPCenter(){
		if(bitmap == null)
			return new GeoPoint(0.0, 0.0);
		else
			return new GeoPoint(
				- referencePoint.longitude / bitmap.getWidth() * bitmap.getHeight() / 2.0,
				referencePoint.longitude / 2.0
				);
	}
	public synchronized void clear(){
		if(bitmap != null)
			bitmap.recycle();
		bitmap = null;
	}
	@Override
	public synchronized boolean draw(
			BoundingBox boundingBox, 
			byte zoomLevel, 
			Canvas canvas, 
			com.fenrovia.map.core.model.Point point, 
			int centerx, 
			int centery,
			float angle) {
		if(bitmap == null)
			return true;
		
		mMapView.getProjection().toPixels(origin, pixelPosition);
		mMapView.getProjection().toPixels(referencePoint, referencePixel);
		// Move the drawing position relative to the center
		double x = (pixelPosition.x -centerx) * ScreenDensity.density;
		double y = (pixelPosition.y -centery) * ScreenDensity.density;
		Point pos_shift = new Point();
		// Screen pixels per bitmap pixel: a 500-pixel span at density 1 over a 1000-pixel-wide
		// bitmap gives 0.5.
		float ratio = (referencePixel.x-pixelPosition.x)* ScreenDensity.density/ bitmap.getWidth();
		Matrix m = new Matrix();
		m.postScale(ratio,ratio);
		m.postTranslate(
			(int)(x)+ centerx + 1465 * canvas.getWidth() /10000 * ScreenDensity.density,
			(int)(y)+ centery + 1465 * canvas.getHeight()/10000 * ScreenDensity.density
				);
		// Rotating last pivots the already scaled and placed image about the screen center.
		m.postRotate(angle, centerx, centery);
		canvas.drawBitmap(bitmap,m,paint);
		return true;
	}

	
}
