/*
 * Draws the app's home-screen BAC widgets and keeps them refreshed. Subclasses supply the layout,
 * the component name, a static slot for their alarm PendingIntent and which optional text views
 * exist. Every broadcast except widget deletion or disabling goes to onUpdate. onUpdate reloads
 * WidgetDataStore from its file, rebuilds the sober-status text, redraws every widget of the
 * provider and re-arms a one-minute repeating alarm aimed back at the same provider class.
 * soberTime and the info strings are static fields of this base class, so all subclasses share
 * them.
 */
package org.M.dordatia.widgets;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Date;

import org.dordatia.AppCore;
import org.dordatia.BacSkyline;
import org.dordatia.R;
import org.dordatia.Settings2;
import org.dordatia.UnitConverter;

public abstract class BacWidgetProvider extends AppWidgetProvider
{
  abstract int getLayoutId();
  abstract ComponentName getComponentName(Context context);
  /**
   * Each subclass keeps its PendingIntent in its own static field; getPendingIntent returns null
   * until scheduleUpdates first creates one.
   */
  abstract void setPendingIntent(PendingIntent pendingIntent);
  abstract boolean hasSobrietyInfo();
  abstract boolean hasZeroBacExtraInfo();
  abstract PendingIntent getPendingIntent();
  /**
   * Visibility for the emptied peak view; VISIBLE or INVISIBLE keep its space in the layout,
   * unlike GONE.
   */
  abstract int getPeakHiddenVisibility();

  /**
   * 60 * 1000 = 60,000 ms, used both as the delay to the first alarm and as the repeat period.
   */
  private static long updateIntervalMs = 60 * 1000;

  /**
   * Set when the class loads, then to the sober time by refreshInfoText; display stays active for
   * six hours after that even at zero BAC.
   */
  private static final Date soberTime = new Date();

  private static String primaryInfo = "";
  private static String secondaryInfo = "";

  @Override
  public void onReceive(Context context, Intent intent)
  {
    // A widget deleted, or the last one removed, goes to the base dispatch, so onDisabled cancels
    // the alarm instead of rescheduling it.
    if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(intent.getAction())
        || AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(intent.getAction())) {
      super.onReceive(context, intent);
      return;
    }
    final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    // Any other broadcast, including the repeating alarm, redraws every widget of this provider
    // and reschedules.
    onUpdate(context, appWidgetManager, appWidgetManager.getAppWidgetIds(getComponentName(context)));
  }

  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
  {
    updateWidgets(context, appWidgetManager, appWidgetIds);
    scheduleUpdates(context);
  }

  @Override
  public void onEnabled(Context context) {
  }

  @Override
  public void onDisabled(Context context) {
    AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    if (getPendingIntent() != null) {
      manager.cancel(getPendingIntent());
    }
  }

  /**
   * Using the widget id as request code gives each widget its own PendingIntent, and
   * FLAG_UPDATE_CURRENT puts a changed launch intent into an existing one.
   */
  private void bindClickIntent(Context context, int appWidgetId, RemoteViews views) {
    final Intent launchIntent = getLaunchIntent(context);
    if (launchIntent != null) {
      // Click intent
      final PendingIntent pendingIntent = PendingIntent
              .getActivity(context, appWidgetId, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
      views.setOnClickPendingIntent(R.id.widgetRelativeLayout, pendingIntent);
    }
  }

  private void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    final int N = appWidgetIds.length;

    final java.util.Date now = new java.util.Date();

    // Refresh comes first because refreshInfoText and the loop read WidgetDataStore.state, and
    // refreshInfoText passes soberTime, which isActive reads, to appendSoberStatus.
    WidgetDataStore.refresh(context);
    refreshInfoText(context);

    // One RemoteViews is filled and sent to each widget id; no value depends on the id, so every
    // widget shows the same data.
    final RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId());

    // Perform this loop procedure for each App Widget that belongs to this provider
    for (int i=0; i<N; i++) {
      final int appWidgetId = appWidgetIds[i];

      // Read values for the widget
      final double now_bac = WidgetDataStore.state.bacAt(now);
      final int now_color = AppCore.bacColor(now_bac);

      if (isActive(now_bac, now)) {
        // Current BAC
        views.setTextViewText(R.id.currentBAC, UnitConverter.formatConcentrationHtml(now_bac));
        views.setTextColor(R.id.currentBAC, now_color);
        views.setViewVisibility(R.id.currentBAC, View.VISIBLE);
      } else {
        views.setViewVisibility(R.id.currentBAC, View.GONE);
      }

      BacSkyline.BacPoint maxInRange = WidgetDataStore.state.peakWithin(now.getTime());
      // The peak shows only when it exceeds the current BAC by more than 0.005. With now_bac
      // 0.040, a peak of 0.044 is hidden and 0.050 is shown after the arrow.
      if (maxInRange != null && maxInRange.bac > 0.005 + now_bac) {
        views.setTextViewText(R.id.peakBAC, "\u2197 " + UnitConverter.formatConcentrationNoZero(maxInRange.bac));
        views.setTextColor(R.id.peakBAC, AppCore.bacColor(maxInRange.bac));
        views.setViewVisibility(R.id.peakBAC, View.VISIBLE);
      } else {
        hidePeak(views);
      }

      if (hasSobrietyInfo()) {
        if (WidgetDataStore.state.isEmpty())
          views.setTextViewText(R.id.sobrietyInfo, context.getString(R.string.drinkLogNoData));
        else
          views.setTextViewText(R.id.sobrietyInfo, getInfoText());
      }

      // Once BAC is zero and the six hours after soberTime have passed, the info text moves to
      // zeroBacExtraInfo and sobrietyInfo is blanked, so the text is not shown twice.
      if (hasZeroBacExtraInfo()) {
        if (isActive(now_bac, now)) {
          views.setViewVisibility(R.id.zeroBacExtraInfo, View.GONE);
        } else {
          views.setTextViewText(R.id.zeroBacExtraInfo, getInfoText());
          views.setViewVisibility(R.id.zeroBacExtraInfo, View.VISIBLE);
          if (hasSobrietyInfo())
            views.setTextViewText(R.id.sobrietyInfo, "");
        }
      }

      bindClickIntent(context, appWidgetId, views);

      // Instruct the widget manager to update the widget
      appWidgetManager.updateAppWidget(appWidgetId, views);
    }
  }

  private void hidePeak(RemoteViews views) {
    views.setTextViewText(R.id.peakBAC, "");
    views.setViewVisibility(R.id.peakBAC, getPeakHiddenVisibility());
  }

  /**
   * Controls whether the current BAC is shown; with BAC 0 and soberTime at 22:00, for example, the
   * widget stays active until 04:00.
   */
  private boolean isActive(double now_bac, Date now) {
    // 6 * 60 * 60 * 1000 = 21,600,000 ms, six hours after soberTime.
    return now_bac > 0 || soberTime.getTime() + 6 * 60 * 60 * 1000 > now.getTime();
  }

  /**
   * Fresh builders each call keep earlier text from accumulating; both fields are replaced
   * together after appendSoberStatus fills them.
   */
  private void refreshInfoText(Context context) {
    StringBuilder primary = new StringBuilder();
    StringBuilder secondary = new StringBuilder();
    AppCore.appendSoberStatus(context, WidgetDataStore.state, primary, secondary, soberTime);
    primaryInfo = primary.toString();
    secondaryInfo = secondary.toString();
  }

  private String getInfoText() {
    if (secondaryInfo.isEmpty())
      return primaryInfo;
    return secondaryInfo;
  }

  /**
   * The PendingIntent is made once per subclass, with request code 0 and an explicit intent to
   * getClass(), so each alarm arrives at this provider's onReceive. setRepeating with the same
   * PendingIntent replaces the earlier alarm, so re-arming on each update does not stack alarms;
   * RTC does not wake a sleeping device.
   */
  private void scheduleUpdates(Context context) {
    PendingIntent updateIntent = getPendingIntent();
    if (updateIntent == null) {
      updateIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, getClass()), 0);
      setPendingIntent(updateIntent);
    }
    AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    mgr.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + updateIntervalMs, updateIntervalMs, updateIntent);
  }

  /**
   * Prefers the activity class named in Settings2.lastActivityClass. If that name is empty or the
   * class is not found, it takes the first package's launch intent, then the second's when the
   * first gives none or one without a package; the launcher category is then added.
   */
  private synchronized Intent getLaunchIntent(Context context) {
    Intent launchIntent = null;
    boolean fallbackNeeded = true;
    try {
      if (!Settings2.lastActivityClass.isEmpty())
        launchIntent = new Intent(context, Class.forName(Settings2.lastActivityClass));

      if (launchIntent != null)
        fallbackNeeded = false;
    } catch (ClassNotFoundException e) { /* Falls back to the package launch intent. */ }
    finally {
      if (fallbackNeeded) {
        PackageManager packageManager = context.getPackageManager();
        launchIntent = packageManager.getLaunchIntentForPackage("org.M.dordatia_adfree");
        if (launchIntent == null || launchIntent.getPackage() == null)
          launchIntent = packageManager.getLaunchIntentForPackage("org.M.dordatia");
      }
    }
    launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    return launchIntent;
  }
}
