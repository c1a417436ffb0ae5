/*
 * Extends ScrollView so that outside code can follow scrolling. A single listener set through
 * setOnScrollViewListener receives each onScrollChanged call, with this view and the new and old
 * positions.
 */
package pkg.gappdroid9017;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports its scroll changes to a listener.
 */
public class GmScrollView extends ScrollView {

	public interface OnScrollViewListener {
		void onScrollChanged(GmScrollView v, int l, int t, int oldl, int oldt);
	}

	/**
	 * Only one listener is held, so setting another replaces it. Setting null stops the reports.
	 */
	private OnScrollViewListener mOnScrollViewListener;

	public GmScrollView(Context context) {
		super(context);
	}

	public GmScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GmScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnScrollViewListener(OnScrollViewListener l) {
		mOnScrollViewListener = l;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// The superclass runs first, so the view's own scroll handling is done before the listener
		// sees the positions.
		super.onScrollChanged(l, t, oldl, oldt);
		if (mOnScrollViewListener != null) {
			mOnScrollViewListener.onScrollChanged(this, l, t, oldl, oldt);
		}
	}
}
