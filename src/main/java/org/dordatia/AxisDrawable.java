/*
 * Draws a vertical value axis, with numbered tick labels and a bold title, lined up with the plot
 * area of a GraphDrawable. computeTicks turns the stored min/max and the plot height into a
 * rounded step taken from niceSteps. It writes the margins and tick positions into a five-slot
 * array and resets formatPattern so the shared formatter prints just enough decimals for that
 * step. measureLabelWidth and drawAxis both call computeTicks and then walk the same tick values.
 * drawAxis needs setPlot to have been called, and draw does nothing until a setBounds call has
 * stored bounds.
 */
package org.dordatia;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

public class AxisDrawable extends Drawable {
	Paint labelPaint = new Paint();
	Paint titlePaint = new Paint();
	GraphDrawable plot = null;
	double min = 0, max = 0;
	String title = "";
	float density;
	boolean includeZero = true;
	Rect bounds = null;
	BackgroundTheme theme;

	String formatPattern = "%1$.2f";

	/**
	 * Candidate tick steps in ascending order, 1, 2 and 5 times each power of ten from 10^-12 up
	 * to 10^12, giving 25 decades of three values each (75 slots).
	 */
	static double[] niceSteps = new double[75];
	static {
		int t = 0;
		for (int i = -12; i <= 12; i++) {
			double j = Math.pow(10.0, i);
			niceSteps[t++] = j;
			niceSteps[t++] = 2.0 * j;
			niceSteps[t++] = 5.0 * j;
		}
	}

	public AxisDrawable(BackgroundTheme theme) {
		this.theme = theme;

		DisplayMetrics met = AppCore.getActiveContext().getResources()
				.getDisplayMetrics();
		density = met.density;

		theme.applyTo(labelPaint);
		labelPaint.setTextSize(labelPaint.getTextSize() * density);
		labelPaint.setAntiAlias(true);

		theme.applyTo(titlePaint);
		titlePaint.setTextAlign(Align.LEFT);
		titlePaint.setTypeface(Typeface.create(labelPaint.getTypeface(),
				Typeface.BOLD));
		titlePaint.setTextSize(labelPaint.getTextSize());
		titlePaint.setAntiAlias(true);
	}

	public float measureWidth() {
		return Math.max(measureLabelWidth(bounds), titlePaint.measureText(title));
	}

	/**
	 * Returns the widest formatted tick label. A null rect falls back to a 100x1024 area, so a
	 * width can be estimated before layout has given the axis real bounds.
	 */
	public float measureLabelWidth(Rect rect) {
		if (rect == null) {
			rect = new Rect(0, 0, 100, 1024); 
		}

		double[] t = new double[5];
		computeTicks(rect, t);
		double vstart = t[2];
		double vmax = t[1];
		double vstep = t[4];
		float width = 0;
		for (double v = vstart; v < vmax; v += vstep) {
			// The two trailing spaces add padding between the labels and the plot.
			String s = formatter.format(v) + "  ";
			float w = labelPaint.measureText(s);
			if (w > width) {
				width = w;
			}
		}
		return width;
	}

	/**
	 * Maps linearly so that t[0] lands on area.bottom and t[1] on area.top. For example, with
	 * height 200, t[0]=0, t[1]=4 and y=1, the result is bottom-50.
	 */
	public float valueToY(Rect area, double y, double t[]) {
		return area.bottom
				- (float) ((((y - t[0]) / (t[1] - t[0])) * area.height()));
	}

	public void setRange(double min, double max) {
		this.min = min;
		this.max = max;
		if (min >= max) {
			min = min - 0.5;
			max = max + 0.5;
		}
	}

	/**
	 * The title is right-aligned at the top of rect. Tick labels are right-aligned at the tick's y
	 * in the plot's coordinates.
	 */
	public void drawAxis(Rect rect, Canvas canvas) {
		canvas.drawColor(theme.color);

		double[] t = new double[5];
		Rect plotArea = plot.getPlotBounds();
		if (plotArea != null) {
			float textSize = titlePaint.getTextSize();
			canvas.drawText(title, rect.right
					- titlePaint.measureText(title), rect.top + textSize,
					titlePaint);

			textSize = labelPaint.getTextSize();
			computeTicks(plotArea, t);

			double vstart = t[2];
			double vmax = t[1];
			double vstep = t[4];
			for (double v = vstart; v < vmax; v += vstep) {
				float y = valueToY(plotArea, v, t);
				// Skips labels that would run past the bottom, or into the two text heights at the
				// top that are reserved for the title.
				if (y + textSize / 2 > rect.bottom
						|| y - textSize / 2 < rect.top + textSize * 2) {
					continue; 
				}
				String s = formatter.format(v) + " ";
				canvas.drawText(s, rect.right
						- labelPaint.measureText(s), y + textSize / 2,
						labelPaint);
			}
		}
	}

	/**
	 * Compute ticks
	 * 
	 * @param area
	 *            area in which the values are plotted
	 * @param t
	 *            array of 5 values: <br>
	 *            0: vmin (with margin) <br>
	 *            1: vmax <br>
	 *            2: vstart <br>
	 *            3: vend <br>
	 *            4: vstep
	 */
	public void computeTicks(Rect area, double[] t) {
		// With includeZero, the lower bound is pulled down to 0 and written back to this.min, so
		// later calls start from it as well.
		double min = this.min;
		double max = this.max;

		if (includeZero) {
			min = Math.min(0, min);
			this.min = min;
		}

		if (min == 0) {
			min = 0;
		} else {
			// Adds a margin of 1/30 of the range below a nonzero minimum and above the maximum.
			// For example, min 0 and max 3 give t[0]=0 and t[1]=3.1.
			min = min - (max - min) / 30;
		}
		max = max + (max - this.min) / 30;

		if (min == max) {
			max += 1.0;
		}

		final double textSize = labelPaint.getTextSize();
		final double range = max - min;
		final double scale = range / area.height();

		// Fallback when no entry in niceSteps spaces the ticks widely enough.
		double vstep = 1.7976931348623158E307;
		// Takes the smallest step whose pixel spacing exceeds twice the label text size. For
		// example, range 3.1 over 310 px gives a scale of 0.01 per px; with text size 20 the
		// spacing must exceed 40 px, so 0.2 (20 px) is rejected and 0.5 (50 px) is chosen.
		for (double step : niceSteps) {
			final double curScale = step / scale;
			if (curScale > 2 * textSize) {
				vstep = step;
				break;
			}
		}

		// Rounds this.min toward zero to a multiple of the step, then advances until the start is
		// no lower than the lower bound that includes the margin.
		double vstart = this.min - this.min % vstep;

		while (vstart < min) {
			vstart += vstep;
		}

		double vend = vstart;

		while ((vend + vstep) < max) {
			vend += vstep;
		}

		t[0] = min;
		t[1] = max;
		t[2] = vstart;
		t[3] = vend;
		t[4] = vstep;

		// The number of decimals follows from the step: 0.5 gives -floor(-0.30)=1, so the pattern
		// becomes "%1$.1f", while steps of 1 or more give 0 decimals.
		double n = -Math.floor(Math.log10(vstep));
		int digits = 0;
		if (n > 0) {
			digits = (int) n;
		}
		this.formatPattern = "%1$." + digits + "f";
	}

	public interface LabelFormatter {
		public String format(double value);
	};

	public void setTitle(String title) {
		this.title = title;
	}

	public void setPlot(GraphDrawable plot) {
		this.plot = plot;
	}

	/**
	 * Reads formatPattern at call time, so labels follow the most recent computeTicks call.
	 */
	LabelFormatter formatter = new LabelFormatter() {
		public String format(double value) {
			return String.format(formatPattern, value);
		}
	};

	@Override
	public void draw(Canvas canvas) {
		if (bounds == null)
			return;

		drawAxis(bounds, canvas);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.OPAQUE;
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setBounds(int left, int top, int right, int bottom) {
		super.setBounds(left, top, right, bottom);
		// Both setBounds overloads keep a copy in the bounds field, because draw and measureWidth
		// read that field rather than getBounds(); this overload stores the caller's Rect object
		// itself.
		bounds = new Rect(left, top, right, bottom);
	}

	@Override
	public void setBounds(Rect bounds) {
		super.setBounds(bounds);
		this.bounds = bounds;
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}
}
