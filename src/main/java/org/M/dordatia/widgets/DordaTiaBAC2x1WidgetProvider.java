/*
 * Configures the 2x1 BAC widget, which adds the sobriety and zero-BAC text views and makes the
 * emptied peak view INVISIBLE so it still holds its space.
 */
package org.M.dordatia.widgets;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.view.View;

import org.dordatia.R;

public class DordaTiaBAC2x1WidgetProvider extends BacWidgetProvider {
    private static ComponentName componentName;
    /**
     * Separate from the 1x1 provider's slot, so each provider class cancels and re-arms only its
     * own alarm.
     */
    private static PendingIntent pendingIntent = null;

    @Override
    int getLayoutId() {
        return R.layout.widget_bac_2x1;
    }

    @Override
    ComponentName getComponentName(Context context) {
        if (componentName == null) {
            componentName = new ComponentName(context, DordaTiaBAC2x1WidgetProvider.class);
        }
        return componentName;
    }

    @Override
    void setPendingIntent(PendingIntent pendingIntent) {
        DordaTiaBAC2x1WidgetProvider.pendingIntent = pendingIntent;
    }

    @Override
    boolean hasSobrietyInfo() {
        return true;
    }

    @Override
    boolean hasZeroBacExtraInfo() {
        return true;
    }

    @Override
    PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    @Override
    int getPeakHiddenVisibility() {
        return View.INVISIBLE;
    }
}
