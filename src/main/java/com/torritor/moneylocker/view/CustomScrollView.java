/*
 * A ScrollView whose single child can be dragged past the top or bottom edge and springs back when
 * the finger lifts; it also forwards scroll changes to an optional listener. onTouchEvent hands
 * each event to handleTouch. On moves at an edge, handleTouch saves the child's resting bounds
 * once in originalRect and shifts the child by half the finger travel. On ACTION_UP, resetPosition
 * animates the child back and clears the rect. contentView is set only in onFinishInflate, so the
 * child must come from inflation for dragging to happen.
 */
package com.torritor.moneylocker.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ScrollView;

public class CustomScrollView extends ScrollView {
    /**
     * Child bounds from before the first edge drag; an empty rect means the child is in place,
     * which hasMoved relies on.
     */
    private Rect originalRect = new Rect();
    /**
     * False at the start of a gesture, so the first ACTION_MOVE only records lastTouchY instead of
     * jumping by the distance from an old position.
     */
    private boolean isPulling = false;
    private float lastTouchY;
    private View contentView;
    private ScrollViewListener scrollViewListener = null;

    public CustomScrollView(Context context) {
        super(context);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void resetPosition() {
        // The animation only draws the slide from the dragged top back to the saved top, while
        // layout moves the child there at once. setEmpty then marks the drag as over.
        TranslateAnimation animation = new TranslateAnimation(0.0F, 0.0F, this.contentView.getTop(), this.originalRect.top);
        animation.setDuration(300L);
        this.contentView.startAnimation(animation);
        this.contentView.layout(this.originalRect.left, this.originalRect.top, this.originalRect.right, this.originalRect.bottom);
        this.originalRect.setEmpty();
    }

    public void handleTouch(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                if (hasMoved()) {
                    resetPosition();
                }
                isPulling = false;
                return;
            case MotionEvent.ACTION_MOVE:
                float y = event.getY();
                // Positive when the finger moves up. For example, lastTouchY 300 and y 280 give
                // 20, and the child moves up by 10 below, half the finger travel.
                int deltaY = (int) (lastTouchY - y);
                if (!isPulling) {
                    deltaY = 0;
                }
                lastTouchY = y;
                if (isAtEdge()) {
                    // Only the first edge move saves bounds, so later moves keep the true resting
                    // place rather than an already shifted one.
                    if (this.originalRect.isEmpty()) {
                        originalRect.set(this.contentView.getLeft(), this.contentView.getTop(), this.contentView.getRight(), this.contentView.getBottom());
                    }
                    this.contentView.layout(this.contentView.getLeft(), this.contentView.getTop() - deltaY / 2, this.contentView.getRight(), this.contentView.getBottom() - deltaY / 2);
                }
                isPulling = true;
                break;
            default:
                break;
        }
    }

    public boolean hasMoved() {
        return !this.originalRect.isEmpty();
    }

    public boolean isAtEdge() {
        // maxScroll is the offset at which the child's bottom shows. A 1500 tall child in a 1000
        // tall view gives 500, so scrollY 0 or 500 counts as an edge. A child shorter than the
        // view gives a negative value, so only scrollY 0 matches.
        int maxScroll = this.contentView.getMeasuredHeight() - getHeight();
        int scrollY = getScrollY();
        return (0 == scrollY) || (maxScroll == scrollY);
    }

    @Override
    protected void onFinishInflate() {
        if (getChildCount() > 0) {
            contentView = getChildAt(0);
        }
        super.onFinishInflate();
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged2(this, x, y, oldX, oldY);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (contentView != null) {
            handleTouch(event);
        }
        // Normal scrolling still runs after the drag handling, and its result is returned.
        return super.onTouchEvent(event);
    }

    public void setScrollViewListener(ScrollViewListener listener) {
        scrollViewListener = listener;
    }

    public interface ScrollViewListener {
        void onScrollChanged2(CustomScrollView scrollView, int x, int y, int oldX, int oldY);
    }

}
