/*
 * Keeps the bar's messages in a TreeMap keyed by id and rebuilds the views after each change. An
 * empty map shows nothing, one message shows a single TextView, and more messages show one
 * TextView each in an auto-starting ViewFlipper. Because the map is sorted, messages appear in
 * string order of their ids. Sizes from putTextSize take effect on the next refresh, and
 * getDisplayDuration derives a full cycle from the flip interval and the message count.
 */
package org.dordatia;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The status/message bar.  A single message is shown as one line of text,
 * several messages are cycled through in a flipper.
 */
public class InfoBarView {

	private final RelativeLayout container;
	private ViewFlipper flipper;
	private TextView singleLineView;
	/**
	 * Milliseconds per message in the flipper; also the unit behind getDisplayDuration.
	 */
	private long flipInterval = 9000;
	private TreeMap<String, String> messages = new TreeMap<String, String>();
	private final Context context;
	/**
	 * Per-id sizes in dip; ids without an entry fall back to 14.
	 */
	private Map<String, Float> textSizes = new HashMap<String, Float>();

	/**
	 * Both views are added to the container up front and switched only by visibility. The final
	 * refreshViews hides both, since no message exists yet.
	 */
	public InfoBarView(Context context, RelativeLayout container) {
		this.container = container;
		this.context = context;
		singleLineView = createTextView();
		container.addView(singleLineView);
		flipper = new InfoBarFlipper(context);
		flipper.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		flipper.setAutoStart(true);
		flipper.setAnimateFirstView(false);
		updateAnimation();
		flipper.setFlipInterval((int) flipInterval);
		container.addView(flipper);
		refreshViews();
	}

	private void applyTextSize(TextView textView, String key) {
		float value = textSizes.containsKey(key) ? textSizes.get(key) : 14;
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, value);	
	}

	private TextView createTextView() {
		TextView messageView = new TextView(context);
		messageView.setSingleLine(true);
		messageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		messageView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		return messageView;
	}

	private void refreshViews() {
		if (messages.isEmpty()) {
			singleLineView.setVisibility(View.GONE);
			singleLineView.setText("");
			flipper.setVisibility(View.GONE);
			flipper.removeAllViews();
		} else if (messages.size() == 1) {
			singleLineView.setVisibility(View.VISIBLE);
			singleLineView.setText(messages.get(messages.firstKey()));
			applyTextSize(singleLineView, messages.firstKey());
			flipper.setVisibility(View.GONE);
			flipper.removeAllViews();
		} else {
			// INVISIBLE rather than GONE keeps the single-line view's layout space while the
			// flipper shows.
			singleLineView.setVisibility(View.INVISIBLE);
			singleLineView.setText("");

			// Child views are reused: only the difference in count is added or removed, then each
			// child gets its text and size by position in key order.
			int viewsToAdd = messages.size() - flipper.getChildCount();
			if (viewsToAdd > 0) {
				for (int i = 0; i < viewsToAdd; i++) {
					flipper.addView(createTextView());
				}
			} else {
				// remove surplus views from the end
				int viewCount = flipper.getChildCount();
				for (int index = viewCount - 1; index >= messages.size(); index--) {
					flipper.removeViewAt(index);
				}
			}

			int index = 0;
			for (String key : messages.keySet()) {
				TextView view = (TextView) flipper.getChildAt(index);
				view.setText(messages.get(key));
				applyTextSize(view, key);
				index++;
			}
			flipper.setVisibility(View.VISIBLE);
		}
	}

	public String removeMessage(Object id) {
		String ret = messages.remove(id);
		refreshViews();
		return ret;
	}

	/**
	 * @return the previous message with the same id, if existed
	 */
	public String setMessage(String id, String text) {

		String ret;
		// Null or empty text removes the id, which is how callers clear a message.
		if (text == null || text.length() == 0) {
			ret = removeMessage(id);
		} else {
			ret =  messages.put(id, text);
			refreshViews();
		}
		return ret;
	}

	public void updateAnimation() {
		if (Settings2.animateTexts) {
			setAnimations(R.anim.info_bar_in, R.anim.info_bar_out);
		} else {
			setAnimations(R.anim.fade_in_noanim, R.anim.fade_out_noanim);
		}		
	}

	public void setAnimations(int in, int out) {
		flipper.setInAnimation(context, in);
		flipper.setOutAnimation(context, out);
	}

	/**
	 * Sets the text size of message indexed by key
	 */
	public void putTextSize(String key, float sizeDip) {
		textSizes.put(key, sizeDip);
	}

	public int messageCount() { return messages.size(); }
	
	/**
	 * For example, three messages give 27000 ms for one full cycle.
	 */
	public long getDisplayDuration() { return flipInterval * messageCount(); }
}
