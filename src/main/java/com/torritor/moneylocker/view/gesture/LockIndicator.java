/*
 * Draws a small 3x3 preview of a gesture path. A node shows the pressed image if its number
 * appears in the path string, and the normal image otherwise. Node size and gaps come from the
 * pressed drawable, and onMeasure sizes the view to fit exactly that grid. setPath stores the
 * string and redraws.
 */
package com.torritor.moneylocker.view.gesture;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.torritor.moneylocker.R;

public class LockIndicator extends View {
    private int count = 3;
    private int verticalGap = 5;
    private int nodeWidth = 40; // image width
    private int nodeHeight = 40; // image height
    private int horizontalGap = 5;
    private int strokeWidth = 3;
    private int rows = 3;
    private String path = null;
    private Drawable normalDrawable = null;
    private Drawable pressedDrawable = null;
    private Paint paint = null;

    /**
     * This constructor loads no drawables, so onDraw draws nothing and onMeasure falls back to the
     * default measurement.
     */
    public LockIndicator(Context context) {
        super(context);
    }

    public LockIndicator(Context context, AttributeSet attrs) {
        super(context, attrs, 0);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Style.STROKE);

        normalDrawable = getResources().getDrawable(R.mipmap.lock_pattern_node_normal);
        pressedDrawable = getResources().getDrawable(R.mipmap.lock_pattern_node_pressed);

        if (pressedDrawable != null) {
            nodeWidth = pressedDrawable.getIntrinsicWidth();
            nodeHeight = pressedDrawable.getIntrinsicHeight();
            // Each gap is a quarter of the node size, so a 40-pixel image gives 10-pixel gaps.
            verticalGap = nodeWidth / 4;
            horizontalGap = nodeHeight / 4;

            // Both drawables are drawn at the origin and moved by translating the canvas, so their
            // bounds only set their size.
            pressedDrawable.setBounds(0, 0, nodeWidth, nodeHeight);
            normalDrawable.setBounds(0, 0, nodeWidth, nodeHeight);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (pressedDrawable != null && normalDrawable != null) {
            // draw circle images
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < count; col++) {
                    paint.setColor(getResources().getColor(R.color.white1));

                    // Column offset: with 40-pixel nodes and 10-pixel gaps, column 2 starts at
                    // 100.
                    int dx = col * nodeHeight + col * horizontalGap;
                    int dy = row * nodeWidth + row * verticalGap;
                    canvas.save();
                    canvas.translate(dx, dy);

                    // Numbers run 1 to 9 row by row, matching the indices PatternLayout gives each
                    // GestureNode; row 1, column 2 is 6.
                    int num = row * count + (col + 1);
                    String itemString = String.valueOf(num);
                    if (!TextUtils.isEmpty(path)) {
                        // A substring check works because every number is a single digit; the
                        // order of the path is ignored.
                        if (path.indexOf(itemString) == -1) {
                            normalDrawable.draw(canvas);
                        } else {
                            pressedDrawable.draw(canvas);
                        }
                    } else {
                        normalDrawable.draw(canvas);
                    }
                    canvas.restore();
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (pressedDrawable != null) {
            // With 40-pixel nodes and 10-pixel gaps, each side is 3*40 + 2*10 = 140 pixels.
            int viewWidth = count * nodeHeight + horizontalGap * (count - 1);
            int viewHeight = rows * nodeWidth + verticalGap * (rows - 1);

            setMeasuredDimension(viewWidth, viewHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * set selection path.
     *
     * @param path
     */
    public void setPath(String path) {
        this.path = path;
        invalidate();
    }
}
