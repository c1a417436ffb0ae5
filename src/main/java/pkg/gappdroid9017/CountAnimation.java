/*
 * Animates a TextView from a start value to start plus an added amount over 50 steps posted on a
 * Handler. Each step adds one fiftieth of the amount and shows the prefix, the value and a closing
 * bold tag as HTML. The direction is chosen once, from the sign of the added amount. When the
 * value reaches or passes the final value, the exact final value is shown, the pending steps are
 * dropped and the listener is told.
 */
package pkg.gappdroid9017;

import android.os.Handler;
import android.text.Html;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class CountAnimation {

	private BigDecimal fraction;
    private BigDecimal mStartCount;
    private BigDecimal mAddCount;
    private BigDecimal mFinalCount;
    private BigDecimal mCurrentCount;
    private TextView mTextView;
    /**
     * Built with the constructing thread's Looper, so the animation must be created on a thread
     * that has one, normally the UI thread.
     */
    private Handler mHandler = new Handler();
    private int delay = 20;
    private String prefix;
    private boolean countingUp = true;
    private BigDecimal zero = new BigDecimal(0.0);
    private BigDecimal increments = new BigDecimal(50.0);


    private CountListener mListener;

    public CountAnimation (TextView textView, BigDecimal startCount, BigDecimal addCnt, String pre){
        mTextView = textView;
        mStartCount = startCount;
        mAddCount = addCnt;
        prefix = pre;

        // Example: start 100 and add 25 give a final value of 125.
        mFinalCount = mStartCount.add(mAddCount);
        calculateFraction();
    }

    public void start() {
        // Removing pending steps first makes a second start() restart the animation rather than
        // run two sets of steps together.
        mHandler.removeCallbacks(mCountUpDown);
        mTextView.setText("" + mStartCount);
        mTextView.setVisibility(TextView.VISIBLE);
        mCurrentCount = new BigDecimal(mStartCount.toString());
        // One immediate step plus 50 delayed ones; the first run that lands in the else branch
        // shows the final value, clears the remaining steps and calls onCountEnd once.
        mHandler.post(mCountUpDown);
        
        // Schedule 50 animation steps, one every delay milliseconds.
        for(int i = 1; i<=50; i++){
        	 mHandler.postDelayed(mCountUpDown, (i*delay));
        }
    }

    /**
     * Stops the steps without calling the listener.
     */
    public void cancel() {
        mHandler.removeCallbacks(mCountUpDown);
        mTextView.setText("");
        mTextView.setVisibility(TextView.GONE);
    }

    public void setCountListener(CountListener listener) {
        mListener = listener;
    }

    public interface CountListener {
        public void onCountEnd(CountAnimation animation);
    }

    private final Runnable mCountUpDown = new Runnable(){
        public void run(){
        	if (countingUp){
        		// Counting up from 100 by 0.5: the screen shows 100, then 100.50, and so on.
        		// CEILING rounding keeps each step from falling short of the final value.
        		if(mCurrentCount.compareTo(mFinalCount)<0) {
        			mTextView.setText(Html.fromHtml(prefix + mCurrentCount.toString() + "</b>"));
                    mCurrentCount = mCurrentCount.add(fraction);
                    // Keep the displayed count at two decimals.
                    mCurrentCount = mCurrentCount.setScale(2, RoundingMode.CEILING);
                } else {
                    mHandler.removeCallbacks(mCountUpDown);
                    mTextView.setText(Html.fromHtml(prefix + mFinalCount.toString() + "</b>"));
                    if (mListener != null) {
                    	mListener.onCountEnd(CountAnimation.this);
                    }
                }
        	}else {
        		// Counting down, the fraction is negative, for example -0.5 for an added amount of
        		// -25. FLOOR rounding moves each step toward the final value.
        		if(mCurrentCount.compareTo(mFinalCount)>0) {
        			mTextView.setText(Html.fromHtml(prefix + mCurrentCount.toString() + "</b>"));
                    mCurrentCount = mCurrentCount.add(fraction);
                    // Keep the displayed count at two decimals.
                    mCurrentCount = mCurrentCount.setScale(2, RoundingMode.FLOOR);
                } else {
                    mHandler.removeCallbacks(mCountUpDown);
                	mTextView.setText(Html.fromHtml(prefix + mFinalCount.toString() + "</b>"));
                    if (mListener != null) {
                    	mListener.onCountEnd(CountAnimation.this);
                    }
                }
        	}
            
        }
    };
    
    public void calculateFraction(){

        // Dividing by 50 always terminates, so this exact divide does not throw. For example, 25 /
        // 50 = 0.5.
        fraction = mAddCount.divide(increments);
        // An added amount of zero selects the down branch, where the first step finds current
        // equal to final and ends at once.
        if(mAddCount.compareTo(zero) > 0){
            countingUp = true;
        }else{
            countingUp = false;
        }
    }
}
