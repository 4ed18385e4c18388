package com.fenrovia.map.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.fenrovia.map.core.model.BoundingBox;
import com.fenrovia.map.core.model.GeoPoint;
import com.fenrovia.map.core.model.Point;
import com.fenrovia.map.core.util.MercatorProjection;

import java.util.Iterator;
import java.util.List;

/**
 * An easy to use class for textual Overlays. The text is split into lines at " - ".
 */
public class TextOverlay implements OverlayItem {
	/**
	 * The position of this TextOverlay.
	 */
	private GeoPoint geoPoint;

	/**
	 * The text of this TextOverlay.
	 */
	private String text;

	/**
	 * Paint used to fill the text.
	 */
	private Paint paintFill;

	/**
	 * Paint used to stroke the text.
	 */
	private Paint paintStroke;

	/**
	 * The text split at " - ", refilled whenever layout runs.
	 */
	private String[] lines;

	/**
	 * The gap between lines of text.
	 */
	private double lineSpacing = 5.0;

	/**
	 * Layout is cached. Only setText clears this flag, so Paints set later do not re-measure the
	 * bounds.
	 */
	private boolean needsLayout = true;

	private Rect textBounds = new Rect();
	private Rect labelBounds = new Rect();

	private boolean drawed = false;

	/**
	 * Labels already painted in this pass, set by TextListOverlay. While null, no overlap check is
	 * made.
	 */
	public List<TextOverlay> textOverlayList = null;

	/**
	 * Creates a new TextOverlay with the given {@link GeoPoint}, text and Paints.
	 * 
	 * @param geoPoint
	 *            the position of the TextOverlay.
	 * @param text
	 *            the text of the TextOverlay.
	 * @param paintFill
	 *            the Paint used to fill the text.
	 * @param paintStroke
	 *            the Paint used to stroke the text.
	 */
	public TextOverlay(GeoPoint geoPoint, String text, Paint paintFill, Paint paintStroke) {
		this.geoPoint = geoPoint;
		this.text = text;
		this.paintFill = paintFill;
		this.paintStroke = paintStroke;
	}

	/**
	 * Returns true whenever the position and a Paint exist, even when the label is skipped for
	 * overlap. isDrawed tells whether it was painted.
	 */
	@Override
	public synchronized boolean draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point drawPosition, int centerX, int centerY,
			float angle) {
		if (this.geoPoint == null || (this.paintStroke == null && this.paintFill == null)) {
			return false;
		}

		float pixelX = (float) (MercatorProjection.longitudeToPixelX(this.geoPoint.longitude, zoomLevel) - drawPosition.x);
		float pixelY = (float) (MercatorProjection.latitudeToPixelY(this.geoPoint.latitude, zoomLevel) - drawPosition.y);

		  double cx = (pixelX - centerX) * ScreenDensity.density;
		  double cy = (pixelY - centerY) * ScreenDensity.density;
		  double xx = cx * Math.cos(-angle / 180.0 * Math.PI) + cy * Math.sin(-angle / 180.0 * Math.PI);  
		  double yy = cy * Math.cos(-angle / 180.0 * Math.PI) - cx * Math.sin(-angle / 180.0 * Math.PI);
		  int x = (int) (xx + centerX);
		  int y = (int) (yy + centerY);

		if (this.needsLayout) {
			this.lines = this.text.split(" - ");

			// Width is measured on the line with the most characters, not the one widest in
			// pixels.
			String maxText = "";
			for (int i = 0; i < this.lines.length; ++i) {
				if (this.lines[i].length() > maxText.length()) {
					maxText = this.lines[i];
				}
			}

			if (this.paintStroke != null) {
				this.paintStroke.getTextBounds(maxText, 0, maxText.length(), this.textBounds);
			} else if (this.paintFill != null) {
				this.paintFill.getTextBounds(maxText, 0, maxText.length(), this.textBounds);
			}

			// Example: height 20 and 3 lines give textHeight 22.5, so top and bottom each move
			// 33.75. The compound assignment truncates this to int. The right edge then grows by
			// 20 px.
			double textHeight = this.textBounds.height() + this.lineSpacing / 2;
			this.textBounds.bottom += textHeight * this.lines.length / 2.0;
			this.textBounds.top -= textHeight * this.lines.length / 2.0;
			this.textBounds.right += 20;

			this.needsLayout = false;
		}
		
		
		this.labelBounds = new Rect(this.textBounds);
		// Centers the bounds horizontally on x and moves them down by half their height.
		this.labelBounds.offset(x - this.textBounds.width() / 2, y + this.textBounds.height() / 2);
		
		this.drawed = true;

		// skip drawing when the label overlaps one already drawn
		if (this.textOverlayList != null) {
			for (TextOverlay overlay : this.textOverlayList) {
				// intersect shrinks the Rect it is called on, so the copy keeps labelBounds
				// intact.
				Rect tmpRect = new Rect(labelBounds);
				if (tmpRect.intersect(overlay.labelBounds)) {
					this.drawed = false;
					break;
				}
			}
		}

		if (this.drawed) {
			// Stroke first, so the fill text is drawn on top of it.
			if (this.paintStroke != null) {
				double textHeight = this.paintStroke.descent() - this.paintStroke.ascent();
				double startY = y - (this.paintStroke.descent() + this.paintStroke.ascent()) / 2
						- (this.lines.length - 1) * (textHeight + this.lineSpacing) / 2.0;
				for (int i = 0; i < this.lines.length; ++i) {
					canvas.drawText(this.lines[i], x, (float) (startY + i * (textHeight + this.lineSpacing)), this.paintStroke);
				}
			}

			if (this.paintFill != null) {
				double textHeight = this.paintFill.descent() - this.paintFill.ascent();
				double startY = y - (this.paintFill.descent() + this.paintFill.ascent()) / 2
						- (this.lines.length - 1) * (textHeight + this.lineSpacing) / 2.0;
				for (int i = 0; i < this.lines.length; ++i) {
					canvas.drawText(this.lines[i], x, (float) (startY + i * (textHeight + this.lineSpacing)), this.paintFill);
				}
			}
		}

		return true;
	}

	/**
	 * @return the position of this TextOverlay.
	 */
	public synchronized GeoPoint getGeoPoint() {
		return this.geoPoint;
	}

	/**
	 * @return the Paint used to fill the text.
	 */
	public synchronized Paint getPaintFill() {
		return this.paintFill;
	}

	/**
	 * @return the Paint used to stroke the text.
	 */
	public synchronized Paint getPaintStroke() {
		return this.paintStroke;
	}

	/**
	 * @return always 0.
	 */
	public synchronized float getRadius() {
		return 0;
	}

	/**
	 * @param geoPoint
	 *            the position of this TextOverlay.
	 */
	public synchronized void setGeoPoint(GeoPoint geoPoint) {
		this.geoPoint = geoPoint;
	}

	/**
	 * @param paintFill
	 *            the Paint used to fill the text.
	 */
	public synchronized void setPaintFill(Paint paintFill) {
		this.paintFill = paintFill;
	}

	/**
	 * @param paintStroke
	 *            the Paint used to stroke the text.
	 */
	public synchronized void setPaintStroke(Paint paintStroke) {
		this.paintStroke = paintStroke;
	}

	/**
	 * @param text
	 *            the text of this TextOverlay.
	 */
	public synchronized void setText(String text) {
		this.text = text;
		this.needsLayout = true;
	}

	/**
	 * Meaningful only after draw. True means the label was painted in the last draw.
	 */
	public boolean isDrawed() {
		return drawed;
	}
}
