/*
 * Converts between geographic points and screen pixels for the map view and reports the visible
 * latitude and longitude spans.
 */
package com.fenrovia.map;

import android.graphics.Point;

import com.fenrovia.map.core.model.GeoPoint;

public interface Projection {
    GeoPoint fromPixels(int x, int y);

    double getLatitudeSpan();

    double getLongitudeSpan();

    float metersToPixels(float meters, byte zoomLevel);

    Point toPixels(GeoPoint geoPoint, Point point);

    Point toPoint(GeoPoint geoPoint, Point point, byte zoomLevel);
}
