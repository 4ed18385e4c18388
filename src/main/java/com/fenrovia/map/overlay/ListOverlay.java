/*
 * Keeps a synchronized list of overlay items and draws them in order each frame, handing every
 * item the same top-left pixel origin derived from the bounding box, zoom level and scale factor.
 */
package com.fenrovia.map.overlay;

import android.graphics.Canvas;

import com.fenrovia.map.core.model.BoundingBox;
import com.fenrovia.map.core.model.Point;
import com.fenrovia.map.core.util.MercatorProjection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ListOverlay implements Overlay {
	private final List<OverlayItem> items;

	public ListOverlay() {
		this.items = Collections.synchronizedList(new ArrayList<OverlayItem>());
	}

	/* (non-Javadoc)
	 * @see com.fenrovia.map.overlay.Overlay#draw(com.fenrovia.map.core.model.BoundingBox, byte, android.graphics.Canvas, float, int, int, float)
	 */
	@Override
	public synchronized void draw(BoundingBox boundingBox, byte zoomLevel,
			Canvas canvas, float scaleFactor, int centerx, int centery,
			float angle) {
		
		double left = MercatorProjection.longitudeToPixelX(boundingBox.minLongitude, zoomLevel);
		double top = MercatorProjection.latitudeToPixelY(boundingBox.maxLatitude, zoomLevel);
		// Shifts the origin by half the canvas, divided by the scale: scale 2 on a 1000-pixel-wide
		// canvas moves it 250 pixels left, and scale 1 gives no shift.
		Point topLeftPoint = new Point(left-(canvas.getWidth() *0.5 * (scaleFactor -1))/scaleFactor, 
				top-(canvas.getHeight() *0.5 *(scaleFactor -1))/scaleFactor);

		synchronized (this.items) {
			int size = this.items.size();
			for (int i = 0; i < size; ++i) {
				this.items.get(i).draw(boundingBox, zoomLevel, canvas, topLeftPoint, centerx, centery, angle);
			}
		}
	}

	/**
	 * Returns the live list, so callers iterating it should lock it as draw does.
	 */
	public List<OverlayItem> getOverlayItems() {
		synchronized (this.items) {
			return this.items;
		}
	}
}
