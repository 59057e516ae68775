/*
 * Opens Settings from the set-top-box TV menu and checks that autoload starts checked, that one
 * click clears the stored preference and that Back finishes the activity.
 */
package pw.bribenix.mimw;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pw.bribenix.mimw.VideoClubTest.dialogList;

import android.view.KeyEvent;
import android.widget.CheckBox;

import org.junit.Test;

/** Settings on a set-top box, where autoload is on until the user turns it off. */
public class SettingsSTBTest extends AppTestBase {

    /**
     * Also used by VideoClubSTBTest; it sends the down/up pair straight to the activity without
     * running the host, so callers run it themselves when posted work matters.
     */
    static void key(android.app.Activity a, int code) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    @Test
    public void autoloadStartsCheckedOnASetTopBoxAndBackLeaves() {
        TVActivitySTB tv = signInTo(TVActivitySTB.class);
        host.run(500);
        key(tv, KeyEvent.KEYCODE_MENU);
        // The third entry of the menu dialog opens Settings.
        click(dialogList(), 2);
        assertTrue(host.until(() -> host.find(SettingsActivity.class) != null));
        SettingsActivity settings = host.find(SettingsActivity.class);
        CheckBox autoload = settings.findViewById(R.id.appAutoload);
        assertTrue(autoload.isChecked());
        autoload.performClick();
        assertFalse(GlobalVars.autoLoad(settings));
        key(settings, KeyEvent.KEYCODE_BACK);
        assertTrue(settings.isFinishing());
    }
}
