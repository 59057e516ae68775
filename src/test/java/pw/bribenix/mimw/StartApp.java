package pw.bribenix.mimw;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (README): runs the app in its host, Robolectric, against the stub middleware. It
 * launches the launcher activity, optionally types -Dmimw.login / -Dmimw.password into the form
 * and presses Sign in, then lets the app run for -Dmimw.seconds (default 20) and leaves it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        boolean ownStub = true;
        try {
            AppHost.stub();
        } catch (java.net.BindException e) {
            ownStub = false; // a middleware already runs there
        }
        System.out.println("[mimw] flavour: " + (Config.isStb ? "set-top box" : "mobile") + ", middleware " + Config.baseurl);
        // the user allowed storage when the app asked before
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppHost host = new AppHost();
        LoginActivity login = host.launch(LoginActivity.class);
        host.run(2000);
        String user = System.getProperty("mimw.login", "");
        if (!user.isEmpty()) {
            ((EditText) login.findViewById(R.id.login)).setText(user);
            ((EditText) login.findViewById(R.id.password)).setText(System.getProperty("mimw.password", ""));
            System.out.println("[mimw] pressing Sign in as " + user);
            login.findViewById(R.id.login_sign_in_button).performClick();
        }
        host.run(Long.getLong("mimw.seconds", 20) * 1000);
        host.closeAll();
        if (!ownStub) return;
        System.out.println("[mimw] requests served by the stub middleware:");
        for (String path : AppHost.stub().served()) System.out.println("[mimw]   " + path.replaceAll("api_key=[^&]*&", ""));
    }
}
