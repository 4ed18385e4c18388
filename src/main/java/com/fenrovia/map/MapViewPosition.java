/*
 * Keeps the map's center latitude, longitude and zoom level under the object's lock and converts
 * them to and from Mercator pixel coordinates. Moves and zooms update this state first, then post
 * a matching translation or scale to the view's overlay controller so overlays follow. Each then
 * asks the view to redraw either everything or only map items. Zoom changes are clamped between
 * the zoom controls' minimum and the view's maximum, and the controls are told of each actual
 * change.
 */
package com.fenrovia.map;

import android.graphics.Point;

import com.fenrovia.map.core.model.BoundingBox;
import com.fenrovia.map.core.model.GeoPoint;
import com.fenrovia.map.core.model.MapPosition;
import com.fenrovia.map.core.util.MercatorProjection;
import com.fenrovia.map.overlay.ScreenDensity;

public class MapViewPosition {
    private double latitude;
    private double longitude;
    private final MapView mapView;
    /**
     * Changed only through applyZoom, which clamps it between the zoom controls' minimum and the
     * view's maximum.
     */
    private byte zoomLevel;

    MapViewPosition(MapView mapView) {
        this.mapView = mapView;
        this.latitude = 0.0d;
        this.longitude = 0.0d;
        this.zoomLevel = (byte) 0;
    }

    /**
     * Spans half the view size in pixels each way from the center at the current zoom, clamped to
     * the map, e.g. center X 1000 with width 800 covers 600 to 1400.
     */
    public synchronized BoundingBox getBoundingBox() {
        double centerX = MercatorProjection.longitudeToPixelX(this.longitude, this.zoomLevel);
        double centerY = MercatorProjection.latitudeToPixelY(this.latitude, this.zoomLevel);
        int width = this.mapView.getWidth() / 2;
        int height = this.mapView.getHeight() / 2;
        long mapSize = MercatorProjection.getMapSize(this.zoomLevel);
        double left = Math.max(0.0d, centerX - width);
        double top = Math.max(0.0d, centerY - height);
        double right = Math.min(mapSize, centerX + width);
        double bottom = Math.min(mapSize, centerY + height);
        // Larger pixel Y lies further south, so bottom gives the southern latitude and top the
        // northern one.
        return new BoundingBox(MercatorProjection.pixelYToLatitude(bottom, this.zoomLevel), MercatorProjection.pixelXToLongitude(left, this.zoomLevel), MercatorProjection.pixelYToLatitude(top, this.zoomLevel), MercatorProjection.pixelXToLongitude(right, this.zoomLevel));
    }

    /**
     * Unlike the no-argument form, the half size is divided by ScreenDensity.density at the given
     * zoom, e.g. half width 400 at density 2 covers 200 map pixels each side.
     */
    public synchronized BoundingBox getBoundingBox(byte zoomLevel) {
        double centerX = MercatorProjection.longitudeToPixelX(this.longitude, zoomLevel);
        double centerY = MercatorProjection.latitudeToPixelY(this.latitude, zoomLevel);
        int width = this.mapView.getWidth() / 2;
        int height = this.mapView.getHeight() / 2;
        long mapSize = MercatorProjection.getMapSize(zoomLevel);
        double left = Math.max(0.0d, centerX - (double) width / ScreenDensity.density);
        double top = Math.max(0.0d, centerY - (double) height / ScreenDensity.density);
        double right = Math.min(mapSize, centerX + (double) width / ScreenDensity.density);
        double bottom = Math.min(mapSize, centerY + (double) height / ScreenDensity.density);
        return new BoundingBox(MercatorProjection.pixelYToLatitude(bottom, zoomLevel), MercatorProjection.pixelXToLongitude(left, zoomLevel), MercatorProjection.pixelYToLatitude(top, zoomLevel), MercatorProjection.pixelXToLongitude(right, zoomLevel));
    }

    /**
     * Same as the zoom-only form, but around the given point rather than the stored center.
     */
    public synchronized BoundingBox getBoundingBox(double latitude, double longitude, byte zoomLevel) {
        double centerX = MercatorProjection.longitudeToPixelX(longitude, zoomLevel);
        double centerY = MercatorProjection.latitudeToPixelY(latitude, zoomLevel);
        int width = this.mapView.getWidth() / 2;
        int height = this.mapView.getHeight() / 2;
        long mapSize = MercatorProjection.getMapSize(zoomLevel);
        double left = Math.max(0.0d, centerX - (double) width / ScreenDensity.density);
        double top = Math.max(0.0d, centerY - (double) height / ScreenDensity.density);
        double right = Math.min(mapSize, centerX + (double) width / ScreenDensity.density);
        double bottom = Math.min(mapSize, centerY + (double) height / ScreenDensity.density);
        return new BoundingBox(MercatorProjection.pixelYToLatitude(bottom, zoomLevel), MercatorProjection.pixelXToLongitude(left, zoomLevel), MercatorProjection.pixelYToLatitude(top, zoomLevel), MercatorProjection.pixelXToLongitude(right, zoomLevel));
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

    /**
     * Subtracting the movement shifts the center against it, e.g. moveHorizontal 50 puts the
     * center 50 pixels west; the new center is clamped to the map.
     */
    public void moveCenter(float moveHorizontal, float moveVertical) {
        synchronized (this) {
            double centerX = MercatorProjection.longitudeToPixelX(this.longitude, this.zoomLevel) - moveHorizontal;
            double centerY = MercatorProjection.latitudeToPixelY(this.latitude, this.zoomLevel) - moveVertical;
            long mapSize = MercatorProjection.getMapSize(this.zoomLevel);
            moveTo(new GeoPoint(MercatorProjection.pixelYToLatitude(Math.min(Math.max(0.0d, centerY), mapSize), this.zoomLevel), MercatorProjection.pixelXToLongitude(Math.min(Math.max(0.0d, centerX), mapSize), this.zoomLevel)));
        }
        this.mapView.redraw();
    }

    public void setCenter(GeoPoint geoPoint) {
        moveTo(geoPoint);
        this.mapView.redraw();
    }

    /**
     * Moving first measures the overlay translation at the current zoom before the scale is
     * posted; only map items are redrawn.
     */
    public void setMapPosition(MapPosition mapPosition) {
        synchronized (this) {
            moveTo(mapPosition.geoPoint);
            scaleToZoom(mapPosition.zoomLevel);
        }
        this.mapView.redrawMapItems();
    }

    /**
     * Scales overlays about the view center without changing the stored zoom level.
     */
    public void setMapScale(float scale) {
        synchronized (this) {
            int width = this.mapView.getWidth() / 2;
            int height = this.mapView.getHeight() / 2;
            this.mapView.getOverlayController().postScale(scale, scale, width, height);
        }
        this.mapView.redraw();
    }

    public void setZoomLevel(byte zoomLevel) {
        scaleToZoom(zoomLevel);
        this.mapView.redrawMapItems();
    }

    /**
     * zoomByDelta returns 1 when clamping leaves the zoom unchanged, so zooming in at the maximum
     * posts an identity scale.
     */
    public void zoom(byte zoomLevelDiff, float scaleFactorStart) {
        float scaleFactor = zoomByDelta(zoomLevelDiff);
        // Like setZoomLevel: the overlays scale about the view center, then the map is redrawn.
        this.mapView.getOverlayController().postScale(scaleFactor, scaleFactor, this.mapView.getWidth() / 2, this.mapView.getHeight() / 2);
        this.mapView.redrawMapItems();
    }

    public void zoomIn() {
        zoom((byte) 1, 1.0f);
    }

    public void zoomOut() {
        zoom((byte) -1, 1.0f);
    }

    /**
     * The old position is captured before the update, and both centers are converted to pixels at
     * the old zoom. Overlays move by old minus new, e.g. a center 30 pixels further east shifts
     * them 30 pixels left.
     */
    private void moveTo(GeoPoint geoPoint) {
        MapPosition mapPosition = getMapPosition();
        synchronized (this) {
            this.latitude = geoPoint.latitude;
            this.longitude = geoPoint.longitude;
        }
        Projection projection = this.mapView.getProjection();
        Point oldCenter = projection.toPoint(mapPosition.geoPoint, null, mapPosition.zoomLevel);
        Point newCenter = projection.toPoint(getCenter(), null, mapPosition.zoomLevel);
        this.mapView.getOverlayController().postTranslate(oldCenter.x - newCenter.x, oldCenter.y - newCenter.y);
    }

    /**
     * Reads the current zoom under the lock so the delta applies to a consistent value.
     */
    private synchronized float zoomByDelta(byte delta) {
        return applyZoom((byte) (this.zoomLevel + delta));
    }

    /**
     * Scales overlays about the view center by the factor the zoom change produced.
     */
    private void scaleToZoom(byte zoom) {
        float scaleFactor = applyZoom(zoom);
        this.mapView.getOverlayController().postScale(scaleFactor, scaleFactor, this.mapView.getWidth() / 2, this.mapView.getHeight() / 2);
    }

    /**
     * Clamps the target, e.g. 20 with maximum 18 becomes 18, and returns 2 to the power of the
     * change: 12 to 14 gives 4, 14 to 12 gives 0.25. An unchanged zoom returns 1 without notifying
     * the controls.
     */
    private synchronized float applyZoom(byte targetZoom) {
        byte oldZoom = this.zoomLevel;
        byte minZoom = this.mapView.getMapZoomControls().getMinZoomLevel();
        byte newZoom = (byte) Math.max(Math.min(targetZoom, this.mapView.getMaxZoomLevel()), minZoom);
        if (newZoom == oldZoom) {
            return 1.0f;
        }
        this.zoomLevel = newZoom;
        this.mapView.getMapZoomControls().onZoomLevelChange(this.zoomLevel);
        return (float) Math.pow(2.0d, newZoom - oldZoom);
    }
}
