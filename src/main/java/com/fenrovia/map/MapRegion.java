package com.fenrovia.map;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import com.fenrovia.map.core.model.GeoPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A way of a vector floor map with the tags MapView reads from it. Regions sort by stack, lower
 * first, so higher stacks are drawn on top; regions of one stack keep the order they were made
 * in, so no two regions compare equal.
 */
public class MapRegion implements Comparable<MapRegion> {
	private static final AtomicLong created = new AtomicLong();

	private final long order = created.getAndIncrement();
	private RenderStyle renderStyle;
	private List<GeoPoint> points = new ArrayList<GeoPoint>();

	public String label;
	public String chineseTraditional;
	public String chineseSimplified;
	public String english;
	public String japanese;
	public String type;
	public int stack = 0;
	public byte level = 0;
	public boolean showLabel = true;
	public boolean showRegion = true;
	public boolean navi = false;
	public double errorDistance = 0;
	public boolean trilateration = false;
	public Drawable icon = null;

	public RenderStyle getRenderStyle() {
		return renderStyle;
	}

	public void setRenderStyle(RenderStyle renderStyle) {
		this.renderStyle = renderStyle;
	}

	public List<GeoPoint> getPoints() {
		return points;
	}

	public void setPoints(List<GeoPoint> points) {
		this.points = points;
	}

	/**
	 * A way whose last point repeats its first encloses an area.
	 */
	public boolean isPolygon() {
		return points.size() > 2 && points.get(0).equals(points.get(points.size() - 1));
	}

	/**
	 * Latitude of the label: the mean of the distinct points.
	 */
	public double getLatitude() {
		return mean(true);
	}

	/**
	 * Longitude of the label: the mean of the distinct points.
	 */
	public double getLongitude() {
		return mean(false);
	}

	private double mean(boolean latitude) {
		// a polygon's last point repeats its first
		int count = isPolygon() ? points.size() - 1 : points.size();
		double sum = 0;
		for (int i = 0; i < count; i++) {
			sum += latitude ? points.get(i).latitude : points.get(i).longitude;
		}
		return count == 0 ? 0 : sum / count;
	}

	@Override
	public int compareTo(MapRegion other) {
		if (stack != other.stack) {
			return stack < other.stack ? -1 : 1;
		}
		return Long.compare(order, other.order);
	}

	/**
	 * A named style of render.xml: from which zoom level a region and its label show, and their
	 * paints. Styles sort by name.
	 */
	public static class RenderStyle implements Comparable<RenderStyle> {
		public String name;
		public byte level = 0;
		public byte textLevel = 0;
		public Paint fillPaint;
		public Paint strokePaint;
		public Paint textFillPaint;
		public Paint textStrokePaint;

		@Override
		public int compareTo(RenderStyle other) {
			return name.compareTo(other.name);
		}
	}
}
