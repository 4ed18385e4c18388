package com.fenrovia.map.overlay;

import android.graphics.Canvas;

import com.fenrovia.map.core.model.BoundingBox;
import com.fenrovia.map.core.model.Point;

/**
 * An OverlayItem represents visual elements on the map. This is an interface because you might want to create your own OverlayItems in addition to
 * those provided by this library.
 */
public interface OverlayItem {

	/**
	 * Draws this OverlayItem to the given Canvas.
	 * 
	 * @param boundingBox
	 *            the bounding box of the map currently displayed on the canvas.
	 * @param zoomLevel
	 *            the zoom level of the map during the drawing operation.
	 * @param canvas
	 *            the canvas to draw to.
	 * @param drawPosition
	 *            the top-left pixel position of the canvas.
	 */
	boolean draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point drawPosition, int centerX, int centerY, float angle);
}
