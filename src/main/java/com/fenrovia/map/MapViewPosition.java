package com.fenrovia.map;

import android.graphics.Point;

import com.fenrovia.map.core.model.BoundingBox;
import com.fenrovia.map.core.model.GeoPoint;
import com.fenrovia.map.core.model.MapPosition;
import com.fenrovia.map.core.util.MercatorProjection;
import com.fenrovia.map.overlay.ScreenDensity;

/**
 * Center and zoom of a MapView; reads and writes are synchronized on this, while redraw calls run
 * outside the lock.
 */
public class MapViewPosition {
    private double latitude;
    private double longitude;
    private final MapView mapView;
    private byte zoomLevel;

    MapViewPosition(MapView mapView) {
        this.mapView = mapView;
        this.latitude = 0.0d;
        this.longitude = 0.0d;
        this.zoomLevel = (byte) 0;
    }

    public synchronized BoundingBox getBoundingBox() {
        // The box is the half view size around the center in Mercator pixels, clamped to
        // 0..mapSize so it never passes the map edge.
        double longitudeToPixelX = MercatorProjection.longitudeToPixelX(this.longitude, this.zoomLevel);
        double latitudeToPixelY = MercatorProjection.latitudeToPixelY(this.latitude, this.zoomLevel);
        int width = this.mapView.getWidth() / 2;
        int height = this.mapView.getHeight() / 2;
        long mapSize = MercatorProjection.getMapSize(this.zoomLevel);
        double max = Math.max(0.0d, longitudeToPixelX - width);
        double max2 = Math.max(0.0d, latitudeToPixelY - height);
        double min = Math.min(mapSize, longitudeToPixelX + width);
        double min2 = Math.min(mapSize, latitudeToPixelY + height);
        // Larger pixel Y lies further south, so min2 gives the southern latitude and max2 the
        // northern one.
        return new BoundingBox(MercatorProjection.pixelYToLatitude(min2, this.zoomLevel), MercatorProjection.pixelXToLongitude(max, this.zoomLevel), MercatorProjection.pixelYToLatitude(max2, this.zoomLevel), MercatorProjection.pixelXToLongitude(min, this.zoomLevel));
    }

    public synchronized BoundingBox getBoundingBox(byte zoomLevel) {
        double longitudeToPixelX = MercatorProjection.longitudeToPixelX(this.longitude, zoomLevel);
        double latitudeToPixelY = MercatorProjection.latitudeToPixelY(this.latitude, zoomLevel);
        int width = this.mapView.getWidth() / 2;
        int height = this.mapView.getHeight() / 2;
        long mapSize = MercatorProjection.getMapSize(zoomLevel);
        // Half sizes are divided by screen density first, e.g. a 1080-pixel width at density 3
        // gives 540 / 3 = 180 map pixels.
        double max = Math.max(0.0d, longitudeToPixelX - (double) width / ScreenDensity.density);
        double max2 = Math.max(0.0d, latitudeToPixelY - (double) height / ScreenDensity.density);
        double min = Math.min(mapSize, longitudeToPixelX + (double) width / ScreenDensity.density);
        double min2 = Math.min(mapSize, latitudeToPixelY + (double) height / ScreenDensity.density);
        return new BoundingBox(MercatorProjection.pixelYToLatitude(min2, zoomLevel), MercatorProjection.pixelXToLongitude(max, zoomLevel), MercatorProjection.pixelYToLatitude(max2, zoomLevel), MercatorProjection.pixelXToLongitude(min, zoomLevel));
    }

    /**
     * Computes a box for any center and zoom without changing the stored position.
     */
    public synchronized BoundingBox getBoundingBox(double latitude, double longitude, byte zoomLevel) {
        double longitudeToPixelX = MercatorProjection.longitudeToPixelX(longitude, zoomLevel);
        double latitudeToPixelY = MercatorProjection.latitudeToPixelY(latitude, zoomLevel);
        int width = this.mapView.getWidth() / 2;
        int height = this.mapView.getHeight() / 2;
        long mapSize = MercatorProjection.getMapSize(zoomLevel);
        double max = Math.max(0.0d, longitudeToPixelX - (double) width / ScreenDensity.density);
        double max2 = Math.max(0.0d, latitudeToPixelY - (double) height / ScreenDensity.density);
        double min = Math.min(mapSize, longitudeToPixelX + (double) width / ScreenDensity.density);
        double min2 = Math.min(mapSize, latitudeToPixelY + (double) height / ScreenDensity.density);
        return new BoundingBox(MercatorProjection.pixelYToLatitude(min2, zoomLevel), MercatorProjection.pixelXToLongitude(max, zoomLevel), MercatorProjection.pixelYToLatitude(max2, zoomLevel), MercatorProjection.pixelXToLongitude(min, zoomLevel));
    }

    public synchronized GeoPoint getCenter() {
        return new GeoPoint(this.latitude, this.longitude);
    }

    public synchronized MapPosition getMapPosition() {
        return new MapPosition(getCenter(), this.zoomLevel);
    }

    public synchronized byte getZoomLevel() {
        return this.zoomLevel;
    }

    public void moveCenter(float moveHorizontal, float moveVertical) {
        synchronized (this) {
            // A positive drag offset moves the center the opposite way in pixel space; the result
            // is clamped to 0..mapSize.
            double longitudeToPixelX = MercatorProjection.longitudeToPixelX(this.longitude, this.zoomLevel) - moveHorizontal;
            double latitudeToPixelY = MercatorProjection.latitudeToPixelY(this.latitude, this.zoomLevel) - moveVertical;
            long mapSize = MercatorProjection.getMapSize(this.zoomLevel);
            moveTo(new GeoPoint(MercatorProjection.pixelYToLatitude(Math.min(Math.max(0.0d, latitudeToPixelY), mapSize), this.zoomLevel), MercatorProjection.pixelXToLongitude(Math.min(Math.max(0.0d, longitudeToPixelX), mapSize), this.zoomLevel)));
        }
        // Redraws after the lock is released.
        this.mapView.redraw();
    }

    public void setCenter(GeoPoint geoPoint) {
        moveTo(geoPoint);
        this.mapView.redraw();
    }

    public void setMapPosition(MapPosition mapPosition) {
        synchronized (this) {
            // Moves before scaling, so the overlay translation is posted before the scale.
            moveTo(mapPosition.geoPoint);
            scaleToZoom(mapPosition.zoomLevel);
        }
        this.mapView.redrawMapItems();
    }

    public void setMapScale(float scale) {
        synchronized (this) {
            int width = this.mapView.getWidth() / 2;
            int height = this.mapView.getHeight() / 2;
            // Scales overlays around the view center without changing zoomLevel.
            this.mapView.getOverlayController().postScale(scale, scale, width, height);
        }
        this.mapView.redraw();
    }

    public void setZoomLevel(byte zoomLevel) {
        scaleToZoom(zoomLevel);
        this.mapView.redrawMapItems();
    }

    public void zoom(byte zoomLevelDiff, float scaleFactorStart) {
        float scaleFactor = zoomByDelta(zoomLevelDiff);
        // Like setZoomLevel: the overlays scale about the view center, then the map is redrawn.
        this.mapView.getOverlayController().postScale(scaleFactor, scaleFactor, this.mapView.getWidth() / 2, this.mapView.getHeight() / 2);
        this.mapView.redrawMapItems();
    }

    public void zoomIn() {
        // Steps one level; applyZoom clamps at the limits.
        zoom((byte) 1, 1.0f);
    }

    public void zoomOut() {
        zoom((byte) -1, 1.0f);
    }

    private void moveTo(GeoPoint geoPoint) {
        // The old position is captured before the fields change so the offset below can be
        // measured.
        MapPosition mapPosition = getMapPosition();
        synchronized (this) {
            this.latitude = geoPoint.latitude;
            this.longitude = geoPoint.longitude;
        }
        Projection projection = this.mapView.getProjection();
        Point point = projection.toPoint(mapPosition.geoPoint, null, mapPosition.zoomLevel);
        Point point2 = projection.toPoint(getCenter(), null, mapPosition.zoomLevel);
        // Shifts overlays by the pixel gap between old and new centers at the old zoom.
        this.mapView.getOverlayController().postTranslate(point.x - point2.x, point.y - point2.y);
    }

    private synchronized float zoomByDelta(byte delta) {
        // The sum is cast back to byte before clamping.
        return applyZoom((byte) (this.zoomLevel + delta));
    }

    private void scaleToZoom(byte zoom) {
        float applyZoom = applyZoom(zoom);
        // The scale pivots on the view center.
        this.mapView.getOverlayController().postScale(applyZoom, applyZoom, this.mapView.getWidth() / 2, this.mapView.getHeight() / 2);
    }

    private synchronized float applyZoom(byte targetZoom) {
        byte oldZoom = this.zoomLevel;
        byte minZoom = this.mapView.getMapZoomControls().getMinZoomLevel();
        // The minimum is applied last, so it wins if it exceeds the maximum.
        byte newZoom = (byte) Math.max(Math.min(targetZoom, this.mapView.getMaxZoomLevel()), minZoom);
        if (newZoom == oldZoom) {
            return 1.0f;
        }
        this.zoomLevel = newZoom;
        this.mapView.getMapZoomControls().onZoomLevelChange(this.zoomLevel);
        // Scale factor between levels, e.g. 12 to 14 gives 4 and 14 to 13 gives 0.5; an unchanged
        // level returns 1 without notifying the zoom controls.
        return (float) Math.pow(2.0d, newZoom - oldZoom);
    }
}
