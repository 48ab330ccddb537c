package com.dalvefen.companion.connection.statemachine;

import android.os.Message;

/**
 * One state of a {@link StateMachine}. A message the state does not handle (processMessage
 * returns false) goes on to its parent state.
 */
public abstract class State {

    public void enter() {
    }

    public void exit() {
    }

    public boolean processMessage(Message msg) {
        return false;
    }

    public String getName() {
        String name = getClass().getName();
        return name.substring(name.lastIndexOf('$') + 1);
    }
}
