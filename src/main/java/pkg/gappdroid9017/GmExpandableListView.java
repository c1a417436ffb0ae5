/*
 * Subclasses ExpandableListView only to expose the protected computeVerticalScrollOffset to
 * outside callers. Every constructor just forwards to the superclass.
 */
package pkg.gappdroid9017;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

/**
 * An ExpandableListView that tells its vertical scroll offset.
 */
public class GmExpandableListView extends ExpandableListView {

	public GmExpandableListView(Context context) {
		super(context);
	}

	public GmExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GmExpandableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * This is a public wrapper, because View keeps computeVerticalScrollOffset protected. It
	 * returns the same value the list uses to place its scrollbar.
	 */
	public int getVerticalScrollOffset() {
		return computeVerticalScrollOffset();
	}
}
