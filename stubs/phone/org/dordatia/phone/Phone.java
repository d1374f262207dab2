/*
 * Phone stand-in: does a launcher's part and no more. It runs under Robolectric (the app's host
 * here), mounts external storage as on a phone, resolves the app's launcher activity from the
 * manifest, starts it, prints the texts the screen shows and writes a PNG of the screen under
 * target/. Optional input, as system properties:
 *   phone.drinks  drinks logged before the start, "name@ml@abv@minutesAgo;..."
 *   phone.menu    the title of a main-menu item to pick after the start
 * Run it with: mvn -q test -Dtest=Phone -Dsurefire.failIfNoSpecifiedTests=false
 */
package org.dordatia.phone;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.dordatia.AppCore;
import org.dordatia.DrinkLogEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drinks given in phone.drinks are added to the loaded log and saved before the launcher activity
 * is built, so they are already in the saved log when it starts; that activity is then set up and
 * the main looper idled. A phone.menu title replaces it by the activity its options item starts,
 * and the activity left has its visible texts printed and is drawn at a fixed 480 by 800 pixels.
 * For a tab activity, the current tab's page is built and shown as a separate activity; the latest
 * dialog's texts are printed only while it shows.
 */
@RunWith(org.robolectric.RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
    @Test
    public void start() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(packageName);
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        logDrinks(System.getProperty("phone.drinks", ""));

        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
        Activity activity = controller.get();
        ShadowLooper.idleMainLooper();
        String menu = System.getProperty("phone.menu", "");
        if (!menu.isEmpty()) {
            activity = pickMenuItem(activity, menu);
        }
        show(activity, "phone-screen");
        if (activity instanceof android.app.TabActivity) {
            // the page of the tab shown, as the tab host starts it on a phone
            Intent page = shadowOf(shadowOf(((android.app.TabActivity) activity).getTabHost())
                    .getCurrentTabSpec()).getContentAsIntent();
            Class<? extends Activity> cls = Class.forName(page.getComponent().getClassName())
                    .asSubclass(Activity.class);
            show(Robolectric.buildActivity(cls, page).setup().get(), "phone-tab");
        }
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("=== dialog ===");
            printTexts(dialog.getWindow().getDecorView());
        }
    }

    /** Puts the given drinks in the app's saved log, as earlier use of the app would have. */
    private static void logDrinks(String drinks) {
        if (drinks.isEmpty()) {
            return;
        }
        AppCore.instance.appContext = RuntimeEnvironment.getApplication();
        AppCore.instance.loadAll();
        for (String drink : drinks.split(";")) {
            String[] f = drink.split("@");
            Date date = new Date(System.currentTimeMillis() - Long.parseLong(f[3].trim()) * 60000L);
            AppCore.instance.drinkLog.addEntry(new DrinkLogEntry(f[0].trim(), date,
                    Double.parseDouble(f[1].trim()), Double.parseDouble(f[2].trim()), "", null, 0));
        }
        AppCore.instance.saveDrinkLog();
    }

    private static Activity pickMenuItem(Activity activity, String title) throws Exception {
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                activity.onOptionsItemSelected(menu.getItem(i));
                Intent next = shadowOf(activity).getNextStartedActivity();
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class);
                Activity started = Robolectric.buildActivity(cls, next).setup().get();
                ShadowLooper.idleMainLooper();
                return started;
            }
        }
        throw new IllegalArgumentException("no menu item " + title);
    }

    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("=== " + activity.getClass().getSimpleName() + " ===");
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        root.draw(new Canvas(bitmap));
        File png = new File("target/" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to " + png.getPath());
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof android.webkit.WebView
                && shadowOf((android.webkit.WebView) view).getLastLoadDataWithBaseURL() != null) {
            String html = shadowOf((android.webkit.WebView) view).getLastLoadDataWithBaseURL().data;
            System.out.println(android.text.Html.fromHtml(html).toString().trim());
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
