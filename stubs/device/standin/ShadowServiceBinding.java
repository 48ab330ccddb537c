package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the phone's binding of the app's own services (Robolectric alone hands a bound
 * connection a null binder): binding a service of this app creates it once, as Android does, and
 * the connection gets what the service's onBind returns. Registered in robolectric.properties.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowServiceBinding extends ShadowContextImpl {
    private static final Map<ComponentName, Service> running = new HashMap<>();
    /** Connections bound and not yet connected. */
    private final Set<ServiceConnection> pending = new HashSet<>();

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = intent.getComponent();
        if (component == null || !app.getPackageName().equals(component.getPackageName())) {
            return super.bindService(intent, connection, flags);
        }
        Class<? extends Service> type;
        try {
            type = Class.forName(component.getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            return false;
        }
        // made from the main looper, as the system does, not inside the caller (e.g. a receiver)
        pending.add(connection);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!pending.remove(connection)) {
                return;
            }
            Service service = running.get(component);
            // one made in an earlier test of this JVM belongs to that test's application
            if (service == null || service.getApplication() != app) {
                service = Robolectric.buildService(type, intent).create().get();
                running.put(component, service);
            }
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent));
            super.bindService(intent, connection, flags);
        });
        return true;
    }

    /** An unbind before the connection is made drops it: it is never connected, as on a phone. */
    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        if (!pending.remove(connection)) {
            super.unbindService(connection);
        }
    }

    /** The app's service of this class that a bind started, or null. */
    public static <T extends Service> T running(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        Service service = running.get(new ComponentName(app, type));
        return service != null && service.getApplication() == app ? type.cast(service) : null;
    }

    /** A fresh process: the services that an earlier run's application bound are gone. */
    public static void reset(Application app) {
        running.values().removeIf(service -> service.getApplication() != app);
    }
}
