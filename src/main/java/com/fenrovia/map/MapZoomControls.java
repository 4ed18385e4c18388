package com.fenrovia.map;

import android.content.Context;
import android.view.View;
import android.widget.Button;

/**
 * The zoom limits of a MapView and its built-in zoom-in and zoom-out buttons, which are children
 * of the MapView laid out at its bottom right corner.
 */
public class MapZoomControls {
	private static final byte DEFAULT_ZOOM_LEVEL_MAX = 22;

	private final Button zoomInButton;
	private final Button zoomOutButton;
	private byte zoomLevelMin = 0;
	private byte zoomLevelMax = DEFAULT_ZOOM_LEVEL_MAX;

	MapZoomControls(Context context, final MapView mapView) {
		zoomInButton = addButton(context, mapView, "+", true);
		zoomOutButton = addButton(context, mapView, "-", false);
		onZoomLevelChange(mapView.getMapViewPosition().getZoomLevel());
	}

	private static Button addButton(Context context, final MapView mapView, String text, final boolean zoomIn) {
		Button button = new Button(context);
		button.setText(text);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (zoomIn) {
					mapView.zoomIn();
				} else {
					mapView.zoomOut();
				}
			}
		});
		mapView.addView(button);
		return button;
	}

	public void setShowZoomControls(boolean showZoomControls) {
		int visibility = showZoomControls ? View.VISIBLE : View.GONE;
		zoomInButton.setVisibility(visibility);
		zoomOutButton.setVisibility(visibility);
	}

	public byte getMaxZoomLevel() {
		return zoomLevelMax;
	}

	public byte getMinZoomLevel() {
		return zoomLevelMin;
	}

	public void setZoomLevelMin(byte zoomLevelMin) {
		this.zoomLevelMin = zoomLevelMin;
	}

	public void setZoomLevelMax(byte zoomLevelMax) {
		this.zoomLevelMax = zoomLevelMax;
	}

	/**
	 * Sets the lowest level the map may be zoomed out to, as found when a map is fitted to the
	 * view.
	 */
	public void setZoomLevelBound(byte zoomLevelMin) {
		setZoomLevelMin(zoomLevelMin);
	}

	/**
	 * A button is enabled only while its direction has room left.
	 */
	void onZoomLevelChange(byte zoomLevel) {
		zoomInButton.setEnabled(zoomLevel < zoomLevelMax);
		zoomOutButton.setEnabled(zoomLevel > zoomLevelMin);
	}

	void measureControls(int widthMeasureSpec, int heightMeasureSpec) {
		zoomInButton.measure(widthMeasureSpec, heightMeasureSpec);
		zoomOutButton.measure(widthMeasureSpec, heightMeasureSpec);
	}

	void layoutControls(boolean changed, int left, int top, int right, int bottom) {
		int width = right - left;
		int height = bottom - top;
		int inRight = width - zoomInButton.getMeasuredWidth();
		int outRight = inRight - zoomOutButton.getMeasuredWidth();
		zoomInButton.layout(inRight, height - zoomInButton.getMeasuredHeight(), width, height);
		zoomOutButton.layout(outRight, height - zoomOutButton.getMeasuredHeight(), inRight, height);
	}

	int getMinWidth() {
		return zoomInButton.getMeasuredWidth() + zoomOutButton.getMeasuredWidth();
	}

	int getMinHeight() {
		return Math.max(zoomInButton.getMeasuredHeight(), zoomOutButton.getMeasuredHeight());
	}
}
