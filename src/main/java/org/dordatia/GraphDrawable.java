package org.dordatia;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Time vs. value daily statistics graph/histogram.
 * Displays itself relative to its bounds.
 */
public class GraphDrawable extends Drawable {
    /**
     * Records plotted as bars; the value is scaled to a daily rate over each record's span.
     */
    Collection<? extends DrinkRecord> drinks;
    List<Label> lines; /* may be null */
    Paint textPaint = new Paint(), gridPaint = new Paint(), barPaint = new Paint();
    boolean dirty = false;
    final float density;
    private BackgroundTheme colorScheme = BackgroundTheme.BLACK_BG;
    private AxisDrawable legend = null;
    private View view = null; // where to refresh the picture
    private TimeAxis scale = null;
    Date start, end;
    double minValue, maxValue;
    /**
     * Minimum time span shown, one week by default; scaleFor replaces it.
     */
    private long rangeMillis = (long) 7 * 24 * 3600 * 1000;

    Picture picture = null;
    Rect bounds = null;

    public GraphDrawable(Collection<? extends DrinkRecord> drinks, List<Label> lines) {
        this.drinks = drinks;
        this.lines = lines;
        density = AppCore.getActiveContext().getResources().getDisplayMetrics().density;
        applyColorScheme(colorScheme);
        scale = new TimeAxis(textPaint.getColor());
        updateRange();
    }

    /**
     * Turn any daily entry value to the daily rate.
     *
     * @param dr Record with duration and value.
     * @return Daily rate.
     */
    private double dailyValue(DrinkRecord dr) {
        // Span in fractional days, e.g. a 24 h record gives 1.0 and a 12 h record gives 0.5.
        double days = (double) (dr.getEndDate().getTime() - dr.getStartDate().getTime())
                / (24 * 3600 * 1000);
        return UnitConverter.rateForPeriod(dr.getAlcoholUnits() * days, days);
    }

    /**
     * Refresh the value and time range.
     */
    private void updateRange() {
        if (drinks == null || drinks.isEmpty()) {
            maxValue = minValue = 0;
            start = new Date();
            end = new Date(start.getTime() + 24 * 3600 * 1000);
            return;
        }
        // Sentinels so the first record sets both min and max.
        minValue = Double.MAX_VALUE;
        maxValue = -1e20;
        long start = Long.MAX_VALUE, // start of oldest drink
                end = Long.MIN_VALUE; // end of young
        for (DrinkRecord dr : drinks) {
            double dailyRate = dailyValue(dr);
            if (dailyRate < minValue)
                minValue = dailyRate;
            if (dailyRate > maxValue)
                maxValue = dailyRate;
            long ds = dr.getStartDate().getTime();
            if (ds < start)
                start = ds;
            // Keeps the latest time seen so far, so end stays the maximum even if records are
            // unordered.
            long latest = Math.max(ds, end);
            end = dr.getEndDate().getTime();
            if (end < start)
                start = end;
            if (end < latest)
                end = latest;
        }
        // Guards against a range with start after end by collapsing to the present moment.
        if (start > end) {
            start = new Date().getTime();
            end = start;
        }
        // Widens the range symmetrically, e.g. a 2 day range with a 7 day minimum becomes 3.5 days
        // either side of its middle.
        if (rangeMillis + start > end) {
            // enforce the minimal range
            long middle = (start + end) / 2;
            start = middle - rangeMillis / 2;
            end = middle + rangeMillis / 2;
        }
        this.start = new Date(start);
        this.end = new Date(end);
    }

    /**
     * @param msPerDp       The time shown on one density-independent pixel.
     * @param timeRangeMsec The least time range to display.
     * @return The width in pixels that the range takes at that scale.
     */
    public float scaleFor(long msPerDp, long timeRangeMsec) {
        rangeMillis = timeRangeMsec;
        updateRange();
        return (float) ((double) (end.getTime() - start.getTime()) / msPerDp * density);
    }

    public BackgroundTheme getColorScheme() {
        return colorScheme;
    }

    /**
     * Set the drawing color for the bars.
     *
     * @param color The color of the drawn objects.
     */
    public void setPaintColor(int color) {
        this.barPaint.setColor(color);
    }

    /**
     * Draw into the field <code>picture</code>.
     *
     * @param canvas Picture's canvas.
     */
    public void drawGraph(Canvas canvas) {
        // Recomputes the range first so bars and axis agree with the current records.
        updateRange();
        // fill with the background color
        canvas.drawColor(colorScheme.color);

        // draw axis
        scale.draw(start, end, bounds, canvas);

        // draw horizontal levels
        double[] ticks = new double[5];
        Rect plotBounds = getPlotBounds();
        // attach must have run first, because legend is used without a null check.
        legend.computeTicks(plotBounds, ticks);
        double tickStep = ticks[4];
        // Grid starts at ticks[2] and goes up by ticks[4] while below ticks[1].
        for (double vy = ticks[2]; vy < ticks[1]; vy += tickStep) {
            float y = legend.valueToY(plotBounds, vy, ticks);
            canvas.drawLine(bounds.left, y, bounds.right, y, gridPaint);
        }

        if (drinks != null)
            for (DrinkRecord dr : drinks) {
                float ds = scale.timeToX(dr.getStartDate().getTime());
                float de = scale.timeToX(dr.getEndDate().getTime());
                float y = legend.valueToY(plotBounds, dailyValue(dr), ticks);
                // Shrinks each bar by one density pixel per side so neighbours stay apart.
                ds += density;
                de -= density;
                // A bar narrower than one pixel is also drawn as a vertical line at its centre so
                // it stays visible.
                if (ds > de - 1f) {
                    ds = (ds + de) / 2;
                    canvas.drawLine(ds, y, ds, plotBounds.bottom, barPaint);
                }
                canvas.drawRect(ds, y, de, plotBounds.bottom, barPaint);
            }
        // draw lines
        if (lines != null)
            for (Label label : lines) {
                int i, n = label.values.size();
                TimedValue l1, l2;
                for (i = 0; i < n - 1; ++i) {
                    l1 = label.values.get(i);
                    l2 = label.values.get(i + 1);
                    float x1 = scale.timeToX(l1.time);
                    float x2 = scale.timeToX(l2.time);
                    // Line values are treated as per-day amounts and scaled like the bars.
                    float y1 = legend.valueToY(plotBounds, UnitConverter.rateForPeriod(l1.value, 1), ticks);
                    float y2 = legend.valueToY(plotBounds, UnitConverter.rateForPeriod(l2.value, 1), ticks);
                    canvas.drawLine(x1, y1, x2, y2, label.paint);
                }
        }
    }

    /**
     * Attach a legend to this graph. The legend displays the value axis.
     * The method must call setRange(min, max) of the axisDrawable.
     *
     * @param axisDrawable Axis.
     * @param canvasView   A view to refresh after recreating the Picture.
     */
    public void attach(AxisDrawable axisDrawable, View canvasView) {
        legend = axisDrawable;
        view = canvasView;
        legend.setTitle(UnitConverter.getCombinedUnitLabel());
        legend.setRange(minValue, maxValue);
    }

    public final void applyColorScheme(BackgroundTheme theme) {
        colorScheme = theme;
        theme.applyTo(textPaint);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Scales the default size, so each call gives the same text size.
        textPaint.setTextSize(new Paint().getTextSize() * density);
        gridPaint.setColor(textPaint.getColor());
        gridPaint.setAlpha(0x30);
        barPaint.setAntiAlias(true);
        barPaint.setColor(0xffff8040);
        barPaint.setStrokeWidth(2 * density);
    }

    /**
     * Get the value of <code>bounds</code> but without the time scale.
     *
     * @return Rect above the time scale or null.
     */
    public Rect getPlotBounds() {
        Rect r;
        if (bounds == null)
            r = null;
        else {
            r = new Rect(bounds);
            r.bottom -= scale.getHeight();
        }
        return r;
    }

    @Override
    public void draw(Canvas canvas) {
        if (bounds != null) {
            // The graph is recorded once into a Picture and replayed; set picture to null to force
            // a redraw.
            if (picture == null) {
                // pre-draw into a picture
                picture = new Picture();
                Canvas pcs = picture.beginRecording(bounds.width(), bounds.height());
                drawGraph(pcs);
                picture.endRecording();
                if (view != null)
                    view.invalidate();
            }
            canvas.drawPicture(picture);
        }
    }

    @Override
    public void setAlpha(int i) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        bounds = new Rect(left, top, right, bottom);
        // Leaves a third of the text height at the bottom for label descenders.
        bounds.bottom -= textPaint.getTextSize() / 3;
        picture = null;
    }

    @Override
    public void setBounds(Rect bounds) {
        super.setBounds(bounds);
        this.bounds = new Rect(bounds);
        this.bounds.bottom -= textPaint.getTextSize() / 3;
        picture = null;
    }
}
