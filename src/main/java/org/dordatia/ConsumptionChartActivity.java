/*
 * Builds a horizontally scrolling consumption chart for the daily, weekly or monthly period named
 * by the "mode" extra. onCreate picks the records and segment size for that period and adds a goal
 * line and moving-average lines as labels. It then sets a GraphDrawable, AxisDrawable and
 * LabelDrawable as view backgrounds and sizes the y-axis and chart views in pixels. Once the
 * window is attached, a ScrollHandler waits 500 ms and scrolls the chart to its right end. The
 * shared scrolled flag makes only the first of these scrolls smooth.
 */
package org.dordatia;

import android.app.Activity;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ConsumptionChartActivity extends Activity
{

	/**
	 * Stays DAILY unless onCreate finds a "mode" extra, which must be an exact enum constant name
	 * or valueOf throws IllegalArgumentException.
	 */
	PeriodColor	period	= PeriodColor.DAILY;

	/** Scrolls the chart to its right end after a delay; smoothly the first time only. */
	private class ScrollHandler
	extends Handler
	{
		/**
		 * Each instance posts exactly one message, so each attach to the window triggers one
		 * delayed scroll.
		 */
		public ScrollHandler( int delayMs )
		{
			this.sendEmptyMessageDelayed( 0, delayMs );
		}

		@Override
		public void handleMessage( Message msg )
		{
			super.handleMessage( msg );
			HorizontalScrollView sv = (HorizontalScrollView) findViewById( R.id.ChartScrollView );
			// The scroll distance is the chart width minus the viewport width; for example, a 2000
			// px chart in a 480 px viewport scrolls by 1520 px.
			if ( scrolled )
				sv.scrollBy( findViewById( R.id.Chart ).getWidth() - sv.getWidth(), 0 );
			else
			{
				sv.smoothScrollBy( findViewById( R.id.Chart ).getWidth() - sv.getWidth(), 0 );
				scrolled = true;
			}

		}
	}


	/**
	 * Shared with ScrollHandler and set after the first smooth scroll, so every later scroll jumps
	 * instead of animating.
	 */
	private boolean	scrolled	= false;


	/**
	 * Averages all the elements of a collection, returning the moving average. Each entry in the collection (a
	 * {@link DrinkRecord}) is transformed into another representing an average of itself and the last
	 * <tt>windowWidth - 1</tt> entries.
	 * 
	 * @param items - collection of data, ordered by time
	 * @param windowWidth - number of data points to average in the result.
	 * @return copied list with the data averaged out, or null if <tt>size() {@literal <=}
	 * windowWidth</tt>
	 */
	private List<TimedValue> movingAverage(
			final Collection<? extends DrinkRecord> items,
			final int windowWidth)
	{
		final int numItems = items.size();

		// Needs strictly more items than the window, so exactly windowWidth items also yields
		// null.
		if ( numItems <= windowWidth )
			return null;

		// Copies the records into an indexed list, because the window below reads items by
		// position.
		final List<DrinkRecord> itemList = new ArrayList<DrinkRecord>( numItems );
		for (DrinkRecord item : items)
			itemList.add(item);

		final List<TimedValue> resultSet = new ArrayList<TimedValue> ( numItems - windowWidth );

		int windowCnt = 0;
		double windowSum = 0;
		// Primes the window with the first windowWidth - 1 values, so the first output already
		// averages a full window.
		for (int i = 0; i < windowWidth - 1; i++) {
			windowCnt += 1;
			windowSum += itemList.get(i).getAlcoholUnits();
		}

		// The result holds numItems - windowWidth + 1 points. For example, window 3 over values 2,
		// 4, 6, 8: priming sums 6; i=2 gives 12/3=4; i=3 drops 2 and adds 8, giving 18/3=6.
		for (int i = windowWidth - 1; i < numItems; i++)
		{

			// Skipped on the first pass (i = windowWidth - 1), because the primed window is not
			// yet full.
			if ( i >= windowWidth )
			{
				windowCnt -= 1;
				windowSum -= itemList.get( i - windowWidth ).getAlcoholUnits();
			}

			windowCnt += 1;
			windowSum += itemList.get( i ).getAlcoholUnits();


			// Each point is stamped 12 hours after its record's start time and stored as a float
			// average.
			resultSet.add( new TimedValue(
					itemList.get( i ).getStartDate().getTime() + DateUtils.HOUR_IN_MILLIS * 12,
					(float) (windowSum / windowCnt) ) );
		}

		return resultSet;
	}


	/** {@inheritDoc} */
	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// Runs on the main thread, so the scroll can read view widths once layout has happened.
		new ScrollHandler( 500 );
	}


	/** {@inheritDoc} */
	@Override
	protected void onCreate(
			final Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// When this returns true, the activity finishes before any layout is set, so nothing below
		// may run.
		if ( AppCore.ensureMainActivity( this ) )
		{
			finish();
			return;
		}

		setContentView( R.layout.consumption_chart );

		final Bundle bundle = getIntent().getExtras();
		final String mode = bundle.getString( "mode" );
		if ( mode != null )
			period = PeriodColor.valueOf( mode );

		Collection<? extends DrinkRecord> stats;
		long segmentSizeMillis;
		// The segment size feeds scaleFor below and sets how wide each period unit is drawn.
		switch ( period )
		{
			case WEEKLY:
				stats = AppCore.summarizePeriods( period );
				segmentSizeMillis = DateUtils.HOUR_IN_MILLIS * 12;
				break;
			case MONTHLY:
				stats = AppCore.summarizePeriods( period );
				segmentSizeMillis = DateUtils.HOUR_IN_MILLIS * 36;
				break;
			default:
				stats = AppCore.instance.dailyStats.getEntries();
				segmentSizeMillis = DateUtils.HOUR_IN_MILLIS * 3;
				break;
		}

		// Holds the goal and average lines. Both the graph and the legend read it, and it stays
		// empty when there are no stats.
		final List<Label> labels = new ArrayList<Label>( 4 );

		if ( !stats.isEmpty() )
		{
			float goal;
			String goalLabel;

			if ( Settings2.isUseConsumptionSetpoint() )
			{
				goal = (float) Settings2.getConsumptionSetpoint();
				goalLabel = getString( R.string.Goal );
			}
			else
			{
				goal = (float) AppCore.getDefaultDailyLimit();
				goalLabel = getString( R.string.Recommended );
			}

			// The whole collection is walked to reach the last record, because Collection has no
			// last-element accessor.
			final DrinkRecord firstPeriod = stats.iterator().next();
			DrinkRecord lastPeriod = null;
			for (DrinkRecord aStat : stats)
				lastPeriod = aStat;
			// Extends the goal line a year past both ends of the data, so it spans the full
			// plotted range.
			final long minTime = firstPeriod.getStartDate().getTime() - DateUtils.DAY_IN_MILLIS * 365;
			final long maxTime = lastPeriod.getEndDate().getTime() + DateUtils.DAY_IN_MILLIS * 365;

			final List<TimedValue> line = new ArrayList<TimedValue>( 2 );
			line.add( new TimedValue( minTime, goal ) );
			line.add( new TimedValue( maxTime, goal ) );

			final Paint linePaint = new Paint();
			linePaint.setStrokeWidth( 2.0f );
			linePaint.setColor( 0xff99cc00 );
			labels.add( new Label( line, linePaint, goalLabel ) );


			// Averages always come from the daily entries, even in weekly mode.
			final Collection<? extends DailyStats.DayEntry> dailyEntries = AppCore.instance.dailyStats.getEntries();

			if ( period == PeriodColor.DAILY )
			{
				final List<TimedValue> avgDailyData = movingAverage( dailyEntries, 7 );
				if ( avgDailyData != null )
				{
					final Paint averagePaint = new Paint();
					averagePaint.setStrokeWidth( 1.5f );
					averagePaint.setColor( 0xffffbb33 );
					averagePaint.setAntiAlias( true );
					labels.add( new Label( avgDailyData, averagePaint, getString( R.string.sevenDayAvg ) ) );
				}
			}

			// Monthly mode gets no moving averages. Daily gets both the 7-day and 30-day lines,
			// and weekly gets only the 30-day line.
			if ( ( period == PeriodColor.DAILY )
					|| ( period == PeriodColor.WEEKLY ) )
			{
				final List<TimedValue> avgDailyData = movingAverage( dailyEntries, 30 );
				if ( avgDailyData != null )
				{
					final Paint averagePaint = new Paint();
					averagePaint.setStrokeWidth( 1.5f );
					averagePaint.setColor( 0xffff4444 );
					averagePaint.setAntiAlias( true );
					labels.add( new Label( avgDailyData, averagePaint,
							getString(  R.string.thirtyDayAvg ) ) );
				}
			}

		}

		// Built even when stats is empty; in that case only the bars, with no labels, are passed.
		final GraphDrawable chart = new GraphDrawable( stats, labels );

		final AxisDrawable yAxis = new AxisDrawable( chart.getColorScheme() );
		yAxis.setPlot( chart );
		yAxis.setTitle( "SD/week" );

		final View yAxisView = findViewById( R.id.YAxis );
		yAxisView.setBackgroundDrawable( yAxis );

		chart.attach( yAxis, yAxisView );

		chart.setPaintColor( period.color );

		final View chartView = findViewById( R.id.Chart );
		chartView.setBackgroundDrawable( chart );

		final View chartLegend = findViewById( R.id.ChartLegend );
		chartLegend.setBackgroundDrawable( new LabelDrawable( labels ) );

		// Set the y-axis view to the same fixed-size width as the measured y-axis width
		// (+0.5 for rounding purposes)
		final int yAxisWidth = (int) ( yAxis.measureWidth() + 0.5 );

		final LinearLayout.LayoutParams yLayoutParams =
				(LinearLayout.LayoutParams) yAxisView.getLayoutParams();
		yLayoutParams.width = yAxisWidth;
		yAxisView.setLayoutParams( yLayoutParams );

		// Set the chart view to a width based on the scale of the segment size and the
		// screen width

		// Get the display metrics here
		final DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics( displayMetrics );

		// Example: on a 480 px screen with a 60 px axis at density 1.5, the data area is 420 px,
		// which is 280 dp.
		final int graphDataPixelSize = displayMetrics.widthPixels - yAxisWidth;
		final int graphDataDpSize = (int) ( graphDataPixelSize / displayMetrics.density + 0.5 );

		// The span argument is graphDataDpSize segments, for example 280 × 3 h in daily mode.
		final float chartPixelSizeF = chart.scaleFor( segmentSizeMillis, graphDataDpSize * segmentSizeMillis );
		final int chartPixelSize = (int) ( chartPixelSizeF + 0.5f );

		// Set the chart screen width...
		final LinearLayout.LayoutParams chartLayoutParams =
				(LinearLayout.LayoutParams) chartView.getLayoutParams();
		// This pixel width is what ScrollHandler later reads to work out how far to scroll.
		chartLayoutParams.width = chartPixelSize;
		chartView.setLayoutParams( chartLayoutParams );

	}


	/** {@inheritDoc} */
	@Override
	protected void onPostCreate(
			final Bundle savedInstanceState )
	{
		// The layer-type call below is guarded because View.setLayerType only exists from
		// Honeycomb on.
		super.onPostCreate( savedInstanceState );

		// From API 11 the layout is drawn in software mode.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
			findViewById( R.id.LinearLayout01 ).setLayerType( View.LAYER_TYPE_SOFTWARE, null );
	}


}
