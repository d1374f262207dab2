/*
 * Renders a blood-alcohol chart over a time window. It combines a time axis with daily-total
 * notes, an optional level scale, a grid, colour bands clipped to the curve, a legal-limit line,
 * peak labels and a current-time marker; compact mode adds a drop shadow and a logo. drawChart is
 * the entry point: it sets startTime, area, plotArea and maxLevel, and valueToY, buildCurvePath
 * and the draw helpers read those fields, so they only work after drawChart has set them. Curve
 * data, daily totals and messages come from AppCore.instance.
 */
package org.dordatia;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChartRenderer {
	/**
	 * One paint per colour band, each levelStep high. The seven bands cover levels 0 to 3.5, and
	 * the top band is stretched to the plot's top edge.
	 */
	Paint fillPaints[] = new Paint[7];
	Paint linePaint = new Paint();
	Paint labelPaint = new Paint();
	Paint dateLabelPaint = new Paint();
	float labelWidth;
	private static double levelStep = 0.5;
	private static double defaultMaxLevel = 2.7;
	/**
	 * Level drawn at the plot's top text line; drawChart raises it to the curve's peak and caps it
	 * at 5.0.
	 */
	double maxLevel = defaultMaxLevel;
	
	float markerHalfWidth;

	float markerHeight;
	boolean compact = false;

	Rect area = null;
	Rect plotArea = null;
	Date startTime = null;
	Date endTime = null;
	float msPerPixel;

	/**
	 * x,y pairs for the three corners of the current-time marker triangle.
	 */
	private float vertexPositions[] = new float[2 * 3];
	private int vertexColors[] = new int[vertexPositions.length];

	private boolean transparent = false;
	private boolean showScale = false;
	private boolean showValues = true;
	private boolean showLabels = true;
	private boolean showTimeGrid = true;
	private boolean showGridLines = true;
	private BackgroundTheme theme = BackgroundTheme.BLACK_BG;
	final float density;

	public ChartRenderer(boolean compact) {
		this.compact = compact;

		DisplayMetrics met = AppCore.getActiveContext().getResources()
				.getDisplayMetrics();
		density = met.density;
		markerHalfWidth = 5 * density;
		markerHeight = 10 * density;

		linePaint.setTextAlign(Align.CENTER);
		linePaint.setTextSize(linePaint.getTextSize() * density);
		linePaint.setAntiAlias(true);

		labelPaint.setTextAlign(Align.CENTER);
		labelPaint.setTextSize(linePaint.getTextSize());
		labelPaint.setAntiAlias(true);

		dateLabelPaint.setTextAlign(Align.CENTER);
		dateLabelPaint.setTextSize(linePaint.getTextSize());
		dateLabelPaint.setAntiAlias(true);

		setTheme(BackgroundTheme.BLACK_BG);

		// Compact mode uses labels 1.75 times the line text size and always shows the level scale.
		if (compact) {
			setTextScale(1.75f);
			setShowScale(true);
		}
	}

	private void drawGrid(Canvas canvas) {
		// Grid lines are drawn in compact mode or when the grid setting is on, and only while
		// showGridLines is set. Each loop stops at the plot's top edge or at level 100.
		if (compact || Settings2.bacChartGridLines) {
			if (!showGridLines) {
				return;
			}
			double level = 0;
			Paint gridPaint = new Paint();
			switch (theme) {
			case WHITE_BG:
				gridPaint.setColor(0x20000000);
				break;
			case BLACK_BG:
				gridPaint.setColor(0x20FFFFFF);
			}

			if (compact) {
				for (level = 0; 
					 valueToY(level) > plotArea.top && level < 100;
					 level += 0.1) 
				{
					float y = valueToY(level);
					canvas.drawLine(plotArea.left, y, plotArea.right, y,
							gridPaint);
				}
			} else {
				for (level = 0; 
					 valueToY(level) > plotArea.top && level < 100;
					 level += 1.0)
				{
					float y = valueToY(level);
					canvas.drawLine(plotArea.left, y, plotArea.right, y,
							gridPaint);
				}
			}

			for (level = 0; valueToY(level) > plotArea.top && level < 100;
				 level += levelStep) 
				{
				float y = valueToY(level);
				canvas.drawLine(plotArea.left, y, plotArea.right, y, gridPaint);
			}
		}
	}

	private void drawMarker(Date time, TimeAxis timeAxis, Canvas canvas) {
		// Draws a downward triangle whose tip sits on the curve at the given time. It is pushed
		// down so it stays 1.5 text heights plus its own height below the plot top, and its colour
		// shades from the line colour along the top edge to black at the tip.
		final float x = timeAxis.timeToX(time.getTime());

		float y = valueToY(AppCore.instance.logSummary.bacAt(time));

		final float minY = plotArea.top + 1.5f * linePaint.getTextSize()
				+ markerHeight;
		y = Math.max(y, minY);

		vertexPositions[0] = x - markerHalfWidth;
		vertexPositions[1] = y - markerHeight;
		vertexPositions[2] = x + markerHalfWidth;
		vertexPositions[3] = y - markerHeight;
		vertexPositions[4] = x;
		vertexPositions[5] = y;

		vertexColors[0] = vertexColors[1] = vertexColors[2] = linePaint
				.getColor();
		vertexColors[3] = vertexColors[4] = vertexColors[5] = Color.BLACK;

		canvas.drawVertices(Canvas.VertexMode.TRIANGLES, 6, vertexPositions, 0,
				null, 0, vertexColors, 0, null, 0, 0, linePaint);
	}

	private void drawValueLabels(BacSkyline skyline, TimeAxis timeAxis,
			Canvas canvas) {
		// Minimum horizontal spacing between value labels, taken as the width of a sample
		// concentration plus padding.
		final float minLabelGap = labelPaint.measureText(UnitConverter
				.formatConcentration(2.83)
				+ "   ");

		float lastValueRight = 0.0f;
		float lastValueTop = 1000000.0f;

		float lastTextHeight = labelPaint.getTextSize();
		int n = skyline.size();
		List<BacSkyline.BacPoint> points = skyline.getPoints();

		for (int i = 0; i < n; i++) {
			final BacSkyline.BacPoint p0 = points.get(i);
			final float curVal = p0.bac;
			final float cx = timeAxis.timeToX(p0.time);
			boolean bestCandidate = true;

			// A point is labelled only if no later point within minLabelGap pixels to its right is
			// higher, which picks the local peak of each cluster.
			for (int j = i + 1; j < n && bestCandidate; j++) {
				final BacSkyline.BacPoint p1 = points.get(j);
				if (cx + minLabelGap < timeAxis.timeToX(p1.time)) {
					break;
				}
				if (p1.bac > curVal) {
					bestCandidate = false;
				}
			}

			if (bestCandidate && curVal > 0.05) {
				final String text = UnitConverter.formatConcentration(curVal);
				final float tw = labelPaint.measureText(text);
				float y = valueToY(curVal);

				if (!compact) {
					y -= markerHeight;
				} else {
					y -= lastTextHeight / 4;
				}

				// Keeps the label's full text height inside the plot area.
				if (y - lastTextHeight < plotArea.top) 
				{
					y = plotArea.top + lastTextHeight;
				}

				canvas.drawText(text, cx + tw * 0.4f, y, labelPaint);
				lastValueRight = cx + 0.6f * tw;
				lastValueTop = y;

				// Skips the points that fall within the label gap of this one. The decrement
				// offsets the loop's own increment so the first point past the gap is examined
				// next.
				while (i < n
						&& timeAxis.timeToX(skyline.pointAt(i).time) < cx
								+ minLabelGap) {
					i++;
				}
				i--;
			}
		}

		if (!compact && showLabels) {
			lastTextHeight = dateLabelPaint.getTextSize();
			Date now = new Date();
			if (!AppCore.instance.totals.legalLimitMessage.isEmpty()) {
				// Places the legal-limit message at the time the curve reaches the legal limit, at
				// that level's height.
				Date legalLimitTime = AppCore.instance.logSummary
						.timeAtBac(Settings2.legalLimitPermille);
				float labelY = valueToY(Settings2.legalLimitPermille);
				float labelX = timeAxis.timeToX(legalLimitTime.getTime());
				// Extra labels are drawn only if they start right of the last label or sit far
				// enough below it on screen (larger y); otherwise they would overlap.
				if (labelX > lastValueRight
						|| labelY > lastValueTop + 1.3f * lastTextHeight) {
					float trueLabelWidth = dateLabelPaint
							.measureText(AppCore.instance.totals.legalLimitMessage);
					canvas.drawText(AppCore.instance.totals.legalLimitMessage, labelX
							+ 0.5f * trueLabelWidth, labelY, dateLabelPaint);
					lastValueRight = labelX + 0.5f * trueLabelWidth;
					lastValueTop = labelY;
				}
			}
			if (AppCore.instance.totals.soberTime > now.getTime()
					&& !AppCore.instance.totals.soberMessage.isEmpty()) {
				float labelY = valueToY(0) - labelPaint.getTextSize() / 4;
				float labelX = timeAxis
						.timeToX(AppCore.instance.totals.soberTime);
				if (labelX > lastValueRight
						|| labelY > lastValueTop + 1.8f * lastTextHeight) {
					float trueLabelWidth = dateLabelPaint
							.measureText(AppCore.instance.totals.soberMessage);
					canvas.drawText(AppCore.instance.totals.soberMessage,
							labelX + 0.5f * trueLabelWidth, labelY,
							dateLabelPaint);
					lastValueRight = labelX + 0.5f * trueLabelWidth;
					lastValueTop = labelY;
				}
			}
		}
	}

	private void drawScaleLabels(Canvas canvas) {
		// Writes the scale title at the top left, then centres level labels on the left margin
		// from levelStep upward. It stops once the next label would reach the title row.
		double level = levelStep;
		float y = valueToY(level);
		float lastTextHeight = labelPaint.getTextSize();
		final float minVerticalLabelGap = 0.0f;
		String text = " " + AppCore.getString(R.string.bloodAlcoholContent);
		final float tw = labelPaint.measureText(text);
		final float top = area.top + 3.0f * lastTextHeight / 2.0f;

		canvas.drawText(text, area.left + tw / 2, top, labelPaint);

		float nextValueTop = top + minVerticalLabelGap + lastTextHeight;
		do {
			text = " " + UnitConverter.formatConcentration(level) + " ";
			float textWidth = labelPaint.measureText(text);
			canvas.drawText(text, plotArea.left - textWidth / 2, y
					+ lastTextHeight / 2, labelPaint);
			level += levelStep;
			y = valueToY(level);
		} while (y > nextValueTop && level < 100);

	}

	float valueToY(double y) {
		// One text height is kept free above maxLevel. For example, a plot 400 px high from top
		// 100 to bottom 500 with 20 px text gives 380 px, so level 1.35 with maxLevel 2.7 maps to
		// 500-190=310.
		final double plotHeight = plotArea.height() - labelPaint.getTextSize();
		return plotArea.bottom - (float) (y / (maxLevel / plotHeight));
	}

	public Path buildCurvePath(BacSkyline skyline, TimeAxis timeAxis) {
		// Finds the first point after startTime and starts the path from the point before it. If
		// no point lies after startTime, idx stays 1 and p0 the first point, so the whole list is
		// used; with fewer than two points the path is empty.
		int idx = 1;
		int n = skyline.size();
		Path p = new Path();
		if (n > 1) {
			BacSkyline.BacPoint p0 = skyline.pointAt(0);
			long startUtcTime = startTime.getTime();
			for (int i = 1; i < n; i++) {
				if (skyline.pointAt(i).time > startUtcTime) {
					idx = i;
					p0 = skyline.pointAt(i - 1);
					break;
				}
			}

			if (idx < n) {
				// A nonzero start rises vertically from the baseline so the closed path has a flat
				// bottom edge.
				if (p0.bac == 0) {
					p.moveTo(timeAxis.timeToX(p0.time), valueToY(p0.bac));
				} else {
					p.moveTo(timeAxis.timeToX(p0.time), valueToY(0));
					p.lineTo(timeAxis.timeToX(p0.time), valueToY(p0.bac));
				}
				for (int i = idx; i < n; i++) {
					BacSkyline.BacPoint p1 = skyline.pointAt(i);
					p.lineTo(timeAxis.timeToX(p1.time), valueToY(p1.bac));
				}

				BacSkyline.BacPoint lastPoint = skyline.pointAt(n - 1);
				// Drops back to the baseline so closing the path does not cut a diagonal across
				// the fill.
				if (lastPoint.bac > 0.0f) {
					p.lineTo(timeAxis.timeToX(lastPoint.time), valueToY(0.0));
				}
			}
		}

		p.close();

		return p;
	}

	public void setTextScale(float scale) {
		// Label text size becomes the line text size times scale, rounded to whole pixels.
		labelPaint.setTextSize((int) (linePaint.getTextSize() * scale + 0.5));
	}

	public void draw(Date startTime, Date endTime, Rect area, Canvas canvas) {
		drawChart(startTime, endTime, area, canvas, null);
	}

	public void drawChart(Date startTime, Date endTime, Rect area,
			Canvas canvas, BacSkyline customSkyline) {
		if (area.isEmpty()) {
			return;
		}

		// A window with no positive span is replaced by 12 hours from the start.
		if (!endTime.after(startTime)) {
			endTime = new Date(startTime.getTime() + 1000L * 60 * 60 * 12);
		}

		this.startTime = startTime;
		this.endTime = endTime;
		this.area = area;

		if (!transparent) {
			canvas.drawColor(theme.color);
		}

		Map<Date, DailyStats.DayEntry> stats = AppCore.instance.dailyStats
				.getDays();

		Map<Date, String> notes = new HashMap<Date, String>(stats.size());
		if (showValues) {
			// Notes are the daily alcohol totals for days after the window start that have a
			// positive amount.
			for (Date date : stats.keySet()) {
				if (date.after(startTime)
						&& stats.get(date).getAlcoholUnits() > 0.0) {
					notes.put(date, UnitConverter
							.formatGramsWithUnit(stats.get(date)
									.getAlcoholUnits()));
				}
			}
		}

		TimeAxis timeAxis = new TimeAxis(linePaint.getColor());
		timeAxis.setShowDateRow(showTimeGrid);

		// The plot area is the whole area minus the time axis height at the bottom and minus the
		// scale label column at the left, sized from a sample value.
		plotArea = new Rect(area);
		plotArea.bottom -= timeAxis.getHeight();

		if (isShowScale()) {
			labelWidth = labelPaint.measureText(" "
					+ UnitConverter.formatConcentration(2.80) + " ");
		} else {
			labelWidth = 0;
		}

		plotArea.left += labelWidth;

		if (plotArea.isEmpty()) {
			return;
		}

		Rect timeAxisArea = new Rect(area);
		timeAxisArea.left = plotArea.left;

		if (!timeAxisArea.isEmpty()) {
			timeAxis.drawWithNotes(startTime, endTime, timeAxisArea, canvas,
					notes);
		}

		BacSkyline skyline = customSkyline != null ? customSkyline
				: AppCore.instance.logSummary.skylineFrom(startTime);

		maxLevel = defaultMaxLevel;
		for (BacSkyline.BacPoint p : skyline.getPoints()) {
			if (p.bac > maxLevel) {
				maxLevel = p.bac;
			}
		}
		if (maxLevel > 5.0)
			maxLevel = 5.0;

		if (isShowScale()) {
			drawScaleLabels(canvas);
		}

		drawGrid(canvas);

		msPerPixel = timeAxis.getMsPerPixel();
		Path path = buildCurvePath(skyline, timeAxis);

		if (compact) {
			// Compact mode first draws the curve outline with a drop shadow, outside the clip.
			canvas.save();
			linePaint.setShadowLayer(12 * density, 3 * density, 5 * density,
					0xFF000000);
			canvas.drawPath(buildCurvePath(skyline, timeAxis), linePaint);
			canvas.restore();
		}

		canvas.save();
		// Bands are clipped to the curve so that only the area under it is coloured.
		canvas.clipPath(path);
		if (compact || Settings2.bacChartGradient) {
			for (int i = 0; i < fillPaints.length; i++) {
				final double level = i * levelStep;
				final double upperLevel = (i + 1) * levelStep;
				// Each band gets a vertical gradient from the colour of its upper level to that of
				// its lower level, replacing the flat colour set by setTheme.
				Shader shader = new LinearGradient(0.0f, valueToY(upperLevel),
						0.0f, valueToY(level), new int[] {
								AppCore.bacColor(upperLevel),
								AppCore.bacColor(level) }, null,
						Shader.TileMode.CLAMP);
				fillPaints[i].setShader(shader);
			}
		}

		for (int i = 0; i < fillPaints.length; i++) {
			RectF r = new RectF(plotArea.left, valueToY(i * levelStep
					+ levelStep), plotArea.right, valueToY(i * levelStep));
			if (i == fillPaints.length - 1) {
				r.top = plotArea.top;
			}
			canvas.drawRect(r, fillPaints[i]);
		}

		if (!compact && Settings2.bacChartLegalLine
				&& Settings2.legalLimitPermille > 0) 
		{
			Paint limitLinePaint = new Paint();
			limitLinePaint.setColor(0xC0FF0000);
			limitLinePaint.setStrokeWidth(2 * density);

			float y = valueToY(Settings2.legalLimitPermille);
			canvas.drawLine(plotArea.left, y, plotArea.right, y, limitLinePaint);
		}

		canvas.restore();

		drawValueLabels(skyline, timeAxis, canvas);

		Date now = new Date();
		// The marker is drawn only outside compact mode, and only when the current time falls
		// inside the window.
		if (!compact && now.after(this.startTime) && now.before(endTime)) {
			drawMarker(now, timeAxis, canvas);
		}

		if (compact) {
			Drawable drawable = AppCore.getActiveContext().getResources()
					.getDrawable(R.drawable.dordatia);
			int logoWidth = drawable.getIntrinsicWidth();
			int logoHeight = drawable.getIntrinsicHeight();
			int inset = 8;
			// Logo in the plot's top-right corner, inset 8 px.
			drawable.setBounds(plotArea.right - logoWidth - inset, plotArea.top
					+ inset, plotArea.right - inset, plotArea.top + logoHeight
					+ inset);
			drawable.draw(canvas);
		}
	}

	public void setTheme(BackgroundTheme theme) {
		double level = 0;

		// Rebuilds every band paint with a flat colour, which also clears any earlier gradient
		// shader. On a black background each channel is multiplied by 0xB0/0xFF, about 69%, to dim
		// the bands.
		for (int i = 0; i < fillPaints.length; i++, level += levelStep) {
			fillPaints[i] = new Paint();
			fillPaints[i].setColor(AppCore.bacColor(level));

			if (theme == BackgroundTheme.BLACK_BG) {
				fillPaints[i].setColorFilter(new LightingColorFilter(0xB0B0B0,
						0x000000));
			}
		}

		this.theme = theme;
		theme.applyTo(this.linePaint);
		this.labelPaint.setColor(linePaint.getColor());
		this.dateLabelPaint.setColor(linePaint.getColor());
	}

	public void setShowScale(boolean showScale) {
		this.showScale = showScale;
	}

	public boolean isShowScale() {
		return showScale;
	}

	public void setShowValues(boolean showValues) {
		this.showValues = showValues;
	}

	public void setShowTimeGrid(boolean showTimeGrid) {
		this.showTimeGrid = showTimeGrid;
	}

	public void setTransparent(boolean transparent) {
		this.transparent = transparent;
	}

	public void setShowLabels(boolean showLabels) {
		this.showLabels = showLabels;
	}

	public void setShowGridLines(boolean showGridLines) {
		this.showGridLines = showGridLines;
	}
}
