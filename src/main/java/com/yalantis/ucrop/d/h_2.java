package com.yalantis.ucrop.d;

import android.view.MotionEvent;

/**
 * Tracks the rotation angle between two touch pointers.
 */
public class h_2 {

    // Last known positions of the second (a, b) and first (c, d) pointers.
    private float c, d;
    private float a, b;
    // True until the first move after a pointer went down.
    private boolean h;
    // Indices of the first and second pointers, -1 when not down.
    private int e, f;

    private a_2 i;

    // Current rotation delta in degrees.
    private float g;

    public h_2(a_2 listener) {
        this.i = listener;

        // -1 marks a pointer as not down, so ACTION_MOVE is ignored until both pointers are down.
        e = -1;
        f = -1;
    }

    /**
     * Rotation since the previous move, in degrees within [-180, 180]. It is 0 on the first move
     * after a pointer goes down.
     */
    public float a() {
        return g;
    }

    public boolean a(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                c = event.getX();
                d = event.getY();
                e = event.findPointerIndex(event.getPointerId(0));
                g = 0;
                h = true;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                a = event.getX();
                b = event.getY();
                f = event.findPointerIndex(event.getPointerId(event.getActionIndex()));
                g = 0;
                h = true;
                break;

            case MotionEvent.ACTION_MOVE:
                if (e != -1 && f != -1
                        && event.getPointerCount() > f) {
                    float nfx = event.getX(e);
                    float nfy = event.getY(e);
                    float nsx = event.getX(f);
                    float nsy = event.getY(f);

                    // The first move after a down only takes new positions as the baseline and
                    // reports 0.
                    if (h) {
                        g = 0;
                        h = false;
                    } else {
                        // The return value is unused. The call matters because it stores the delta
                        // in g.
                        a(a, b, c,
                                d, nsx, nsy, nfx, nfy);
                    }
                    // The listener may be null. When set, it is called on every move once both
                    // pointers are down, including the zero-delta first move. Its return value is
                    // ignored.
                    if (i != null) {
                        i.a(this);
                    }
                    // Positions are stored after notifying, so each delta is measured from the
                    // previous move and is not cumulative.
                    a = nsx;
                    b = nsy;
                    c = nfx;
                    d = nfy;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Moves are ignored until another pointer goes down.
                f = -1;
                break;
            case MotionEvent.ACTION_UP:
                e = -1;
                break;
        }
        return true;
    }

    private float a(float px, float py, float fx, float fy, float sx, float sy, float nfx, float nfy) {
        float angleA = a((float) Math.toDegrees((float) Math.atan2(py - fy, px - fx)), (float) Math.toDegrees((float) Math.atan2(sy - nfy, sx - nfx)));
        return angleA;
    }

    // Stores the difference between both angles, normalized to [-180, 180].
    private float a(float angleA, float angleB) {
        // Both atan2 angles lie in [-180, 180], so one correction of 360 is enough. For example, A
        // = 170 and B = -170 give -340, which becomes 20.
        g = angleB % 360.0f - angleA % 360.0f;
        if (g < -180.0f) {
            g += 360.0f;
        } else if (g > 180.0f) {
            g -= 360.0f;
        }
        return g;
    }

    public interface a_2 {
        boolean a(h_2 rotationDetector);
    }

    /**
     * A listener that does nothing. Its false result has no effect on h_2.
     */
    public static class b_2 implements a_2 {
        @Override
        public boolean a(h_2 rotationDetector) {
            return false;
        }
    }

}
