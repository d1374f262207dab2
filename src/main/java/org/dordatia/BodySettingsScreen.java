/*
 * Shows the body-related preferences from XML and keeps each one's summary line in step with its
 * value, adding units read from Settings2. Every change listener rebuilds its summary from the new
 * value, notifies the root adapter so the list redraws, and returns true so the value is stored.
 * The metabolism preference is taken out of its category when no body mass has been set.
 */
package org.dordatia;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.widget.BaseAdapter;

public class BodySettingsScreen extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences_body);

        // The root adapter is captured so each listener can call notifyDataSetChanged and make the
        // list show the new summary.
        final BaseAdapter adapter = (BaseAdapter) getPreferenceScreen().getRootAdapter();

        final EditTextPreference bodyWeightPref
                = (EditTextPreference) findPreference("bodyWeightInCurrentUnit");
        // The dialog message and the summary both name the current body mass unit.
        bodyWeightPref.setDialogMessage(getString(R.string.bodyWeight, Settings2.bodyMassUnit.getLabel()));
        bodyWeightPref.setSummary
                (
                        bodyWeightPref.getText() + " " + Settings2.bodyMassUnit.getSymbol()
                );
        bodyWeightPref.setOnPreferenceChangeListener
                (
                        new Preference.OnPreferenceChangeListener() {
                            public boolean onPreferenceChange(Preference pref, Object newValue) {
                                bodyWeightPref.setSummary
                                        (
                                                newValue.toString() + " " +
                                                        Settings2.bodyMassUnit.getSymbol()
                                        );
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                );

        final ListPreference sexPref
                = (ListPreference) findPreference("sex");
        // Any stored value other than "FEMALE", in any letter case, shows as Male.
        sexPref.setSummary
                (
                        sexPref.getValue().equalsIgnoreCase("FEMALE") ?
                                getString(R.string.Female) : getString(R.string.Male)
                );
        sexPref.setOnPreferenceChangeListener
                (
                        new Preference.OnPreferenceChangeListener() {
                            public boolean onPreferenceChange(Preference pref, Object newValue) {
                                sexPref.setSummary
                                        (
                                                newValue.toString().equalsIgnoreCase("FEMALE") ?
                                                        getString(R.string.Female) : getString(R.string.Male)
                                        );
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                );

        final EditTextPreference consumptionGoalPref
                = (EditTextPreference) findPreference("consumptionSetpointInCurrentUnit");
        // A PER_PERIOD setting is shown as a per-day goal; every other period unit is used as it
        // is.
        UnitConverter.DrinkPeriod goalPeriod =
                Settings2.alcoholPerTimeUnit.equals(UnitConverter.DrinkPeriod.PER_PERIOD) ?
                        UnitConverter.DrinkPeriod.PER_DAY :
                        Settings2.alcoholPerTimeUnit;
        final String unitPerPeriod = (Settings2.pureAlcoholUnit.getName() + " " + goalPeriod.getLongName());

        consumptionGoalPref.setDialogMessage(getString(R.string.consumptionGoal, unitPerPeriod));
        // The first summary adds the symbol and short period in parentheses, but the summary
        // written by the listener leaves them out.
        consumptionGoalPref.setSummary
                (
                        consumptionGoalPref.getText() + " " +unitPerPeriod +
                                " (" + Settings2.pureAlcoholUnit.getSymbol() + goalPeriod.getShortName() + ")"
                );
        consumptionGoalPref.setOnPreferenceChangeListener
                (
                    new Preference.OnPreferenceChangeListener() {
                        public boolean onPreferenceChange(Preference pref, Object newValue) {
                            consumptionGoalPref.setSummary
                                    (
                                            newValue.toString() + " " + unitPerPeriod
                                    );
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                );

        final EditTextPreference metabolismPref
                = (EditTextPreference) findPreference("metabolismRateAdjustmentPercent");
        final String percentVal = AppCore.formatPercent(Settings2.metabolismRatePercent);

        metabolismPref.setDialogMessage(getString(R.string.metabolismRate));
        metabolismPref.setSummary
                (
                        getString(R.string.metabolismRateLong, percentVal)
                );
        metabolismPref.setOnPreferenceChangeListener
                (
                        new Preference.OnPreferenceChangeListener() {
                            public boolean onPreferenceChange(Preference pref, Object newValue) {
                                // If the text does not parse to a number, the summary keeps its
                                // old value, yet the change is still accepted because the listener
                                // returns true.
                                double percent = AppCore.parseNumber((String) newValue);
                                if (!Double.isNaN(percent)) {
                                    String percentVal = AppCore.formatPercent(percent);

                                    metabolismPref.setSummary(getString(R.string.metabolismRateLong, percentVal));
                                    adapter.notifyDataSetChanged();
                                }
                                return true;
                            }
                        }
                );

        // Without a body mass the metabolism preference is removed from this screen only; it is
        // not deleted from storage.
        if (!Settings2.bodyMassSet) {
            PreferenceCategory category
                    = (PreferenceCategory) findPreference("bodySettingsCategory");
            category.removePreference(metabolismPref);
        }
    }   // onCreate
}
