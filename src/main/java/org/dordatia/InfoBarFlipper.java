package org.dordatia;

import android.content.Context;
import android.widget.ViewFlipper;

/**
 * The info bar's flipper: cycles through the info bar messages.
 */
public class InfoBarFlipper extends ViewFlipper {
    public InfoBarFlipper(Context context) {
        super(context);
    }
}
