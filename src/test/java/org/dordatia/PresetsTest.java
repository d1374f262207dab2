/*
 * Robolectric tests for managing drink presets from the preset list opened through the main menu:
 * creating, editing, duplicating, deleting and pinning, the editor's handling of bad input, and
 * the default presets on a first start. The tests drive the list and its editor with the
 * AddDrinkTest helpers and the local presetAction and save. Most results are checked with
 * reloaded, which drops the in-memory presets and loads the saved file. The item indices passed to
 * presetAction follow the row menu: 0 edit, 1 duplicate, 2 delete, 3 pin.
 */
package org.dordatia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Managing drink presets from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class PresetsTest {
    private Context app;

    @Before
    public void setUp() {
        // The context returned by TestApp.reset is used for resource strings and for deleting the
        // presets file.
        app = TestApp.reset();
    }

    private DrinkPresetListActivity openPresetList() {
        DordaTiaAdSupportedActivity main = TestApp.startMain();
        AddDrinkTest.pickMenuItem(main, main.getString(R.string.main_menu_presets));
        return AddDrinkTest.follow(main, DrinkPresetListActivity.class);
    }

    /** Taps the row of the named preset and picks an item of the menu it opens. */
    private static void presetAction(DrinkPresetListActivity list, String name, int action) {
        ListView view = list.getListView();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            // Rows are matched by the preset's name from the adapter item, so the first preset
            // with that name is used.
            if (((DrinkPreset) view.getAdapter().getItem(i)).name.equals(name)) {
                shadowOf(view).performItemClick(i);
                AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
                // The row menu must be titled with the preset's name, which also confirms the
                // right row was tapped.
                assertEquals(name, shadowOf(menu).getTitle().toString());
                shadowOf(menu).clickOnItem(action);
                return;
            }
        }
        throw new AssertionError("no preset " + name);
    }

    /** Saves the preset editor's fields and hands its result back to the list. */
    private static void save(EditDrinkPreset editor, DrinkPresetListActivity list, String name, String volume, String abv) {
        AddDrinkTest.setText(editor, R.id.Name, name);
        AddDrinkTest.setText(editor, R.id.Volume, volume);
        AddDrinkTest.setText(editor, R.id.Alcohol, abv);
        editor.findViewById(R.id.ButtonSaveChanges).performClick();
        // The editor's result is handed back to the list, so the list can react to the save.
        AddDrinkTest.returnResult(editor, list);
    }

    /** The presets as saved, read back from the file. */
    private static DrinkPresetList reloaded() {
        // The presets in memory are emptied first, so only what was written to the file comes
        // back.
        AppCore.instance.drinkPresets.getPresets().clear();
        AppCore.instance.loadDrinkPresets();
        return AppCore.instance.drinkPresets;
    }

    @Test
    public void newEditAndDuplicateAreSaved() {
        DrinkPresetListActivity list = openPresetList();
        // Millilitres are set before the editor opens, so "400" and "500" are read as millilitres
        // when the findPreset checks compare volumes.
        Settings2.volumeUnit = UnitConverter.VolumeUnit.ML;
        list.onOptionsItemSelected(new RoboMenuItem(R.id.new_preset_menu));
        EditDrinkPreset editor = AddDrinkTest.follow(list, EditDrinkPreset.class);
        String newName = app.getString(R.string.newPresetName);
        // The first new preset is saved under the default name already in the field,
        // newPresetName.
        save(editor, list, AddDrinkTest.text(editor, R.id.Name), "400", "6");
        list.onOptionsItemSelected(new RoboMenuItem(R.id.new_preset_menu));
        editor = AddDrinkTest.follow(list, EditDrinkPreset.class);
        // With newPresetName in use, the next new preset is offered the same name followed by "
        // 1"; it is cancelled so it is never saved.
        assertEquals(newName + " 1", AddDrinkTest.text(editor, R.id.Name));
        editor.findViewById(R.id.ButtonCancel).performClick();
        AddDrinkTest.returnResult(editor, list);

        presetAction(list, newName, 0);
        // Editing renames the first preset to Porter, so neither default new name is expected in
        // the saved file.
        save(AddDrinkTest.follow(list, EditDrinkPreset.class), list, "Porter", "500", "6.5");
        presetAction(list, "Porter", 1);
        editor = AddDrinkTest.follow(list, EditDrinkPreset.class);
        // Duplicating fills the copy's name from copiedPresetName with the source name, and the
        // copy is saved as its own preset, "Porter pint".
        assertEquals(app.getString(R.string.copiedPresetName, "Porter"), AddDrinkTest.text(editor, R.id.Name));
        save(editor, list, "Porter pint", "568", "6.5");

        DrinkPresetList saved = reloaded();
        assertFalse(saved.containsName(newName));
        assertFalse(saved.containsName(newName + " 1"));
        assertNotNull(saved.findPreset("Porter", 500, 6.5, 0));
        assertNotNull(saved.findPreset("Porter pint", 568, 6.5, 0));
    }

    @Test
    public void deleteAndPinAreSavedAndThePinShowsOnTheMainScreen() {
        DrinkPresetListActivity list = openPresetList();
        List<DrinkPreset> presets = AppCore.instance.drinkPresets.getPresets();
        String first = presets.get(0).name;
        DrinkPreset secondPreset = presets.get(1);
        String second = secondPreset.name;
        String third = presets.get(2).name;
        presetAction(list, first, 3);
        // Pins the first preset with item 0 of the slot dialog, and the next pin for the second
        // preset uses item 0 again.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        presetAction(list, second, 3);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        presetAction(list, third, 2);
        // Deleting asks for confirmation; the idle runs the deletion before the file is read back.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        DrinkPresetList saved = reloaded();
        assertFalse(saved.containsName(third));
        List<String> pinned = new ArrayList<String>();
        for (DrinkPreset preset : saved.getPresets()) {
            if (preset.pinIndex != 0) {
                pinned.add(preset.name + "@" + preset.pinIndex);
            }
        }
        // Both presets were pinned to the first slot, and only the later one keeps it, at pinIndex
        // 1; the first is no longer pinned.
        assertEquals("[" + second + "@1]", pinned.toString());
        // Emptying the presets in memory means the main screen's first recent button must come
        // from the saved presets, not from this test's in-memory list.
        AppCore.instance.drinkPresets.getPresets().clear();
        DordaTiaAdSupportedActivity main = TestApp.startMain();
        Button button = (Button) ((ViewGroup) main.findViewById(R.id.recentButtons)).getChildAt(0);
        // The pinned preset fills the first recent button, whose text starts with its name and a
        // space.
        assertTrue(button.getText().toString(), button.getText().toString().startsWith(second + " "));

        AddDrinkTest.pickMenuItem(main, main.getString(R.string.main_menu_presets));
        list = AddDrinkTest.follow(main, DrinkPresetListActivity.class);
        // Choosing the pin action for an already pinned preset, with no slot dialog clicked,
        // clears the pin, and the cleared state is saved.
        presetAction(list, second, 3);
        assertEquals(0, reloaded().findPreset(second, secondPreset.volumeMl, secondPreset.abvPercent, 0).pinIndex);
    }

    @Test
    public void unparsableNumberLeavesPresetUnsavedAndEditorOpen() {
        DrinkPresetListActivity list = openPresetList();
        String name = AppCore.instance.drinkPresets.getPresets().get(0).name;
        presetAction(list, name, 0);
        EditDrinkPreset editor = AddDrinkTest.follow(list, EditDrinkPreset.class);
        AddDrinkTest.setText(editor, R.id.Name, "Changed");
        // An ABV that cannot be parsed as a number makes the save fail, so the rename to "Changed"
        // must not reach the presets.
        AddDrinkTest.setText(editor, R.id.Alcohol, "five");
        editor.findViewById(R.id.ButtonSaveChanges).performClick();
        // The editor stays open after the failed save, so the user can correct the input.
        assertFalse(editor.isFinishing());
        assertTrue(AppCore.instance.drinkPresets.containsName(name));
        assertFalse(AppCore.instance.drinkPresets.containsName("Changed"));
    }

    @Test
    public void firstStartLoadsAndSavesTheDefaultPresets() {
        // Removing the presets file and the in-memory list makes the next start behave as a first
        // start.
        app.deleteFile("dordatia_drink_presets");
        AppCore.instance.drinkPresets.getPresets().clear();
        TestApp.startMain();
        DrinkPresetList defaultList = new DrinkPresetList();
        // The expected count comes from a separate list filled by reloadDefaults, so the test does
        // not fix the number of default presets.
        defaultList.reloadDefaults();
        int defaults = defaultList.getPresets().size();
        assertTrue(defaults > 0);
        assertEquals(defaults, AppCore.instance.drinkPresets.getPresets().size());
        // The defaults must also be written to the file, since reloading from disk gives the same
        // count.
        assertEquals(defaults, reloaded().getPresets().size());
    }
}
