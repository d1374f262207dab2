/*
 * Draws a transparent BAC chart from two hours before to 36 hours after centerTime, through a
 * ChartRenderer set up without values, time grid or labels. The skyline is fetched once from the
 * app's log summary and reused until setCenterTime moves the window or invalidateCache drops it.
 * Bounds changes recompute the padded area passed to the renderer.
 */
package org.dordatia;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.view.View;

import java.util.Date;

/**
 * Draws BAC chart from two hours before to 36 hours after the center time.
 * Background is transparent.
 */
public class TimelineDrawable extends Drawable {
	/** Entire area of drawable. */
	Rect contentBounds = new Rect();
	/** "Safe content area" that is actually used for graph. */
	Rect paddedBounds = new Rect();
	/**
	 * Null means draw must fetch the skyline again.
	 */
	transient BacSkyline cache = null;
	/** Renders the chart. */
	ChartRenderer painter = new ChartRenderer(false);

	final float density;

	public TimelineDrawable(View view) {
		this.view = view;
		density = AppCore.getActiveContext().getResources().getDisplayMetrics().density;
		painter.setShowValues(false);
		painter.setShowTimeGrid(false);
		painter.setTransparent(true);
		painter.setShowLabels(false);
		painter.setShowGridLines(true);
	}
	private long startTime() {
		return centerTime - (2*DateUtils.HOUR_IN_MILLIS);
	}
	private long endTime() {
		return centerTime + (36*DateUtils.HOUR_IN_MILLIS);
	}
	public void invalidateCache() {
		cache = null;
	}
	/** Sets the reference time for the chart; changing it invalidates the cache. */
	public void setCenterTime(long centerTime) {
		// Only a different time drops the cache, so repeated calls with the same value keep it.
		if(centerTime != this.centerTime) cache = null;
		this.centerTime = centerTime;
	}
	private long centerTime = 0;
	void updatePadding() {
		/* Offsets content bounds by density-scaled padding. */
		paddedBounds.set(contentBounds);
		// Both side edges move inwards by 4 density-scaled pixels and the bottom moves up by the
		// same amount; e.g. density 2 moves them by 8 px.
		paddedBounds.left += 4*density;
		paddedBounds.right -= 4*density;
		paddedBounds.bottom -= 4*density;
	}
	final View view;
	@Override
	public void draw(Canvas canvas) {
		Date startTime = new Date(startTime());
		Date endTime = new Date(endTime());
		if (cache == null) {
			// skylineBetween copies from the last point at or before startTime to the end of the
			// cached full skyline; AppCore.instance must be set before the first draw.
			cache = AppCore.instance.logSummary.skylineBetween(startTime, endTime);
		}
		painter.drawChart(startTime, endTime, paddedBounds, canvas, cache);
	}

	@Override
	/**
	 * Reports the drawable as translucent, as its background is transparent. 
	 */
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	/** Alpha is ignored. */
	@Override
	public void setAlpha(int alpha) {
	}
	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		updatePadding();
	}
	@Override
	public void setBounds(int left, int top, int right, int bottom) {
		super.setBounds(left, top, right, bottom);
		// super.setBounds calls onBoundsChange while contentBounds still holds the old rectangle,
		// so the padding is computed again after copying.
		contentBounds.set(left, top, right, bottom);
		updatePadding();
	}
	@Override
	public void setBounds(Rect bounds) {
		super.setBounds(bounds);
		contentBounds.set(bounds);
		updatePadding();
	}
	/** Color filter is ignored. */
	@Override
	public void setColorFilter(ColorFilter cf) {}

}
