/*
 * Models one floor region as a polygon of geographic boundary vertices, with labels and path
 * nodes. setVertexList stores the polygon and computes its centroid by projecting each vertex to
 * Mercator pixels at zoom 22, measured from the first vertex, then converting the result back to
 * longitude and latitude. isInRegion reads the same vertex list, and the center getters return 0
 * until setVertexList has run.
 */
package com.fenrovia.location;

import com.fenrovia.map.core.util.MercatorProjection;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class LocationRegion {
    public int level;
    public String label;
    public List mMagicNodeList = new ArrayList();
    public List<DijkstraAlgorithm.DijkstraNode> mPathNodeList = null;
    public List<String> toFloorList = new ArrayList<>();
    IndoorMap origin;
    public List<SAILS.GeoNode> mBoundaryVertexList = new ArrayList<>();

    public double errorDistance = 0;
    public boolean isUseTriLocating = false;

    public String chinese_t = null;
    public String chinese_s = null;
    public String english = null;
    public String japanese = null;
    public String type = null;

    private double centerLongitude;
    private double centerLatitude;

    public String getFloorName(){
        return origin.mapName;
    }

    /**
     * Even-odd ray casting: for each edge whose endpoints straddle the latitude, find the edge's
     * longitude at that latitude and toggle when the point lies west of it. For the unit square
     * and point (0.5, 0.5), only the edge at longitude 1 toggles, so the result is true. Edges of
     * equal latitude fail the straddle test, so the division never sees zero.
     */
    public boolean isInRegion(double longitude, double latitude) {
        if (mBoundaryVertexList.size() < 3) return false;
        boolean oddNodes = false;
        int j = mBoundaryVertexList.size() - 1;
        for (int i = 0; i < mBoundaryVertexList.size(); i++) {
            if (mBoundaryVertexList.get(i).latitude > latitude != mBoundaryVertexList.get(j).latitude > latitude) {
                if (longitude < (mBoundaryVertexList.get(j).longitude - mBoundaryVertexList.get(i).longitude) * (latitude - mBoundaryVertexList.get(i).latitude) / (mBoundaryVertexList.get(j).latitude - mBoundaryVertexList.get(i).latitude) +
                        mBoundaryVertexList.get(i).longitude) {
                    oddNodes = !oddNodes;
                }
            }
            j = i;
        }
        return oddNodes;

    }

    /**
     * The list is kept by reference. The pixel polygon has one extra slot holding a copy of the
     * first vertex, which closes the ring for the centroid loop.
     */
    public void setVertexList(List<SAILS.GeoNode> vertexList){
        mBoundaryVertexList = vertexList;
        PixelPoint[] polygon = new PixelPoint[vertexList.size()+1];
        double[] mapCenterPixel = null;
        {
            int i = 0;
            for (SAILS.GeoNode pt : vertexList) {
                double[] mapCenterPixelTemp = new double[2];
                mapCenterPixelTemp[0] = MercatorProjection.longitudeToPixelX(pt.longitude, (byte) 22);
                mapCenterPixelTemp[1] = MercatorProjection.latitudeToPixelY(pt.latitude, (byte) 22);

                // the first vertex is the origin of the local pixel coordinates
                if (i == 0) {
                    mapCenterPixel = mapCenterPixelTemp;
                }
                double[] offsetPixel = new double[2];
                offsetPixel[0] = mapCenterPixelTemp[0] - mapCenterPixel[0];
                offsetPixel[1] = mapCenterPixelTemp[1] - mapCenterPixel[1];

                if (i == 0) {
                    polygon[vertexList.size()] = new PixelPoint(offsetPixel[0], offsetPixel[1]);
                }

                polygon[i++] = new PixelPoint(offsetPixel[0], offsetPixel[1]);
            }
        }

        // Shoelace centroid: b is the cross product of consecutive vertices, so the summed area is
        // twice the signed area, and tripling it gives the 6A divisor. For the unit square, area
        // becomes 6 and cent_x becomes 3, so cx is 0.5.
        double area = 0, cx = 0, cy = 0, cent_x = 0, cent_y = 0;
        double b;
        for (int i=0;i<polygon.length-1;i++)  {
            b = -(polygon[i].pixelY * polygon[i + 1].pixelX - polygon[i].pixelX * polygon[i + 1].pixelY);
            cent_x += (polygon[i].pixelX + polygon[i + 1].pixelX) * b;
            cent_y += (polygon[i].pixelY + polygon[i + 1].pixelY) * b;
            area += b;
        }
        area *= 3;
        cx = cent_x / area;
        cy = cent_y / area;

        PixelPoint cente_px = new PixelPoint(cx,cy);
        // Adding back the first vertex's pixel position undoes the local offset before converting
        // at the same zoom 22.
        centerLongitude = MercatorProjection.pixelXToLongitude(cente_px.pixelX+mapCenterPixel[0], (byte) 22);
        centerLatitude = MercatorProjection.pixelYToLatitude(cente_px.pixelY+mapCenterPixel[1], (byte) 22);
    }

    /**
     * Sorts regions from highest level to lowest.
     */
    public static class RegionByLevelComp implements Comparator<LocationRegion> {
        @Override
        public int compare(LocationRegion lhs, LocationRegion rhs) {
            if(lhs.level < rhs.level)
                return 1;
            else if(lhs.level == rhs.level)
                return 0;
            else
                return -1;
        }
    }

    final class PixelPoint{
        final double pixelX;
        final double pixelY;

        PixelPoint(double x, double y) {
            pixelX = x;
            pixelY = y;
        }
    }

    public double getCenterLongitude() {
        return centerLongitude;
    }

    public double getCenterLatitude() {
        return centerLatitude;
    }
}
