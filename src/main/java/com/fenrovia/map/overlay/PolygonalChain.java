package com.fenrovia.map.overlay;

import android.graphics.Path;

import com.fenrovia.map.core.model.GeoPoint;
import com.fenrovia.map.core.model.Point;
import com.fenrovia.map.core.util.MercatorProjection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of GeoPoints that is turned into a screen Path, scaled and rotated about the map
 * center.
 */
public class PolygonalChain {
	/**
	 * The List of GeoPoints that describe the shape of this PolygonalChain.
	 */
	private final List<GeoPoint> geoPoints;

	/**
	 * @param geoPoints
	 *            a List of GeoPoints that describe the shape of this PolygonalChain.
	 */
	public PolygonalChain(Collection<GeoPoint> geoPoints) {
		if (geoPoints == null) {
			this.geoPoints = Collections.synchronizedList(new ArrayList<GeoPoint>());
		} else {
			this.geoPoints = Collections.synchronizedList(new ArrayList<GeoPoint>(geoPoints));
		}
	}

	/**
	 * @return a List of GeoPoints that describe the shape of this PolygonalChain.
	 */
	public List<GeoPoint> getGeoPoints() {
		synchronized (this.geoPoints) {
			return this.geoPoints;
		}
	}

	/**
	 * @return true if this PolygonalChain is closed, false otherwise.
	 */
	public boolean isClosed() {
		synchronized (this.geoPoints) {
			int geoPointsSize = this.geoPoints.size();
			if (geoPointsSize < 2) {
				return false;
			}

			return this.geoPoints.get(0).equals(this.geoPoints.get(geoPointsSize - 1));
		}
	}

	/**
	 * Returns null for fewer than two points. Rotated coordinates are truncated toward zero to
	 * int.
	 */
	protected Path draw(byte zoomLevel, Point drawPosition, boolean closeAutomatically, int centerX, int centerY, float angle) {
		synchronized (this.geoPoints) {
			int geoPointsSize = this.geoPoints.size();
			if (geoPointsSize < 2) {
				return null;
			}

			Path path = new Path();
			for (int i = 0; i < geoPointsSize; ++i) {
				GeoPoint geoPoint = this.geoPoints.get(i);
				float pixelX = (float) (MercatorProjection.longitudeToPixelX(geoPoint.longitude, zoomLevel) - drawPosition.x);
				float pixelY = (float) (MercatorProjection.latitudeToPixelY(geoPoint.latitude, zoomLevel) - drawPosition.y);
				
				// rotate the scaled offset from the center by the map angle
				double cx = (pixelX - centerX) * ScreenDensity.density;
				double cy = (pixelY - centerY) * ScreenDensity.density;
				// Rotation by -angle degrees. For angle 90, density 1 and offset (10, 0): xx = 0
				// and yy = 10.
				double xx = cx * Math.cos(-angle / 180.0 * Math.PI) + cy * Math.sin(-angle / 180.0 * Math.PI);  
				double yy = cy * Math.cos(-angle / 180.0 * Math.PI) - cx * Math.sin(-angle / 180.0 * Math.PI);
				
				xx += centerX;
				yy += centerY;
				
				int x = (int) xx;
				int y = (int) yy;
				
				if (i == 0) {
					path.moveTo(x, y);
				} else {
					path.lineTo(x, y);
				}
			}

			// A chain whose first point equals its last already ends at its start, so only open
			// chains get a closing segment.
			if (closeAutomatically && !isClosed()) {
				path.close();
			}

			return path;
		}
	}
}
