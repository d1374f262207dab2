package org.dordatia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.Spannable;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.SortedSet;

public class DailyLogView
extends ListFragment
{

	private Button								dateButton;
	private ImageButton							todayButton;

	private Button								editNoteButton;

	private TextView							consumptionView;
	private TextView							numDrinksView;
	private TextView							costView;

	private ImageButton							expandButton;

	private ImageView							bacChart;
	private TimelineDrawable					bacDrawable;
	private DrinkLogEntry						duplicateEntry;

	boolean										indicatorsExpanded		= false;

	@SuppressWarnings( "javadoc" )
	int											day, month, year;
	private SimpleAdapter						adapter					= null;

	final List<DrinkLogEntry>					entries					= new ArrayList<DrinkLogEntry>();

	private final DrinkLogMenu					menuHelper				= new DrinkLogMenu();


	/** Sets the date to today's date (if the user timezone is ready). */
	public DailyLogView()
	{
		// Runs while the fragment is being built, when AppCore.instance or its calendar may not
		// exist yet. In that case the device-default calendar is used instead.
		resetToToday();
	}


	/** Sets the date to today's date (if the user timezone is ready). */
	private void resetToToday()
	{
		Calendar userCal;

		if ( AppCore.instance != null
				&& ( ( userCal = AppCore.instance.getUserCalendar() ) != null ) )
			userCal.setTime( AppCore.instance.toLocalDate( new Date() ) );
		else
		{
			userCal = GregorianCalendar.getInstance();
			Log.w( "dordatia", "DailyLogView - creating fallback calendar" );
		}

		day = userCal.get( Calendar.DATE );
		month = userCal.get( Calendar.MONTH );
		year = userCal.get( Calendar.YEAR );
	}


	private void shiftDay(
			final int numDays )
	{
		// getUserCalendar is also used to read today in updateDateHeader, so it may be a shared
		// calendar; it is always reset with set() before use.
		final Calendar cal = AppCore.instance.getUserCalendar();
		cal.set( year, month, day );
		// Uses 8:00 rather than midnight, so that adding days is less likely to land on the wrong
		// date around a daylight-saving change.
		cal.set( Calendar.HOUR_OF_DAY, 8 ); // Use 8:00 on the current date

		cal.add( Calendar.DATE, numDays );

		year = cal.get( Calendar.YEAR );
		month = cal.get( Calendar.MONTH );
		day = cal.get( Calendar.DATE );
	}


	private void selectEntry(
			final DrinkLogEntry entry )
	{
		// Entries are compared by reference, so the entry must be the same object that was loaded
		// into entries.
		for ( int i = 0; i < adapter.getCount(); i++ )
			if ( adapter.getItem( i ) == entry )
			{
				getListView().setSelection( i );
				break;
			}
	}


	private void updateIndicators()
	{
		expandButton.setImageResource(
				indicatorsExpanded ? R.drawable.ic_action_collapse : R.drawable.ic_action_expand
				);

		bacChart.setVisibility( indicatorsExpanded ? View.VISIBLE : View.GONE );
	}

	/**
	 * Offsets offered when duplicating an entry. Each is in milliseconds, from 10 minutes up to 3
	 * days after the original. The int products stay below 2^31 because 3 days is 259,200,000 ms.
	 */
	private static final long[]	timeOffsets_ms									= new long[]
	{
			10 * 60 * 1000,
			15 * 60 * 1000,
			20 * 60 * 1000,
			30 * 60 * 1000,
			45 * 60 * 1000,
			60 * 60 * 1000,
			90 * 60 * 1000,
			120 * 60 * 1000,
			180 * 60 * 1000,
			240 * 60 * 1000,
			360 * 60 * 1000,
			720 * 60 * 1000,
			1440 * 60 * 1000,
			2880 * 60 * 1000, // two days
			3 * 24 * 60 * 60 * 1000 // 3 days
	};


	/**
	 * Pops up a dialog for the user to pick the time of a duplicate of the selected entry.
	 * 
	 * @param entry - the entry to duplicate
	 */
	private void showTimeOfEntryDialog(
			final DrinkLogEntry entry )
	{
		final CharSequence[] timeSuggestions = new CharSequence[timeOffsets_ms.length + 1];
		final Date timeTrack = new Date();

		for ( int i = 0; i < timeOffsets_ms.length; i++ )
		{
			timeTrack.setTime( entry.getDate().getTime() + timeOffsets_ms[i] );

			final String offsetStr = AppCore.formatInterval( getActivity(), timeOffsets_ms[i] );

			// Offsets under a day show only the clock time, and longer ones also show the weekday,
			// since the copy lands on another date.
			if ( timeOffsets_ms[i] < DateUtils.DAY_IN_MILLIS )
				timeSuggestions[i] = AppCore.formatClockTime( getActivity(), timeTrack )
						+ " (+" + offsetStr + ")";
			else
				timeSuggestions[i] = AppCore.formatShortWeekdayAndTime( getActivity(), timeTrack )
						+ " (+" + offsetStr + ")";
		}

		// The extra last slot is "Now"; the click handler checks for it by index.
		timeSuggestions[timeSuggestions.length - 1] = getString( R.string.Now );

		final AlertDialog.Builder ltBuilder = new AlertDialog.Builder( getActivity() );
		ltBuilder.setTitle( R.string.drinkLogTimeOfNewEntry );
		ltBuilder.setItems( timeSuggestions, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick( DialogInterface dialog, int which )
			{
				// Special handling of "Now" option at the end of the list
				final long entryTimeMs =
						( which == timeSuggestions.length - 1 ) ?
								( new Date() ).getTime() :
								entry.getDate().getTime()
										+ timeOffsets_ms[which];

				// The new copy is then opened for editing with request code 1; onActivityResult
				// reloads the list when that returns RESULT_OK and removes the copy otherwise.
				duplicateEntry = AppCore.instance.drinkLog.copyAtTime(
						entry, entryTimeMs );

				// Start editing the adjusted entry
				final Intent intent = new Intent( getActivity(), EditDrinkEntry.class );
				intent.putExtra( "drink_to_edit", duplicateEntry.id );
				startActivityForResult( intent, 1 );
			}
		} );

		ltBuilder.create().show();
	}


	/**
	 * Starts a dialog for the current note.
	 */
	private void showNoteDialog()
	{
		// The hint shows the date of the note
		final Calendar activeCal = AppCore.instance.getUserCalendar();
		activeCal.set( year, month, day );
		activeCal.set( Calendar.HOUR_OF_DAY, 8 ); // Use 8:00 on the current date
		final String dateStr = AppCore.formatDate( getActivity(), activeCal.getTime(), activeCal );
		final String dialogTitle = getString( R.string.editDailyNote, dateStr );

		// The day is captured before the dialog opens, so the note is saved to this date even if
		// the user moves to another day meanwhile.
		final CalendarDay selected = currentDate();

		final EditText input = new EditText( getActivity() );
		final String currentNote = getNote();
		if ( currentNote == null )
			input.setText( "" );
		else
			input.setText( currentNote );
		input.setHint( dialogTitle );
		// auto-correcting, multi-line text
		input.setInputType( InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
				| InputType.TYPE_TEXT_FLAG_MULTI_LINE );
		input.setPadding( 16, 8, 16, 8 );

		final AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() )
				.setView( input )
				.setPositiveButton( R.string.OK, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface dialog, int which )
					{
						String newNote = input.getText().toString();
						// Saving empty text deletes the note instead of storing an empty one, so
						// updateNoteButton shows "add note" again.
						if ( newNote.isEmpty() )
							AppCore.instance.drinkLog.notes.removeNote( selected );
						else
							AppCore.instance.drinkLog.notes.putNote( selected, newNote );
						AppCore.instance.saveDrinkLog();
						updateNoteButton();
					}
				} )
				.setNegativeButton( R.string.Cancel, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface dialog, int i )
					{
						// Canceled.
					}
				} );
		final AlertDialog dlg = builder.create();
		// Show the soft keyboard with the dialog
		dlg.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE );
		dlg.show();
	}


	/** OnCreate the list view, set click listeners. */
	private void setupListClicks()
	{
		final ListView list = getListView();

		list.setTextFilterEnabled( true );
		list.setOnItemClickListener( new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick( AdapterView<?> parent, View view, final int position, final long id )
			{
				final String[] drinkContextMenu_text = new String[]
				{
								getString( R.string.drinkLogEntryEdit ),
								getString( R.string.drinkLogEntryDuplicate ),
								getString( R.string.drinkLogEntryRemove )
				};

				// Once the user taps an item, the list stops jumping to the bottom when new data
				// arrives.
				list.setTranscriptMode( ListView.TRANSCRIPT_MODE_NORMAL );

				final AlertDialog.Builder ltBuilder = new AlertDialog.Builder( getActivity() );
				ltBuilder.setTitle( (String) entries.get( (int) id ).get( "NameDetail" ) );
				ltBuilder.setItems( drinkContextMenu_text, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface dialog, int which )
					{
						// The entry is looked up again when the click happens, using the row id
						// given when the list was tapped.
						final DrinkLogEntry entry = entries.get( (int) id );

						switch ( which )
						{
							case 0:
								// Edit a drink entry
								final Intent intent = new Intent( getActivity(), EditDrinkEntry.class );
								intent.putExtra( "drink_to_edit", entry.id );
								startActivityForResult( intent, 0 );
								break;
							case 1:
								// duplicate entry - prompt user for new time
								showTimeOfEntryDialog( entry );
								break;
							case 2:
								// remove a drink entry
								AppCore.instance.drinkLog.removeEntry( entry );
								// The row is removed from both the log and the adapter's list, so
								// the view updates without a full reload.
								entries.remove( (int) id );
								adapter.notifyDataSetChanged();
								// Removing a drink changes the BAC curve, so the cached timeline
								// is cleared before it is redrawn.
								bacDrawable.invalidateCache();

								AppCore.showToast(
										getString( R.string.drinkLogEntryRemoved,
												entry.get( "NameDetail" ) ), true );

								// Save the drink log
								AppCore.instance.saveDrinkLog();
								updateSummary();
								updateChart();
								break;
						}
					}
				} );

				ltBuilder.create().show();
			}
		} );
	}


	/**
	 * Fetches all the entries for the current dates and stores them into {@link #entries}.
	 * 
	 * <p>
	 * Also updates the #adapter so that the list will display the freshly loaded data.
	 */
	private void loadEntries()
	{
		final SortedSet<DrinkLogEntry> fullLog = AppCore.instance.drinkLog.getEntrySet();

		entries.clear();

		// Fetch start and end timestamps for the current calendar date on the user's cal
		final long fromMs = AppCore.instance.dateFieldsToMillis( year, month, day ) + Settings2.dayStartMs;
		final long toMs = fromMs + DateUtils.DAY_IN_MILLIS;

		// subSet includes fromMs and excludes toMs, so a drink logged exactly at the next day's
		// start belongs to the next day.
		final SortedSet<DrinkLogEntry> entriesThisDay = fullLog.subSet(
				new DrinkLogEntry( new Date( fromMs ) ),
				new DrinkLogEntry( new Date( toMs ) ) );

		entries.addAll(entriesThisDay);

		// A new adapter is made on each load; the keys are read from each DrinkLogEntry as a map.
		adapter = new SimpleAdapter(
				this.getActivity(),
				entries,
				R.layout.drink_log_list_item,
				new String[]
				{
								"TimeSpan",
								"Name",
								"Volume",
								"Abv",
								"Cost",
								"PureAlcohol",
								"TopSeparator",
								"BottomSeparator"
				},
				new int[]
				{
								R.id.timeSpan,
								R.id.name,
								R.id.volume,
								R.id.abv,
								R.id.cost,
								R.id.pure_alcohol,
								R.id.top_separator,
								R.id.bottom_separator
				}
				);
		this.setListAdapter( adapter );
	}


	/**
	 * Refreshes the entire view.
	 */
	private void refreshAll()
	{
		updateDateHeader();
		updateChart();

		// Refresh the list
		loadEntries();
		updateSummary();
		updateNoteButton();
	}


	/**
	 * Updates the drink log summary text view with the current totals, using the appropriate style.
	 */
	private void updateSummary()
	{
		final DailyStats.DayEntry dayEntry = AppCore.instance.dailyStats.getEntry( year, month, this.day );

		// If we don't have any data for this day, blank the fields
		if ( dayEntry == null )
		{
			consumptionView.setVisibility( View.GONE );
			numDrinksView.setVisibility( View.GONE );
			costView.setVisibility( View.GONE );
			return;
		}

		// Pick the style of the quantity fields from the day's total
		final double todayTotal = dayEntry.getAlcoholUnits();
		final int styleForQtys;

		// A day with no alcohol always counts as good. Otherwise, with a setpoint, up to the
		// setpoint is good, up to twice it is bad, and above that is very bad. Without a setpoint
		// the style is neutral.
		if ( todayTotal == 0 )
			styleForQtys = R.style.TwoLineQuantityValueGood;
		else if ( Settings2.isUseConsumptionSetpoint() )
		{
			if ( todayTotal <= Settings2.getConsumptionSetpoint() )
				styleForQtys = R.style.TwoLineQuantityValueGood;
			else if ( todayTotal <= 2 * Settings2.getConsumptionSetpoint() )
				styleForQtys = R.style.TwoLineQuantityValueBad;
			else
				styleForQtys = R.style.TwoLineQuantityValueVeryBad;
		}
		else
			styleForQtys = R.style.TwoLineQuantityValueNeutral;

		// Update the consumption text field. This is a two-line quantity thingie
		final Spannable consumptionLbl =
				UnitConverter.formatUnitSpannable( todayTotal,
						styleForQtys, R.style.TwoLineQuantityText );
		consumptionView.setText( consumptionLbl );
		consumptionView.setVisibility( View.VISIBLE );


		// Rounds a fractional drink count to the nearest whole number, for example 2.5 becomes 3.
		final int numDrinks = (int) ( dayEntry.getDrinkCount() + 0.5 );

		// Update the drinks number text field, this is also quantity
		final Spannable numDrinksStr = DrinkLabels.buildLabel( getActivity(),
				R.plurals.drinks, numDrinks, styleForQtys, R.style.TwoLineQuantityText );
		numDrinksView.setText( numDrinksStr );
		numDrinksView.setVisibility( View.VISIBLE );

		if ( Settings2.trackCosts )
		{
			final String costStr = AppCore.formatMoney( dayEntry.getCost() );
			final String costLabel = getString( R.string.Cost );
			final Spannable costValue = DrinkLabels.buildSpannable( getActivity(),
					costLabel, R.style.TwoLineQuantityText,
					costStr, styleForQtys );
			costView.setText( costValue );
			costView.setVisibility( View.VISIBLE );
		}
		else
			costView.setVisibility( View.GONE );
	}


	/**
	 * Updates the text that displays the date at the top ruler, including the arrows
	 */
	private void updateDateHeader()
	{
		final Calendar today = AppCore.instance.getUserCalendar();
		final int td = today.get( Calendar.DATE );
		final int tm = today.get( Calendar.MONTH );
		final int ty = today.get( Calendar.YEAR );

		// Compares against today's date before the same calendar is moved to the selected day
		// below.
		final boolean isToday = ( ( year == ty )
				&& ( month == tm )
				&& ( day == td ) );

		// Set the date in the header first
		today.set( year, month, day );
		today.set( Calendar.HOUR_OF_DAY, 8 ); // Use 8:00 on the current date
		final String formattedDate =
				AppCore.formatWeekdayAndDate( this.getActivity(), today.getTime() );

		dateButton.setText( formattedDate );

		// Hide the home button if we're on today
		todayButton.setVisibility( isToday ? View.GONE : View.VISIBLE );
	}


	/**
	 * Updates the chart above the list to show the correct time span and indicate the current time
	 * selection.
	 */
	private void updateChart()
	{
		bacDrawable.setCenterTime( currentDate().toMillis() );
		bacChart.invalidate();
	}


	/**
	 * Updates the note button based on the current date. Shows the notes text if it's defined,
	 * otherwise shows "add note" text.
	 */
	private void updateNoteButton()
	{
		final String note = getNote();
		if ( note == null )
			editNoteButton.setText( R.string.addDailyNote );
		else
			editNoteButton.setText( note );
	}


	/**
	 * Returns the note on the current date, or null if there is none.
	 * 
	 * @return note for the current date, or null if none exists
	 */
	private String getNote()
	{
		final CalendarDay currentDate = currentDate();
		final DayNotes notes = AppCore.instance.drinkLog.notes;
		return notes.hasNote( currentDate )
				? notes.getNote( currentDate ) : null;
	}


	private CalendarDay currentDate()
	{
		return new CalendarDay( year, month, day );
	}


	/** {@inheritDoc} */
	@Override
	public void onActivityCreated( final Bundle savedInstanceState )
	{
		// Ensure displays are correct for the recent time
		updateDateHeader();
		updateChart();
		updateNoteButton();
		updateIndicators();
		setupListClicks();

		// The date fields are set first and super is called last, after the click handlers are
		// attached.
		super.onActivityCreated( savedInstanceState );
	}


	@Override
	public void onActivityResult( int requestCode, final int resultCode, final Intent data )
	{
		switch ( requestCode )
		{
			case 1:
				// A cancelled duplicate is taken out of the log again.
				if ( resultCode != Activity.RESULT_OK )
					AppCore.instance.drinkLog.removeEntry( duplicateEntry );
			case 0:
			// Codes 0 and 1 come from the edit and duplicate flows in this class. All three codes
			// reload data for the current day.
			case 43682:
				if ( resultCode == Activity.RESULT_OK )
				{
					// A drink log entry has changed, reload data
					loadEntries();
					updateSummary();

					bacDrawable.invalidateCache();
					updateChart();
				}
				break;
			case 4:
				if ( resultCode == Activity.RESULT_OK )
				{
					final int[] ymd = DayExtras.getDayArrayExtra( data );
					year = ymd[0];
					month = ymd[1];
					day = ymd[2];

					refreshAll();
				}
				break;
			case 43683:
				if ( resultCode == Activity.RESULT_OK )
				{
					// The id defaults to -1 when the extra is missing; findById's result is
					// null-checked before use.
					final long entryId = data.getLongExtra( "drinkLogEntryId", -1 );

					// Change the date and selection to the selected entry
					AppCore.instance.drinkLog.getEntries();
					final DrinkLogEntry selectedEntry = AppCore.instance.drinkLog.findById( entryId );
					if ( selectedEntry != null )
					{
						// Set the day to the date of the entry, then refresh to select it
						final CalendarDay date = new CalendarDay( selectedEntry.getDate().getTime() );
						year = date.year;
						month = date.month;
						day = date.day;

						// refreshAll must run first so that the adapter holds the target day's
						// entries before one is selected.
						refreshAll();
						selectEntry( selectedEntry );
					}
				}
				break;
			default:
				break;
		}
	}


	/** {@inheritDoc} */
	@Override
	public void onCreateOptionsMenu( final Menu menu, final MenuInflater inflater )
	{
		menuHelper.inflateMenu( menu, inflater, new DrinkLogMenu.OnLogClearedListener()
		{
			@Override
			public void onCleared()
			{
				refreshAll();
			}
		} );

		super.onCreateOptionsMenu( menu, inflater );
	}


	/**
	 * Called when the drink log view gets the initial request to draw itself.
	 * 
	 * @param layoutInflater - a LayoutInflater able to load our view
	 * @param container - the parent View that your Fragment's UI should be attached to
	 * @param savedInstanceState - If non-null, this fragment is being re-constructed from a
	 *            previous saved state as given here.
	 */
	@Override
    public View onCreateView( final LayoutInflater layoutInflater,
			final ViewGroup container,
			final Bundle savedInstanceState )
	{
		final View root = layoutInflater.inflate(
				R.layout.daily_log_view, container, false );

		// A restored date and expanded state take priority over today's date set in the
		// constructor.
		if ( savedInstanceState != null )
		{
			final int[] ymd = DayExtras.getDayArray( savedInstanceState );
			if ( ymd != null )
			{
				year = ymd[0];
				month = ymd[1];
				day = ymd[2];
			}

			indicatorsExpanded = savedInstanceState.getBoolean( "indicatorsExpanded", false );
		}

		this.setHasOptionsMenu( true );

		// Find subviews for stats textviews
		consumptionView = (TextView) root.findViewById( R.id.Consumption );
		numDrinksView = (TextView) root.findViewById( R.id.NumDrinks );
		costView = (TextView) root.findViewById( R.id.Cost );

		final DisplayMetrics dim = this.getResources().getDisplayMetrics();

		bacChart = (ImageView) root.findViewById( R.id.BACChart );
		bacChart.setImageDrawable( bacDrawable = new TimelineDrawable( bacChart ) );

		final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bacChart.getLayoutParams();

		// A wider-than-tall screen is treated as landscape. The chart takes 20% of the height in
		// landscape and 30% in portrait, computed in integers.
		if ( dim.widthPixels > dim.heightPixels )
			// For landscape orientation, use a smaller chart
			params.height = dim.heightPixels * 20 / 100;
		else
			// For portrait orientation, use a taller chart
			params.height = dim.heightPixels * 30 / 100;

		bacChart.setLayoutParams( params );

		// Set the list to reflect today's date
		assert entries.isEmpty();
		loadEntries();
		updateSummary();

		final ImageButton prevDayBtn = (ImageButton) root.findViewById( R.id.ButtonPrevDay );
		prevDayBtn.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( final View v )
			{
				shiftDay( -1 );
				refreshAll();
			}
		} );

		final ImageButton nextDayBtn = (ImageButton) root.findViewById( R.id.ButtonNextDay );
		nextDayBtn.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( final View v )
			{
				shiftDay( 1 );
				refreshAll();
			}
		} );

		todayButton = (ImageButton) root.findViewById( R.id.ButtonToday );
		todayButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( final View v )
			{
				resetToToday();
				refreshAll();
			}
		} );

		// launch month calendar activity when date button is clicked
		dateButton = (Button) root.findViewById( R.id.ButtonDate );
		dateButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( final View v )
			{
				final Intent intent = new Intent(
						getActivity(), DrinkLogMonthlyCalendarActivity.class );
				DayExtras.putDayExtra( intent, year, month, day );
				startActivityForResult( intent, 4 );
			}
		} );

		editNoteButton = (Button) root.findViewById( R.id.ButtonEditNote );
		editNoteButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( final View v )
			{
				showNoteDialog();
			}
		} );

		expandButton = (ImageButton) root.findViewById( R.id.ButtonExpandIndicators );
		expandButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( final View v )
			{
				indicatorsExpanded = !indicatorsExpanded;
				updateIndicators();
			}
		} );

		return root;
	}


	/** {@inheritDoc} */
	@Override
	public boolean onOptionsItemSelected( final MenuItem item )
	{
		// Set up the menu listener to route requests back to this activity, if
		// needed
		menuHelper.setIntentExtras( year, month, day );

		// Try to handle it here, and fallback to default handler.
		return menuHelper.handleMenuItem( this, item )
				? true : super.onOptionsItemSelected( item );
	}


	/** {@inheritDoc} */
	@Override
	public void onSaveInstanceState( final Bundle outState )
	{
		// The day and expanded state saved here are read back in onCreateView.
		DayExtras.putDayBundle( outState, year, month, day );

		outState.putBoolean( "indicatorsExpanded", indicatorsExpanded );
		super.onSaveInstanceState( outState );
	}
}
