/*
 * Stores the application context in AppCore.instance when the process starts, so code outside
 * activities can reach it.
 */
package org.dordatia;

import android.app.Application;
import android.util.Log;

public class DordaTiaApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("DordaTia", "DordaTiaApplication.onCreate");
        AppCore.instance.appContext = this.getApplicationContext();
    }
}
