package com.brilaza.dummywar;

import static android.os.Looper.getMainLooper;
import static com.brilaza.dummywar.MouseCaptureExample.capture;
import static com.brilaza.dummywar.MouseCaptureExample.mouse;
import static com.brilaza.dummywar.MouseCaptureExample.send;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import com.unity3d.player.UnityPlayerActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The shadow turns each pointer-capture request into the window's capture-changed callback, which
 * is what sets the captured state seen by isCaptured.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PointerCaptureShadow.class)
public class AndroidMouseCaptureTest {
    private Activity activity;
    /**
     * The Unity SurfaceView; root is its parent, the player FrameLayout, which should get the same
     * pointer icon.
     */
    private View surface;
    private View root;

    @Before
    public void startGame() {
        activity = start(UnityPlayerActivity.class);
        surface = activity.findViewById(R.id.unitySurfaceView);
        root = (View) surface.getParent();
    }

    private static Activity start(Class<? extends Activity> type) {
        Activity started = MouseCaptureExample.start(type);
        capture(false); // the plug-in's state is static: drop what an earlier test left held
        return started;
    }

    /**
     * Delta 0 demands exact floats, which holds because the expected values are small whole-number
     * sums.
     */
    private static void poll(float... expected) {
        assertArrayEquals(expected, AndroidMouseCapture.pollState(), 0f);
    }

    /** Capture focuses the target, and captured motion reaches the plug-in through it. */
    private void assertCapturedThrough(View target) {
        capture(true);
        assertTrue(target.isFocused());
        send(activity, mouse(MotionEvent.ACTION_MOVE, 0, 0, 2f, 3f, 0f));
        // Layout: x, y, scroll, then held and pressed-this-poll pairs for left, right and middle.
        poll(2f, 3f, 0f, 0f, 0f, 0f, 0f, 0f, 0f);
    }

    private FrameLayout layout(View... children) {
        FrameLayout group = new FrameLayout(activity);
        for (View child : children) group.addView(child);
        return group;
    }

    private FrameLayout show(FrameLayout player) {
        activity.setContentView(player);
        // Idling lets the new content finish attaching before init or capture searches the
        // hierarchy.
        shadowOf(getMainLooper()).idle();
        return player;
    }

    private void press(int action, int buttons, int actionButton) {
        send(activity, mouse(action, buttons, actionButton, 0f, 0f, 0f));
    }

    @Test
    public void initAttachesToTheFirstSurfaceViewDepthFirstAndToTheRoot() {
        SurfaceView first = new SurfaceView(activity);
        // The first SurfaceView sits one group deeper than its sibling, so finding it shows the
        // search goes depth-first rather than by level.
        FrameLayout player = show(layout(layout(first), new SurfaceView(activity)));

        AndroidMouseCapture.init(activity);
        assertTrue(first.isFocusable() && player.isFocusable());
        assertCapturedThrough(first);
    }

    @Test
    public void initFallsBackToTheDecorViewWithoutASurfaceView() {
        // A plain Activity has no SurfaceView, leaving the decor view as the target.
        activity = start(Activity.class);
        assertCapturedThrough(activity.getWindow().getDecorView());
        assertTrue(AndroidMouseCapture.getDebugInfo().startsWith("DecorView cap=true"));
    }

    @Test
    public void captureOnHidesTheCursorFocusesAndCaptures() {
        // Focus starts elsewhere so the test shows capture moving it to the surface.
        root.requestFocus();
        capture(true);
        PointerIcon hidden = PointerIcon.getSystemIcon(activity, PointerIcon.TYPE_NULL);
        assertEquals(hidden, surface.getPointerIcon());
        assertEquals(hidden, root.getPointerIcon());
        assertTrue(surface.isFocused());
        assertTrue(AndroidMouseCapture.isCaptured());
        assertEquals("SurfaceView cap=true foc=true win=true", AndroidMouseCapture.getDebugInfo());
    }

    @Test
    public void captureOnFindsTheViewsAgainAfterTheHierarchyIsRebuilt() {
        // Capture is already on when the views are replaced; the second capture must search the
        // new hierarchy again rather than keep the old surface.
        capture(true);
        SurfaceView rebuilt = new SurfaceView(activity);
        show(layout(rebuilt));
        assertCapturedThrough(rebuilt);
    }

    @Test
    public void captureOffShowsTheCursorReleasesAndDropsPendingState() {
        capture(true);
        send(activity, mouse(MotionEvent.ACTION_MOVE, 0, 0, 5f, 5f, 0f));
        send(activity, mouse(MotionEvent.ACTION_SCROLL, 0, 0, 0f, 0f, 1f));
        press(MotionEvent.ACTION_DOWN, 0, 0);

        // Move, scroll and a left press are pending here, and all must read zero after release.
        capture(false);
        PointerIcon arrow = PointerIcon.getSystemIcon(activity, PointerIcon.TYPE_ARROW);
        assertEquals(arrow, surface.getPointerIcon());
        assertEquals(arrow, root.getPointerIcon());
        assertFalse(AndroidMouseCapture.isCaptured());
        assertEquals("SurfaceView cap=false foc=true win=true", AndroidMouseCapture.getDebugInfo());
        poll(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f);
    }

    @Test
    public void motionSumsBatchedHistoryAndScrollIsVertical() {
        capture(true);
        MotionEvent move = mouse(MotionEvent.ACTION_MOVE, 0, 0, 3f, 4f, 0f);
        move.addBatch(1, new MotionEvent.PointerCoords[] {
            MouseCaptureExample.coords(5f, -2f, 0f) }, 0);
        send(activity, move);
        send(activity, mouse(MotionEvent.ACTION_SCROLL, 0, 0, 0f, 0f, -2f));
        // Batched history sums with the current sample: x 3+5=8, y 4+(-2)=2; scroll -2 lands in
        // the third slot.
        poll(8f, 2f, -2f, 0f, 0f, 0f, 0f, 0f, 0f);
    }

    @Test
    public void pollConsumesDeltasScrollAndEdgesButKeepsHeldButtons() {
        capture(true);
        send(activity, mouse(MotionEvent.ACTION_MOVE, 0, 0, 1f, 2f, 0f));
        send(activity, mouse(MotionEvent.ACTION_SCROLL, 0, 0, 0f, 0f, 1f));
        press(MotionEvent.ACTION_BUTTON_PRESS, MotionEvent.BUTTON_TERTIARY,
            MotionEvent.BUTTON_TERTIARY);
        // The middle button shows held and pressed; the move and scroll go out with this poll.
        poll(1f, 2f, 1f, 0f, 0f, 0f, 0f, 1f, 1f);
        // The second poll keeps middle held but clears its press edge and the consumed deltas.
        poll(0f, 0f, 0f, 0f, 0f, 0f, 0f, 1f, 0f);
        press(MotionEvent.ACTION_BUTTON_RELEASE, 0, MotionEvent.BUTTON_TERTIARY);
        poll(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f);
    }

    @Test
    public void buttonRules() {
        capture(true);
        // ACTION_DOWN without right or middle bits is a left press; the stylus button is right.
        press(MotionEvent.ACTION_DOWN, 0, 0);
        poll(0f, 0f, 0f, 1f, 1f, 0f, 0f, 0f, 0f);
        // The expected state shows left at 0, so an ACTION_DOWN replaces the held set instead of
        // adding to it.
        press(MotionEvent.ACTION_DOWN, MotionEvent.BUTTON_STYLUS_PRIMARY, 0);
        poll(0f, 0f, 0f, 0f, 0f, 1f, 1f, 0f, 0f);
        // A press by action button adds to the held ones; ACTION_UP with no buttons clears all.
        press(MotionEvent.ACTION_BUTTON_PRESS, MotionEvent.BUTTON_PRIMARY, MotionEvent.BUTTON_PRIMARY);
        poll(0f, 0f, 0f, 1f, 1f, 0f, 0f, 0f, 0f);
        press(MotionEvent.ACTION_BUTTON_PRESS, MotionEvent.BUTTON_PRIMARY | MotionEvent.BUTTON_SECONDARY,
            MotionEvent.BUTTON_SECONDARY);
        // Left stays held with its edge already consumed; right is both held and newly pressed.
        poll(0f, 0f, 0f, 1f, 0f, 1f, 1f, 0f, 0f);
        press(MotionEvent.ACTION_UP, 0, 0);
        poll(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f);
    }
}
