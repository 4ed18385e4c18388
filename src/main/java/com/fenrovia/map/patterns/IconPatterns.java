package com.fenrovia.map.patterns;

/**
 * Anchor of the map icons: each icon a map names with icon_sails is the class resource
 * &lt;name&gt;.png beside this class.
 */
public final class IconPatterns {
	private IconPatterns() {
	}
}
