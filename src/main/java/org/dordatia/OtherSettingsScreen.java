/*
 * Builds the "other settings" preference screen from R.xml.preferences_others and keeps Settings2
 * in step with it. onCreate attaches a listener to each preference. Most listeners copy the new
 * value into a Settings2 field, persist it with AppCore.instance.savePreferences, and rewrite the
 * affected summaries. Summaries that depend on several settings (home time zone, BAC limit, day
 * start, currency) are rebuilt together by refreshSummaries, which listeners call after changing
 * Settings2 and which onCreate calls once at the end. After a summary changes, the root adapter is
 * notified so the visible list redraws, while showSystemInfo and the remove-ads pair are driven by
 * clicks and activity results.
 */
package org.dordatia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.BaseAdapter;

import java.util.Locale;
import java.util.TimeZone;

public class OtherSettingsScreen extends PreferenceActivity {

	/**
	 * Turns a day-start offset in milliseconds into a label by whole hours, dropping any minutes:
	 * 0 gives the midnight string, 1 to 11 give hrAM with the hour, and 12 or more give hrPM with
	 * the hour minus 12. Example: 64,800,000 ms is 18 hours, so hrPM receives 6. The chosen text
	 * is then wrapped in dayStartsAt.
	 */
	String formatDayStart(long dayStartMs) {
		long hours = dayStartMs/(3600*1000);
		return getString(R.string.dayStartsAt, 
				hours == 0 ? getString(R.string.midnight) : hours < 12 ? getString(R.string.hrAM, hours) : getString(R.string.hrPM, hours-12) );
	}

	/**
	 * Takes the list value as a string; a non-numeric value makes Integer.valueOf throw
	 * NumberFormatException. The parsed count goes to AppCore.getPluralStringByCount twice,
	 * alongside the buttons plural resource.
	 */
	String formatButtonCount(String num) {
		int buttonCount=Integer.valueOf(num);
		return AppCore.getPluralStringByCount(R.plurals.buttons, buttonCount, buttonCount);
	}

	/**
	 * Shows a dialog listing app label, package, version, device model, Android release, locale
	 * and display metrics. The text is assembled as HTML and rendered by Html.fromHtml, so only
	 * the br tags break lines and the appended newline characters count as plain whitespace. The
	 * deprecation suppression covers the default-display metrics lookup.
	 */
	@SuppressWarnings("deprecation")
	protected void showSystemInfo() {
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle(R.string.systemInfo);
		StringBuilder sb=new StringBuilder();
		ApplicationInfo ai=getApplicationInfo();
		sb.append("<b>");
		sb.append(getString(ai.labelRes));
		sb.append("</b>\n");
		sb.append("<br>\n");
		sb.append(ai.packageName);
		sb.append("<br>\n");
		try {
			PackageInfo pi=getPackageManager().getPackageInfo(getPackageName(), 0);
			sb.append("<b>App version:</b> ");
			sb.append(pi.versionName);
			sb.append(" (");
			sb.append(pi.versionCode);
			sb.append(")<br>\n");
		} catch (PackageManager.NameNotFoundException e) {
			sb.append("Cannot retrieve version info: ");
			sb.append(e);
			sb.append("<br>\n");
		}
		sb.append("<br>\n");
		sb.append("<b>Phone:</b> ");
		sb.append(Build.MODEL);
		sb.append("<br>\n");
		sb.append("<b>Android version:</b> ");
		sb.append(Build.VERSION.RELEASE);
		sb.append(" ");
		sb.append(Build.VERSION.CODENAME);
		sb.append("<br>\n");
		sb.append("<br>\n");
		// Country and language are read from the default locale at the moment the dialog is built.
		Locale l = Locale.getDefault(); 	
		sb.append("<b>Country:</b> ");
		sb.append(l.getCountry());
		sb.append("<br>\n");
		sb.append("<b>Language:</b> ");
		sb.append(l.getLanguage());
		sb.append("<br>\n");
		sb.append("<br>\n");
		// Metrics come from the default display of this activity's window manager: width and
		// height in pixels, then densityDpi and the density scale factor.
		DisplayMetrics dm=new DisplayMetrics();
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		display.getMetrics(dm);
		sb.append("<b>Display:</b> ");
		sb.append(dm.widthPixels);
		sb.append("x");
		sb.append(dm.heightPixels);
		sb.append(", ");
		sb.append(dm.densityDpi);
		sb.append("dpi, ");
		sb.append(dm.density);
		sb.append("<br>\n");
		
		
		builder.setMessage(Html.fromHtml(sb.toString()));
		// The OK listener is empty; pressing the button only closes the dialog.
		builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		});
        
		AlertDialog dialog = builder.create();
		dialog.show();

	}


	/**
	 * Rewrites the summaries that are computed from Settings2 rather than from a preference's own
	 * stored value. It reads Settings2, so listeners update Settings2 first and call this
	 * afterwards.
	 */
	void refreshSummaries() {
		Preference homeTimeZone=findPreference("homeTimeZone");
		// When the saved home zone equals the device's current zone there is nothing to adopt, so
		// the item is disabled and shows only the zone name. Otherwise it also names the device
		// zone and stays clickable; the click handler in onCreate copies the device zone into
		// Settings2.
		if( Settings2.homeTimeZone.equals(TimeZone.getDefault())) {
			homeTimeZone.setEnabled(false);
			homeTimeZone.setSummary(Settings2.homeTimeZone.getDisplayName());
		} else {
			homeTimeZone.setSummary(Settings2.homeTimeZone.getDisplayName()+"\n"+getString(R.string.homeTimeZoneSummary, TimeZone.getDefault().getDisplayName()));
			homeTimeZone.setEnabled(true);
		}

		EditTextPreference bacLimit=(EditTextPreference) findPreference("legalBACLimit");

		// The dialog message names the current BAC unit symbol and the edit text is preset to the
		// limit formatted in that unit, so switching the unit also changes the number the user
		// edits.
		bacLimit.setDialogMessage(getString(R.string.legalBACLimitPref, Settings2.bacUnit.getSymbol()));
		bacLimit.setSummary(UnitConverter.formatConcentration(Settings2.legalLimitPermille));
		bacLimit.setText(UnitConverter.formatConcentrationValue(Settings2.legalLimitPermille));

		Preference dayStart=findPreference("dayStart");
		dayStart.setSummary(formatDayStart(Settings2.dayStartMs));
		
		// The currency key comes from a string resource rather than a literal, matching the lookup
		// in onCreate.
		Preference currency=findPreference(getString(R.string.keyCurrencySymbol));
		currency.setSummary(AppCore.getStringWithArgs(R.string.currencySymbolLong, Settings2.currencySymbol)); 
		
	}


    /**
     * Reflects whether ads have been removed. Build type 1 returns at once because onCreate
     * removes this preference in that build. A non-zero removed state disables the item and swaps
     * in the adsRemoved summary; nothing here resets the summary when the state is zero.
     */
    void updateRemoveAdsPref() {
        if(AppCore.instance.activityContext.getLoggedDrinkCount()==1)
            return;
        Preference removeAds=findPreference("removeAds");
        boolean hiddenAds=AppCore.instance.activityContext.getPresetDrinkCount()!=0;
        removeAds.setEnabled(!hiddenAds);
        if(hiddenAds)
            removeAds.setSummary(R.string.adsRemoved);
    }

    /**
     * Results arrive here from activities started with this screen as host, such as the ad-removal
     * flow launched in onCreate. They go to activityContext.handleActivityResult, and only when it
     * returns true is the remove-ads item refreshed.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		AppCore.logMessage("OtherSettingsScreen:onActivityResult "+requestCode + " "+ resultCode);
        if(AppCore.instance.activityContext.handleActivityResult(requestCode, resultCode, data))
            updateRemoveAdsPref();
	}

	
	/**
	 * If AppCore.ensureMainActivity returns true, the activity finishes before any preference is
	 * loaded or touched. Otherwise each preference gets its listener; listeners return true, so
	 * the framework also stores the new value in shared preferences.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(AppCore.ensureMainActivity(this)) {
			finish();
			return;
		}
		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.preferences_others);
		
		// The root adapter backs the displayed list; listeners call notifyDataSetChanged on it
		// after setting a summary so the visible rows redraw with the new text.
		@SuppressWarnings("deprecation")
		final BaseAdapter adapter = (BaseAdapter) getPreferenceScreen().getRootAdapter() ;

		// List values are enum constant names, so valueOf maps them straight back to a unit; a
		// value that names no constant throws IllegalArgumentException.
		final ListPreference bodyMassUnitPref=(ListPreference) findPreference("bodyMassUnit");
		System.out.println("bodyMassUnit: "+bodyMassUnitPref.getValue());
		bodyMassUnitPref.setSummary(UnitConverter.WeightUnit.valueOf(bodyMassUnitPref.getValue()).getLabel());
		bodyMassUnitPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference,Object newValue) {
				bodyMassUnitPref.setSummary(UnitConverter.WeightUnit.valueOf(newValue.toString()).getLabel());
				adapter.notifyDataSetChanged();
				return true;
			}
		});
		final ListPreference volumeUnitPref=(ListPreference) findPreference("volumeUnit");
		volumeUnitPref.setSummary(UnitConverter.VolumeUnit.valueOf(volumeUnitPref.getValue()).getLabel());
		volumeUnitPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference,Object newValue) {
				volumeUnitPref.setSummary(UnitConverter.VolumeUnit.valueOf(newValue.toString()).getLabel());
				adapter.notifyDataSetChanged();
				return true;
			}
		});

		// Unlike the other unit lists, this one updates Settings2.bacUnit before calling
		// refreshSummaries, because the BAC limit summary, dialog message and edit value are all
		// formatted in that unit; switching units reformats legalLimitPermille in the new unit at
		// once.
		final ListPreference bloodAlcoholPref=(ListPreference) findPreference("bloodAlcoholUnit");
		bloodAlcoholPref.setSummary(UnitConverter.ConcentrationUnit.valueOf(bloodAlcoholPref.getValue()).getLabel());
		bloodAlcoholPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Settings2.bacUnit=UnitConverter.ConcentrationUnit.valueOf(newValue.toString());
				bloodAlcoholPref.setSummary(Settings2.bacUnit.getLabel());
				AppCore.instance.savePreferences();
				refreshSummaries();
				adapter.notifyDataSetChanged();
				return true;
			}
		});

		// Alcohol units use getName for their summary, and the period list below uses getFullName,
		// rather than getLabel.
		final ListPreference alcoholPref=(ListPreference) findPreference("pureAlcoholUnit");
		alcoholPref.setSummary(UnitConverter.AlcoholUnit.valueOf(alcoholPref.getValue()).getName());
		alcoholPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				alcoholPref.setSummary(UnitConverter.AlcoholUnit.valueOf(newValue.toString()).getName());
				adapter.notifyDataSetChanged();
				return true;
			}
		});
		
		
		final ListPreference alcoholPerTimePref=(ListPreference) findPreference("alcoholPerTimeUnit");
		alcoholPerTimePref.setSummary(UnitConverter.DrinkPeriod.valueOf(alcoholPerTimePref.getValue()).getFullName());
		alcoholPerTimePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				alcoholPerTimePref.setSummary(UnitConverter.DrinkPeriod.valueOf(newValue.toString()).getFullName());
				adapter.notifyDataSetChanged();
				return true;
			}
		});

		// Stores the new symbol and saves, then calls AppCore.resetCurrency before
		// refreshSummaries so the currency summary is rebuilt after the reset.
		EditTextPreference currencySymbol=(EditTextPreference) findPreference(getString(R.string.keyCurrencySymbol));
		currencySymbol.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Settings2.currencySymbol=(String) newValue;
				AppCore.instance.savePreferences();
				AppCore.resetCurrency();
				refreshSummaries();
				adapter.notifyDataSetChanged();
				return true;
			}
		});
		
		// In build type 1 the remove-ads item is taken out of category_misc entirely; in other
		// builds it is updated now and, on click, starts ad removal with this activity as host, so
		// the result returns to onActivityResult.
		Preference removeAds=findPreference("removeAds");
        if(AppCore.instance.activityContext.getLoggedDrinkCount()==1) {
            ((PreferenceCategory)findPreference("category_misc")).removePreference(removeAds);
        } else {
            updateRemoveAdsPref();
            removeAds.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AppCore.instance.activityContext.attachToActivity(OtherSettingsScreen.this);
                    return true;
                }
            });
        }
		// Clicking adopts the device's current zone as home zone. refreshSummaries then finds the
		// two equal and disables the item, and the daily statistics are refreshed afterwards.
		Preference homeTimeZone=findPreference("homeTimeZone");
		homeTimeZone.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Settings2.homeTimeZone=TimeZone.getDefault();
				AppCore.instance.savePreferences();
				refreshSummaries();
				AppCore.instance.dailyStats.refresh();
				return true;
			}
		});
		// The list value is a whole number of hours converted to milliseconds in long arithmetic:
		// "6" becomes 6 × 3600 × 1000 = 21,600,000. Daily statistics are refreshed after saving,
		// as with the home time zone.
		findPreference("dayStart").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Settings2.dayStartMs=Long.valueOf(newValue.toString())*3600L*1000L;
				AppCore.instance.savePreferences();
				refreshSummaries();
				AppCore.instance.dailyStats.refresh();
				return true;
			}
		});
		
		// The entered text is parsed with AppCore.parseNumber and a NaN result leaves Settings2
		// unchanged; a number is converted with UnitConverter.fromConcentration before being
		// stored as legalLimitPermille and saved. The listener returns true in both cases, so the
		// preference keeps the entered text either way.
		EditTextPreference bacLimit=(EditTextPreference) findPreference("legalBACLimit");
		bacLimit.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				double newBacDouble=AppCore.parseNumber(newValue.toString());
				if(!Double.isNaN(newBacDouble)) {
					Settings2.legalLimitPermille=UnitConverter.fromConcentration(newBacDouble);
					AppCore.instance.savePreferences();
					refreshSummaries();
					adapter.notifyDataSetChanged();
				}
				return true;
			}
		});
		
		findPreference("shareMenuRate").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				AppCore.instance.activityContext.showShareRateMenu();
				return true;
			}
		});
		findPreference("systemInfo").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showSystemInfo();
				return true;
			}
		});
		// Values are BackupFrequency constant names; the summary wraps the constant's label in
		// permanentBackupsSummary both at start and on change.
		final ListPreference backupFrequency=(ListPreference) findPreference("backupFrequency");
		backupFrequency.setSummary(getString(R.string.permanentBackupsSummary,Settings2.BackupFrequency.valueOf(backupFrequency.getValue()).getLabel()));
		backupFrequency.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,Object newValue) {
			    Settings2.permanentBackupFrequency=Settings2.BackupFrequency.valueOf(newValue.toString());
				backupFrequency.setSummary(getString(R.string.permanentBackupsSummary,Settings2.permanentBackupFrequency.getLabel()));
				AppCore.instance.savePreferences();
				refreshSummaries();
				adapter.notifyDataSetChanged();
				return true;
			}
		});
		
		// Runs three steps in this order: AppCore.instance.saveLog(true, true), saveBackupFile,
		// then requestGoogleBackup with this activity.
		findPreference("backupNow").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				AppCore.instance.saveLog(true,true);
				AppCore.instance.saveBackupFile();
				AppCore.instance.requestGoogleBackup(OtherSettingsScreen.this);
				return true;
			}
		});
		// Restoring is handed to AppCore's backup picker, hosted by this activity.
		findPreference("restoreBackup").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				AppCore.instance.showBackupPicker(OtherSettingsScreen.this);
				return true;
			}
		});
		// Checkbox preferences deliver their new value as a Boolean, which is cast and copied to
		// the matching Settings2 field before saving; the four switches below follow the same
		// pattern.
		findPreference("gridLines").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,Object newValue) {
				Settings2.bacChartGridLines=(Boolean) newValue;
				AppCore.instance.savePreferences();
				return true;
			}
		});
		findPreference("legalLimitLine").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,Object newValue) {
				Settings2.bacChartLegalLine=(Boolean) newValue;
				AppCore.instance.savePreferences();
				return true;
			}
		});
		findPreference("BACChartGradient").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,Object newValue) {
				Settings2.bacChartGradient=(Boolean) newValue;
				AppCore.instance.savePreferences();
				return true;
			}
		});
		findPreference("animateTexts").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,Object newValue) {
				Settings2.animateTexts=(Boolean) newValue;
				AppCore.instance.savePreferences();
				return true;
			}
		});
		findPreference("BACTextGrow").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,Object newValue) {
				Settings2.bacTextGrow=(Boolean) newValue;
				AppCore.instance.savePreferences();
				return true;
			}
		});
		// The list value is a count held as a string; it is parsed into Settings2.numRecentButtons
		// and shown through the plural-aware formatButtonCount.
		final ListPreference numRecentButtons=(ListPreference) findPreference("numRecentButtons");
		numRecentButtons.setSummary(formatButtonCount(numRecentButtons.getValue()));
		numRecentButtons.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,Object newValue) {
			    Settings2.numRecentButtons=Integer.valueOf(newValue.toString());
				numRecentButtons.setSummary(formatButtonCount((String)newValue));
				AppCore.instance.savePreferences();
				refreshSummaries();
				adapter.notifyDataSetChanged();
				return true;
			}
		});
		// The banner-position switch is enabled only when getAdBannerState returns non-zero; its
		// listener stores the value like the other switches.
		final Preference adBannerPref=findPreference("adBannerOnTop");
		adBannerPref.setEnabled(AppCore.instance.activityContext.getAdBannerState()!=0);
		adBannerPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,Object newValue) {
				Settings2.adBannerOnTop=(Boolean) newValue;
				AppCore.instance.savePreferences();
				return true;
			}
		});
		
		// Runs once after all listeners are attached, filling the Settings2-driven summaries for
		// the first display.
		refreshSummaries();

		
		
	}

	/**
	 * These lifecycle overrides only call the superclass; nothing is saved on pause or stop
	 * because each listener saves as it changes a value.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

}
