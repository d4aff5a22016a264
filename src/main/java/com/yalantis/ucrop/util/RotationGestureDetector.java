package com.yalantis.ucrop.util;

import android.view.MotionEvent;

/**
 * Tracks the rotation angle between two touch pointers.
 */
public class RotationGestureDetector {

    // Last known positions of the first and second pointers.
    private float firstX, firstY;
    private float secondX, secondY;
    // True until the first move after a pointer went down.
    private boolean isFirstTouch;
    // Indices of the first and second pointers, -1 when not down.
    private int firstPointerIndex, secondPointerIndex;

    private OnRotationGestureListener listener;

    // Current rotation delta in degrees.
    private float angle;

    public RotationGestureDetector(OnRotationGestureListener listener) {
        this.listener = listener;

        // -1 marks a pointer as not down, so ACTION_MOVE is ignored until both pointers are down.
        firstPointerIndex = -1;
        secondPointerIndex = -1;
    }

    /**
     * Rotation since the previous move, in degrees within [-180, 180]. It is 0 on the first move
     * after a pointer goes down.
     */
    public float getAngle() {
        return angle;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                firstX = event.getX();
                firstY = event.getY();
                firstPointerIndex = event.findPointerIndex(event.getPointerId(0));
                angle = 0;
                isFirstTouch = true;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                secondX = event.getX();
                secondY = event.getY();
                secondPointerIndex = event.findPointerIndex(event.getPointerId(event.getActionIndex()));
                angle = 0;
                isFirstTouch = true;
                break;

            case MotionEvent.ACTION_MOVE:
                if (firstPointerIndex != -1 && secondPointerIndex != -1
                        && event.getPointerCount() > secondPointerIndex) {
                    float nfx = event.getX(firstPointerIndex);
                    float nfy = event.getY(firstPointerIndex);
                    float nsx = event.getX(secondPointerIndex);
                    float nsy = event.getY(secondPointerIndex);

                    // The first move after a down only takes new positions as the baseline and
                    // reports 0.
                    if (isFirstTouch) {
                        angle = 0;
                        isFirstTouch = false;
                    } else {
                        // The return value is unused. The call matters because it stores the delta
                        // in angle.
                        calculateAngleBetweenLines(secondX, secondY, firstX,
                                firstY, nsx, nsy, nfx, nfy);
                    }
                    // The listener may be null. When set, it is called on every move once both
                    // pointers are down, including the zero-delta first move. Its return value is
                    // ignored.
                    if (listener != null) {
                        listener.onRotation(this);
                    }
                    // Positions are stored after notifying, so each delta is measured from the
                    // previous move and is not cumulative.
                    secondX = nsx;
                    secondY = nsy;
                    firstX = nfx;
                    firstY = nfy;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Moves are ignored until another pointer goes down.
                secondPointerIndex = -1;
                break;
            case MotionEvent.ACTION_UP:
                firstPointerIndex = -1;
                break;
        }
        return true;
    }

    private float calculateAngleBetweenLines(float px, float py, float fx, float fy, float sx, float sy, float nfx, float nfy) {
        return calculateAngleDelta((float) Math.toDegrees((float) Math.atan2(py - fy, px - fx)), (float) Math.toDegrees((float) Math.atan2(sy - nfy, sx - nfx)));
    }

    // Stores the difference between both angles, normalized to [-180, 180].
    private float calculateAngleDelta(float angleA, float angleB) {
        // Both atan2 angles lie in [-180, 180], so one correction of 360 is enough. For example, A
        // = 170 and B = -170 give -340, which becomes 20.
        angle = angleB % 360.0f - angleA % 360.0f;
        if (angle < -180.0f) {
            angle += 360.0f;
        } else if (angle > 180.0f) {
            angle -= 360.0f;
        }
        return angle;
    }

    public interface OnRotationGestureListener {
        boolean onRotation(RotationGestureDetector rotationDetector);
    }

    /**
     * A listener that does nothing. Its false result has no effect on the detector.
     */
    public static class SimpleOnRotationGestureListener implements OnRotationGestureListener {
        @Override
        public boolean onRotation(RotationGestureDetector rotationDetector) {
            return false;
        }
    }

}
