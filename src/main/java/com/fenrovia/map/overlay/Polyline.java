package com.fenrovia.map.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.fenrovia.map.core.model.BoundingBox;
import com.fenrovia.map.core.model.Point;

/**
 * A polyline is a connected sequence of line segments that is drawn on the map.
 */
public class Polyline implements OverlayItem {
	/**
	 * The PolygonalChain that describes the shape of this Polyline.
	 */
	private PolygonalChain polygonalChain;

	/**
	 * Paint used to draw the polyline.
	 */
	private Paint paintStroke;

	/**
	 * Either argument may be null. Until both are set, draw returns false.
	 */
	public Polyline(PolygonalChain polygonalChain, Paint paintStroke) {
		this.polygonalChain = polygonalChain;
		this.paintStroke = paintStroke;
	}

	@Override
	public synchronized boolean draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point drawPosition, int centerX, int centerY,
			float angle) {
		if (this.polygonalChain == null || this.paintStroke == null) {
			return false;
		}

		// The chain is not closed, so the last point is not joined back to the first. Fewer than
		// two points yields null, and this returns false.
		Path path = this.polygonalChain.draw(zoomLevel, drawPosition, false, centerX, centerY, angle);
		if (path == null) {
			return false;
		}

		canvas.drawPath(path, this.paintStroke);

		return true;
	}

	public synchronized Paint getPaintStroke() {
		return this.paintStroke;
	}

	/**
	 * @return the shape of this Polyline.
	 */
	public synchronized PolygonalChain getPolygonalChain() {
		return this.polygonalChain;
	}

	public synchronized void setPaintStroke(Paint paintStroke) {
		this.paintStroke = paintStroke;
	}

	/**
	 * @param polygonalChain
	 *            the shape of this Polyline.
	 */
	public synchronized void setPolygonalChain(PolygonalChain polygonalChain) {
		this.polygonalChain = polygonalChain;
	}
}
