/*
 * Lists the drink presets in one of two modes taken from the "mode" extra. ADD_DRINK opens
 * EditDrinkEntry filled from the tapped preset and closes once that drink is saved. EDIT_PRESETS
 * opens a menu to edit, duplicate, remove, pin or unpin a preset. Request code 0 marks an added
 * drink and 1 a preset edit, and onActivityResult tells them apart. Sort choices from the options
 * menu are stored in Settings2, applied at once and saved with the preferences.
 */
package org.dordatia;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.Collections;
import java.util.Date;
import java.util.List;

public class DrinkPresetListActivity extends ListActivity {
  /**
   * In ADD_DRINK a tap starts a drink and a long press, when allowed, opens the preset menu; in
   * EDIT_PRESETS a tap opens the preset menu.
   */
  public static enum PresetListMode { ADD_DRINK, EDIT_PRESETS }
  List<DrinkPreset> presets;
  SimpleAdapter adapter;
  PresetListMode mode;
  /**
   * Cleared in onCreate when usageFactor is above 1.0, which leaves add-drink mode without the
   * long-press menu.
   */
  boolean longPressEnabled = true;

  /**
   * Sorts the preset list in place with the comparator of the current Settings2.presetSorting. It
   * then notifies the adapter, so the adapter must already exist; onCreate calls this only after
   * creating it.
   */
  private void sortPresets() {
    if (AppCore.instance.drinkPresets.getPresets() != null)
    {
      Collections.sort(AppCore.instance.drinkPresets.getPresets(), Settings2.presetSorting.getComparator());
      adapter.notifyDataSetChanged();
    }
  }

  /**
   * Remembered between starting EditDrinkEntry and getting its result, so onActivityResult can
   * stamp lastUsedTime on the preset actually chosen.
   */
  private transient DrinkPreset usedPreset = null;

  private void startAddDrink(int position, long id) {
    Intent i = new Intent(this, EditDrinkEntry.class);
    DrinkPreset preset = AppCore.getDrinkPresets().getPresets().get(position);
    i.putExtra("drink_name", preset.name);
    i.putExtra("drink_volume", preset.volumeMl);
    i.putExtra("drink_alcohol", preset.abvPercent);
    i.putExtra("drink_cost", preset.cost);
    DayExtras.copyDayExtra(getIntent(), i);
    startActivityForResult(i, 0);
    usedPreset = preset;
  }

  private void showPresetMenu(AdapterView<?> parent, View view, int position, long id) {
    // These constants are the indexes of the dialog items, so the items array and the switch cases
    // below must stay in step.
    final int PRESET_ACTION_EDIT = 0;
    final int PRESET_ACTION_DUPLICATE = 1;
    final int PRESET_ACTION_DELETE = 2;
    final int PRESET_ACTION_PIN = 3;

    final DrinkPreset preset = presets.get(position);
    String items[] = new String[4];
    items[PRESET_ACTION_EDIT] = getString(R.string.presetEdit);
    items[PRESET_ACTION_DUPLICATE] = getString(R.string.presetDuplicate);
    items[PRESET_ACTION_DELETE] = getString(R.string.presetRemove);
    // pinIndex 0 means unpinned, so the last item offers pin for 0 and unpin for any other value.
    items[PRESET_ACTION_PIN] = getString(preset.pinIndex == 0 ? R.string.presetPin : R.string.presetUnpin);

    final AlertDialog.Builder b = new AlertDialog.Builder(this);
    // Reads the preset as a map under "Name", indexed by id rather than position. For a
    // SimpleAdapter the two match, since its getItemId returns the position.
    b.setTitle((String) presets.get((int) id).get("Name"));
    b.setItems(items, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int item) {
          switch (item) {
          case PRESET_ACTION_EDIT:
            {
              Intent i = new Intent(DrinkPresetListActivity.this, EditDrinkPreset.class);
              i.putExtra("drink_preset_name", preset.name);
              i.putExtra("drink_preset_volume", preset.volumeMl);
              i.putExtra("drink_preset_alcohol", preset.abvPercent);
              i.putExtra("drink_preset_cost", preset.cost);
              // Passes the preset's current values. EditDrinkPreset uses them both to fill the
              // form and to find and replace this preset on save.
              i.putExtra("drink_preset_caption", getString(R.string.presetEdit2));
              startActivityForResult(i, 1);
              break;
            }
          case PRESET_ACTION_DUPLICATE:
            {
              Intent i = new Intent(DrinkPresetListActivity.this, EditDrinkPreset.class);
              // Passes a copied name with the same values. The lookup in EditDrinkPreset then
              // targets the copied name, so the original preset is not the one replaced.
              i.putExtra("drink_preset_name", getString(R.string.copiedPresetName, preset.name));
              i.putExtra("drink_preset_volume", preset.volumeMl);
              i.putExtra("drink_preset_alcohol", preset.abvPercent);
              i.putExtra("drink_preset_cost", preset.cost);
              i.putExtra("drink_preset_caption", getString(R.string.presetEditDuplicated));
              startActivityForResult(i, 1);
              break;
            }
          case PRESET_ACTION_DELETE:
            {
              AlertDialog.Builder b = new AlertDialog.Builder(DrinkPresetListActivity.this);
              b.setTitle(getString(R.string.presetRemove1, preset.name));
              b.setIcon(android.R.drawable.ic_menu_delete);
              b.setMessage(getString(R.string.presetRemove2, preset.name));
              b.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                    // Removal matches on name, volume, alcohol and cost together; the presets are
                    // then saved and the list refreshed.
                    AppCore.getDrinkPresets().removePreset(preset.name, preset.volumeMl, preset.abvPercent, preset.cost);
                    AppCore.instance.saveDrinkPresets();
                    adapter.notifyDataSetChanged();
                    AppCore.showToast(getString(R.string.presetRemoved, preset.name), true);
                  }
                });
              b.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) { }
                });
              b.create().show();
              break;
            }
          case PRESET_ACTION_PIN:
            if (preset.pinIndex == 0) {
              // Always offers eight slots. Slots beyond Settings2.numRecentButtons get the hidden
              // label; for example, with 5 buttons, slots 6 to 8 are marked hidden.
              String pinSlotLabels[] = new String[8];
              for (int i = 0; i < pinSlotLabels.length; ++i) {
                pinSlotLabels[i] = getString(Settings2.numRecentButtons > i ? R.string.drinkPresetButtonNumber : R.string.drinkPresetButtonNumberHidden, i + 1);
              }

              AlertDialog.Builder b = new AlertDialog.Builder(DrinkPresetListActivity.this);
              b.setIcon(R.drawable.pin_white);
              b.setTitle(getString(R.string.presetPinTo, preset.name));
              b.setItems(pinSlotLabels, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int button) {
                    // Dialog items are zero-based while pin slots start at 1, because 0 means
                    // unpinned; tapping the first item pins to slot 1.
                    AppCore.instance.drinkPresets.setPin(preset, button + 1);
                    AppCore.instance.saveDrinkPresets();
                    adapter.notifyDataSetChanged();
                    AppCore.showToast(getString(R.string.presetWillBePinnedTo, preset.name, button + 1), true);
                  }
                });
              b.create().show();
            } else {
              // Unpin.
              AppCore.instance.drinkPresets.setPin(preset, 0);
              AppCore.instance.saveDrinkPresets();
              adapter.notifyDataSetChanged();
            }
            break;
          }
        }
      });
    b.create().show();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // A drink was added. The result goes to the parent activity when there is one, otherwise to
    // this activity.
    if (requestCode == 0 && resultCode == RESULT_OK) {
      if (getParent() == null) {
        setResult(resultCode);
      } else {
        getParent().setResult(resultCode);
      }

      if (usedPreset != null) {
        // The current time is written to the lastUsedTime of the preset that was used.
        usedPreset.lastUsedTime = (new Date()).getTime();
        usedPreset = null;
        AppCore.instance.saveDrinkPresets();
      }

      // Closes only after a successful add; a cancelled add leaves the list open for another
      // choice.
      finish();
    }
    if (requestCode == 1 && resultCode == RESULT_OK) {
      // A preset was saved, so the adapter is told to reread its list.
      adapter.notifyDataSetChanged();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (AppCore.ensureMainActivity(this)) {
      finish();
      return;
    }
    setContentView(R.layout.drink_type_list);

    // The "mode" extra must be the name of a PresetListMode constant, or valueOf throws.
    mode = PresetListMode.valueOf(getIntent().getStringExtra("mode"));

    presets = AppCore.getDrinkPresets().getPresets();

    TextView footer = (TextView) findViewById(R.id.footer);

    switch (mode) {
    case ADD_DRINK:
      footer.setText(R.string.drinkPresetListFooter1);

      // The ADD_DRINK footer shows only while long press is enabled and the log holds at most 10
      // entries; with 11 logged drinks it is hidden.
      if (AppCore.instance.totals.usageFactor > 1.0)
        longPressEnabled = false;
      if (longPressEnabled && AppCore.instance.drinkLog.size() <= 10)
        footer.setVisibility(View.VISIBLE);
      else
        footer.setVisibility(View.GONE);
      break;
    case EDIT_PRESETS:
      footer.setText(R.string.drinkPresetListFooter2);
      // Hides the footer once spanMillis exceeds 30 days (30 × 24 × 60 × 60 × 1000 = 2,592,000,000
      // ms). The L suffix makes the product a long, since this value is larger than an int can
      // hold.
      if (AppCore.instance.totals.spanMillis > 30L * 24 * 60 * 60 * 1000)
        footer.setVisibility(View.GONE);
      else
        footer.setVisibility(View.VISIBLE);
      break;
    default:
      footer.setVisibility(View.GONE);
      assert false;
    }

    // SimpleAdapter reads each preset as a map through these keys, pairing them by position with
    // the view ids.
    adapter = new SimpleAdapter(
                                                     this, presets, R.layout.drink_type_list_item,
                                                     new String[] { "Name", "Volume", "Percentage",
                                                                                    "Cost", "PinIcon" },
                                                     new int[] { R.id.name, R.id.volume,
                                                                 R.id.alcohol, R.id.cost, R.id.pin });
    setListAdapter(adapter);

    ListView lv = getListView();

    // Must come after the adapter is created, because sortPresets notifies it.
    sortPresets();

    if (mode == PresetListMode.ADD_DRINK) {
      setTitle(R.string.selectPreset);
      lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
            startAddDrink(position, id);
          }
        });
      if (longPressEnabled) {
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {
              showPresetMenu(adapter, view, position, id);
              return true;
            }
          });
      }
    }
    if (mode == PresetListMode.EDIT_PRESETS) {
      setTitle(R.string.editDrinkPresets);
      lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
            showPresetMenu(adapter, view, position, id);
          }
        });
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.presets_menu, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int i = item.getItemId();
    if (i == R.id.new_preset_menu) {
      Intent intent = new Intent(this, EditDrinkPreset.class);
      String defaultName = getString(R.string.newPresetName);

      // Append a number until the name is unique.
      if (AppCore.instance.drinkPresets.containsName(defaultName)) {
        // Tries numbered names in turn; for example, if the base name and the base name plus " 1"
        // both exist, the loop stops at " 2".
        int suffix = 0;
        do {
          suffix += 1;
          defaultName = getString(R.string.newPresetName) + " " + suffix;
        } while (AppCore.instance.drinkPresets.containsName(defaultName));
      }

      intent.putExtra("drink_preset_name", defaultName);
      // A new preset starts with zero volume, alcohol and cost in the form.
      intent.putExtra("drink_preset_volume", 0);
      intent.putExtra("drink_preset_alcohol", 0);
      intent.putExtra("drink_preset_cost", 0);
      intent.putExtra("drink_preset_caption", getString(R.string.presetNew));
      startActivityForResult(intent, 1);
      return true;
    } else if (i == R.id.sort_name_menu) {
      // Each sort choice sorts the list at once and saves the preferences, so the order is kept
      // for next time.
      Settings2.presetSorting = SortOrder.NAME;
      sortPresets();
      AppCore.instance.savePreferences();
      return true;
    } else if (i == R.id.sort_alcohol_menu) {
      Settings2.presetSorting = SortOrder.ALCOHOL;
      sortPresets();
      AppCore.instance.savePreferences();
      return true;
    } else if (i == R.id.sort_volume_menu) {
      Settings2.presetSorting = SortOrder.VOLUME;
      sortPresets();
      AppCore.instance.savePreferences();
      return true;
    } else if (i == R.id.sort_recent_menu) {
      Settings2.presetSorting = SortOrder.RECENT;
      sortPresets();
      AppCore.instance.savePreferences();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
