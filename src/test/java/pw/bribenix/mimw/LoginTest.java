package pw.bribenix.mimw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void loginOpensTvSavesCredentialsAndLogsInByItselfNextTime() {
        assertNotNull(signInTo(TVActivityMobile.class));
        assertTrue(GlobalVars.getBoolean(app, "SAVESETTINGS"));
        assertEquals("demo", GlobalVars.getString(app, "LOGIN"));
        assertEquals("demo", GlobalVars.getString(app, "PASSWORD"));
        assertTrue(host.log.contains("service started: .AccountCheckService"));

        host.closeAll();
        host.launch(LoginActivity.class);
        assertTrue(host.until(() -> host.find(TVActivityMobile.class) != null));
    }

    @Test
    public void wrongOrEmptyPasswordShowsPasswordFailedAndKeepsTheForm() {
        for (String password : new String[]{"wrong", ""}) {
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
        shadowOf(cm).setActiveNetworkInfo(null);
        host.launch(LoginActivity.class);
        host.run(300);
        assertEquals(app.getString(R.string.InternetProblem), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingTheLoginScreenLogsOut() {
        signInTo(TVActivityMobile.class);
        String authkey = GlobalVars.getAuth();
        host.closeAll();
        assertTrue(stub.served().stream().anyMatch(p -> p.startsWith("/logout/") && p.contains(authkey)));
        assertEquals("ERROR", new MWApi().AccountStatus());
    }
}
