package com.fenrovia.map.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.fenrovia.map.MapView;
import com.fenrovia.map.core.model.BoundingBox;
import com.fenrovia.map.core.model.GeoPoint;
import com.fenrovia.map.core.util.MercatorProjection;

import java.util.List;

/**
 * Renders the map, JPG and ordinary overlays of a MapView into a picture on its own thread, for
 * the position, zoom and rotation the view has when a render starts. Until the next picture is
 * done, the last one is drawn moved, scaled and rotated by what was posted since it was started.
 * The picture is sqrt(2) times the view each way and centred on it: MapJPGOverlay places its
 * image by that margin (14.65% of the picture), and a turned picture leaves less uncovered.
 */
public class OverlayController extends Thread {
	private final MapView mapView;
	private Bitmap picture = null;
	/** Takes the shown picture to the present view. */
	private final Matrix matrix = new Matrix();
	/** What was posted since the running render started. */
	private final Matrix sinceRender = new Matrix();
	private float rotation = 0;
	private boolean redrawNeeded = false;

	public OverlayController(MapView mapView) {
		super("OverlayController");
		this.mapView = mapView;
		setDaemon(true);
	}

	public synchronized void redrawOverlays() {
		redrawNeeded = true;
		notifyAll();
	}

	public synchronized void onSizeChanged() {
		redrawOverlays();
	}

	public synchronized void draw(Canvas canvas) {
		if (picture != null) {
			canvas.drawBitmap(picture, matrix, null);
		}
	}

	/**
	 * @param degrees the view's new rotation angle
	 */
	public synchronized void postRotate(float degrees) {
		float centerX = mapView.getWidth() / 2f;
		float centerY = mapView.getHeight() / 2f;
		matrix.postRotate(degrees - rotation, centerX, centerY);
		sinceRender.postRotate(degrees - rotation, centerX, centerY);
		rotation = degrees;
	}

	public synchronized void postScale(float scaleX, float scaleY, int pivotX, int pivotY) {
		matrix.postScale(scaleX, scaleY, pivotX, pivotY);
		sinceRender.postScale(scaleX, scaleY, pivotX, pivotY);
	}

	/**
	 * The offset is in map pixels; it is rotated with the view before it moves the picture.
	 */
	public synchronized void postTranslate(int dx, int dy) {
		double radians = Math.toRadians(rotation);
		float x = (float) ((dx * Math.cos(radians) - dy * Math.sin(radians)) * ScreenDensity.density);
		float y = (float) ((dx * Math.sin(radians) + dy * Math.cos(radians)) * ScreenDensity.density);
		matrix.postTranslate(x, y);
		sinceRender.postTranslate(x, y);
	}

	@Override
	public void run() {
		while (!isInterrupted()) {
			int width;
			int height;
			float angle;
			synchronized (this) {
				try {
					while (!redrawNeeded) {
						wait();
					}
				} catch (InterruptedException e) {
					return;
				}
				redrawNeeded = false;
				width = mapView.getWidth();
				height = mapView.getHeight();
				angle = rotation;
				sinceRender.reset();
			}
			if (width <= 0 || height <= 0) {
				continue;
			}
			int pictureWidth = (int) Math.round(width * Math.sqrt(2));
			int pictureHeight = (int) Math.round(height * Math.sqrt(2));
			Bitmap next = Bitmap.createBitmap(pictureWidth, pictureHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(next);
			GeoPoint center = mapView.getMapViewPosition().getCenter();
			byte zoomLevel = mapView.getMapViewPosition().getZoomLevel();
			double centerX = MercatorProjection.longitudeToPixelX(center.longitude, zoomLevel);
			double centerY = MercatorProjection.latitudeToPixelY(center.latitude, zoomLevel);
			double halfWidth = pictureWidth / 2.0 / ScreenDensity.density;
			double halfHeight = pictureHeight / 2.0 / ScreenDensity.density;
			BoundingBox boundingBox = new BoundingBox(MercatorProjection.pixelYToLatitude(centerY + halfHeight, zoomLevel),
					MercatorProjection.pixelXToLongitude(centerX - halfWidth, zoomLevel),
					MercatorProjection.pixelYToLatitude(centerY - halfHeight, zoomLevel),
					MercatorProjection.pixelXToLongitude(centerX + halfWidth, zoomLevel));
			if (mapView.getJPGOverlay() != null) {
				mapView.getJPGOverlay().draw(boundingBox, zoomLevel, canvas, 1, pictureWidth / 2, pictureHeight / 2, angle);
			}
			drawAll(mapView.getMapOverlays(), boundingBox, zoomLevel, canvas, pictureWidth, pictureHeight, angle);
			drawAll(mapView.getOverlays(), boundingBox, zoomLevel, canvas, pictureWidth, pictureHeight, angle);
			synchronized (this) {
				picture = next;
				matrix.set(sinceRender);
				matrix.preTranslate(-(pictureWidth - width) / 2f, -(pictureHeight - height) / 2f);
			}
			mapView.postInvalidate();
		}
	}

	private static void drawAll(List<Overlay> overlays, BoundingBox boundingBox, byte zoomLevel, Canvas canvas, int width, int height, float angle) {
		synchronized (overlays) {
			for (Overlay overlay : overlays) {
				overlay.draw(boundingBox, zoomLevel, canvas, 1, width / 2, height / 2, angle);
			}
		}
	}
}
