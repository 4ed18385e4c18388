/*
 * Contract for a layer drawn each frame from the visible bounds, zoom, scale, screen center and
 * angle.
 */
package com.fenrovia.map.overlay;

import android.graphics.Canvas;

import com.fenrovia.map.core.model.BoundingBox;

public interface Overlay {
	public abstract void draw(BoundingBox boundingBox, byte zoomLevel,
			Canvas canvas, float scaleFactor, int centerx, int centery,
			float angle);

}
