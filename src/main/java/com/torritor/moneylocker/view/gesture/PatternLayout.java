/*
 * Places nine node images in a 3x3 grid sized from the screen width, and creates the GestureView
 * that tracks touches over them. Both use the same GestureNode list, so the touch bounds and the
 * drawn images line up. setParentView must be called to add both views to a parent, and
 * clearAfterDelay passes the reset on to the GestureView.
 */
package com.torritor.moneylocker.view.gesture;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.util.AndroidUtil;

import java.util.ArrayList;
import java.util.List;

public class PatternLayout extends ViewGroup {
    private List<GestureNode> nodes = null; // all points

    private GestureView gestureView;

    private int[] screenSize = null;

    /**
     * Used as a divisor of cellSize, not as a number of pixels.
     */
    private int padding = 6;

    private int cellSize;

    private Context context;
    private boolean verifyMode;

    public PatternLayout(Context context, boolean verifyMode, String password, GestureView.GestureListener listener) {
        super(context);

        screenSize = AndroidUtil.getScreenSize(context);

        // Divides the screen width by four, although only three columns are used.
        cellSize = screenSize[0] / 4;

        nodes = new ArrayList<GestureNode>();

        this.context  = context;
        this.verifyMode  = verifyMode;

        createNodes();

        // Created after createNodes so the node list is complete when GestureView builds its
        // middle-node map.
        gestureView = new GestureView(context, nodes, verifyMode, password, listener);
    }

    private void createNodes() {
        for (int i = 0; i < 9; i++) {
            ImageView imageView = new ImageView(context);
            imageView.setBackgroundResource(R.mipmap.gesture_node_normal);
            addView(imageView);
            invalidate();

            int row = i / 3;
            int col = i % 3;

            // left, right, top, bottom
            int left = col * cellSize + cellSize / padding + cellSize / padding;
            int top = row * cellSize + cellSize / padding;
            int right = col * cellSize + cellSize - cellSize / padding + cellSize / padding;
            int bottom = row * cellSize + cellSize - cellSize / padding;

            // With a 1080-pixel screen, cellSize is 270 and cellSize / padding is 45. Node 1 then
            // spans x 90 to 270 and y 45 to 225, and node 5 spans x 360 to 540 and y 315 to 495.
            // Indices run 1 to 9.
            GestureNode node = new GestureNode(left, right, top, bottom, imageView, i + 1);

            nodes.add(node);
        }
    }

    public void clearAfterDelay(long delay) {
        gestureView.clearAfterDelay(delay);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            int row = i / 3;
            int col = i % 3;

            // Same formulas as createNodes; they must stay identical, or the images drift away
            // from their touch bounds.
            int left = col * cellSize + cellSize / padding + cellSize / padding;
            int top = row * cellSize + cellSize / padding;
            int right = col * cellSize + cellSize - cellSize / padding + cellSize / padding;
            int bottom = row * cellSize + cellSize - cellSize / padding;
            View view = getChildAt(i);
            view.layout(left, top, right, bottom);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            // Each child gets the layout's own measure specs; its final placement comes from
            // onLayout.
            view.measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setParentView(ViewGroup parentView) {
        // Both views share one square LayoutParams whose side is the screen width minus 120
        // pixels.
        int length = screenSize[0] - 120;
        LayoutParams layoutParams = new LayoutParams(length, length);
        setLayoutParams(layoutParams);
        gestureView.setLayoutParams(layoutParams);

        // The GestureView is added first, so this layout and its node images come after it in
        // drawing order.
        parentView.addView(gestureView);
        parentView.addView(this);
    }
}
