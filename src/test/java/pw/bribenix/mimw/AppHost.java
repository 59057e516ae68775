/*
 * Drives a Robolectric app as a device would: launch builds activities through ActivityController,
 * and step, called repeatedly by run and until, drains the intents Robolectric only records,
 * building started services and activities, destroying stopped services and closing finishing
 * activities, and logging toasts and dialogs. activities holds open screens oldest first, so find
 * and closeAll walk it from the end. run advances the main looper's clock in 20 ms slices while
 * sleeping in real time, so both posted delays and background threads make progress.
 */
package pw.bribenix.mimw;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import pw.bribenix.mimw.stub.MiddlewareStub;

/**
 * The host's part, for the start and the tests: Robolectric only records startActivity and
 * startService, so this builds each recorded activity and service, destroys what the app finishes
 * or stops, idles the main looper and logs which activities open and which toasts and dialogs show.
 */
public class AppHost {

    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    public final List<ServiceController<? extends Service>> services = new ArrayList<>();
    public final List<String> log = new ArrayList<>();
    /**
     * Count of toasts already logged; step logs only when the shown list has grown, and then only
     * the latest text, so two toasts within one step give one log line.
     */
    private int toasts;
    /**
     * The dialog already logged, so the same dialog is not logged again on every step.
     */
    private Dialog lastDialog;

    /**
     * The stub middleware on the port of Config.baseurl, started once per JVM.
     */
    private static MiddlewareStub stub;

    public static synchronized MiddlewareStub stub() throws Exception {
        // The stub listens on the port parsed from Config.baseurl, 18090 for the default, so the
        // app's own requests reach it.
        if (stub == null)
            stub = MiddlewareStub.start(java.net.URI.create(Config.baseurl).getPort(), "stubs/middleware/data.json");
        return stub;
    }

    public <T extends Activity> T launch(Class<T> cls) {
        return launch(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T launch(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
        activities.add(controller);
        say("activity opened: " + cls.getSimpleName());
        controller.setup();
        return controller.get();
    }

    /**
     * Idles the app for about ms milliseconds, in real time and on the main looper's clock.
     */
    public void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            step();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
        // With ms of 0 the do-while still steps once, and this last step handles work posted
        // during the final sleep.
        step();
    }

    /**
     * Idles until the condition holds, at most 15 s; false when it never did.
     */
    public boolean until(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // The condition is checked only after each run of about 40 ms, never before the first,
            // so an already-true condition still costs one run.
            run(40);
            if (condition.getAsBoolean()) return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private void step() {
        // Moves the looper clock by the same 20 ms that run sleeps, keeping posted delays roughly
        // in step with real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        Intent next;
        while ((next = shadowApp.getNextStartedService()) != null) {
            ServiceController<? extends Service> service = Robolectric.buildService(
                    (Class<? extends Service>) load(next), next);
            services.add(service);
            say("service started: " + next.getComponent().getShortClassName());
            // startId is the list size after adding, so the first service started gets 1 and the
            // second gets 2.
            service.create().startCommand(0, services.size());
        }
        while ((next = shadowApp.getNextStoppedService()) != null) {
            // Iterates a copy because matching controllers are removed inside the loop; every
            // running instance of the stopped class is destroyed.
            for (ServiceController<? extends Service> service : new ArrayList<>(services)) {
                if (service.get().getClass().getName().equals(next.getComponent().getClassName())) {
                    service.destroy();
                    services.remove(service);
                    say("service stopped: " + next.getComponent().getShortClassName());
                }
            }
        }
        while ((next = shadowApp.getNextStartedActivity()) != null) {
            // An intent without a component, such as an implicit view action, is only logged, not
            // launched.
            if (next.getComponent() == null) {
                say("intent: " + next.getAction() + " " + next.getDataString());
            } else {
                launch((Class<? extends Activity>) load(next), next);
            }
        }
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            // Any activity that called finish is paused, stopped and destroyed here, as the
            // framework would do after finish.
            if (controller.get().isFinishing()) close(controller);
        }
        List<Toast> shown = shadowOf(app).getShownToasts();
        if (toasts < shown.size()) {
            toasts = shown.size();
            say("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
            lastDialog = dialog;
            say("dialog shown: " + dialog.getClass().getSimpleName());
        }
    }

    /**
     * Leaves an activity: pause, stop and destroy.
     */
    public void close(ActivityController<? extends Activity> controller) {
        activities.remove(controller);
        controller.pause().stop().destroy();
        say("activity closed: " + controller.get().getClass().getSimpleName());
    }

    /**
     * Leaves every activity, newest first, and stops the services.
     */
    public void closeAll() {
        while (!activities.isEmpty()) close(activities.get(activities.size() - 1));
        // One more step after the screens close handles the intents and stopService calls they
        // made while being destroyed.
        step();
        for (ServiceController<? extends Service> service : services) service.destroy();
        services.clear();
    }

    /**
     * The newest open activity of that class, or null.
     */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T find(Class<T> cls) {
        for (int i = activities.size() - 1; i >= 0; i--)
            if (cls.isInstance(activities.get(i).get())) return (T) activities.get(i).get();
        return null;
    }

    private static Class<?> load(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void say(String line) {
        log.add(line);
        System.out.println("[mimw] " + line);
    }
}
