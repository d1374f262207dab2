package org.dordatia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.Intent;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Adding a drink from the presets and recent tabs, the drink editor, editing an entry. */
@RunWith(RobolectricTestRunner.class)
public class AddDrinkTest {
    @Before
    public void setUp() {
        TestApp.reset();
    }

    /** Builds the activity that {@code from} started last, asserting its class. */
    static <T extends Activity> T follow(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Hands the finished child's result to the activity that started it. */
    static void returnResult(Activity child, Activity parent) {
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /** Picks the item with the given title from an activity's options menu. */
    static void pickMenuItem(Activity activity, String title) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                activity.onOptionsItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** Selects a tab and starts its content as the tab host would, with the host as parent. */
    static <T extends Activity> T openTab(TabbedItemListActivity tabs, Class<T> cls, int tab) {
        TabHost host = tabs.getTabHost();
        host.setCurrentTab(tab);
        Intent intent = shadowOf(shadowOf(host).getCurrentTabSpec()).getContentAsIntent();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
        shadowOf(controller.get()).setParent(tabs);
        return controller.setup().get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void setText(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void presetThroughTabsAndEditorIsLoggedAndRaisesBac() {
        DordaTiaAdSupportedActivity main = TestApp.startMain();
        String zeroBac = text(main, R.id.currentBac);
        main.findViewById(R.id.addDrink).performClick();
        TabbedItemListActivity tabs = follow(main, TabbedItemListActivity.class);
        DrinkPresetListActivity presets = openTab(tabs, DrinkPresetListActivity.class, 0);
        DrinkPreset preset = (DrinkPreset) presets.getListView().getAdapter().getItem(0);
        shadowOf(presets.getListView()).performItemClick(0);
        EditDrinkEntry editor = follow(presets, EditDrinkEntry.class);
        assertEquals(preset.name, text(editor, R.id.Name));
        editor.findViewById(R.id.ButtonAddDrink).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Added"));

        returnResult(editor, presets);
        assertEquals(Activity.RESULT_OK, shadowOf(tabs).getResultCode());
        tabs.finishFromChild(presets); // what a tab's finish() does on a phone
        returnResult(tabs, main);
        assertNotEquals(zeroBac, text(main, R.id.currentBac));
        AppCore.instance.loadDrinkLog();
        DrinkLogEntry entry = AppCore.instance.drinkLog.getEntrySet().first();
        assertEquals(1, AppCore.instance.drinkLog.size());
        assertEquals(preset.name, entry.name);
        assertEquals(preset.volumeMl, entry.volumeMl, 0.5);
        assertEquals(preset.abvPercent, entry.abvPercent, 0.01);
        assertTrue(Math.abs(entry.getDate().getTime() - System.currentTimeMillis()) < 60000);
        assertTrue(AppCore.instance.logSummary.bacAt(new Date()) > 0);
    }

    @Test
    public void recentTabSortedByNameAddsTheChosenDrink() {
        TestApp.logDrink("Wine", 150, 12, 60);
        TestApp.logDrink("Beer", 500, 5, 120);
        DordaTiaAdSupportedActivity main = TestApp.startMain();
        main.findViewById(R.id.addDrink).performClick();
        TabbedItemListActivity tabs = follow(main, TabbedItemListActivity.class);
        RecentDrinksListActivity recent = openTab(tabs, RecentDrinksListActivity.class, 1);
        ListView list = recent.getListView();
        assertEquals("Wine", ((DrinkPreset) list.getAdapter().getItem(0)).name);
        recent.onOptionsItemSelected(new RoboMenuItem(R.id.sort_name_menu));
        assertEquals("Beer", ((DrinkPreset) list.getAdapter().getItem(0)).name);
        Settings2.recentDrinkSorting = SortOrder.RECENT;
        TestApp.startMain();
        assertEquals(SortOrder.NAME, Settings2.recentDrinkSorting);
        assertEquals(1, Settings2.lastAddDrinkTab);

        shadowOf(list).performItemClick(0);
        EditDrinkEntry editor = follow(recent, EditDrinkEntry.class);
        editor.findViewById(R.id.ButtonAddDrink).performClick();
        returnResult(editor, recent);
        assertEquals(Activity.RESULT_OK, shadowOf(tabs).getResultCode());
        assertEquals(3, AppCore.instance.drinkLog.size());
        assertEquals("Beer", AppCore.instance.drinkLog.getEntrySet().last().name);
    }

    @Test
    public void editingFromTheLogReplacesTheEntry() {
        TestApp.logDrink("Beer", 500, 5, 30);
        DordaTiaAdSupportedActivity main = TestApp.startMain();
        double bacBefore = AppCore.instance.logSummary.bacAt(new Date());
        pickMenuItem(main, main.getString(R.string.main_menu_log));
        Activity log = follow(main, DailyLogActivity.class);
        ShadowLooper.idleMainLooper();
        ListFragment view = (ListFragment) log.getFragmentManager().findFragmentById(android.R.id.content);
        shadowOf(view.getListView()).performItemClick(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        EditDrinkEntry editor = follow(log, EditDrinkEntry.class);
        assertEquals(main.getString(R.string.editDrinkLogEntry), editor.getTitle().toString());
        setText(editor, R.id.Name, "Strong beer");
        setText(editor, R.id.Alcohol, "8");
        editor.findViewById(R.id.ButtonAddDrink).performClick();

        AppCore.instance.loadDrinkLog();
        assertEquals(1, AppCore.instance.drinkLog.size());
        DrinkLogEntry entry = AppCore.instance.drinkLog.getEntrySet().first();
        assertEquals("Strong beer", entry.name);
        assertEquals(8, entry.abvPercent, 0.001);
        assertEquals(500, entry.volumeMl, 0.5);
        assertTrue(AppCore.instance.logSummary.bacAt(new Date()) > bacBefore);
    }

    @Test
    public void zeroOrUnparsableVolumeAddsNothing() {
        DordaTiaAdSupportedActivity main = TestApp.startMain();
        main.findViewById(R.id.addDrink).performClick();
        TabbedItemListActivity tabs = follow(main, TabbedItemListActivity.class);
        DrinkPresetListActivity presets = openTab(tabs, DrinkPresetListActivity.class, 0);
        shadowOf(presets.getListView()).performItemClick(0);
        EditDrinkEntry editor = follow(presets, EditDrinkEntry.class);
        for (String volume : new String[] {"0", "lots"}) {
            setText(editor, R.id.Volume, volume);
            editor.findViewById(R.id.ButtonAddDrink).performClick();
            assertEquals(main.getString(R.string.notAddedZeroVolume), ShadowToast.getTextOfLatestToast());
            assertFalse(editor.isFinishing());
            assertTrue(AppCore.instance.drinkLog.isEmpty());
        }
    }

    @Test
    public void sameNameSuggestionsKeepDrinksThatDifferInCostWhenCostsAreTracked() {
        Settings2.trackCosts = true;
        TestApp.logDrink("Beer", 500, 5, 60).cost = 4;
        TestApp.logDrink("Beer", 500, 5, 120).cost = 3;
        AppCore.instance.saveDrinkLog();
        DordaTiaAdSupportedActivity main = TestApp.startMain();
        ((ViewGroup) main.findViewById(R.id.recentButtons)).getChildAt(0).performClick();
        EditDrinkEntry editor = follow(main, EditDrinkEntry.class);
        editor.findViewById(R.id.ButtonRecentEntriesSameName).performClick();
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        List<String> items = new ArrayList<String>();
        for (CharSequence item : shadowOf(list).getItems()) {
            items.add(item.toString());
        }
        assertEquals(items.toString(), 2, items.size());
        assertEquals(AppCore.formatNumber(4), text(editor, R.id.Cost));
        shadowOf(list).clickOnItem(items.get(0).endsWith(AppCore.formatMoney(3)) ? 0 : 1);
        assertEquals(AppCore.formatNumber(3), text(editor, R.id.Cost));
    }
}
