/*
 * Holds one cell of the 3x3 gesture grid: its touch bounds in pixels, its 1-based index and its
 * state. It shows that state on its ImageView by swapping the background. GestureView reads the
 * bounds for hit tests and the centre for drawing lines, and calls setState as the finger passes
 * over the node.
 */
package com.torritor.moneylocker.view.gesture;

import android.widget.ImageView;

import com.torritor.moneylocker.R;

/*
 * each point that to be touched is like this.
 */
public class GestureNode {
    /**
     * GestureView compares these states: a node already in STATE_CHECK is skipped when the finger
     * reaches it again.
     */
    public static final int STATE_NORMAL = 0;

    public static final int STATE_CHECK = 1;

    public static final int STATE_WRONG = 2;

    // bounds of the node
    private int rightX;
    private int bottomY;
    private int topY;
    private int leftX;

    /**
     * Runs 1 to 9 in row-major order, as set by PatternLayout; GestureView appends it to the path
     * string.
     */
    private int index;

    // position of the node's center
    private int centerX;
    private int centerY;

    private int state;
    private ImageView imageView;

    public GestureNode(int leftX, int rightX, int topY, int bottomY, ImageView imageView, int index) {
        this.leftX = leftX;
        this.rightX = rightX;
        this.topY = topY;
        this.bottomY = bottomY;
        this.imageView = imageView;
        // Integer division rounds down, so left 90 and right 270 give a centerX of 180.
        centerX = (leftX + rightX) / 2;
        centerY = (topY + bottomY) / 2;
        this.index = index;
    }

    public int getLeftX() {
        return leftX;
    }

    public int getRightX() {
        return rightX;
    }

    public int getTopY() {
        return topY;
    }

    public int getBottomY() {
        return bottomY;
    }

    public int getCenterX() {
        return centerX;
    }

    public int getCenterY() {
        return centerY;
    }

    /**
     * An unknown value is still stored, but the image then keeps its old background.
     */
    public void setState(int state) {
        this.state = state;
        switch (state) {
            case STATE_NORMAL:
                imageView.setBackgroundResource(R.mipmap.gesture_node_normal);
                break;
            case STATE_CHECK:
                imageView.setBackgroundResource(R.mipmap.gesture_node_pressed);
                break;
            case STATE_WRONG:
                imageView.setBackgroundResource(R.mipmap.gesture_node_wrong);
                break;
        }
    }

    public int getState() {
        return state;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        GestureNode other = (GestureNode) obj;
        // Equality uses only the bounds and the ImageView, not the index or state. hashCode hashes
        // the same fields, so the two stay consistent.
        if (bottomY != other.bottomY) {
            return false;
        }
        if (imageView == null) {
            if (other.imageView != null) {
                return false;
            }
        } else if (!imageView.equals(other.imageView)) {
            return false;
        }
        if (leftX != other.leftX) {
            return false;
        }
        if (rightX != other.rightX) {
            return false;
        }
        if (topY != other.topY) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + bottomY;
        result = prime * result + ((imageView == null) ? 0 : imageView.hashCode());
        result = prime * result + leftX;
        result = prime * result + rightX;
        result = prime * result + topY;
        return result;
    }

    @Override
    public String toString() {
        return "Point [leftX=" + leftX + ", rightX=" + rightX + ", topY=" + topY + ", bottomY=" + bottomY + "]";
    }
}
