/*
 * Turns finger movement over the nine nodes into a path string of node indices, and draws the
 * trail. Lines are painted into an offscreen bitmap that onDraw copies to the screen.
 * connectedPairs keeps every committed segment, so each move can clear the bitmap and redraw them
 * before adding the line to the finger. On lift, verify mode compares Md5Util.md5 of the path with
 * the stored password and calls onMatch or onMismatch; otherwise the raw path goes to onComplete.
 * The path is not cleared on lift, so the caller must call clearAfterDelay to reset it.
 */
package com.torritor.moneylocker.view.gesture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.activity.gesture.GestureSettings;
import com.torritor.moneylocker.util.AndroidUtil;
import com.torritor.moneylocker.util.Md5Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GestureView extends View {
    /**
     * screenSize[0] is the width, and it is used for both sides of the square bitmap.
     */
    private int[] screenSize = null;
    private boolean inputEnabled = true;
    private boolean showTrail = false;
    private Bitmap bitmap;
    private Canvas canvas;

    /**
     * Stays null until the touch reaches a node.
     */
    private GestureNode lastNode; // last point in finger-moving

    private List<GestureNode> nodes; // all points

    private List<Pair<GestureNode, GestureNode>> connectedPairs;

    private Paint linePaint;

    /**
     * Grows by one digit for each node joined; the digits are the nodes' indices.
     */
    private StringBuilder passwordBuilder;

    private GestureListener listener;

    /**
     * Each key is a "low,high" pair of indices naming two nodes that lie on a straight line with
     * one node between them.
     */
    private Map<String, GestureNode> connectionMap;

    private int touchX;
    private int touchY;

    private boolean verifyMode;
    private String password;

    public interface GestureListener {
        void onComplete(String path);

        void onMatch();

        void onMismatch();
    }

    public GestureView(Context context, List<GestureNode> nodes, boolean verifyMode, String password, GestureListener listener) {
        super(context);

        screenSize = AndroidUtil.getScreenSize(context);

        linePaint = new Paint(Paint.DITHER_FLAG);
        linePaint.setStyle(Style.STROKE);
        linePaint.setStrokeWidth(20);
        linePaint.setColor(getResources().getColor(R.color.yellow9));
        linePaint.setAntiAlias(true);

        // A square the size of the screen width, matching PatternLayout's grid, which is also laid
        // out from the screen width.
        bitmap = Bitmap.createBitmap(screenSize[0], screenSize[0], Bitmap.Config.ARGB_8888);
        canvas = new Canvas();
        canvas.setBitmap(bitmap);

        this.nodes = nodes;
        connectedPairs = new ArrayList<Pair<GestureNode, GestureNode>>();

        // Must come after nodes is assigned, because the lookups search that list.
        initConnections();

        this.listener = listener;

        this.verifyMode = verifyMode;
        passwordBuilder = new StringBuilder();
        this.password = password;

        showTrail = new GestureSettings(context).isTraceShown();
    }

    private GestureNode findNodeById(int id) {
        for (GestureNode node : nodes) {
            if (node.getIndex() == id) {
                return node;
            }
        }

        return null;
    }

    /**
     * find point which is standing in specified position.
     *
     * @param x
     * @param y
     * @return null if no point in that position
     */
    private GestureNode findNodeAt(int x, int y) {
        // The bounds are half-open, so a point on a node's right or bottom edge is outside it.
        // Points in the gaps between nodes return null.
        for (GestureNode n : nodes) {
            int leftX = n.getLeftX();
            int rightX = n.getRightX();
            if (x >= leftX && x < rightX) { // if x is right
                int topY = n.getTopY();
                int bottomY = n.getBottomY();
                if (y >= topY && y < bottomY) { // if y is right, return the point
                    return n;
                }
            }
        }

        return null;
    }

    private GestureNode findMiddleNode(GestureNode node1, GestureNode node2) {
        int index1 = node1.getIndex();
        int index2 = node2.getIndex();

        // Orders the two indices so that 3 to 1 and 1 to 3 both look up "1,3".
        String key = index1 < index2 ? index1 + "," + index2 : index2 + "," + index1;
        return connectionMap.get(key);
    }

    private void initConnections() {
        connectionMap = new HashMap<String, GestureNode>();
        // For example, joining nodes 1 and 3 passes through node 2 in either direction. Pairs not
        // listed here have no node between them.
        connectionMap.put("1,3", findNodeById(2)); // "1,3"
        connectionMap.put("1,7", findNodeById(4)); // "1,7"
        connectionMap.put("1,9", findNodeById(5)); // "1,9"
        connectionMap.put("2,8", findNodeById(5)); // "2,8"
        connectionMap.put("3,7", findNodeById(5)); // "3,7"
        connectionMap.put("3,9", findNodeById(6)); // "3,9"
        connectionMap.put("4,6", findNodeById(5)); // "4,6"
        connectionMap.put("7,9", findNodeById(8)); // "7,9"
    }

    private void redrawLines() {
        if (showTrail) {
            // Clears the whole bitmap before replaying the committed segments, which wipes the
            // line drawn to the finger on the previous move.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            for (Pair<GestureNode, GestureNode> pair : connectedPairs) {
                canvas.drawLine(pair.first.getCenterX(), pair.first.getCenterY(), pair.second.getCenterX(), pair.second.getCenterY(), linePaint);
            }
        }
    }

    private void showWrongLines() {
        if (showTrail) {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            // The paint stays red until the next touch event sets it back to yellow.
            linePaint.setColor(getResources().getColor(R.color.red6));
            for (Pair<GestureNode, GestureNode> pair : connectedPairs) {
                pair.first.setState(GestureNode.STATE_WRONG);
                pair.second.setState(GestureNode.STATE_WRONG);
                canvas.drawLine(pair.first.getCenterX(), pair.first.getCenterY(), pair.second.getCenterX(), pair.second.getCenterY(), linePaint);
            }

            invalidate();
        }
    }

    public void clearAfterDelay(long delay) {
        // A positive delay locks input and shows the wrong-path colours until ResetTask runs. A
        // delay of zero skips that and only schedules the reset.
        if (delay > 0) {
            inputEnabled = false;
            showWrongLines();
        }

        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one, such as the UI thread.
        final Handler handler = new Handler();
        handler.postDelayed(new ResetTask(), delay);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(bitmap, 0, 0, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true while locked still consumes the events during the delay.
        if (!inputEnabled) {
            return true;
        }

        // Restores the normal trail colour that showWrongLines may have changed.
        linePaint.setColor(getResources().getColor(R.color.yellow9));

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: // start a touch
                touchX = (int) event.getX();
                touchY = (int) event.getY();
                // A touch that starts outside every node leaves lastNode null, and the first node
                // reached while moving becomes the start.
                lastNode = findNodeAt(touchX, touchY);
                if (lastNode != null) {
                    lastNode.setState(GestureNode.STATE_CHECK);
                    passwordBuilder.append(lastNode.getIndex());
                }
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE: // touch moving
                redrawLines();

                GestureNode newNode = findNodeAt((int) event.getX(), (int) event.getY());

                if (lastNode != null || newNode != null) { // the gesture has reached a node
                    if (lastNode == null) {
                        lastNode = newNode;
                        lastNode.setState(GestureNode.STATE_CHECK);
                        passwordBuilder.append(lastNode.getIndex());
                    }

                    // Nodes already in STATE_CHECK are never added again, so each index appears at
                    // most once in the path.
                    if (newNode != null && !lastNode.equals(newNode) && GestureNode.STATE_CHECK != newNode.getState()) { // reached a new, untouched node
                        if (showTrail) {
                            canvas.drawLine(lastNode.getCenterX(), lastNode.getCenterY(), newNode.getCenterX(), newNode.getCenterY(), linePaint); // draw line from the last point to the new point
                        }

                        newNode.setState(GestureNode.STATE_CHECK); // set state as "touched"

                        GestureNode middleNode = findMiddleNode(lastNode, newNode);
                        // From node 1 to node 3 with node 2 untouched, segments 1-2 and 2-3 are
                        // stored and "23" is appended. If node 2 was already checked, a single 1-3
                        // segment is stored and only "3" is appended.
                        if (middleNode != null && GestureNode.STATE_CHECK != middleNode.getState()) {
                           Pair<GestureNode, GestureNode> pair = new Pair<GestureNode, GestureNode>(lastNode, middleNode);
                            connectedPairs.add(pair);
                            passwordBuilder.append(middleNode.getIndex());

                            pair = new Pair<GestureNode, GestureNode>(middleNode, newNode);
                            connectedPairs.add(pair);
                            passwordBuilder.append(newNode.getIndex());

                            middleNode.setState(GestureNode.STATE_CHECK);
                            lastNode = newNode; // new begin point
                        } else {
                            Pair<GestureNode, GestureNode> pair = new Pair<GestureNode, GestureNode>(lastNode, newNode);
                            connectedPairs.add(pair);
                            passwordBuilder.append(newNode.getIndex());

                            lastNode = newNode; // new begin point
                        }
                    } else {
                        if (showTrail) {
                            // Draws a line from the last node to the finger; redrawLines erases it
                            // on the next move.
                            canvas.drawLine(lastNode.getCenterX(), lastNode.getCenterY(), event.getX(), event.getY(), linePaint);
                        }
                    }
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP: // finish the touching
                if (verifyMode) {
                    // The stored password must be in the same form, so a path of "1235" matches
                    // only if password equals Md5Util.md5("1235").
                    if (Md5Util.md5(passwordBuilder.toString()).equals(password)) {
                        listener.onMatch();
                    } else {
                        listener.onMismatch();
                    }
                } else {
                    listener.onComplete(passwordBuilder.toString());
                }

                break;
        }

        return true;
    }

    /**
     * Runs from clearAfterDelay's Handler. It empties the path and segments before redrawing, so
     * with trails on the bitmap is left blank. It then resets every node and re-enables input
     * last.
     */
    final class ResetTask implements Runnable {
        public void run() {
            passwordBuilder = new StringBuilder();
            connectedPairs.clear();
            redrawLines();

            for (GestureNode node : nodes) {
                node.setState(GestureNode.STATE_NORMAL);
            }

            invalidate();
            inputEnabled = true;
        }
    }
}
