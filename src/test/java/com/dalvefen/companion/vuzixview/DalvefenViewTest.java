/*
 * Tests mirroring the glasses' screen over USB with a simulated USB device under a shadow USB
 * manager. In the first test the glasses are attached with permission, the launch activity
 * forwards to DalvefenViewActivity, frames go to a registered H.264 decoder that counts its calls,
 * the video frame is resized to fit, and the on-screen back button becomes a key command on the
 * glasses. The second test follows only the launch screen's status text and permission button
 * through no USB host, attached without permission, a denial and detaching. Both rely on a local
 * waitFor that idles the main looper while other threads work.
 */
package com.dalvefen.companion.vuzixview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import com.dalvefen.companion.R;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;

import standin.ShadowAdbUsbManager;
import standin.UsbGlasses;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAdbUsbManager.class)
public class DalvefenViewTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void attachedGlassesAreMirroredAndTakeTheBackKey() throws Exception {
        AtomicInteger decoded = new AtomicInteger();
        // Registers a decoder for "video/avc" up to 4096x4096 whose callback counts each call, so
        // the test can tell when frames reach it.
        ShadowMediaCodec.addDecoder("video/avc",
                new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> decoded.incrementAndGet()));
        UsbGlasses glasses = new UsbGlasses().screen(1280, 720, 3);
        // The second argument grants USB permission at attach time; the second test passes false
        // to get the permission prompt.
        glasses.attach(app, true);

        DalvefenViewLaunchActivity launch = Robolectric.setupActivity(DalvefenViewLaunchActivity.class);
        // With permission already granted, the launch screen starts the mirror activity, and that
        // intent is reused to build it.
        Intent started = shadowOf(launch).getNextStartedActivity();
        assertEquals(DalvefenViewActivity.class.getName(), started.getComponent().getClassName());

        ActivityController<DalvefenViewActivity> controller =
                Robolectric.buildActivity(DalvefenViewActivity.class, started).setup();
        DalvefenViewActivity mirror = controller.get();
        View progress = mirror.findViewById(R.id.progress_bar);
        // The progress bar hides once the USB link to the glasses is up.
        waitFor(() -> progress.getVisibility() == View.GONE);

        SurfaceHolder holder = ((android.view.SurfaceView) mirror.findViewById(R.id.surface_view)).getHolder();
        // The surface reports 1080x1920 and the frame is measured at that size; 1280x720 video
        // scaled to width 1080 gives 1080 × 720 / 1280 = 607.5, so the frame height becomes 608.
        mirror.surfaceChanged(holder, 0, 1080, 1920);
        View frame = mirror.findViewById(R.id.video_frame);
        frame.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        waitFor(() -> frame.getLayoutParams().height == 608);
        // At least three decoder calls means the parameter sets and frames after them were fed in.
        waitFor(() -> decoded.get() >= 3); // the parameter sets and the frames after them

        View back = mirror.findViewById(R.id.back_button);
        long now = SystemClock.uptimeMillis();
        // Touch down and up are delivered directly to the back button.
        back.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        back.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        // Android keycode 4 is the back key, so the touch must reach the glasses as "input
        // keyevent 4".
        waitFor(() -> glasses.commands().contains("input keyevent 4"));
        // Pausing and stopping the activity ends the mirroring session before the test ends.
        controller.pause().stop();
    }

    @Test
    public void launchScreenSaysWhyItCannotMirror() {
        // No USB host: not supported.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, false);
        ActivityController<DalvefenViewLaunchActivity> controller =
                Robolectric.buildActivity(DalvefenViewLaunchActivity.class).setup();
        DalvefenViewLaunchActivity launch = controller.get();
        TextView status = launch.findViewById(R.id.status_text);
        assertEquals(app.getString(R.string.splashNoDevice), status.getText().toString());
        assertEquals(View.INVISIBLE, launch.findViewById(R.id.permission_button).getVisibility());

        // Attached without permission: the button asks for it; a denial keeps the screen open.
        UsbGlasses glasses = new UsbGlasses();
        glasses.attach(app, false);
        ShadowLooper.idleMainLooper();
        // Attaching without permission changes the status and shows the permission button.
        assertEquals(app.getString(R.string.splashUsbAttached), status.getText().toString());
        assertEquals(View.VISIBLE, launch.findViewById(R.id.permission_button).getVisibility());
        launch.findViewById(R.id.permission_button).performClick();
        // The permission reply arrives as a new intent with "permission" false; a denial starts no
        // activity and leaves the status as it was.
        controller.newIntent(new Intent().putExtra("permission", false));
        assertNull(shadowOf(launch).getNextStartedActivity());
        assertEquals(app.getString(R.string.splashUsbAttached), status.getText().toString());

        // Detached again.
        glasses.detach();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.splashNoDevice), status.getText().toString());
        assertEquals(View.INVISIBLE, launch.findViewById(R.id.permission_button).getVisibility());
    }

    /**
     * Up to 200 rounds of 25 ms, about 5 s, each idling the main looper; unlike the settings
     * tests' helper, it fails if the condition still does not hold.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }
}
