package com.dalvefen.companion.connection.statemachine;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A hierarchical state machine run on its own Handler thread. Every state has an optional parent.
 * A message goes to the current state and then up its parents until one handles it. A
 * transitionTo() asked for while a message is handled, or while a state is entered, runs after
 * that: the active states below the target's parent chain are left bottom up, then the target's
 * inactive ancestors and the target itself entered top down.
 */
public class StateMachine {

    private final String name;
    private final HandlerThread thread;
    private final Handler handler;
    private final Map<State, State> parents = new HashMap<>();
    private State initialState;
    private State currentState;
    private State destState;
    private boolean debug;

    private static final int CMD_INIT = -1;

    protected StateMachine(String name) {
        this.name = name;
        thread = new HandlerThread(name);
        thread.start();
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                StateMachine.this.handleMessage(msg);
            }
        };
    }

    public final String getName() {
        return name;
    }

    public final void setDebug(boolean debug) {
        this.debug = debug;
    }

    public final void addState(State state) {
        addState(state, null);
    }

    public final void addState(State state, State parent) {
        parents.put(state, parent);
    }

    public final void setInitialState(State state) {
        initialState = state;
    }

    /** Enters the initial state (and its parents) on the machine's thread. */
    public void start() {
        handler.sendMessageAtFrontOfQueue(handler.obtainMessage(CMD_INIT));
    }

    public final Looper getLooper() {
        return thread.getLooper();
    }

    public final void transitionTo(State state) {
        destState = state;
    }

    public final void sendMessage(int what) {
        handler.sendMessage(handler.obtainMessage(what));
    }

    public final void sendMessage(int what, Object obj) {
        handler.sendMessage(handler.obtainMessage(what, obj));
    }

    public final void sendMessage(int what, int arg1) {
        handler.sendMessage(handler.obtainMessage(what, arg1, 0));
    }

    public final void sendMessageDelayed(int what, long delayMillis) {
        handler.sendMessageDelayed(handler.obtainMessage(what), delayMillis);
    }

    public final void removeMessages(int what) {
        handler.removeMessages(what);
    }

    /** Sends an event; subclasses may drop events until they are started. */
    public void sendWhenStarted(int event) {
        sendMessage(event);
    }

    private void handleMessage(Message msg) {
        if (msg.what == CMD_INIT) {
            if (currentState == null && initialState != null) {
                destState = initialState;
                performTransitions();
            }
            return;
        }
        if (currentState == null) {
            return;
        }
        State state = currentState;
        while (state != null && !state.processMessage(msg)) {
            state = parents.get(state);
        }
        if (state == null && debug) {
            Log.d(name, "unhandled message " + msg.what + " in " + currentState.getName());
        }
        performTransitions();
    }

    private List<State> pathFromRoot(State state) {
        List<State> path = new ArrayList<>();
        for (State s = state; s != null; s = parents.get(s)) {
            path.add(0, s);
        }
        return path;
    }

    private void performTransitions() {
        while (destState != null) {
            State target = destState;
            destState = null;
            List<State> from = pathFromRoot(currentState);
            List<State> to = pathFromRoot(target);
            int common = 0;
            while (common < from.size() && common < to.size() && from.get(common) == to.get(common)) {
                common++;
            }
            // The target itself is always left (when active) and entered again.
            common = Math.min(common, to.size() - 1);
            for (int i = from.size() - 1; i >= common; i--) {
                from.get(i).exit();
            }
            currentState = target;
            for (int i = common; i < to.size(); i++) {
                if (debug) {
                    Log.d(name, "enter " + to.get(i).getName());
                }
                to.get(i).enter();
            }
        }
    }
}
