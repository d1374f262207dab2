/*
 * Builds two-line header text: a capitalized noun taken from a plural string after its count
 * placeholder, then the count, with each line in its own text appearance.
 */
package org.dordatia;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;

public class DrinkLabels {
	/** Builds label to use in drinks headers (could be drink counts etc).
	 * @param context used to get theme.
	 * @return spannable label ready to use in view which first line is defined by label style and
	 * second by value style.
	 *
 	 */
	public static Spannable buildLabel(Context context, int labelTemplate, int value, int valueStyle, int labelStyle) {
		String label;
		String valueText = Integer.toString(value);
		int labelEnd;
		label = AppCore.getPluralString(labelTemplate, value);
		// take the text after the count placeholder and upper case its first letter.
		labelEnd = label.indexOf("%1$d") + 4;
		if(labelEnd < 4) {
			// no placeholder found
			labelEnd = Math.min(4, label.length());
		}
		label = label.substring(labelEnd).trim();
		// At least one character must remain after trimming, or substring(0, 1) throws.
		label = label.substring(0, 1).toUpperCase() + label.substring(1);
		return buildSpannable(context, label, labelStyle, valueText, valueStyle);
	}
	/** Returns a new spannable object for header count with label.
	 * @param context is the context for style resolution.
	 * @param label on the first line (so it has baseline for line wrapping).
	 * @param labelStyle is style name for text.
	 * @param value appears as single line below label.
	 * @param valueStyle style name for the value span.
	 * @return formatted text, which has specified valueStyle for the value part. 
	 */
	public static Spannable buildSpannable(Context context, String label, int labelStyle,
			String value, int valueStyle) {
		String text = label  + "\n" + value;
		int n = label.length();
		int s = text.length();
		SpannableString span = new SpannableString(text);
		span.setSpan(new TextAppearanceSpan(context, labelStyle), 0, n, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		// The newline at index n falls in neither span; e.g. label "Drinks" and value "3" style
		// characters 0 to 6 and 7 to 8.
		span.setSpan(new TextAppearanceSpan(context, valueStyle), n + 1, s, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		return span;
	}
}
