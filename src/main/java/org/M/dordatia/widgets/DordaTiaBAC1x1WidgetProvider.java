/*
 * Configures the 1x1 BAC widget, which shows only current BAC and peak, with no sobriety or
 * zero-BAC text, and leaves the emptied peak view VISIBLE.
 */
package org.M.dordatia.widgets;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.view.View;

import org.dordatia.R;

public class DordaTiaBAC1x1WidgetProvider extends BacWidgetProvider {
    private static ComponentName componentName;
    /**
     * Static, so every instance of this provider reuses one alarm PendingIntent, kept apart from
     * the 2x1 provider's.
     */
    private static PendingIntent pendingIntent = null;

    @Override
    int getLayoutId() {
        return R.layout.widget_bac_1x1;
    }

    @Override
    ComponentName getComponentName(Context context) {
        if (componentName == null) {
            componentName = new ComponentName(context, DordaTiaBAC1x1WidgetProvider.class);
        }
        return componentName;
    }

    @Override
    void setPendingIntent(PendingIntent pendingIntent) {
        DordaTiaBAC1x1WidgetProvider.pendingIntent = pendingIntent;
    }

    @Override
    boolean hasSobrietyInfo() {
        return false;
    }

    @Override
    boolean hasZeroBacExtraInfo() {
        return false;
    }

    @Override
    PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    @Override
    int getPeakHiddenVisibility() {
        return View.VISIBLE;
    }
}
