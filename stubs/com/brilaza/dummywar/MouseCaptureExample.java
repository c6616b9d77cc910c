// The start: plays the host's part, Unity's player, the game script that polls the plug-in each
// frame, and the system that delivers captured mouse events. Run: mvn -q test -Dtest=MouseCaptureExample
package com.brilaza.dummywar;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.InputDevice;
import android.view.MotionEvent;
import com.unity3d.player.UnityPlayerActivity;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PointerCaptureShadow.class)
public class MouseCaptureExample {

    @Test
    public void run() {
        Activity activity = start(UnityPlayerActivity.class);
        capture(true);
        frame("capture on");

        MotionEvent move = mouse(MotionEvent.ACTION_MOVE, 0, 0, 3f, 4f, 0f);
        move.addBatch(1, new MotionEvent.PointerCoords[] { coords(5f, -2f, 0f) }, 0);
        send(activity, move);
        frame("move");
        send(activity, mouse(MotionEvent.ACTION_SCROLL, 0, 0, 0f, 0f, 1f));
        frame("scroll");
        send(activity, mouse(MotionEvent.ACTION_BUTTON_PRESS, MotionEvent.BUTTON_SECONDARY,
            MotionEvent.BUTTON_SECONDARY, 0f, 0f, 0f));
        frame("right press");
        frame("right held");
        send(activity, mouse(MotionEvent.ACTION_BUTTON_RELEASE, 0, MotionEvent.BUTTON_SECONDARY,
            0f, 0f, 0f));
        frame("right release");

        capture(false);
        frame("capture off");
    }

    /** Starts the activity with window focus, as the host does, and hands it to the plug-in. */
    static Activity start(Class<? extends Activity> type) {
        Activity activity = Robolectric.buildActivity(type).setup().windowFocusChanged(true).get();
        AndroidMouseCapture.init(activity);
        return activity;
    }

    /** The game's capture toggle, run through the UI thread's queue. */
    static void capture(boolean on) {
        AndroidMouseCapture.setCapture(on);
        shadowOf(getMainLooper()).idle();
    }

    private static void frame(String what) {
        System.out.println(what + ": " + Arrays.toString(AndroidMouseCapture.pollState())
            + " captured=" + AndroidMouseCapture.isCaptured()
            + " " + AndroidMouseCapture.getDebugInfo());
    }

    /** A captured mouse event as the system sends it: relative x/y and vertical scroll. */
    static MotionEvent mouse(int action, int buttons, int actionButton, float x, float y,
                             float scroll) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent event = MotionEvent.obtain(0, 0, action, 1,
            new MotionEvent.PointerProperties[] { properties },
            new MotionEvent.PointerCoords[] { coords(x, y, scroll) },
            0, buttons, 1f, 1f, 0, 0, InputDevice.SOURCE_MOUSE_RELATIVE, 0);
        event.setActionButton(actionButton);
        return event;
    }

    static MotionEvent.PointerCoords coords(float x, float y, float scroll) {
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = x;
        coords.y = y;
        coords.setAxisValue(MotionEvent.AXIS_VSCROLL, scroll);
        return coords;
    }

    /** Delivers an event through the window, as the system's input channel does. */
    static void send(Activity activity, MotionEvent event) {
        activity.getWindow().getDecorView().getViewRootImpl().dispatchInputEvent(event);
        shadowOf(getMainLooper()).idle();
    }
}
