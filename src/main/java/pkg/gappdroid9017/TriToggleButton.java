package pkg.gappdroid9017;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button with three states, 0, 1 and 2 (order type: Delivery, Take Away, Dine In). Each click
 * moves it on, 0 to 1 to 2 to 0, before the click listener runs. The states show as the drawable
 * states state_one, state_two and state_three, so a selector can tell them apart.
 */
public class TriToggleButton extends Button {

	private static final int[] STATE_ONE = { R.attr.state_one };
	private static final int[] STATE_TWO = { R.attr.state_two };
	private static final int[] STATE_THREE = { R.attr.state_three };

	private int state = 0;

	public TriToggleButton(Context context) {
		super(context);
	}

	public TriToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TriToggleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public int getState() {
		return state;
	}

	public void setState(int s) {
		state = s;
		refreshDrawableState();
	}

	@Override
	public boolean performClick() {
		setState((state + 1) % 3);
		return super.performClick();
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		switch (state) {
		case 1:
			mergeDrawableStates(drawableState, STATE_TWO);
			break;
		case 2:
			mergeDrawableStates(drawableState, STATE_THREE);
			break;
		default:
			mergeDrawableStates(drawableState, STATE_ONE);
			break;
		}
		return drawableState;
	}
}
