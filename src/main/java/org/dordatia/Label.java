/*
 * Legend entry that ties a time series of values to the Paint whose color LabelDrawable uses for
 * the badge, and to the text shown beside it; all fields are mutable and package-visible.
 */
package org.dordatia;

import android.graphics.Paint;

import java.util.List;

/** Chart label with its values, badge paint and text. */
class Label {
	/** Values of this label over time. */
	List<TimedValue> values;
	String text;
	/** Creates label for specified fields.
	 * @param values are discrete values for specified label
	 * @param paint defines badge color
	 * @param text for the label
	 */
	public Label(List<TimedValue> values, Paint paint, String text) {
		super();
		this.values = values;
		this.paint = paint;
		this.text = text;
	}
	/** Defines badge color. */
	Paint paint;
}
