package standin;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Constructor;

/**
 * Stand-in for the phone's job scheduler (a system service, not rebuilt; Robolectric's keeps the
 * jobs without running them): a job the app schedules or enqueues runs at once, as its
 * constraints are met here. A scheduled job's JobService gets onStartJob with the job's extras; the
 * work enqueued for a JobIntentService reaches its onHandleWork on a thread of its own, as that
 * class runs it. The jobs stay listed as pending. Registered in robolectric.properties.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class ShadowJobScheduling extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    private final Handler main = new Handler(Looper.getMainLooper());

    @Implementation
    @Override
    public int schedule(JobInfo job) {
        int result = super.schedule(job);
        // enqueue records its job through here too: its work runs below
        if (JobService.class.isAssignableFrom(type(job))) {
            main.post(() -> ((JobService) create(job)).onStartJob(parameters(job.getId(), job.getExtras())));
        }
        return result;
    }

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
        int result = super.enqueue(job, work);
        main.post(() -> {
            Service service = create(job);
            new Thread(() -> {
                ReflectionHelpers.callInstanceMethod(service, "onHandleWork",
                        ReflectionHelpers.ClassParameter.from(Intent.class, work.getIntent()));
                main.post(service::onDestroy);
            }, "job " + job.getId()).start();
        });
        return result;
    }

    private static Class<? extends Service> type(JobInfo job) {
        try {
            return Class.forName(job.getService().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Service create(JobInfo job) {
        return Robolectric.buildService(type(job)).create().get();
    }

    /** The parameters the system hands a job: its id and extras, no deadline passed, no trigger. */
    private static JobParameters parameters(int id, PersistableBundle extras) {
        for (Constructor<?> c : JobParameters.class.getDeclaredConstructors()) {
            Class<?>[] types = c.getParameterTypes();
            if (types.length > 4) {
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    args[i] = types[i] == int.class ? (Object) id : types[i] == boolean.class ? (Object) false
                            : types[i] == PersistableBundle.class ? extras : null;
                }
                try {
                    c.setAccessible(true);
                    return (JobParameters) c.newInstance(args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("no JobParameters constructor");
    }
}
