package com.fenrovia.map.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.fenrovia.map.core.model.BoundingBox;
import com.fenrovia.map.core.model.Point;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A polygon consists of polygonal chains that are filled with the even-odd rule, so inner chains describe holes in the outer one.
 */
public class Polygon implements OverlayItem {
	/**
	 * The List of polygonal chains that describe the shape of this Polygon.
	 */
	private final List<PolygonalChain> polygonalChains;

	/**
	 * Paint used to fill the polygon
	 */
	private Paint paintFill;

	/**
	 * Paint used to draw the polygon outline.
	 */
	private Paint paintStroke;

	/**
	 * Copies the chains into a synchronized list, so later changes to the passed collection do not
	 * reach this Polygon. A null collection gives an empty shape.
	 */
	public Polygon(Collection<PolygonalChain> polygonalChains, Paint paintFill, Paint paintStroke) {
		if (polygonalChains == null) {
			this.polygonalChains = Collections.synchronizedList(new ArrayList<PolygonalChain>());
		} else {
			this.polygonalChains = Collections.synchronizedList(new ArrayList<PolygonalChain>(polygonalChains));
		}

		this.paintFill = paintFill;
		this.paintStroke = paintStroke;
	}

	/**
	 * Returns false and draws nothing when there are no chains or neither Paint is set. Holds the
	 * chain list's lock for the whole pass.
	 */
	@Override
	public synchronized boolean draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point drawPosition, int centerX, int centerY, float angle) {
		synchronized (this.polygonalChains) {
			if (this.polygonalChains.isEmpty() || (this.paintStroke == null && this.paintFill == null)) {
				return false;
			}

			Path path = new Path();
			path.setFillType(Path.FillType.EVEN_ODD);

			for (int i = 0; i < this.polygonalChains.size(); ++i) {
				// Chains are closed automatically. A chain with fewer than two points returns null
				// and is left out of the path.
				Path vertices = this.polygonalChains.get(i).draw(zoomLevel, drawPosition, true, centerX, centerY, angle);
				if (vertices != null) {
					path.addPath(vertices);
				}
			}

			// The stroke is drawn first, so an opaque fill drawn after it covers the inner half of
			// the outline width.
			if (this.paintStroke != null) {
				canvas.drawPath(path, this.paintStroke);
			}

			if (this.paintFill != null) {
				canvas.drawPath(path, this.paintFill);
			}

			return true;
		}
	}

	public synchronized Paint getPaintFill() {
		return this.paintFill;
	}

	public synchronized Paint getPaintStroke() {
		return this.paintStroke;
	}

	/**
	 * @return a List of polygonal chains that describe the shape of this Polygon.
	 */
	public List<PolygonalChain> getPolygonalChains() {
		// Returns the live list. Callers that iterate it must synchronize on it themselves.
		synchronized (this.polygonalChains) {
			return this.polygonalChains;
		}
	}

	public synchronized void setPaintFill(Paint paintFill) {
		this.paintFill = paintFill;
	}

	public synchronized void setPaintStroke(Paint paintStroke) {
		this.paintStroke = paintStroke;
	}
}
