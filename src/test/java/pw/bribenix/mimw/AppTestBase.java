package pw.bribenix.mimw;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.widget.AdapterView;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pw.bribenix.mimw.stub.MiddlewareStub;

/**
 * Each test runs the app in an AppHost against the stub middleware; storage is allowed, as by a
 * user who answered the app's request before.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected AppHost host;
    protected MiddlewareStub stub;

    @Before
    public void startHost() throws Exception {
        stub = AppHost.stub();
        host = new AppHost();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void leaveApp() {
        host.closeAll();
    }

    /**
     * Clicks a row of a list as a user would, with the row's view.
     */
    static void click(AdapterView<?> list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
    }

    /**
     * Types the login and password into the form.
     */
    protected LoginActivity fillIn(String login, String password) {
        LoginActivity activity = host.launch(LoginActivity.class);
        host.run(300);
        ((EditText) activity.findViewById(R.id.login)).setText(login);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        return activity;
    }

    /**
     * Types the login and password into the form and presses Sign in.
     */
    protected LoginActivity signIn(String login, String password) {
        LoginActivity activity = fillIn(login, password);
        activity.findViewById(R.id.login_sign_in_button).performClick();
        return activity;
    }

    /**
     * Signs in as demo and waits for the screen of that class to open.
     */
    protected <T extends Activity> T signInTo(Class<T> screen) {
        signIn("demo", "demo");
        host.until(() -> host.find(screen) != null);
        return host.find(screen);
    }
}
