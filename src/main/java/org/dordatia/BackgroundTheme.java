/*
 * Each constant carries a background ARGB color and sets a matching text color on a Paint.
 */
package org.dordatia;

import android.graphics.Paint;
import android.util.TypedValue;

/**
 * Defines non-default colors for activity theme.
 */
public enum BackgroundTheme {
	BLACK_BG(0xff000000) {
		@Override
		public void applyTo(Paint p) {
			// Without an app instance or context, the dark theme falls back to a fixed light gray;
			// otherwise it uses the active theme's textColorSecondary, which must resolve to a
			// color resource because only resourceId is read.
			if( AppCore.instance == null || AppCore.getActiveContext() == null) {
				p.setColor(0xffc0c0c0);
				return;
			}
			TypedValue value = new TypedValue();
			AppCore.getActiveContext().getTheme().resolveAttribute(android.R.attr.textColorSecondary, value, true);
			p.setColor(AppCore.getActiveContext().getResources().getColor(value.resourceId));
		}
	},
	WHITE_BG(0xffffffff) {
		@Override
		public void applyTo(Paint p) {
			p.setColor(0xff000000);
		}
	},
	;
	
	/** Returns color as ARGB Integer. */
	public final int color;
	BackgroundTheme(int color) {
		this.color = color;
	}
	/** Sets or copies theme colors to paint. */
	public abstract void applyTo(Paint p);
}
