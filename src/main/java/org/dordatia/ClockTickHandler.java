/*
 * Keeps the activity's display current through the message queue: message 0 starts a tick (what 2)
 * that reschedules itself every 200 ms, and message 1 removes pending ticks. Each tick calls
 * refreshCurrentBac at most once per second, and every 30 seconds also calls refreshDisplay and
 * compares the current time zone with AppCore.calendar's.
 */
package org.dordatia;

import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;

import java.util.Calendar;

public class ClockTickHandler extends Handler
{
    private long lastTickMillis, lastSyncMillis;
    private final MainActivityBase mainActivity;

    public ClockTickHandler (MainActivityBase mainActivity)
    {
        this.mainActivity = mainActivity;
        lastTickMillis = 0;
        lastSyncMillis = 0;
    }

    private void onTick()
    {
        long nowMillis = Calendar.getInstance().getTimeInMillis();

        // full refresh every 30 seconds
        if (nowMillis - lastSyncMillis > 30 * 1000)
        {
            // Both timestamps start at 0, so the first tick after construction always takes this
            // branch.
            lastSyncMillis = nowMillis;
            mainActivity.refreshDisplay();

            // Resetting lastTickMillis here stops the one-second branch from refreshing again on
            // the next tick.
            lastTickMillis = nowMillis;
            mainActivity.refreshCurrentBac();
            Calendar cal = Calendar.getInstance();
            // check if user changed time zone
            if (!cal.getTimeZone().equals(AppCore.calendar.getTimeZone())) {
                AppCore.refreshCalendar();
            }
            return;
        }

        // refresh once per second
        if (nowMillis - lastTickMillis > DateUtils.SECOND_IN_MILLIS)
        {
            lastTickMillis = nowMillis;
            mainActivity.refreshCurrentBac();
        }
    }

    @Override
    public void handleMessage(Message msg)
    {
        super.handleMessage(msg);

        switch(msg.what)
        {
        case 0:
            sendEmptyMessage(2);

            break;
        case 1:
            removeMessages(2);

            break;
        case 2:
            onTick();

            sendEmptyMessageDelayed(2, 200);

            break;
        }
    }
}
