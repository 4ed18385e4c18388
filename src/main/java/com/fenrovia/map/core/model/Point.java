package com.fenrovia.map.core.model;

/**
 * A pixel position in double precision.
 */
public class Point {
	public final double x;
	public final double y;

	public Point(double x, double y) {
		this.x = x;
		this.y = y;
	}
}
