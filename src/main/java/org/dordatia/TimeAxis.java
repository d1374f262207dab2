/*
 * Draws a horizontal time axis at the bottom of a rectangle on a Canvas. drawWithNotes stores the
 * range, bounds and msPerPixel in fields, lets selectScale pick a TimeScale and step whose labels
 * fit, and then draws major ticks with primary labels and minor ticks. When showDateRow is set it
 * also draws a bold row of secondary labels with optional notes. timeToX and getMsPerPixel read
 * the fields left by the last draw.
 */
package org.dordatia;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * Time axis for horizontal time chart.
 */
public class TimeAxis
{
    static final Date REFERENCE_DATE;
    static {
        // sample date for measuring estimated text width
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, 2015);
        cal.set(Calendar.MONTH, Calendar.NOVEMBER);
        cal.set(Calendar.DAY_OF_MONTH, 28);
        cal.set(Calendar.HOUR_OF_DAY, 22);
        cal.set(Calendar.MINUTE, 53);
        cal.set(Calendar.SECOND, 48);
        REFERENCE_DATE = cal.getTime();
    }

    /**
     * calendarField is the unit that ticks advance by, and labelField is the unit the secondary
     * row is aligned to and advances by. The constants are declared from finest to coarsest, and
     * selectScale depends on this order: it moves on with ordinal() + 1 and treats the last
     * constant as the biggest.
     */
    enum TimeScale
    {

        SS_HHMM (Calendar.SECOND, Calendar.MINUTE)
        {
            @Override
            String formatPrimary(Date date)
            {
                return secondsFormat.format(date);
            }

            @Override
            String formatSecondary(Date date)
            {
                return AppCore.formatClockTime(AppCore.getActiveContext(), date);
            }
        },

        MMSS_HH (Calendar.SECOND, Calendar.HOUR_OF_DAY)
        {
            @Override
            String formatPrimary(Date date)
            {
                return AppCore.formatMinutesSeconds(date);
            }

            @Override
            String formatSecondary(Date date)
            {
                return AppCore.formatHourOfDay(AppCore.getActiveContext(), date);
            }

            // Replaces secondSteps with mmssSteps, so this scale never ticks at fewer than 10
            // seconds.
            public int[] getSteps()
            {
                return mmssSteps;
            }

        },

        MM_HH (Calendar.MINUTE, Calendar.HOUR_OF_DAY)
        {
            @Override
            String formatPrimary(Date date)
            {
                return AppCore.formatMinutes(date);
            }

            @Override
            String formatSecondary(Date date)
            {
                return AppCore.formatHourOfDay(AppCore.getActiveContext(), date);
            }

        },

        HHMM_DATE_FINE (Calendar.MINUTE, Calendar.DATE)
        {
            @Override
            String formatPrimary(Date date)
            {
                return AppCore.formatClockTime(AppCore.getActiveContext(), date);
            }

            @Override
            String formatSecondary(Date date)
            {
                return AppCore.formatShortWeekday(date) + " " +
                    AppCore.formatDateLong(AppCore.getActiveContext(), date);
            }
        },

        HHMM_DATE_ROUGH (Calendar.MINUTE, Calendar.DATE)
        {
            @Override
            String formatPrimary(Date date)
            {
                return AppCore.formatClockTime(AppCore.getActiveContext(), date);
            }

            @Override
            String formatSecondary(Date date)
            {
                return AppCore.formatShortWeekday(date) + " " +
                    AppCore.formatDateLong(AppCore.getActiveContext(), date);
            }

            // Same labels as HHMM_DATE_FINE, but with steps of at least 10 minutes.
            @Override
            public int[] getSteps()
            {
                return hhmmSteps;
            }
        },

        HH_DATE (Calendar.HOUR_OF_DAY, Calendar.DATE)
        {
            @Override
            String formatPrimary(Date date)
            {
                return AppCore.formatHourOfDay(AppCore.getActiveContext(), date);
            }

            @Override
            String formatSecondary(Date date)
            {
                return AppCore.formatShortWeekday(date) + " " +
                    AppCore.formatDateLong(AppCore.getActiveContext(), date);
            }
        },

        DD_MONTH (Calendar.DATE, Calendar.MONTH)
        {
            @Override
            String formatPrimary(Date date)
            {
                return AppCore.formatDayOfMonth(date);
            }

            @Override
            String formatSecondary(Date date)
            {
                return AppCore.formatMonthYear(date);
            }
        },

        MONTH_YEAR (Calendar.MONTH, Calendar.YEAR)
        {
            @Override
            String formatPrimary(Date date)
            {
                return AppCore.formatShortMonth(date);
            }

            @Override
            String formatSecondary(Date date)
            {
                return AppCore.formatYear(date);
            }
        },

        YEAR (Calendar.YEAR, Calendar.YEAR)
        {
            @Override
            String formatPrimary(Date date)
            {
                // A single space keeps primary labels blank; years appear only in the secondary
                // row.
                return " ";
            }

            @Override
            String formatSecondary(Date date)
            {
                return AppCore.formatYear(date);
            }
        };

        // allowed major tick steps for each scale
        static int[] secondSteps = new int[] {1, 2, 5, 10, 15, 20, 30};
        /**
         * The first entry of each array is also the minor tick step and the step selectScale
         * checks for minimum spacing; mmssSteps and hhmmSteps are reached only through the
         * overrides above.
         */
        static int[] mmssSteps = new int[] { 10, 15, 20, 30};
        static int[] minuteSteps = new int[] {1, 2, 5, 10, 15, 20, 30};
        static int[] hhmmSteps = new int[] { 10, 15, 20, 30};
        static int[] hourSteps = new int[] {1, 2, 3, 4, 6, 12};
        static int[] daySteps = new int[] {1, 2, 5, 10, 15};
        static int[] monthSteps = new int[] {1, 2, 3, 4, 6};
        static int[] yearSteps = new int[] {1, 2, 5, 10, 20, 50, 100};

        static final DateFormat secondsFormat = new SimpleDateFormat("ss");

        /**
         * Shared by all constants; truncateDate overwrites it on each call and returns a new Date
         * from getTime.
         */
        private static Calendar calendar = Calendar.getInstance();

        final int calendarField, labelField;

        TimeScale (int field, int labelField)
        {
            this.calendarField = field;
            this.labelField = labelField;
        }

        // truncate date up to the specified unit of time, and if truncated date
        // is before original one, add the given step to it.
        private static Date truncateDate(Date date, int field, int step)
        {
            // Clears every field finer than field through the nested checks. Example: 14:37:12.500
            // with field MINUTE becomes 14:37:00.000, which is earlier than the input, so step 1
            // is added to give 14:38:00.000. An input already on a boundary comes back unchanged.
            calendar.setTime(date);
            calendar.set(Calendar.MILLISECOND, 0);
            if (field != Calendar.SECOND)
            {
                calendar.set(Calendar.SECOND, 0);
                if (field != Calendar.MINUTE)
                {
                    calendar.set(Calendar.MINUTE, 0);
                    if (field != Calendar.HOUR_OF_DAY)
                    {
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        if (field != Calendar.DATE)
                        {
                            calendar.set(Calendar.DAY_OF_MONTH, 1);
                            if (field != Calendar.MONTH)
                            {
                                calendar.set(Calendar.MONTH, Calendar.JANUARY);
                                assert(field == Calendar.YEAR);
                            }
                        }
                    }
                }
            }

            if (calendar.getTimeInMillis() < date.getTime())
                calendar.add(field, step);

            assert(calendar.getTimeInMillis() >= date.getTime());
            return calendar.getTime();
        }

        private int[] stepsFor(int field)
        {
            switch (field)
            {
            case Calendar.SECOND:
                return secondSteps;
            case Calendar.MINUTE:
                return minuteSteps;
            case Calendar.HOUR_OF_DAY:
                return hourSteps;
            case Calendar.DATE:
                return daySteps;
            case Calendar.MONTH:
                return monthSteps;
            case Calendar.YEAR:
                return yearSteps;
            default:
                assert(false);
            }
            return yearSteps;
        }

        /**
         * These are nominal lengths used only for pixel estimates: a month counts as 31 days and a
         * year as 366. Real months and years can therefore be narrower on screen than estimated.
         */
        private long unitMillis(int field)
        {
            switch (field)
            {
            case Calendar.SECOND:
                return 1000;
            case Calendar.MINUTE:
                return 60 * 1000;
            case Calendar.HOUR_OF_DAY:
                return 60 * 60 * 1000;
            case Calendar.DATE:
                return 24L * 60 * 60 * 1000;
            case Calendar.MONTH:
                return 31L * 86400 * 1000;
            case Calendar.YEAR:
                return 366L * 86400 * 1000;
            default:
                assert(false);
            }
            return 366L * 86400 * 1000;
        }

        public final long getMillis()
        {
            return unitMillis(calendarField);
        }

        public int[] getSteps()
        {
            return stepsFor(calendarField);
        }

        /**
         * Rounds date up to the next label-unit boundary. It calls stepsFor rather than getSteps,
         * so the overrides don't apply, and each default array starts at 1. For SS_HHMM, 14:37:12
         * becomes 14:38:00.
         */
        public final Date alignDate(Date date)
        {
            return truncateDate(date, labelField, stepsFor(labelField)[0]);
        }

        public final long getLabelMillis()
        {
            return unitMillis(labelField);
        }

        abstract String formatPrimary(Date date);
        abstract String formatSecondary(Date date);

    };

    Paint textPaint = new Paint();
    Paint labelPaint = new Paint();
    /**
     * Same object as textPaint, so tick lines take the text color.
     */
    Paint linePaint = textPaint;

    /**
     * These stay null until the first draw with non-empty bounds. timeToX dereferences start and
     * bounds, so it needs that draw first.
     */
    Date start = null, end = null;
    Rect bounds = null;
    float msPerPixel;

    TimeScale scale = null;
    int step = 1;
    Map<Date, String> notes = null;
    private boolean showDateRow = true;

    final float density;
    final float shortTick = 2, mediumTick = 4, longTick = 6;

    public TimeAxis(int color)
    {
        // Needs an active context from AppCore; the default text size is scaled by density and
        // copied to the bold paint.
        density = AppCore.getActiveContext().getResources().getDisplayMetrics().density;
        textPaint.setColor(color);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(textPaint.getTextSize() * density);
        textPaint.setAntiAlias(true);

        labelPaint.setColor(color);
        labelPaint.setTextAlign(Paint.Align.LEFT);
        labelPaint.setTypeface(Typeface.create(textPaint.getTypeface(), Typeface.BOLD));
        labelPaint.setTextSize(textPaint.getTextSize());
        labelPaint.setAntiAlias(true);
    }

    /**
     * Runs three passes and restarts from the next coarser scale when one fails. Pass one moves
     * coarser until one label unit spans more than 1.3 secondary label widths. Pass two rejects
     * scales whose smallest step is under 3 dp. Pass three takes the smallest step wider than 1.3
     * primary label widths. Each restart has a higher ordinal and YEAR always ends with a result,
     * so the recursion stops.
     */
    private void selectScale(TimeScale minimal)
    {
        float minTickSize = 3 * density;
        TimeScale[] scales = TimeScale.values();
        TimeScale biggest = TimeScale.values()[TimeScale.values().length - 1];
        TimeScale detail = minimal;
        // find detail scale with big enough labels, fall back to the minimal one
        while (true)
        {
            if (detail == biggest)
            {
                // No scale below YEAR had room for its secondary label, so the search falls back
                // to its starting scale.
                detail = minimal;
                break;
            }
            String sample = detail.formatSecondary(REFERENCE_DATE);
            float textLen = labelPaint.measureText(sample);
            if ((double) detail.getLabelMillis() / msPerPixel > textLen * 1.3f)
                break;
            detail = scales[detail.ordinal() + 1];
        }
        if (detail == null)
            detail = biggest;

        double pixelsPerUnit = 0;
        if (detail != biggest)
        {
            pixelsPerUnit = (double) detail.getMillis() / msPerPixel;
            // check minimum time step
            if (detail.getSteps()[0] * pixelsPerUnit < minTickSize)
            {
                // Ticks would be closer than 3 dp, so all three passes restart one scale coarser.
                selectScale(TimeScale.values()[detail.ordinal() + 1]);
                return;
            }
        }

        // find smallest step for found scale that leaves room for labels
        int[] steps = detail.getSteps();
        String sample = detail.formatPrimary(REFERENCE_DATE);
        float textLength = textPaint.measureText(sample);
        // Example at 86,400 ms per pixel (24 hours over 1000 px) and density 1, assuming a 40 px
        // clock label, a 20 px hour label and date labels that fit. MMSS_HH, MM_HH and
        // HHMM_DATE_FINE fail pass two. HHMM_DATE_ROUGH fails here because even 30 minutes span
        // only 20.8 px, under 52. HH_DATE wins with step 1, since one hour spans 41.7 px, over 26.
        for (int s : steps)
        {
            if (s * pixelsPerUnit > textLength * 1.3f)
            {
                step = s;
                scale = detail;
                return;
            }
        }

        // For YEAR, pixelsPerUnit stays 0, so the loop above never succeeds there. YEAR always ends up
        // with its largest step, 100.
        if (detail == biggest)
        {
            // fallback to the largest scale
            scale = detail;
            step = detail.getSteps()[detail.getSteps().length - 1];
        }
        else
            selectScale(TimeScale.values()[detail.ordinal() + 1]);

    }

    /**
     * Adds the long tick, the primary row and a quarter-size gap, plus the bold row when it is
     * shown. Example at density 2 with 24 px text: 12 + 24 + 24 + 6 = 66 px.
     */
    public float getHeight()
    {
        float result = longTick * density + textPaint.getTextSize();
        if (showDateRow)
            result += labelPaint.getTextSize() + labelPaint.getTextSize() / 4;
        else
            result += textPaint.getTextSize() / 4;
        return result;
    }

    /**
     * Example: 12 hours after start at 86,400 ms per pixel maps to bounds.left + 500.
     */
    public float timeToX(long time)
    {
        return bounds.left + (float) ((double) (time - start.getTime()) / msPerPixel);
    }

    public void draw(Date startTime, Date endTime, Rect bounds, Canvas canvas)
    {
        drawWithNotes(startTime, endTime, bounds, canvas, null);
    }

    /**
     * Works in a fixed order: store the range and msPerPixel, select the scale, then draw major
     * ticks, minor ticks and the date row. Empty bounds draw nothing and leave the earlier fields
     * untouched.
     */
    public void drawWithNotes(Date startTime, Date endTime, Rect bounds,
            Canvas canvas, Map<Date, String> notes)
    {
        if (bounds.isEmpty())
            return;
        // An empty or reversed range becomes twelve hours from startTime, which keeps msPerPixel
        // positive.
        if (!endTime.after(startTime))
            endTime = new Date(startTime.getTime() + 12 * 60 * 60 * 1000);

        this.start = startTime;
        this.end = endTime;
        this.bounds = bounds;
        double interval = endTime.getTime() - startTime.getTime();
        assert(interval > 0);
        msPerPixel = (float) (interval / bounds.width());
        this.notes = notes;

        selectScale(TimeScale.values()[0]);

        String label;
        float textLength;

        // The axis fills the bottom getHeight() pixels; ticks hang down from majorTickBottom above
        // the two text rows.
        float majorTickBottom = bounds.bottom - getHeight();
        float minorTickBottom = majorTickBottom + shortTick * density;
        float mediumTickBottom = majorTickBottom + mediumTick * density;
        float labelBottom = majorTickBottom + longTick * density + textPaint.getTextSize();
        float smallLabelBottom = labelBottom + labelPaint.getTextSize();
        float labelOverlap = 1.6f;

        // First label-unit boundary at or after startTime; it anchors the tick grid and starts the
        // date row.
        Date labelDate = scale.alignDate(startTime);

        Calendar cal = Calendar.getInstance();

        Date tempDate;
        Date firstTick = new Date(labelDate.getTime());
        cal.setTime(firstTick);
        // step back while still after start time
        boolean looped;
        // Walks back from labelDate in whole steps while still after startTime, so ticks stay on a
        // grid anchored at labelDate. Example: a start of 10:07, a 30-minute step and a midnight
        // labelDate end at 10:30. A tick exactly at startTime is kept only if labelDate is
        // startTime.
        do
        {
            cal.add(scale.calendarField, -step);
            tempDate = cal.getTime();
            looped = startTime.before(tempDate);
            if (looped)
                firstTick.setTime(tempDate.getTime());
        } while (looped);

        // draw major ticks and labels
        Date tick = new Date(firstTick.getTime());
        // Each tick line is drawn before the fit test. The loop stops at the first label that
        // would pass the right edge, so later positions get no major line. Labels that would cross
        // the left edge are skipped but keep their tick.
        while (tick.before(endTime))
        {
            label = scale.formatPrimary(tick);
            float x = timeToX(tick.getTime());
            canvas.drawLine(x, majorTickBottom, x, mediumTickBottom, linePaint);
            textLength = textPaint.measureText(label);
            // check if we can fit label
            if (x + textLength / 2 > bounds.right)
                break;
            // skip label if it would cross the left edge
            if (x - textLength / 2 > bounds.left)
                canvas.drawText(label, x, labelBottom, textPaint);
            // iterate date by step
            cal.setTime(tick);
            // Uses Calendar.add rather than fixed milliseconds, so month and year steps follow
            // real calendar lengths.
            cal.add(scale.calendarField, step);
            tick.setTime(cal.getTimeInMillis());
        }

        // back by the minor step while still after start time
        int minorStep = scale.getSteps()[0];
        // Minor ticks walk back from firstTick while still after startTime, then run to endTime
        // across the whole width. At major positions they fall inside the longer major line.
        tick.setTime(firstTick.getTime());
        while (true)
        {
            cal.setTime(tick);
            cal.add(scale.calendarField, -minorStep);
            if (cal.getTimeInMillis() <= startTime.getTime())
                break;
            tick.setTime(cal.getTimeInMillis());
        }

        // draw minor ticks
        while (tick.before(endTime))
        {
            float x = timeToX(tick.getTime());
            canvas.drawLine(x, majorTickBottom, x, minorTickBottom, linePaint);
            // iterate date by step
            cal.setTime(tick);
            cal.add(scale.calendarField, minorStep);
            tick.setTime(cal.getTimeInMillis());
        }

        if (showDateRow)
        {
            // Labels move right, so this ends as the first drawn label's x, or bounds.right if
            // none fit. The startTime label at the left edge is drawn only if 1.6 times its width
            // still ends before it: a 100 px label with bounds.left 0 needs a value over 160.
            float leftmostLabelX = bounds.right;
            // draw date/month labels and notes
            tick.setTime(labelDate.getTime());
            while (tick.before(endTime))
            {
                label = scale.formatSecondary(tick);
                float x = timeToX(tick.getTime());
                canvas.drawLine(x, majorTickBottom, x, majorTickBottom + longTick * density, linePaint);
                textLength = labelPaint.measureText(label);
                // check if we can fit label
                if (x + textLength > bounds.right)
                    break;
                leftmostLabelX = x < leftmostLabelX ? x : leftmostLabelX;
                canvas.drawText(label, x, smallLabelBottom, labelPaint);

                String event = null;
                // The lookup uses Date equality, so a note key must hold exactly the boundary's
                // milliseconds.
                if (notes != null)
                    event = notes.get(tick);

                // iterate forward
                cal.setTime(tick);
                cal.add(scale.labelField, 1);
                tick.setTime(cal.getTimeInMillis());

                if (event != null)
                {
                    // The note is skipped when the next boundary is not before endTime; tick has
                    // already advanced, so continue just moves on to it.
                    if (!tick.before(endTime))
                        continue;

                    // add some space for note
                    float spacer = labelPaint.measureText(label + "   ");
                    float noteWidth = textPaint.measureText(event);
                    // check for collision
                    if (x + spacer + noteWidth < timeToX(tick.getTime()))
                        canvas.drawText(event, x + spacer + noteWidth / 2,
                            smallLabelBottom, textPaint);
                }
            }

            // measure left label width
            label = "  " + scale.formatSecondary(startTime);
            // estimate text width to avoid collision with first right label
            if (labelPaint.measureText(label) * labelOverlap + bounds.left < leftmostLabelX)
                canvas.drawText(label, bounds.left, smallLabelBottom, labelPaint);
        }
    }

    /**
     * Also changes getHeight, so tick and label positions move on the next draw.
     */
    public void setShowDateRow(boolean showDateRow)
    {
        this.showDateRow = showDateRow;
    }

    public float getMsPerPixel()
    {
        return msPerPixel;
    }
}
