/*
 * Publishes VuzixViewState snapshots from the main thread, and changes loading and errors only
 * there, so background work reaches them through main.post. The ADB connect and every shell
 * command run in submission order on one executor thread. The screen stream runs on its own
 * thread, which polls until connect() has set adb. The decoder's frame size is kept so that
 * touches can be scaled, and onCleared ends the stream, the connection and the executor.
 */
package viewmodel;

import adb.AdbConnection;
import adb.ErrorMessage;

import android.app.Application;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.dalvefen.companion.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import video.VideoDecoder;

/**
 * The mirror of the glasses' screen over USB: connects to the device's ADB daemon, streams its
 * screen into a VideoDecoder, and sends the navbar keys and the touches on the picture back as
 * `input` commands.
 */
public class VuzixViewViewModel extends AndroidViewModel {

    private static final String TAG = "VuzixViewViewModel";
    /**
     * Runs screenrecord with "-" as its output so the raw H.264 stream comes back through the ADB
     * stream.
     */
    static final String SCREEN_STREAM = "shell:screenrecord --output-format=h264 -";

    private final MutableLiveData<VuzixViewState> state = new MutableLiveData<>();
    private final List<ErrorMessage> errors = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService commands = Executors.newSingleThreadExecutor();
    /**
     * Set to false only after a successful connect.
     */
    private boolean loading = true;
    private AdbConnection adb;
    private VideoDecoder decoder;
    private Thread streamThread;
    /**
     * Stays 0 until the first parameter set is decoded, and sendTouch ignores touches until then.
     */
    private int frameWidth;
    private int frameHeight;
    /**
     * The down position is kept already scaled to device pixels.
     */
    private float downX;
    private float downY;
    private long downTime;

    public VuzixViewViewModel(@NonNull Application application) {
        super(application);
        // Publishing here gives observers the loading state at once; LiveData.setValue requires
        // the main thread.
        publish();
    }

    public LiveData<VuzixViewState> getState() {
        return state;
    }

    private void publish() {
        state.setValue(new VuzixViewState(loading, errors));
    }

    private void postError(ErrorMessage.Level level, int message, String detail) {
        // The post keeps every change to the errors list, and each setValue, on the main thread;
        // the detail is added in parentheses when there is one.
        main.post(() -> {
            errors.add(new ErrorMessage(level, getApplication().getString(R.string.dalvefenViewError),
                    getApplication().getString(message) + (detail != null ? " (" + detail + ")" : "")));
            publish();
        });
    }

    public void removeError(long id) {
        // Removes each message with that id but does not publish, so the current state keeps
        // listing it until the next publish.
        for (Iterator<ErrorMessage> it = errors.iterator(); it.hasNext(); ) {
            if (it.next().getId() == id) {
                it.remove();
            }
        }
    }

    /** Connects to the device's ADB daemon; the state stops loading once it answers. */
    public void connect(UsbDevice device, UsbDeviceConnection connection) {
        // Once a connection has been stored, further calls do nothing.
        if (adb != null) {
            return;
        }
        if (connection == null) {
            // A null connection is reported as the no-permission error.
            postError(ErrorMessage.Level.CRITICAL, R.string.viewErrorNoPermission, null);
            return;
        }
        commands.execute(() -> {
            try {
                AdbConnection candidate = new AdbConnection(device, connection);
                candidate.connect(10000);
                // adb is stored on the main thread, and the stream thread picks it up through
                // awaitConnection's polling.
                main.post(() -> {
                    adb = candidate;
                    loading = false;
                    publish();
                });
            } catch (IOException e) {
                Log.e(TAG, "ADB connection failed", e);
                postError(ErrorMessage.Level.CRITICAL, R.string.viewErrorConnect, e.getMessage());
            }
        });
    }

    public void disconnect() {
        // The stream is stopped before the connection it uses is closed.
        stop();
        if (adb != null) {
            adb.close();
            adb = null;
        }
    }

    /** Stops the screen stream. */
    public void stop() {
        if (decoder != null) {
            // The decoder checks this flag before each byte it reads, and the interrupt ends
            // awaitConnection's sleep.
            decoder.stop();
        }
        if (streamThread != null) {
            streamThread.interrupt();
            streamThread = null;
        }
        decoder = null;
    }

    public boolean isStreaming() {
        return streamThread != null;
    }

    /** Starts the screen stream into the holder's surface once the device is connected. */
    public void startStreaming(SurfaceHolder holder, VideoDecoder.Listener listener) {
        // The wrapper records the frame size before passing it on; it runs on the stream thread.
        decoder = new VideoDecoder((width, height) -> {
            frameWidth = width;
            frameHeight = height;
            listener.onFrameSizeChanged(width, height);
        });
        decoder.setSurface(holder.getSurface());
        // The thread keeps its own decoder, even if a later startStreaming replaces the field or
        // stop() clears it.
        VideoDecoder current = decoder;
        streamThread = new Thread(() -> {
            try {
                AdbConnection.Stream stream = awaitConnection().open(SCREEN_STREAM);
                current.decode(stream.getInputStream());
                stream.close();
            } catch (IOException e) {
                Log.e(TAG, "screen stream failed", e);
                postError(ErrorMessage.Level.WARNING, R.string.viewErrorStream, e.getMessage());
            } catch (InterruptedException e) {
                // Being interrupted while waiting for the connection stops the decoder without
                // reporting an error.
                current.stop();
            }
        }, "vuzix-view-stream");
        streamThread.start();
    }

    private AdbConnection awaitConnection() throws InterruptedException, IOException {
        // Polls 100 times at 100 ms, about 10 seconds, and then fails with an IOException that is
        // reported as a stream warning.
        for (int i = 0; i < 100; i++) {
            AdbConnection connection = adb;
            if (connection != null) {
                return connection;
            }
            Thread.sleep(100);
        }
        throw new IOException("not connected");
    }

    public void setSurface(SurfaceHolder holder) {
        if (decoder != null) {
            // A null holder detaches the surface; decoding goes on without rendering.
            decoder.setSurface(holder != null ? holder.getSurface() : null);
        }
    }

    /** Sends a key when its button is released. */
    public void sendKey(int keyCode, MotionEvent event) {
        // Only the release sends a keyevent, so each press of a button sends one key.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            shell("input keyevent " + keyCode);
        }
    }

    /**
     * Sends a touch on the picture, scaled from the view's size to the device's frame: a tap when
     * the finger hardly moved, else a swipe from where it went down to where it came up.
     */
    public void sendTouch(MotionEvent event, int viewWidth, int viewHeight) {
        // Touches are dropped until the view is laid out and the frame size is known.
        if (viewWidth == 0 || viewHeight == 0 || frameWidth == 0) {
            return;
        }
        // For a 1280×720 frame shown in a 640×360 view, both scales are 2, so a tap at (100, 50)
        // is sent as "input tap 200 100".
        float scaleX = (float) frameWidth / viewWidth;
        float scaleY = (float) frameHeight / viewHeight;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX() * scaleX;
                downY = event.getY() * scaleY;
                downTime = event.getEventTime();
                break;
            case MotionEvent.ACTION_UP:
                int x = Math.round(event.getX() * scaleX);
                int y = Math.round(event.getY() * scaleY);
                // Both offsets are compared in device pixels, and a move under 10 in each
                // direction counts as a tap.
                if (Math.abs(x - downX) < 10 && Math.abs(y - downY) < 10) {
                    shell("input tap " + x + " " + y);
                } else {
                    shell("input swipe " + Math.round(downX) + " " + Math.round(downY) + " " + x + " " + y
                            + " " + Math.max(1, event.getEventTime() - downTime));
                }
                break;
            default:
                break;
        }
    }

    private void shell(String command) {
        // The lambda captures the connection as it is now; with no connection the command is
        // dropped silently.
        AdbConnection connection = adb;
        if (connection == null) {
            return;
        }
        commands.execute(() -> {
            try {
                // Each command opens a shell stream and closes it straight away without reading
                // its output.
                connection.open("shell:" + command).close();
            } catch (IOException e) {
                Log.e(TAG, "command failed: " + command, e);
                postError(ErrorMessage.Level.WARNING, R.string.viewErrorCommand, command);
            }
        });
    }

    @Override
    protected void onCleared() {
        disconnect();
        // shutdown() still runs commands already queued but refuses new ones.
        commands.shutdown();
    }
}
