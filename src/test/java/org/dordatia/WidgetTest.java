/*
 * Robolectric tests for the 2×1 BAC home-screen widget, driven through the shadow
 * `AppWidgetManager`. One test creates a widget after logging a drink and checks that it shows the
 * main screen's BAC text. It then checks that a new drink updates it, that the minute alarm's
 * broadcast redraws it, that a tap opens the main activity, and that the disabled broadcast
 * removes the alarm. The other test checks that an empty log shows the no-data text.
 */
package org.dordatia;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.M.dordatia.widgets.DordaTiaBAC2x1WidgetProvider;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private Context app;
    /**
     * The shadow keeps the views it inflated for each widget, so the tests read the widget's texts
     * from it.
     */
    private ShadowAppWidgetManager home;

    @Before
    public void setUp() {
        // `reset` returns the application context that the widget manager and the broadcasts use.
        app = TestApp.reset();
        home = shadowOf(AppWidgetManager.getInstance(app));
    }

    private String text(int widgetId, int viewId) {
        return ((TextView) home.getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    private String bacNow() {
        // The expected text is formatted the same way the main screen formats its current BAC.
        return UnitConverter.formatConcentrationHtml(AppCore.instance.logSummary.bacAt(new Date())).toString();
    }

    @Test
    public void widgetShowsLoggedDrinksUpdatesAndOpensApp() {
        // The main activity is started first so the later tap can be checked against its class.
        DordaTiaAdSupportedActivity main = TestApp.startMain();
        TestApp.logDrink("Beer", 500, 5, 30);
        ShadowLooper.idleMainLooper();
        // Creating the widget runs the provider's update, and idling the looper lets its work
        // finish.
        int id = home.createWidget(DordaTiaBAC2x1WidgetProvider.class, R.layout.widget_bac_2x1);
        ShadowLooper.idleMainLooper();
        assertTrue(AppCore.hasWidgets(app));
        String first = text(id, R.id.currentBAC);
        assertEquals(bacNow(), first);
        // The sobriety line begins with the future-sober text formatted with an empty argument,
        // the time following it.
        assertTrue(text(id, R.id.sobrietyInfo), text(id, R.id.sobrietyInfo)
                .startsWith(app.getString(R.string.soberInFuture, "")));

        // Only the looper is idled after logging, so the widget must pick up the new drink without
        // an explicit update call.
        TestApp.logDrink("Wine", 200, 12, 10);
        ShadowLooper.idleMainLooper();
        assertNotEquals(first, text(id, R.id.currentBAC));
        assertEquals(bacNow(), text(id, R.id.currentBAC));

        // the minute alarm redraws it (its intent is sent here: the provider keeps the PendingIntent
        // in a static field, which outlives the app of an earlier test)
        ((TextView) home.getViewFor(id).findViewById(R.id.currentBAC)).setText("");
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent tick = shadowOf(alarm.operation).getSavedIntent();
            if (tick.getComponent().getClassName().equals(DordaTiaBAC2x1WidgetProvider.class.getName())) {
                // The provider's alarm repeats every 60000 ms, one minute.
                assertEquals(60000, alarm.getIntervalMs());
                app.sendBroadcast(tick);
            }
        }
        ShadowLooper.idleMainLooper();
        assertEquals(bacNow(), text(id, R.id.currentBAC));

        home.getViewFor(id).findViewById(R.id.widgetRelativeLayout).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Tapping the widget starts the main activity.
        assertEquals(main.getClass().getName(), started.getComponent().getClassName());

        // the system's broadcast when the last widget is removed stops the minute alarm
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED)
                .setClass(app, DordaTiaBAC2x1WidgetProvider.class));
        ShadowLooper.idleMainLooper();
        // No remaining alarm may target the widget provider.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            assertNotEquals(DordaTiaBAC2x1WidgetProvider.class.getName(),
                    shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        }
    }

    @Test
    public void emptyLogShowsNoData() {
        int id = home.createWidget(DordaTiaBAC2x1WidgetProvider.class, R.layout.widget_bac_2x1);
        // Idling lets the provider's update finish before the texts are read.
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.drinkLogNoData), text(id, R.id.sobrietyInfo));
    }
}
