// Stand-in for Android's window manager under Robolectric, which has no input channel: each
// request for pointer capture is granted or released as the system would, by telling the
// window of the change.
package com.brilaza.dummywar;

import android.view.ViewRootImpl;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(value = ViewRootImpl.class, isInAndroidSdk = false)
public class PointerCaptureShadow extends ShadowViewRootImpl {
    @RealObject private ViewRootImpl realObject;

    @Implementation
    protected void requestPointerCapture(boolean enabled) {
        ReflectionHelpers.callInstanceMethod(realObject, "dispatchPointerCaptureChanged",
            ClassParameter.from(boolean.class, enabled));
    }
}
