/*
 * Tests the automation commands that IntentCommandActivity accepts: logging a finished drink,
 * starting a drink and finishing it later, and the result codes for bad or unknown input. Each
 * intent is built by command, with a fixed Beer of 500 ml at 5 %, and sent with send, which
 * requires the activity to finish during setup and returns its result code. The outcome is checked
 * by savedLog, which drops the in-memory log and reads the saved one, so only what the command
 * wrote to disk counts.
 */
package org.dordatia;

import android.app.Activity;
import android.content.Intent;

import org.M.dordatia.commands.IntentCommandActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Automation intents sent to IntentCommandActivity while the main screen is closed. */
@RunWith(RobolectricTestRunner.class)
public class IntentCommandTest {
    @Before
    public void setUp() {
        TestApp.reset();
    }

    static Intent command(String command) {
        // The numeric extras are floats, so the test relies on the command reading them as float
        // extras.
        return new Intent(RuntimeEnvironment.getApplication(), IntentCommandActivity.class)
                .putExtra("AutomatedIntentCommand", command).putExtra("DrinkName", "Beer")
                .putExtra("DrinkVolumeMl", 500f).putExtra("DrinkAbvPercent", 5f);
    }

    /** Starts the activity with the intent; returns its result once it has finished. */
    static int send(Intent intent) {
        Activity activity = Robolectric.buildActivity(IntentCommandActivity.class, intent).setup().get();
        // A command is handled in one step with no UI, so the activity must already be finishing
        // once its setup has run.
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getResultCode();
    }

    /** The log as saved, read back as the app reads it on a start. */
    static List<DrinkLogEntry> savedLog() {
        // The log is cleared before loading, so loading cannot merge entries that are still in
        // memory with the saved ones.
        AppCore.instance.drinkLog.clear();
        AppCore.instance.loadDrinkLog();
        return new ArrayList<DrinkLogEntry>(AppCore.instance.drinkLog.getEntrySet());
    }

    /**
     * Counts the drinks that are not yet finished: the detailed test expects one after a start and
     * none after its finish.
     */
    static List<DrinkLogEntry> inProgress() {
        List<DrinkLogEntry> drinks = new ArrayList<DrinkLogEntry>();
        AppCore.instance.drinkLog.collectLastSixHours(drinks);
        return drinks;
    }

    @Test
    public void simpleCommandAddsAFinishedDrinkToTheSavedLog() {
        // Resolving the intent through the package manager shows that the activity is declared in
        // the manifest and can be reached from outside the app.
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(command("LogDrinkSimple"), 0)); // registered
        TestApp.logDrink("Wine", 200, 12, 60);
        // The Wine entry remains only on disk, so the command has to load and extend the saved
        // log; the two saved entries it expects would otherwise be one.
        AppCore.instance.drinkLog.clear(); // app not running: the log is only on disk
        assertEquals(Activity.RESULT_OK, send(command("LogDrinkSimple").putExtra("DrinkCost", 4f)));
        List<DrinkLogEntry> log = savedLog();
        assertEquals(2, log.size());
        // Index 1 is the Beer, because the Wine was logged first, with 60 as its last argument.
        DrinkLogEntry beer = log.get(1);
        assertEquals("Beer", beer.name);
        assertEquals(500, beer.volumeMl, 0.001);
        assertEquals(5, beer.abvPercent, 0.001);
        assertEquals(4, beer.cost, 0.001);
        // A simple log records a drink with no end time, dated within a minute of the call.
        assertFalse(beer.hasEndDateSet());
        assertTrue(System.currentTimeMillis() - beer.getDate().getTime() < 60000);
    }

    @Test
    public void detailedStartLogsADrinkInProgressThatFinishSets() {
        assertEquals(Activity.RESULT_OK, send(command("LogDrinkDetailedStart")));
        assertEquals(1, savedLog().size());
        assertEquals(1, inProgress().size());
        long finished = System.currentTimeMillis() + 20 * 60000;
        Intent finish = new Intent(RuntimeEnvironment.getApplication(), IntentCommandActivity.class)
                .putExtra("AutomatedIntentCommand", "LogDrinkDetailedFinish")
                .putExtra("DrinkName", "beer").putExtra("DrinkFinishedTime", finished);
        assertEquals(Activity.RESULT_OK, send(finish));
        List<DrinkLogEntry> log = savedLog();
        assertEquals(1, log.size());
        assertTrue(log.get(0).hasEndDateSet());
        // The finish time sent, 20 × 60000 ms from now, becomes the date the entry displays.
        assertEquals(finished, log.get(0).getDisplayDate().getTime());
        assertEquals(0, inProgress().size());
    }

    @Test
    public void zeroVolumeIsRefusedWithCode3AndLogsNothing() {
        // Code 3 rejects a zero volume before anything is saved.
        assertEquals(3, send(command("LogDrinkSimple").putExtra("DrinkVolumeMl", 0f)));
        assertEquals(0, savedLog().size());
    }

    @Test
    public void unknownCommandGivesCode10AndAPlainLaunchDoesNothing() {
        assertEquals(10, send(command("LogDrinkLater")));
        // An intent with no command extra ends with RESULT_CANCELED and does nothing, while an
        // unknown command gives 10.
        assertEquals(Activity.RESULT_CANCELED,
                send(new Intent(RuntimeEnvironment.getApplication(), IntentCommandActivity.class)));
        assertEquals(0, savedLog().size());
    }
}
