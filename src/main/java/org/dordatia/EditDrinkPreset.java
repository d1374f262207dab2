/*
 * Form for one drink preset. It opens with the preset's name, volume, alcohol and cost as extras,
 * plus a title, and shows those values for editing. On save it replaces the preset matching those
 * original values with a new one built from the form. The original extras serve as the old
 * preset's identity, so lookup and removal match on all four of them. Cost views are hidden when
 * costs are not tracked.
 */
package org.dordatia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class EditDrinkPreset extends Activity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (AppCore.ensureMainActivity(this)) {
      finish();
      return;
    }

    setContentView(R.layout.edit_drink_preset);

    Intent intent = getIntent();

    // The intent must carry extras; a missing number reads as 0.0.
    final String name = intent.getExtras().getString("drink_preset_name");
    final double volume = intent.getExtras().getDouble("drink_preset_volume");
    final double alcohol = intent.getExtras().getDouble("drink_preset_alcohol");
    final double cost = intent.getExtras().getDouble("drink_preset_cost");

    setTitle(intent.getExtras().getString("drink_preset_caption"));

    final EditText nameEdit = (EditText) findViewById(R.id.Name);
    TextView volumeLabel = (TextView) findViewById(R.id.VolumeLabel);
    final EditText volumeEdit = (EditText) findViewById(R.id.Volume);
    final EditText alcoholEdit = (EditText) findViewById(R.id.Alcohol);
    // The separator may be absent from the layout, hence the null check before hiding it.
    View separator = findViewById(R.id.SeparatorTimeCost);
    TextView costLabel = (TextView) findViewById(R.id.CostLabel);
    TextView costUnitLabel = (TextView) findViewById(R.id.CostUnit);
    final EditText costEdit = (EditText) findViewById(R.id.Cost);

    if (Settings2.trackCosts) {
      costUnitLabel.setText(AppCore.getCurrencyLabel());
    } else {
      if (separator != null) {
        separator.setVisibility(View.GONE);
      }
      costLabel.setVisibility(View.GONE);
      costUnitLabel.setVisibility(View.GONE);
      costEdit.setVisibility(View.GONE);
    }

    volumeLabel.setText(getString(R.string.volumeWithUnit, Settings2.volumeUnit.getLabel()));
    nameEdit.setText(name);
    // Volume is shown in the unit from Settings2.volumeUnit, and the save handler converts the
    // typed value back with fromVolumeUnits before storing it.
    volumeEdit.setText(UnitConverter.formatVolume(volume));
    alcoholEdit.setText(UnitConverter.formatOneDecimal(alcohol));
    costEdit.setText(AppCore.formatNumber(cost));

    Button saveButton = (Button) findViewById(R.id.ButtonSaveChanges);
    saveButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          String newName = nameEdit.getText().toString();
          double newVolume = AppCore.parseNumber(volumeEdit.getText().toString());
          double newAlcohol = AppCore.parseNumber(alcoholEdit.getText().toString());
          double newCost = AppCore.parseNumber(costEdit.getText().toString());
          // If any field fails to parse (parseNumber returns NaN), the form stays open and nothing
          // is saved. A hidden cost field still holds the formatted old cost, so it parses even
          // when costs are off.
          if (Double.isNaN(newVolume) || Double.isNaN(newAlcohol) || Double.isNaN(newCost))
            return;
          newVolume = UnitConverter.fromVolumeUnits(newVolume);
          // Replace the old preset, keeping its pin position.
          DrinkPreset oldPreset = AppCore.instance.drinkPresets.findPreset(name, volume, alcohol, cost);
          // The pin slot carries over to the new preset; if no preset matched, it falls back to 0
          // (unpinned).
          int oldPinIndex = oldPreset == null ? 0 : oldPreset.pinIndex;
          // Lookup and removal use the original values, not the edited ones, so a renamed or
          // resized preset replaces the one that was opened.
          AppCore.instance.drinkPresets.removePreset(name, volume, alcohol, cost);
          DrinkPreset newPreset = new DrinkPreset(newName, "", newVolume, newAlcohol, newCost);
          newPreset.pinIndex = oldPinIndex;
          AppCore.instance.drinkPresets.addPreset(newPreset);
          // The result is set before finish so the preset list sees RESULT_OK for request code 1
          // and refreshes. The save after finish still runs, since finish only schedules the
          // close.
          setResult(RESULT_OK);
          finish();
          AppCore.instance.saveDrinkPresets();
          AppCore.showToast(getString(R.string.presetSaved2, newName), true);
        }
      });

    Button cancelButton = (Button) findViewById(R.id.ButtonCancel);
    cancelButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          setResult(RESULT_CANCELED);
          finish();
        }
      });
  }
}
