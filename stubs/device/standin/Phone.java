package standin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import com.dalvefen.companion.apps.store.ApiClient;
import com.dalvefen.companion.connection.P2PStateMachine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the phone's activity manager under Robolectric: starts the app's activities as the
 * system would (the launcher activity first, then each one the app starts; a singleTop one on top,
 * or one in the stack started singleTask or with CLEAR_TOP, gets onNewIntent with those above it
 * finished; finished ones are destroyed, and one started for a result hands it to its starter's
 * onActivityResult), runs the main looper for a bounded time, and reads the screen on top: its
 * visible text and a PNG of its window (with Robolectric's native graphics). Made at the start of
 * a run, it clears what a fresh process would not hold from an earlier run in this JVM.
 */
public class Phone {
    private final Application app;
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** The activities the app started for a result, with their request. */
    private final Map<Activity, Request> requests = new HashMap<>();
    /** The intents the app sent to other apps, and how many of them the run has read. */
    private final List<Request> outside = new ArrayList<>();
    private int read;

    /** A start: the activity that asked (null for the phone's own), its intent and request code. */
    private static final class Request {
        final ActivityController<? extends Activity> starter;
        final Intent intent;
        final int code;

        Request(ActivityController<? extends Activity> starter, Intent intent, int code) {
            this.starter = starter;
            this.intent = intent;
            this.code = code;
        }
    }

    public Phone(Application app) {
        this.app = app;
        // a fresh process: singletons the app made in an earlier run in this JVM hold that run's
        // application, so they go (those made while the application starts stay)
        ReflectionHelpers.setStaticField(P2PStateMachine.class, "instance", null);
        ReflectionHelpers.setStaticField(ApiClient.class, "instance", null);
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
        ShadowServiceBinding.reset(app);
    }

    /** Starts the launcher activity named by the app's manifest. */
    public Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(intent);
    }

    /**
     * Starts an activity of the app as the system would, an implicit intent through the filters of
     * the manifest. Intents for other apps (settings, browser, file picker) are left to the run:
     * {@link #nextOutside()}, {@link #answer}.
     */
    public Activity start(Intent intent) {
        return start(intent, null, -1);
    }

    private Activity start(Intent intent, ActivityController<? extends Activity> starter, int requestCode) {
        ComponentName component = intent.getComponent();
        // an implicit intent that one activity of the app alone handles goes there (with more
        // handlers, the phone would ask the user)
        List<ResolveInfo> handlers = component == null
                ? app.getPackageManager().queryIntentActivities(intent, 0) : new ArrayList<>();
        if (handlers.size() == 1 && app.getPackageName().equals(handlers.get(0).activityInfo.packageName)) {
            component = new ComponentName(app, handlers.get(0).activityInfo.name);
        }
        if (component == null || !app.getPackageName().equals(component.getPackageName())) {
            outside.add(new Request(starter, intent, requestCode));
            return top();
        }
        Class<? extends Activity> type;
        ActivityInfo info;
        try {
            type = Class.forName(component.getClassName()).asSubclass(Activity.class);
            info = app.getPackageManager().getActivityInfo(component, 0);
        } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // the activity as the system hands it over: its intent names it
        Intent delivered = new Intent(intent).setComponent(component);
        boolean singleTop = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
                || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        boolean clearTop = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
                || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
        int at = stack.size() - 1;
        while (at >= 0 && (stack.get(at).get().getClass() != type || stack.get(at).get().isFinishing())) {
            at--;
        }
        if (at >= 0 && (clearTop || singleTop && at == stack.size() - 1)) {
            // the activities above it finish; it gets the intent, unless it is a standard one
            // started with CLEAR_TOP alone, which finishes too and starts anew
            for (int i = at + 1; i < stack.size(); i++) {
                stack.get(i).get().finish();
            }
            ActivityController<? extends Activity> found = stack.get(at);
            if (singleTop || info.launchMode != ActivityInfo.LAUNCH_MULTIPLE) {
                (at == stack.size() - 1 ? found.pause() : found.restart()).newIntent(delivered).resume();
                return found.get();
            }
            found.get().finish();
        }
        ActivityController<? extends Activity> top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (top != null && !top.get().isFinishing()) {
            top.pause().stop();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, delivered).setup();
        stack.add(controller);
        if (starter != null && requestCode >= 0) {
            requests.put(controller.get(), new Request(starter, intent, requestCode));
        }
        return controller.get();
    }

    /**
     * The next intent the app sent to another app (a browser, a file picker, the system's
     * settings), which the run plays; null when there is none.
     */
    public Intent nextOutside() {
        return read < outside.size() ? outside.get(read++).intent : null;
    }

    /**
     * The other app that the intent started for a result answers: its screen, which covered the
     * activity that started it, goes, and that activity gets the result.
     */
    public void answer(Intent intent, int resultCode, Intent data) {
        for (Request request : outside) {
            if (request.intent == intent && request.starter != null && request.code >= 0) {
                request.starter.pause().stop().restart();
                shadowOf(request.starter.get()).receiveResult(intent, resultCode, data);
                request.starter.resume();
                return;
            }
        }
        throw new IllegalArgumentException("not started for a result: " + intent);
    }

    /** The activity on top, or null when none is running. */
    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /**
     * Runs the main looper for the given time, following the activities started and finished; the
     * app's own threads get a fifth of that time for real.
     */
    public Activity run(long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            follow();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return top();
    }

    /** Runs the main looper, which the app's own threads post to, until the condition holds (30 s at most). */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs the main looper until the screen shows the text, for at most the given time. */
    public String runUntilShown(String text, long millis) {
        for (long t = 0; t < millis && !screenText().contains(text); t += 50) {
            run(50);
        }
        return screenText();
    }

    private void follow() {
        // each start with its request code (-1 for none); the same start leaves the list of plain ones
        ShadowInstrumentation instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        ShadowActivity.IntentForResult next;
        while ((next = ReflectionHelpers.callInstanceMethod(instrumentation, "getNextStartedActivityForResult"))
                != null) {
            shadowOf(app).getNextStartedActivity();
            start(next.intent, stack.isEmpty() ? null : stack.get(stack.size() - 1), next.requestCode);
        }
        boolean removed = false;
        List<Activity> finished = new ArrayList<>();
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (c.get().isFinishing()) {
                stack.remove(i);
                if (!c.get().isDestroyed()) {
                    c.pause().stop().destroy();
                }
                removed |= i == stack.size();
                finished.add(0, c.get());
            }
        }
        if (removed && !stack.isEmpty()) {
            stack.get(stack.size() - 1).restart();
        }
        // one started for a result hands its result to the activity that started it
        for (Activity done : finished) {
            Request request = requests.remove(done);
            if (request != null && !request.starter.get().isDestroyed()) {
                shadowOf(request.starter.get()).receiveResult(request.intent, shadowOf(done).getResultCode(),
                        shadowOf(done).getResultIntent());
            }
        }
        if (removed && !stack.isEmpty()) {
            stack.get(stack.size() - 1).resume();
        }
    }

    /** The text shown on the screen on top (the top activity, then a dialog over it), a line each. */
    public String screenText() {
        StringBuilder text = new StringBuilder();
        if (top() != null) {
            collect(top().getWindow().getDecorView(), text);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), text);
        }
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence s = ((TextView) view).getText();
            if (s != null && s.toString().trim().length() > 0) {
                text.append(s.toString().trim()).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), text);
            }
        }
    }

    /** Draws the window on top (and a dialog over it) into a PNG file. */
    public File screenshot(File file) throws IOException {
        View root = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View d = dialog.getWindow().getDecorView();
            canvas.drawColor(0x99000000);
            canvas.save();
            canvas.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
            canvas.restore();
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
