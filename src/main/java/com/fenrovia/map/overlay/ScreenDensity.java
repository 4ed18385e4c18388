/*
 * Holds one shared, mutable scale factor that overlays multiply into pixel offsets.
 */
package com.fenrovia.map.overlay;

public class ScreenDensity {

	public static float density = 1;
}
