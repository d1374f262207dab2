/*
 * Records a chart of a time window into a Picture and replays it on draw; the recording is redone
 * after each bounds change. The time scale is fixed at 300000 ms per density-independent pixel.
 * renderPicture picks a window that ends ahead of the current time and stores its start in
 * startTime. getVisibleRange then maps the view's visible rectangle back to times using that
 * start, so it is only meaningful after a render.
 */
package org.dordatia;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Picture;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.Date;

public class ChartDrawable extends Drawable {
	// view
	Rect bounds = new Rect();
	Rect innerBounds = new Rect();

	// state
	final float density = AppCore.getActiveContext().getResources()
			.getDisplayMetrics().density;
	double msPerPixel = 300000.0 / density;
	private Date startTime = new Date();

	ChartRenderer renderer = new ChartRenderer(false);
	final View view;

	Picture picture = null;

	public ChartDrawable(View view) {
		this.view = view;
	}

	/**
	 * Insets the left, right and bottom edges by 4 dp while leaving the top unchanged, then
	 * re-records the picture for the new size.
	 */
	void updateInnerBounds() {
		final float vx = 4 * density;
		final float vy = 4 * density;

		innerBounds.set(bounds);
		innerBounds.left += vx;
		// Both left and right edges move inwards by the same offset, so the chart sits inside the
		// outer bounds.
		innerBounds.right -= vx;
		innerBounds.bottom -= vy;

		renderPicture();
	}

	public void getVisibleRange(Date outFirst, Date outLast) {
		Rect visibleRect = new Rect();
		view.getLocalVisibleRect(visibleRect);
		// Converts the visible left edge, measured from the chart's inner left edge, into a time,
		// then adds the visible width in milliseconds. The +0.5 rounds to the nearest millisecond.
		double f = startTime.getTime() + msPerPixel
				* (visibleRect.left - innerBounds.left);
		double l = f + msPerPixel * visibleRect.width();
		outFirst.setTime((long) (f + 0.5));
		outLast.setTime((long) (l + 0.5));
	}

	public void renderPicture() {
		renderer.setTheme(BackgroundTheme.BLACK_BG);

		int width = bounds.width();
		int height = bounds.height();

		Date now = new Date();
		// For example, inner width 1000 px at density 2 gives 150000 ms per px and a 150,000,000
		// ms span. The future part is min(one day = 86,400,000, 0.35 x span = 52,500,000) =
		// 52,500,000 ms, so the window starts 97,500,000 ms before now.
		long totalTime = (long) (msPerPixel * innerBounds.width() + 0.5);
		long future = Math.min(1000L * 60 * 60 * 24,
				(long) (0.35 * totalTime));
		startTime.setTime(now.getTime() - (totalTime - future));
		Date endTime = new Date(startTime.getTime() + totalTime);

		// A zero-sized bounds leaves no picture, but startTime is still updated above.
		if (width == 0 || height == 0) {
			picture = null;
			return;
		}

		Picture picture = new Picture();
		Canvas canvas = picture.beginRecording(width, height);

		renderer.draw(startTime, endTime, innerBounds, canvas);

		picture.endRecording();

		this.picture = picture;
	}

	@Override
	public void draw(Canvas canvas) {
		// Records lazily on first draw; when the bounds are still empty, nothing is drawn.
		if (picture == null) {
			renderPicture();
			if (picture == null) {
				return;
			}
		}
		picture.draw(canvas);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.OPAQUE;
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		// The setBounds overrides below also call updateInnerBounds, so each bounds change
		// re-records the picture.
		updateInnerBounds();
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setBounds(int left, int top, int right, int bottom) {
		super.setBounds(left, top, right, bottom);
		this.bounds.set(left, top, right, bottom);
		updateInnerBounds();
	}

	@Override
	public void setBounds(Rect bounds) {
		super.setBounds(bounds);
		this.bounds.set(bounds);
		updateInnerBounds();
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}
}
