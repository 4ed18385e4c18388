package com.fenrovia.map.overlay;

import android.graphics.Canvas;

import com.fenrovia.map.core.model.BoundingBox;
import com.fenrovia.map.core.model.Point;
import com.fenrovia.map.core.util.MercatorProjection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A List with items that are drawn on top of the map.
 */
public class TextListOverlay implements Overlay {
	/**
	 * The list that contains all OverlayItems.
	 */
	private final List<OverlayItem> overlayItems;
	private List<TextOverlay> textOverlays ;

	/**
	 * Creates a new Overlay with an empty item List.
	 */
	public TextListOverlay() {
		this.overlayItems = Collections.synchronizedList(new ArrayList<OverlayItem>());
		this.textOverlays = Collections.synchronizedList(new ArrayList<TextOverlay>());
	}

	@Override
	public synchronized void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, float scale, int centerX, int centerY, float angle) {
		double dLeft = MercatorProjection.longitudeToPixelX(boundingBox.minLongitude, zoomLevel);
		double dTop = MercatorProjection.latitudeToPixelY(boundingBox.maxLatitude, zoomLevel);

		// Shifts the origin so drawing scaled around the canvas center lines up. For a 1000 px
		// wide canvas and scale 2, dLeft moves by 1000 * 0.5 * 1 / 2 = 250 px. Scale 1 gives no
		// shift.
		Point topLeftPoint = new Point(dLeft - canvas.getWidth() * 0.5 * (scale - 1) / scale, dTop - canvas.getHeight() * 0.5 * (scale - 1)
				/ scale);

		// Labels collide only with labels drawn earlier in this pass, so list order decides which
		// overlapping label is kept.
		this.textOverlays.clear();

		synchronized (this.overlayItems) {
			int overlayItemsSize = this.overlayItems.size();
			for (int i = 0; i < overlayItemsSize; ++i) {
				OverlayItem overlayItem = this.overlayItems.get(i);
				
				if(overlayItem instanceof TextOverlay) {
					// text overlays skip themselves when they overlap one already drawn
					TextOverlay textOverlay = (TextOverlay) overlayItem;
					// Every label shares this list. A label reads it during its own draw and is
					// added only if it was painted.
					textOverlay.textOverlayList = this.textOverlays; 
					overlayItem.draw(boundingBox, zoomLevel, canvas, topLeftPoint, centerX, centerY, angle);
					if(textOverlay.isDrawed()){
						this.textOverlays.add(textOverlay);
					}
				}
				else {
					overlayItem.draw(boundingBox, zoomLevel, canvas, topLeftPoint, centerX, centerY, angle);
				}
			}
		}

	}

	/**
	 * @return the OverlayItems of this Overlay. Changes to the returned list will take effect the next time the Overlay is drawn.
	 */
	public List<OverlayItem> getOverlayItems() {
		// Returns the live list. Callers that iterate it must synchronize on it.
		synchronized (this.overlayItems) {
			return this.overlayItems;
		}
	}
}
