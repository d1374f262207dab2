package org.dordatia;

import android.content.Context;
import android.os.Environment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;

/**
 * Test support: the app's state lives in static fields that outlive one test in Robolectric's
 * sandbox, so each test starts from a fresh app (empty log, default presets and settings).
 */
public final class TestApp {
    private TestApp() {
    }

    /** A fresh app as on a first start, with external storage mounted and the disclaimer accepted. */
    public static Context reset() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context app = RuntimeEnvironment.getApplication();
        AppCore.instance.activityContext = null;
        AppCore.instance.appContext = app;
        AppCore.instance.drinkLog.clear();
        AppCore.instance.drinkLog.notes.clear();
        AppCore.instance.drinkPresets.reloadDefaults();
        // load keeps these when no body settings are saved
        Settings2.setBodyMassKg(70.0);
        Settings2.setSex(Settings2.Sex.MALE);
        Settings2.setUseConsumptionSetpoint(false);
        Settings2.load(app, app.getSharedPreferences("dordatia_settings", Context.MODE_PRIVATE));
        Settings2.disclaimerAccepted = true;
        AppCore.instance.savePreferences();
        AppCore.resetCurrency();
        return app;
    }

    /** Starts the launcher activity, as the phone's launcher does. */
    public static DordaTiaAdSupportedActivity startMain() {
        DordaTiaAdSupportedActivity main =
                Robolectric.buildActivity(DordaTiaAdSupportedActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** Logs a finished drink that started the given minutes ago and saves the log. */
    public static DrinkLogEntry logDrink(String name, double volumeMl, double abvPercent, int minutesAgo) {
        DrinkLogEntry entry = new DrinkLogEntry(name, new Date(System.currentTimeMillis() - minutesAgo * 60000L),
                volumeMl, abvPercent, "", null, 0);
        AppCore.instance.drinkLog.addEntry(entry);
        AppCore.instance.saveDrinkLog();
        return entry;
    }
}
