/*
 * Checks the account features end to end against the stub middleware. The account info screen,
 * reached through menu row 3, must show the values the demo login stored. A second login of the
 * same account under another device uid must end the session at the next status check. Before that
 * second login, an archive player is opened on yesterday's first programme of channel 11, and one
 * check must pass quietly. After it, the test expects the player to close and the expire dialog to
 * show the status. That dialog's OK must lead to an empty login form with SAVESETTINGS off.
 */
package pw.bribenix.mimw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;

public class AccountTest extends AppTestBase {

    @Test
    public void accountInfoShowsTheFieldsOfTheLogin() {
        TVActivity tv = signInTo(TVActivityMobile.class);
        tv.createMenu(R.string.menuTitle);
        click((android.widget.ListView) tv.alertDialog.findViewById(R.id.menuListView), 3);
        // Lets AppHost pick up the recorded startActivity and build AccInfoActivity.
        host.run(100);
        AccInfoActivity info = host.find(AccInfoActivity.class);
        int[] ids = {R.id.accName, R.id.accSurname, R.id.accId, R.id.accContract, R.id.accIP, R.id.accAbonement, R.id.accTariffs};
        StringBuilder shown = new StringBuilder();
        for (int id : ids) shown.append(((TextView) info.findViewById(id)).getText()).append('|');
        assertEquals("Demo|User|1001|C-1001|127.0.0.1|demo|Basic|", shown.toString());
    }

    /**
     * Lets the service's next check run: its delay follows the main looper's clock.
     */
    private void nextCheck() {
        // Advancing the main looper clock by authttl seconds fires the service's postDelayed
        // check; the real-time run then gives its network thread time to post.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(GlobalVars.authttl));
        host.run(1500);
    }

    @Test
    public void aLoginFromAnotherClientEndsTheSessionAndTheDialogLeadsToTheLogin() throws Exception {
        TVActivity tv = signInTo(TVActivityMobile.class);
        // yesterday's first programme, with the extras a click in the guide puts in
        String yesterday = tv.apiDateFormat.format(new Date(System.currentTimeMillis() - 86400000L));
        // The date is for the previous day (86400000 ms is 24 hours); the first guide row of
        // channel 11 on that day supplies the player extras.
        HashMap<String, String> programme = (HashMap<String, String>) new MWApi().GetTVEPG("11", yesterday).get(0);
        Intent archive = new Intent(tv, TVPlayerMobile.class).putExtra("ch_id", "11").putExtra("prg_id", programme.get("id"))
                .putExtra("Name", programme.get("name")).putExtra("Desc", programme.get("descr"))
                .putExtra("timeFrom", programme.get("timeFrom")).putExtra("timeTo", programme.get("timeTo"));
        TVPlayer player = host.launch(TVPlayerMobile.class, archive);
        nextCheck();
        assertNull(tv.getFragmentManager().findFragmentByTag("problem"));
        assertFalse(player.isFinishing());

        // A separate login of the same account with device_uid tv2, made outside the app; after it
        // the test expects the next check to report ERROR.
        try (InputStream in = new URL(Config.baseurl + "/login/?abonement=demo&password=demo&device_uid=tv2").openStream()) {
            in.readAllBytes();
        }
        nextCheck();
        assertTrue(player.isFinishing());
        DialogFragment problem = (DialogFragment) tv.getFragmentManager().findFragmentByTag("problem");
        AlertDialog dialog = (AlertDialog) problem.getDialog();
        assertTrue(dialog.isShowing());
        assertEquals("ERROR", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(tv.customPlayer.isPlaying());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(1000);
        LoginActivity login = host.find(LoginActivity.class);
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());
        assertEquals("", ((TextView) login.findViewById(R.id.password)).getText().toString());
        assertEquals("", GlobalVars.getString(login, "PASSWORD"));
        assertFalse(GlobalVars.getBoolean(login, "SAVESETTINGS"));
    }
}
