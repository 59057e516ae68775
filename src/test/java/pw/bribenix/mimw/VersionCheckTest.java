/*
 * Checks what LoginActivity does with the version the stub reports at launch.
 * startWithRemoteVersion sets that version, launches and runs 1 s. The @After method restores
 * APP_VERSION so other tests see no update. With a newer version a dialog appears; negative,
 * cancel, install and a refused storage permission must each end at the login form, which
 * formShown checks.
 */
package pw.bribenix.mimw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

public class VersionCheckTest extends AppTestBase {

    /**
     * The version that counts as not newer; APP_VERSION + 1 triggers the update dialog.
     */
    private static final int APP_VERSION = 1910132102;

    @After
    public void sameVersionAgain() {
        stub.setVersion(APP_VERSION);
    }

    private LoginActivity startWithRemoteVersion(int version) {
        stub.setVersion(version);
        LoginActivity login = host.launch(LoginActivity.class);
        host.run(1000);
        return login;
    }

    /**
     * Visible form and hidden progress bar together mean the login is waiting for input.
     */
    private static boolean formShown(LoginActivity login) {
        return login.findViewById(R.id.login_form).getVisibility() == View.VISIBLE
                && login.findViewById(R.id.logonProgressBar).getVisibility() == View.GONE;
    }

    @Test
    public void aVersionNotNewerLeadsToTheUsualLoginAutoLoginIncluded() {
        // Saved credentials let the login continue by itself to the TV screen once the version
        // check passes.
        GlobalVars.setPref(RuntimeEnvironment.getApplication(), "SAVESETTINGS", true);
        GlobalVars.setPref(RuntimeEnvironment.getApplication(), "LOGIN", "demo");
        GlobalVars.setPref(RuntimeEnvironment.getApplication(), "PASSWORD", "demo");
        startWithRemoteVersion(APP_VERSION);
        assertTrue(stub.served().contains("/version/"));
        assertTrue(host.until(() -> host.find(TVActivityMobile.class) != null));
        // The host log records shown dialogs, so no entry with this prefix means no update prompt.
        assertFalse(host.log.stream().anyMatch(l -> l.startsWith("dialog shown")));
    }

    @Test
    public void aNewerVersionShowsTheDialogAndCancelLeadsToTheLogin() {
        LoginActivity login = startWithRemoteVersion(APP_VERSION + 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Hiding the form first makes formShown prove that the dialog's action showed it again.
        login.findViewById(R.id.login_form).setVisibility(View.GONE);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.run(100);
        assertTrue(formShown(login));
        // Closes everything so the second round launches a fresh login; that round dismisses with
        // cancel() instead of a button.
        host.closeAll();

        login = startWithRemoteVersion(APP_VERSION + 1);
        login.findViewById(R.id.login_form).setVisibility(View.GONE);
        ShadowDialog.getLatestDialog().cancel();
        host.run(100);
        assertTrue(formShown(login));
    }

    @Test
    public void installDownloadsTheApkAndDeletesItWhenNotSignedLikeTheApp() {
        LoginActivity login = startWithRemoteVersion(APP_VERSION + 1);
        login.findViewById(R.id.login_form).setVisibility(View.GONE);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After install the login returns to the form; the APK was requested, no iptv.apk file
        // remains and no activity was started.
        assertTrue(host.until(() -> formShown(login)));
        assertTrue(stub.served().contains("/apk/mimw.apk"));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "iptv.apk").exists());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    @Test
    public void storageRefusedLeadsToTheLogin() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Served-request count before launch, so the final check looks only at this launch's
        // requests.
        int served = stub.served().size();
        LoginActivity login = startWithRemoteVersion(APP_VERSION + 1);
        // The app asks for the storage permission before doing anything else with the newer
        // version.
        assertNotNull(shadowOf(login).getLastRequestedPermission());
        login.findViewById(R.id.login_form).setVisibility(View.GONE);
        // Simulates the user's refusal with request code 1.
        login.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(formShown(login));
        // No /version/ request follows, and the form is shown straight after the refusal.
        assertFalse(stub.served().subList(served, stub.served().size()).contains("/version/"));
    }
}
