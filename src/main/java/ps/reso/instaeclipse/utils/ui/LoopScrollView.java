package ps.reso.instaeclipse.utils.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * A {@link HorizontalScrollView} with {@link #fling} disabled, so it moves only while it is
 * dragged or scrolled from code.
 */
public class LoopScrollView extends HorizontalScrollView {

    public LoopScrollView(Context context) {
        super(context);
    }

    public LoopScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoopScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Swallowing the fling means a released drag stops where the finger lifts, with no momentum
     * scrolling afterwards.
     */
    @Override
    public void fling(int velocityX) {
        // no-op
    }
}
