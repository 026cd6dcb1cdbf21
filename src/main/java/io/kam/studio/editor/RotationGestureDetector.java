/*
 * Keeps the ids of the first two fingers down and, on each move while both are tracked, turns the
 * angle of the line between them into a change against the previous move. That change is stored in
 * angle before the listener is called, so the listener reads it back through getAngle. Lifting
 * either tracked finger, or ending the gesture, clears both ids.
 */
package io.kam.studio.editor;

import android.view.MotionEvent;

/**
 * Follows the line between the first two fingers and reports how far it turned since the
 * previous event, in degrees; clockwise turns on screen are negative.
 */
public class RotationGestureDetector {
    public interface OnRotationGestureListener {
        boolean OnRotation(RotationGestureDetector rotationDetector);
    }

    private static final int INVALID_POINTER_ID = -1;

    private OnRotationGestureListener listener;
    /**
     * INVALID_POINTER_ID marks a slot as empty; both slots must be filled before any move is
     * measured.
     */
    private int firstPointerId = INVALID_POINTER_ID, secondPointerId = INVALID_POINTER_ID;
    private float lastLineAngle;
    private float angle;

    public RotationGestureDetector(OnRotationGestureListener listener) {
        this.listener = listener;
    }

    public float getAngle() {
        return angle;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                firstPointerId = event.getPointerId(event.getActionIndex());
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A third finger is ignored, and a second finger counts only after an ACTION_DOWN
                // has set the first.
                if (secondPointerId == INVALID_POINTER_ID && firstPointerId != INVALID_POINTER_ID) {
                    secondPointerId = event.getPointerId(event.getActionIndex());
                    // Seeding the last angle here makes the first move report only the turn since
                    // the second finger landed.
                    lastLineAngle = lineAngle(event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (firstPointerId != INVALID_POINTER_ID && secondPointerId != INVALID_POINTER_ID) {
                    float lineAngle = lineAngle(event);
                    angle = lastLineAngle - lineAngle;
                    // Wrapping keeps the change between -180 and 180 when the line crosses the
                    // atan2 seam: going from 170 to -170 degrees gives 340, which becomes -20.
                    if (angle > 180) angle -= 360;
                    else if (angle < -180) angle += 360;
                    lastLineAngle = lineAngle;
                    // Returns the listener's answer, so the caller can tell a handled rotation;
                    // with no listener, moves return false.
                    return listener != null && listener.OnRotation(this);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                int lifted = event.getPointerId(event.getActionIndex());
                if (lifted == firstPointerId || lifted == secondPointerId)
                    firstPointerId = secondPointerId = INVALID_POINTER_ID;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                firstPointerId = secondPointerId = INVALID_POINTER_ID;
                break;
        }
        return false;
    }

    private float lineAngle(MotionEvent event) {
        // findPointerIndex maps the stored ids to this event's indexes, which can shift as other
        // fingers come and go.
        int first = event.findPointerIndex(firstPointerId);
        int second = event.findPointerIndex(secondPointerId);
        return (float) Math.toDegrees(Math.atan2(event.getY(second) - event.getY(first),
                event.getX(second) - event.getX(first)));
    }
}
