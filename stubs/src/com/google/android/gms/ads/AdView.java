/*
 * Stand-in for the ad service's banner view (the ad service is outside this project and is not
 * rebuilt): a plain placeholder banner that shows where the ad would be.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    public AdView(Context context) {
        super(context);
        setText("Ad banner (stand-in)");
        setGravity(Gravity.CENTER);
        setTextColor(Color.BLACK);
        setBackgroundColor(Color.rgb(0xff, 0xe0, 0x80));
        setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
    }
}
