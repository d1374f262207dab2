/*
 * Maps each reporting period to a packed integer color; the three constants share one value.
 */
package org.dordatia;

public enum PeriodColor {
    DAILY(0xFF7092BE),
    WEEKLY(0xFF7092BE),
    MONTHLY(0xFF7092BE);
    final int color;

    PeriodColor(int color) {
        this.color = color;
    }
}
