package com.amazon.identity.auth.device.api.workflow;

import android.content.Context;

import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Login with Amazon (not served by any registry). A request's result waits here until
 * the caller resumes, as it would on return from the sign-in page, and then goes to the registered
 * listener.
 */
public class RequestContext {
    private final Context context;
    private final List<AuthorizeListener> listeners = new ArrayList<>();
    private final List<Runnable> pending = new ArrayList<>();

    private RequestContext(Context context) {
        this.context = context;
    }

    public static RequestContext create(Context context) {
        return new RequestContext(context.getApplicationContext());
    }

    public Context getContext() {
        return context;
    }

    public void registerListener(AuthorizeListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(AuthorizeListener listener) {
        listeners.remove(listener);
    }

    /** Called by the stand-in's AuthorizationManager with the result to deliver on resume. */
    public void post(ResultDelivery delivery) {
        pending.add(() -> {
            if (listeners.isEmpty()) {
                throw new ListenerNotFoundException("no listener for the authorization result");
            }
            for (AuthorizeListener listener : new ArrayList<>(listeners)) {
                delivery.deliver(listener);
            }
        });
    }

    public void onResume() {
        List<Runnable> results = new ArrayList<>(pending);
        pending.clear();
        for (Runnable result : results) {
            result.run();
        }
    }

    public interface ResultDelivery {
        void deliver(AuthorizeListener listener);
    }
}
