package com.dalvefen.companion.input;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.device.connection.manager.AppManagerClient;
import app.device.connection.manager.AppManagerSession;

import com.dalvefen.companion.R;
import com.dalvefen.companion.connection.DeviceModel;

/**
 * Fragment with a text field for keyboard input.  It is shown or
 * hidden in response to keyboard broadcasts and sends the entered
 * text back as a keyboard data broadcast.
 */
public class KeyboardFragment extends Fragment {

    /**
     * Created once here so that the instance registered in onCreateView is the same one
     * onDestroyView unregisters.
     */
    private BroadcastReceiver keyboardReceiver;
    private EditText editText;
    /**
     * Static, so it is shared by every instance and cleared through resetTimestamp. A value of -1
     * means nothing has been handled yet, so the next broadcast is accepted whatever its
     * timestamp.
     */
    private static long lastTimestamp = -1;

    public KeyboardFragment() {
        keyboardReceiver = new KeyboardIntentReceiver();
    }

    static void resetTimestamp() {
        lastTimestamp = -1L;
    }

    public class KeyboardIntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // make sure this intent came from a dalvefen keyboard
            AppManagerClient client = AppManagerClient.getInstance(context);
            String originator = intent.getStringExtra("com.dalvefen.connectivity.extra.SENDING_PACKAGE");
            // The null check must come before startsWith. Intents that fail the client's
            // verification, or whose sending package does not start with the keyboard prefix, are
            // dropped.
            if (!client.verify(intent) || originator == null ||
                    !originator.startsWith("com.dalvefen.keyboard.")) {
                Log.e("KeyboardFragment", "keyboard intent verification failed.");
                return;
            }

            String action = intent.getAction();
            if (action == null) {
                Log.e("KeyboardFragment", "no action!");
                return;
            }

            // drop broadcasts older than the last one handled
            long t = intent.getLongExtra("timestamp", -1);
            // Only strictly older broadcasts are dropped, and a dropped one leaves lastTimestamp
            // unchanged. With 1000 handled last, 999 is dropped while 1000 and 1001 are accepted.
            // A broadcast without the extra reads as -1.
            if ((t < lastTimestamp) && (lastTimestamp != -1)) {
                Log.d("KeyboardFragment", "dropping " + action + ", out of order!");
                return;
            }
            // This is stored before the action switch, so an unrecognised action still moves the
            // timestamp forward.
            lastTimestamp = t;

            switch (action) {
                case "com.dalvefen.keyboard.START_INPUT":
                    int type =  intent.getIntExtra("type", 0);
                    String text = intent.getStringExtra("text");
                    int cursor  = intent.getIntExtra("cursor", 0);
                    // The type extra is passed straight to setInputType and defaults to 0 when
                    // absent.
                    editText.setInputType(type);
                    editText.setText(text);
                    // The selection is set only when a text exists and the cursor fits in it. A
                    // cursor of 5 on "abc" skips setSelection.
                    if (text != null && cursor <= text.length()) {
                        editText.setSelection(cursor);
                    }
                    setKeyboardVisible(View.VISIBLE);
                    break;

                case "com.dalvefen.keyboard.END_INPUT":
                    editText.setText("");
                    setKeyboardVisible(View.INVISIBLE);
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                                   ViewGroup container,
                                   Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.keyboard_input_fragment, container, false);

        // An empty listener makes the root view clickable, so taps on it are consumed and do not
        // reach views beneath it.
        view.setOnClickListener(v -> { });

        TextView directions = view.findViewById(R.id.keyboard_directions);
        directions.setText(getString(R.string.keyboard_directions, DeviceModel.getDisplayName(requireContext())));

        editText = view.findViewById(R.id.keyboard_edit_text);
        Button okButton = view.findViewById(R.id.btn_ok);
        okButton.setOnClickListener(v -> onOkClicked(v));
        Button cancelButton = view.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(v -> onCancelClicked(v));

        editText.setFocusable(true);

        // callback for enter key
        editText.setOnEditorActionListener((v, actionId, event) ->
                onEditorAction(v, actionId, event));

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dalvefen.keyboard.START_INPUT");
        filter.addAction("com.dalvefen.keyboard.END_INPUT");
        // Registered on every view creation; onDestroyView undoes this and removeListener below.
        requireContext().registerReceiver(keyboardReceiver, filter);

        // inputListener is initialised at its declaration, so it is already set when this runs.
        AppManagerClient.getInstance(requireContext()).addListener(inputListener);

        return view;
    }

    // clears the text and hides the keyboard
    private AppManagerClient.ConnectionListener inputListener =
            new AppManagerClient.ConnectionListenerAdapter() {
                @Override
                public void onDisconnected(AppManagerSession s) {
                    editText.setText("");
                    setKeyboardVisible(View.INVISIBLE);
                }
            };

    // stop listening for keyboard broadcasts and remove the listener
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Exceptions are ignored so that unregistering a receiver that is not registered does not
        // throw out of onDestroyView.
        try {
            requireContext().unregisterReceiver(keyboardReceiver);
            AppManagerClient.getInstance(requireContext()).removeListener(inputListener);
        } catch (Exception ignored) {}
    }

    // send the entered text
    private void onOkClicked(View v) {
        sendKeyboardData(getContext(), editText.getText().toString(), false);
    }

    // clear the text and hide the keyboard without sending the text
    private void onCancelClicked(View v) {
        editText.setText("");
        setKeyboardVisible(View.INVISIBLE);
    }

    // callback for enter key
    private boolean onEditorAction(TextView v, int actionId, KeyEvent k) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // Only the done action sends the text. Returning false leaves the event to the default
            // editor handling.
            sendKeyboardData(getContext(), editText.getText().toString(), true);
        }
        return false;
    }

    // broadcast the entered text as keyboard data
    static void sendKeyboardData(Context c, String data, Boolean keepOpen) {
        final String ACTION_KEYBOARD_DATA = "com.dalvefen.keyboard.KEYBOARD_DATA";

        Intent intent = new Intent(ACTION_KEYBOARD_DATA);
        intent.putExtra("data", data);
        // true for the done key, which keeps the glasses' keyboard open; false for OK and replies.
        intent.putExtra("keep_open", keepOpen.booleanValue());
        // Sent through the AppManagerClient rather than the Context.
        AppManagerClient.getInstance(c).sendIntent(intent);
    }

    /**
     * Shows or hides the keyboard view and the soft keyboard.
     *
     * @param visibility visibility to use for the keyboard view
     */
    private void setKeyboardVisible(int visibility) {
        Activity activity = getActivity();
        // Without an activity nothing happens, including the soft keyboard change.
        if (activity == null) return;

        // Looked up in the activity by id, not in this fragment's own view, so the container
        // holding the fragment is what shows or hides.
        View fragmentView = activity.findViewById(R.id.keyboard_fragment);
        if (fragmentView != null) {
            fragmentView.setVisibility(visibility);
        }
        if (visibility == View.VISIBLE) {
            editText.requestFocus();
        }

        // show or hide the soft keyboard
        InputMethodManager inputManager = (InputMethodManager) activity.
                getSystemService(Context.INPUT_METHOD_SERVICE);
        if (visibility == View.VISIBLE) {
            // toggleSoftInput flips the current soft keyboard state rather than setting it.
            inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        } else {
            inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /**
     * Shows or hides the soft keyboard along with the given flag.
     * @param isVisibleToUser show the soft keyboard or not
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Returns before editText is used when there is no activity.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        InputMethodManager inputManager = (InputMethodManager) activity.
                getSystemService(Context.INPUT_METHOD_SERVICE);
        if (isVisibleToUser) {
            editText.requestFocus();
            inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        } else {
            inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    public void onInputRequested() {
        setKeyboardVisible(View.VISIBLE);
    }
}
