/*
 * Turns touches and button presses into a byte stream of input events for the linked device. The
 * touch pad feeds a GestureDetector whose listener sends moves, two-finger scrolls, taps and timed
 * long presses, while the d-pad and navigation buttons send single key events. Every event passes
 * through sendBytes, which buffers bytes and writes them for the current session at most every 100
 * ms. A main-looper handler runs both the flush and the long-press timer, and the link state
 * LiveData decides which of the input, not-connected and not-supported views is shown.
 */
package com.dalvefen.companion.input;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GestureDetectorCompat;

import app.device.connection.DeviceStore;
import app.device.connection.manager.AppManagerClient;
import app.device.connection.manager.AppManagerSession;

import com.dalvefen.companion.CompanionApp;
import com.dalvefen.companion.R;
import com.dalvefen.companion.connection.BaseFragment;
import com.dalvefen.companion.connection.DeviceModel;
import com.dalvefen.companion.connection.FragmentUtils;

import java.io.ByteArrayOutputStream;
import java.util.BitSet;

public class InputFragment extends BaseFragment {

    private Vibrator vibrator;
    /**
     * Set once in onCreate from the detected device model and sent by onHome.
     */
    private short homeKeyCode;

    private ByteArrayOutputStream pendingBytes = new ByteArrayOutputStream();
    /**
     * Pointer ids currently down on the touch pad; two or more set bits make onScroll scroll
     * instead of move.
     */
    private BitSet activePointers = new BitSet();

    private int accumulatedX = 0;
    private int accumulatedY = 0;

    private long lastScrollTime = 0;
    /**
     * True between the scroll start sent for a two-finger gesture and the scroll end sent when
     * fewer than two pointers remain.
     */
    private boolean scrolling = false;
    private boolean verticalScroll;
    private boolean invertScroll = false;

    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        // Runs 500 ms after onDown unless cancelled. It presses code 272 without releasing it, and
        // the touch listener sends the matching button up when the last finger lifts, so moves in
        // between happen with the button held.
        private void longPress() {
            if (vibrator != null) {
                vibrator.vibrate(50);
            }
            sendButtonDown(272);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            handler.removeCallbacksAndMessages(longPressToken);
            if (activePointers.cardinality() >= 2) {
                if (!scrolling) {
                    sendScrollStart();
                    scrolling = true;
                    // The axis is chosen once, from the first scroll event: distanceX 3 and
                    // distanceY 8 give vertical, and a tie also counts as vertical.
                    verticalScroll = Math.abs(distanceX) <= Math.abs(distanceY);
                }

                // Each event adds one step of 13 per axis whatever the distance, signed against
                // the distance: distanceY 4 adds -13, and with invertScroll it adds 13.
                if (invertScroll) {
                    accumulatedX -= scrollStep * Math.signum(-distanceX);
                    accumulatedY -= scrollStep * Math.signum(-distanceY);
                } else {
                    accumulatedX += scrollStep * Math.signum(-distanceX);
                    accumulatedY += scrollStep * Math.signum(-distanceY);
                }

                long currentTime = System.currentTimeMillis();
                // Sends at most once per 50 ms. Three events in that window on the vertical axis
                // add up to 39 and go out as one scroll, clamped to the byte range, and the other
                // axis is discarded.
                if ((currentTime - lastScrollTime) > 50) {
                    lastScrollTime = currentTime;
                    if (verticalScroll) {
                        sendScroll(0, accumulatedY);
                    } else {
                        sendScroll(accumulatedX, 0);
                    }
                    accumulatedX = 0;
                    accumulatedY = 0;
                }

            } else {
                // One finger moves the pointer by half the distance, negated: distanceX 10 sends
                // -5, and distanceX -300 gives 150, clamped to 127.
                sendMove(clampToByte(-distanceX / 2.0f), clampToByte(-distanceY / 2.0f));
            }
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            handler.removeCallbacksAndMessages(longPressToken);
            // A tap sends a key event with code 272 and cancels the long press if it has not run
            // yet.
            sendKey(272);
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Timed with uptimeMillis and tagged with longPressToken, so scroll, tap, cancel and a
            // second pointer can remove it.
            handler.postAtTime(() -> longPress(), longPressToken, SystemClock.uptimeMillis() + 500);
            return true;
        }
    };

    private static final Object sendToken = new Object();
    private static final Object longPressToken = new Object();

    /**
     * Sends an empty array so the buffered bytes go through the timing check in sendBytes again;
     * an exception from the write is dropped.
     */
    private void flushPending() {
        try {
            sendBytes(new byte[0]);
        } catch (Exception e) {
        }
    }

    private long lastSendTime;

    private Handler handler;
    private DeviceStore inputClient;

    // Buffers input and sends it at most once every 100 ms; the rest is flushed later.
    private void sendBytes(byte[] bytes) {
        // Each call replaces any queued flush, so at most one flush is waiting.
        handler.removeCallbacksAndMessages(sendToken);
        pendingBytes.write(bytes, 0, bytes.length);
        if (pendingBytes.size() > 0) {
            // Example: with the last send at 0 ms, a call at 40 ms only buffers and posts a flush
            // for 140 ms, where 140 exceeds 100 and the whole buffer is written.
            if (SystemClock.uptimeMillis() - lastSendTime > 100) {
                Context appContext = getContext();
                // Without a context the buffer is still cleared, so input from a detached fragment
                // is dropped.
                if (appContext != null) {
                    AppManagerSession session = AppManagerClient.getInstance(appContext).getSession();
                    inputClient.writeInput(session.getId(), pendingBytes.toByteArray());
                }
                pendingBytes.reset();
                lastSendTime = SystemClock.uptimeMillis();
            } else if (pendingBytes.size() > 0) {
                handler.postAtTime(() -> flushPending(), sendToken, SystemClock.uptimeMillis() + 100);
            }
        }
    }

    private final static int scrollStep = 13;

    private final static int MIN_VAL = Byte.MIN_VALUE;
    private final static int MAX_VAL = Byte.MAX_VALUE;

    // Each event is a type byte and then its values: 1 key press, 3 button down and 4 button up
    // with a Linux input key code in two bytes (high, low); 2 move and 5 scroll with x and y as
    // signed bytes; 6 scroll start and 7 scroll end with none.
    private void sendMove(int dx, int dy) {
        sendBytes(new byte[]{2, (byte) dx, (byte) dy});
    }

    private void sendButtonDown(int value) {
        // Codes are split high byte first: 272 gives 1 then 16, so sendKey(272) writes 1, 1, 16.
        sendBytes(new byte[]{3, (byte) (value >> 8), (byte) value});
    }

    private void sendButtonUp(int value) {
        sendBytes(new byte[]{4, (byte) (value >> 8), (byte) value});
    }

    private void sendScroll(int x, int y) {
        sendBytes(new byte[]{5, clampToByte(x), clampToByte(y)});
    }

    private void sendScrollEnd() {
        sendBytes(new byte[]{7});
    }

    private void sendScrollStart() {
        sendBytes(new byte[]{6});
    }

    private void sendKey(int key) {
        sendBytes(new byte[]{1, (byte) (key >> 8), (byte) key});
    }

    private void onDpadUp(View v) {
        sendKey(103);
    }

    private void onDpadDown(View v) {
        sendKey(108);
    }

    private void onDpadLeft(View v) {
        sendKey(105);
    }

    private void onDpadRight(View v) {
        sendKey(106);
    }

    private void onDpadCenter(View v) {
        sendKey(28);
    }

    private void onBack(View v) {
        sendKey(158);
    }

    private void onHome(View v) {
        sendKey(homeKeyCode);
    }

    private void onMenu(View v) {
        sendKey(139);
    }

    /**
     * Rounds, then caps to the signed byte range: 200.4 becomes 127, -3.6 becomes -4 and -500
     * becomes -128.
     */
    private static byte clampToByte(float input) {
        int value = Math.round(input);
        return (byte) (value > MAX_VAL ? MAX_VAL : value < MIN_VAL ? MIN_VAL : value);
    }

    private void showInputHelp(View v) {
        FragmentUtils.addFragmentAnimated(R.id.container, "input_help", getParentFragmentManager(), InputHelpFragment::new);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.findViewById(R.id.input_help).setOnClickListener(this::showInputHelp);

        GestureDetectorCompat gestureDetector = new GestureDetectorCompat(requireContext(), gestureListener);
        // The fragment times its own long press, and without a double-tap listener every tap
        // reaches onSingleTapUp.
        gestureDetector.setIsLongpressEnabled(false);
        gestureDetector.setOnDoubleTapListener(null);

        view.findViewById(R.id.mouse).setOnTouchListener((v, event) -> {
            // Stops ancestor views from intercepting the touch stream, so the pad keeps the moves.
            v.getParent().requestDisallowInterceptTouchEvent(true);

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    activePointers.set(event.getPointerId(event.getActionIndex()));
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    activePointers.set(event.getPointerId(event.getActionIndex()));
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    activePointers.clear(event.getPointerId(event.getActionIndex()));
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // A cancel ends the stream with no up for the fingers still down: all are
                    // lifted, and a pending long press is dropped.
                    activePointers.clear();
                    handler.removeCallbacksAndMessages(longPressToken);
                    break;
            }
            // A second pointer cancels the long press; dropping below two pointers while scrolling
            // sends scroll end once.
            if (activePointers.cardinality() >= 2) {
                handler.removeCallbacksAndMessages(longPressToken);
            } else if (scrolling) {
                sendScrollEnd();
                scrolling = false;
            }
            // Only the last finger's lift releases code 272, matching the press from a long press;
            // the release is sent even when no press was sent.
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                sendButtonUp(272);
            }
            return gestureDetector.onTouchEvent(event);
        });

        view.findViewById(R.id.input_dpad_up).setOnClickListener(this::onDpadUp);
        view.findViewById(R.id.input_dpad_down).setOnClickListener(this::onDpadDown);
        view.findViewById(R.id.input_dpad_left).setOnClickListener(this::onDpadLeft);
        view.findViewById(R.id.input_dpad_right).setOnClickListener(this::onDpadRight);
        view.findViewById(R.id.input_dpad_center).setOnClickListener(this::onDpadCenter);

        view.findViewById(R.id.input_back).setOnClickListener(this::onBack);
        view.findViewById(R.id.input_home).setOnClickListener(this::onHome);
        view.findViewById(R.id.input_menu).setOnClickListener(this::onMenu);

        View inputView = view.findViewById(R.id.input);
        TextView notConnected = view.findViewById(R.id.input_not_connected);
        View notSupported = view.findViewById(R.id.input_not_supported);
        notConnected.setText(getString(R.string.input_not_connected, DeviceModel.getDisplayName(requireContext())));

        // Observed with the view lifecycle owner, so updates stop once the view is destroyed and
        // the captured views are not touched afterwards.
        CompanionApp.getLinkStateLiveData(requireContext()).observe(getViewLifecycleOwner(),
            linkState -> updateConnectionState(inputView, notConnected, notSupported, linkState));
    }

    private void updateConnectionState(
            View inputView, TextView notConnected, View notSupported, CompanionApp.LinkState linkState) {
        inputView.setVisibility(View.GONE);
        notConnected.setVisibility(View.GONE);
        notSupported.setVisibility(View.GONE);
        if (linkState == CompanionApp.LinkState.CONNECTED) {
            AppManagerSession session = AppManagerClient.getInstance(requireContext()).getSession();
            // When connected, the device store's input data for the session decides between the
            // input pad and the not-supported message.
            if (inputClient.hasInputData(session.getId())) {
                inputView.setVisibility(View.VISIBLE);
            } else {
                notSupported.setVisibility(View.VISIBLE);
            }
        } else {
            notConnected.setVisibility(View.VISIBLE);
            // Bytes buffered while the link was up are dropped, so a later send starts from an
            // empty buffer.
            pendingBytes.reset();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inputClient = new DeviceStore(requireContext());
        // Main-looper handler shared by the send throttle and the long-press timer, so both run on
        // the UI thread with the touch events.
        handler = new Handler(Looper.getMainLooper());
        vibrator = (Vibrator) requireContext().getSystemService(Context.VIBRATOR_SERVICE);
        // M400 and M4000 use home code 102; every other model uses 172.
        switch (DeviceModel.detect(requireContext())) {
            case M400:
            case M4000:
                homeKeyCode = 102;
                break;
            default:
                homeKeyCode = 172;
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_input, container, false);
    }
}
