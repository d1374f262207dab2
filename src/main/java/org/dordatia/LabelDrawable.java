/*
 * Draws a single row of legend entries along the bottom of its bounds: for each Label, a filled
 * rounded square in the label's paint color followed by its text, with entries advancing left to
 * right. Text color comes from the BackgroundTheme and text size is scaled by display density.
 * Nothing is drawn until setBounds has stored a rectangle.
 */
package org.dordatia;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import java.util.List;

/** Draws labels on top of background. */
public class LabelDrawable extends Drawable {
	boolean visible = false;

	/** Paint for label text. */
	Paint textPaint = new Paint();

	/** Display density used to scale text size. */
	final float density;

	private BackgroundTheme colorScheme = BackgroundTheme.BLACK_BG;
	/**
	 * Own copy of the bounds; it stays null until setBounds is called, which keeps draw a no-op.
	 */
	Rect bounds = null;
	List <Label> entries;
	
	
	public LabelDrawable(List <Label> entries) {
		this.entries = entries;
		this.density = AppCore.getActiveContext().getResources().getDisplayMetrics().density;
		applyScheme(colorScheme);
	}
	/** Text size of labels. */
	public float getTextSize() {
		return textPaint.getTextSize();
	}
	public final void applyScheme(BackgroundTheme colorScheme) {
		this.colorScheme = colorScheme;
		colorScheme.applyTo(this.textPaint);
		textPaint.setTextAlign(Paint.Align.LEFT);
		// Scales the default text size, so each call gives the same size; the themes shown only set
		// the color.
		textPaint.setTextSize(new Paint().getTextSize() * density);
		textPaint.setAntiAlias(true);
	}
	@Override
	public void draw(Canvas canvas) {
		if (bounds != null) {
			// place in the middle from top, to text size from bottom
			float size = this.getTextSize();
			float widthSpace = textPaint.measureText(" ");

			float textSize = textPaint.getTextSize();
			// The text baseline sits half a text size above the bottom edge.
			float baseline = bounds.bottom - textSize/2;
			float textLeftEdge = bounds.left + widthSpace; 
			RectF badgeRectangle = new RectF();
			// Because size equals textSize, the badge spans from baseline + ascent to baseline +
			// textSize + ascent; e.g. textSize 30 and ascent -28 give a square from 28 above to 2
			// below the baseline.
			badgeRectangle.top = baseline - size + textSize + textPaint.ascent();
			badgeRectangle.bottom = textSize + baseline + textPaint.ascent();
			Paint badgePainter = new Paint();
			badgePainter.setStyle(Paint.Style.FILL);
			for(Label label : entries) {
				badgeRectangle.left = textLeftEdge;
				badgeRectangle.right = textLeftEdge + size;
				badgePainter.setColor(label.paint.getColor());
				canvas.drawRoundRect(badgeRectangle, 2f, 2f, badgePainter);
				
				// Text starts two space widths after the badge, and the next entry starts six
				// space widths after the text ends.
				canvas.drawText(label.text, textLeftEdge + (2f*widthSpace + size), baseline, textPaint);
				// offset for badge oval + text + space between
				textLeftEdge += widthSpace*2f + size;
				// offset for text length + space at right
				textLeftEdge += textPaint.measureText(label.text) + 6f*widthSpace;
			}
		}
	}
	@Override
	/**
	 * Reports the drawable as translucent: only the badges and text are painted. 
	 */
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	/** Alpha is ignored. */
	@Override
	public void setAlpha(int alpha) {}

	@Override
	public void setBounds(int left, int top, int right, int bottom) {
		super.setBounds(left, top, right, bottom);
		bounds =  new Rect(left, top, right, bottom);
	}
	@Override
	public void setBounds(Rect rect) {
		super.setBounds(rect);
		bounds = new Rect(rect);
	}
	/** Color filter is ignored. */
	@Override
	public void setColorFilter(ColorFilter cf) {}

}
