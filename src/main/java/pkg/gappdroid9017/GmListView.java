/*
 * Subclasses ListView only to expose the protected computeVerticalScrollOffset to outside callers.
 * The constructors just forward to ListView.
 */
package pkg.gappdroid9017;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView that tells its vertical scroll offset.
 */
public class GmListView extends ListView {

	public GmListView(Context context) {
		super(context);
	}

	public GmListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GmListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * This is a public wrapper around the protected offset. The value is the one the list uses to
	 * place its scrollbar.
	 */
	public int getVerticalScrollOffset() {
		return computeVerticalScrollOffset();
	}
}
