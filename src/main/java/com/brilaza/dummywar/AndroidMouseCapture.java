/*
 * Turns captured mouse events into a snapshot that a game loop can poll. init must run first: it
 * stores the activity, builds one listener and, on the UI thread, finds the root and surface views
 * and installs that listener on both. setCapture records the wanted state, then on the UI thread
 * either hides the cursor and asks for focus and capture, or releases capture and clears all
 * input. Events pass through handleCapturedEvent into static fields under s_Lock, and pollState
 * reads and resets them under the same lock, so each delta and press edge is reported once.
 */
package com.brilaza.dummywar;

import android.app.Activity;
import android.os.Build;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

/**
 * Captures mouse input through Android pointer capture
 * (View.OnCapturedPointerListener, API 26+) on Unity's SurfaceView or,
 * failing that, on its root view.
 *
 * While capture is on, the system cursor is hidden and focus plus pointer
 * capture are requested again once on the next UI pass if not granted.
 * Relative motion, vertical scroll and left/right/middle button state are
 * accumulated here.
 *
 * The native side polls pollState().
 */
public final class AndroidMouseCapture {

    /**
     * Guards the accumulators and button flags, which handleCapturedEvent, pollState and the
     * release branch of setCapture all touch.
     */
    private static final Object s_Lock = new Object();
    /**
     * Sums since the last pollState; pollState and a release reset them to zero.
     */
    private static float s_AccumDx = 0f, s_AccumDy = 0f, s_AccumScroll = 0f;
    /**
     * Current pressed state, carried from event to event and not cleared by pollState.
     */
    private static boolean s_LeftHeld = false, s_RightHeld = false, s_MiddleHeld = false;
    /**
     * Latched press edges, cleared only by pollState or a release, so a press and release between
     * two polls still reports one down.
     */
    private static boolean s_LeftDown = false, s_RightDown = false, s_MiddleDown = false;

    private static Activity                       s_Activity;
    private static View                           s_SurfaceView;   // first SurfaceView found under s_UnityRoot
    private static View                           s_UnityRoot;     // first child of the content view, or the decor view
    private static View.OnCapturedPointerListener s_Listener;
    /**
     * Read by the posted retry in setCapture so it does not request capture again after a later
     * release.
     */
    private static boolean                        s_WantCapture = false;

    public static void init(final Activity activity) {
        // An early return here leaves s_Activity null, so setCapture also does nothing afterwards.
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        s_Activity = activity;
        s_Listener = new View.OnCapturedPointerListener() {
            @Override
            public boolean onCapturedPointer(View view, MotionEvent event) {
                handleCapturedEvent(event);
                return true;
            }
        };

        // If the surface view is not attached yet, getCaptureTarget looks the views up again
        // later.
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                resolveViews(activity);
                attachListeners();
            }
        });
    }

    private static void resolveViews(Activity activity) {
        if (activity == null) return;
        // Takes the first child of the content view as the root, and falls back to the decor view
        // when the content view is missing or has no children.
        View content = activity.findViewById(android.R.id.content);
        View root = null;
        if (content instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) content;
            if (vg.getChildCount() > 0) root = vg.getChildAt(0);
        }
        if (root == null && activity.getWindow() != null) {
            root = activity.getWindow().getDecorView();
        }
        s_UnityRoot = root;
        s_SurfaceView = findSurfaceView(s_UnityRoot);
    }

    /**
     * Depth-first in child order, returning the first SurfaceView met; the view passed in counts
     * if it is one.
     */
    private static View findSurfaceView(View v) {
        if (v == null) return null;
        if (v instanceof SurfaceView) return v;
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View found = findSurfaceView(vg.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The same listener goes on both views, so whichever one gets capture feeds the shared state;
     * calling this again just sets it again.
     */
    private static void attachListeners() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || s_Listener == null) return;
        if (s_SurfaceView != null) {
            s_SurfaceView.setFocusable(true);
            s_SurfaceView.setFocusableInTouchMode(true);
            s_SurfaceView.setOnCapturedPointerListener(s_Listener);
        }
        if (s_UnityRoot != null) {
            s_UnityRoot.setFocusable(true);
            s_UnityRoot.setFocusableInTouchMode(true);
            s_UnityRoot.setOnCapturedPointerListener(s_Listener);
        }
    }

    /**
     * Uses the surface view while it is attached; otherwise looks the views up again, since the
     * tree may have changed, and returns the surface view, else the root, which may be null.
     */
    private static View getCaptureTarget() {
        if (s_SurfaceView != null && s_SurfaceView.isAttachedToWindow()) return s_SurfaceView;
        if (s_Activity != null) {
            resolveViews(s_Activity);
            attachListeners();
        }
        return s_SurfaceView != null ? s_SurfaceView : s_UnityRoot;
    }

    /**
     * Captured pointer events report relative motion in X and Y, so every historical sample and
     * the current one are added: history dx 2 and 3 plus a current 4 add 9 to s_AccumDx.
     */
    static void handleCapturedEvent(MotionEvent event) {
        if (event == null) return;
        int action = event.getActionMasked();
        int buttons = event.getButtonState();

        synchronized (s_Lock) {
            // Motion accumulation
            if (action == MotionEvent.ACTION_MOVE
                || action == MotionEvent.ACTION_HOVER_MOVE) {
                int history = event.getHistorySize();
                for (int i = 0; i < history; i++) {
                    s_AccumDx += event.getHistoricalX(i);
                    s_AccumDy += event.getHistoricalY(i);
                }
                s_AccumDx += event.getX();
                s_AccumDy += event.getY();
            } else if (action == MotionEvent.ACTION_SCROLL) {
                // Only the vertical axis is kept; horizontal scroll is dropped.
                s_AccumScroll += event.getAxisValue(MotionEvent.AXIS_VSCROLL);
            }

            // Button state — derive from event.getButtonState() and actionButton
            boolean newLeft   = (buttons & MotionEvent.BUTTON_PRIMARY)   != 0;
            boolean newRight  = (buttons & (MotionEvent.BUTTON_SECONDARY
                                            | MotionEvent.BUTTON_STYLUS_PRIMARY)) != 0;
            boolean newMiddle = (buttons & MotionEvent.BUTTON_TERTIARY)  != 0;

            // ACTION_DOWN without right/middle bits counts as a left press.
            if (action == MotionEvent.ACTION_DOWN
                && !newRight && !newMiddle) {
                newLeft = true;
            } else if (action == MotionEvent.ACTION_UP && buttons == 0) {
                newLeft = newRight = newMiddle = false;
            } else if (action == MotionEvent.ACTION_BUTTON_PRESS) {
                // Press and release actions override the mask only for the button named by
                // getActionButton; the other buttons keep the mask's value.
                int actionBtn = event.getActionButton();
                if      (actionBtn == MotionEvent.BUTTON_PRIMARY)   newLeft = true;
                else if (actionBtn == MotionEvent.BUTTON_SECONDARY) newRight = true;
                else if (actionBtn == MotionEvent.BUTTON_TERTIARY)  newMiddle = true;
            } else if (action == MotionEvent.ACTION_BUTTON_RELEASE) {
                int actionBtn = event.getActionButton();
                if      (actionBtn == MotionEvent.BUTTON_PRIMARY)   newLeft = false;
                else if (actionBtn == MotionEvent.BUTTON_SECONDARY) newRight = false;
                else if (actionBtn == MotionEvent.BUTTON_TERTIARY)  newMiddle = false;
            }

            // Edge detection
            if (newLeft   && !s_LeftHeld)   s_LeftDown   = true;
            if (newRight  && !s_RightHeld)  s_RightDown  = true;
            if (newMiddle && !s_MiddleHeld) s_MiddleDown = true;

            // Held state is overwritten only after the edge checks, so those checks compare
            // against the previous event.
            s_LeftHeld   = newLeft;
            s_RightHeld  = newRight;
            s_MiddleHeld = newMiddle;
        }
    }

    /** Hide (TYPE_NULL) or show (TYPE_ARROW) the system pointer on a view.
     *  PointerIcon is API 24+.
     */
    private static void setCursorHidden(View view, boolean hide) {
        // Does nothing below API 24 or before init, and any exception from the icon call is
        // swallowed.
        if (view == null || s_Activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return;
        try {
            int type = hide
                ? PointerIcon.TYPE_NULL
                : PointerIcon.TYPE_ARROW;
            view.setPointerIcon(PointerIcon.getSystemIcon(s_Activity, type));
        } catch (Throwable t) { /* best effort */ }
    }

    public static void setCapture(final boolean lock) {
        // Stored before the API check, so the flag changes even when no view work follows.
        s_WantCapture = lock;
        if (s_Activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        s_Activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                View target = getCaptureTarget();
                if (target == null) return;
                // Attaching again here covers views that were found after init.
                attachListeners();
                try {
                    if (lock) {
                        // Hide the cursor on both views.
                        setCursorHidden(s_SurfaceView, true);
                        setCursorHidden(s_UnityRoot,   true);
                        target.setFocusable(true);
                        target.setFocusableInTouchMode(true);
                        if (!target.isFocused()) target.requestFocus();
                        // Capture can fail without window focus, so a single retry is posted to
                        // the target's queue; it stops if capture is no longer wanted or is
                        // already held.
                        if (!target.hasPointerCapture()) {
                            target.requestPointerCapture();
                            target.post(new Runnable() {
                                @Override public void run() {
                                    if (!s_WantCapture || target.hasPointerCapture()) return;
                                    if (!target.isFocused()) target.requestFocus();
                                    target.requestPointerCapture();
                                }
                            });
                        }
                    } else {
                        setCursorHidden(s_SurfaceView, false);
                        setCursorHidden(s_UnityRoot,   false);
                        // Each view is released only if it holds capture, since either one may
                        // have been the target.
                        if (s_SurfaceView != null && s_SurfaceView.hasPointerCapture())
                            s_SurfaceView.releasePointerCapture();
                        if (s_UnityRoot != null && s_UnityRoot.hasPointerCapture())
                            s_UnityRoot.releasePointerCapture();
                        // Clearing under the lock means the next poll after a release reports no
                        // motion and no buttons.
                        synchronized (s_Lock) {
                            s_AccumDx = s_AccumDy = s_AccumScroll = 0f;
                            s_LeftHeld = s_RightHeld = s_MiddleHeld = false;
                            s_LeftDown = s_RightDown = s_MiddleDown = false;
                        }
                    }
                } catch (Throwable ignored) {}
            }
        });
    }


    /**
     * Asks the views for their real capture state, which can differ from s_WantCapture when a
     * request was refused.
     */
    public static boolean isCaptured() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false;
        return (s_SurfaceView != null && s_SurfaceView.hasPointerCapture())
            || (s_UnityRoot   != null && s_UnityRoot.hasPointerCapture());
    }

    /**
     * Yields text like "SurfaceView cap=true foc=true win=false" for the surface view, or for the
     * root when no surface view was found.
     */
    public static String getDebugInfo() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return "API<26";
        View v = s_SurfaceView != null ? s_SurfaceView : s_UnityRoot;
        if (v == null) return "noView";
        return v.getClass().getSimpleName()
            + " cap=" + isCaptured()
            + " foc=" + v.isFocused()
            + " win=" + v.hasWindowFocus();
    }

    // Layout: dx, dy, scroll, then held/down pairs for left, right and middle.
    public static float[] pollState() {
        // Flags are encoded as 1f or 0f. Deltas and down edges reset after copying but held flags
        // stay set, so holding left across two polls gives result[3]=1 both times and result[4]=1
        // only the first time.
        float[] result = new float[9];
        synchronized (s_Lock) {
            result[0] = s_AccumDx;
            result[1] = s_AccumDy;
            result[2] = s_AccumScroll;
            result[3] = s_LeftHeld   ? 1f : 0f;
            result[4] = s_LeftDown   ? 1f : 0f;
            result[5] = s_RightHeld  ? 1f : 0f;
            result[6] = s_RightDown  ? 1f : 0f;
            result[7] = s_MiddleHeld ? 1f : 0f;
            result[8] = s_MiddleDown ? 1f : 0f;
            s_AccumDx = s_AccumDy = s_AccumScroll = 0f;
            s_LeftDown = s_RightDown = s_MiddleDown = false;
        }
        return result;
    }
}
