/*
 * Checks the login screen against the stub. A real tap signs in once, stores the credentials with
 * SAVESETTINGS, starts AccountCheckService and lets a relaunch sign in without a tap. A wrong or
 * empty password shows PasswordFailed and keeps the form; no active network shows InternetProblem;
 * closing every activity logs the session out.
 */
package pw.bribenix.mimw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void aTapOnSignInLogsInOnceOpensTvSavesCredentialsAndLogsInByItselfNextTime() {
        // Counts earlier /login/ requests so only those caused by this tap are compared.
        long logins = stub.served().stream().filter(p -> p.startsWith("/login/")).count();
        View button = fillIn("demo", "demo").findViewById(R.id.login_sign_in_button);
        long t = SystemClock.uptimeMillis();
        // Down and up are dispatched 80 ms apart as touch events, so the button's own touch
        // handling runs, and the test then requires a single login and a single TV activity.
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 5, 5, 0));
        assertTrue(host.until(() -> host.find(TVActivityMobile.class) != null));
        // The extra 500 ms gives any second login or second TV screen time to appear before
        // counting.
        host.run(500);
        assertEquals(logins + 1, stub.served().stream().filter(p -> p.startsWith("/login/")).count());
        assertEquals(1, host.log.stream().filter("activity opened: TVActivityMobile"::equals).count());
        assertTrue(GlobalVars.getBoolean(app, "SAVESETTINGS"));
        assertEquals("demo", GlobalVars.getString(app, "LOGIN"));
        assertEquals("demo", GlobalVars.getString(app, "PASSWORD"));
        assertTrue(host.log.contains("service started: .AccountCheckService"));

        // With SAVESETTINGS stored, relaunching LoginActivity reaches the TV screen by itself.
        host.closeAll();
        host.launch(LoginActivity.class);
        assertTrue(host.until(() -> host.find(TVActivityMobile.class) != null));
    }

    @Test
    public void wrongOrEmptyPasswordShowsPasswordFailedAndKeepsTheForm() {
        for (String password : new String[]{"wrong", ""}) {
            // Cleared so the wait below sees this password's toast, not the previous pass's.
            ShadowToast.reset();
            LoginActivity login = signIn("demo", password);
            assertTrue(host.until(() -> ShadowToast.getTextOfLatestToast() != null));
            assertEquals(app.getString(R.string.PasswordFailed), ShadowToast.getTextOfLatestToast());
            assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());
            assertNull(host.find(TVActivityMobile.class));
            assertFalse(GlobalVars.getBoolean(app, "SAVESETTINGS"));
            host.closeAll();
        }
    }

    @Test
    public void noNetworkShowsInternetProblem() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Leaves the device with no active network before the login screen starts.
        shadowOf(cm).setActiveNetworkInfo(null);
        host.launch(LoginActivity.class);
        host.run(300);
        assertEquals(app.getString(R.string.InternetProblem), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingTheLoginScreenLogsOut() {
        signInTo(TVActivityMobile.class);
        // Read before closing: the logout request must carry this key, and afterwards
        // AccountStatus with it reports ERROR.
        String authkey = GlobalVars.getAuth();
        host.closeAll();
        assertTrue(stub.served().stream().anyMatch(p -> p.startsWith("/logout/") && p.contains(authkey)));
        assertEquals("ERROR", new MWApi().AccountStatus());
    }
}
