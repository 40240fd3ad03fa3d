package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Stand-in for the bottom pull-to-refresh layout that the YouTube screens use, a library class
 * that no support library release holds: it wraps one list, and when the list at its end is
 * pulled up by 64 dp it shows a spinner at the bottom and tells its listener to load more.
 */
public class BottomSwipeRefreshLayout extends FrameLayout {

    /** Told when a pull up at the end of the list asks for more. */
    public interface OnBottomRefreshListener {
        void onBottomRefresh();
    }

    /** True while the bottom spinner shows: set when a pull fires, cleared by setRefreshing(false). */
    private boolean refreshing;

    private final ProgressBar spinner;
    private final int touchSlop;
    private final float pullDistance;
    private OnBottomRefreshListener listener;
    private float downY;
    private boolean pulling;

    public BottomSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        pullDistance = 64 * getResources().getDisplayMetrics().density;
        spinner = new ProgressBar(context);
        spinner.setVisibility(View.GONE);
    }

    public void setOnBottomRefreshListener(OnBottomRefreshListener listener) {
        this.listener = listener;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        spinner.setVisibility(refreshing ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Added after the list, so it is drawn over it.
        addView(spinner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    /** As the list does, so that a pull-to-refresh layout around this one sees where the list stands. */
    @Override
    public boolean canScrollVertically(int direction) {
        return getChildAt(0).canScrollVertically(direction);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                pulling = !refreshing && listener != null && downY - event.getY() > touchSlop && !getChildAt(0).canScrollVertically(1);
                break;
            default:
                break;
        }
        return pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (pulling && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            pulling = false;
            if (action == MotionEvent.ACTION_UP && downY - event.getY() >= pullDistance) {
                setRefreshing(true);
                listener.onBottomRefresh();
            }
            return true;
        }
        return pulling;
    }
}
