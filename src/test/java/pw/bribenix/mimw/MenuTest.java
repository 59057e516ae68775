/*
 * Tests the menus of TVActivityMobile. The dialog from createMenu lists six items, and the test
 * clicks each position and checks its effect: closing, Settings, Account info, changing user,
 * exit. The options menu is inflated into a MenuBuilder and its items are passed to
 * onOptionsItemSelected. A last test launches PlayerActivity once a player preference is stored.
 * openMenu reopens the dialog before every click, since each click closes it or leaves the screen.
 */
package pw.bribenix.mimw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MenuTest extends AppTestBase {

    /**
     * createMenu shows alertDialog; the item list is then looked up inside that dialog by id.
     */
    private ListView openMenu(TVActivity tv) {
        tv.createMenu(R.string.menuTitle);
        assertTrue(tv.alertDialog.isShowing());
        return (ListView) tv.alertDialog.findViewById(R.id.menuListView);
    }

    @Test
    public void theMenuDialogListsItsItemsAndEachPositionDoesWhatItSays() {
        TVActivity tv = signInTo(TVActivityMobile.class);
        ListView menu = openMenu(tv);
        String[] items = new String[menu.getAdapter().getCount()];
        for (int i = 0; i < items.length; i++)
            items[i] = LiveTvTest.text(menu.getAdapter().getView(i, null, menu), R.id.menu_item_name);
        assertEquals("TV,Video club,Settings,Account info,Change user,Exit", String.join(",", items));

        // Position 0, TV, only closes the dialog.
        click(menu, 0);
        assertFalse(tv.alertDialog.isShowing());
        click(openMenu(tv), 2);
        host.run(100);
        assertNotNull(host.find(SettingsActivity.class));
        click(openMenu(tv), 3);
        host.run(100);
        assertNotNull(host.find(AccInfoActivity.class));
        // Position 4, Change user, clears SAVESETTINGS and opens LoginActivity with
        // FLAG_ACTIVITY_CLEAR_TASK.
        click(openMenu(tv), 4);
        host.run(100);
        assertFalse(GlobalVars.getBoolean(tv, "SAVESETTINGS"));
        LoginActivity login = host.find(LoginActivity.class);
        assertTrue((login.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // Position 5, Exit, finishes the TV screen.
        click(openMenu(tv), 5);
        assertTrue(tv.isFinishing());
    }

    @Test
    public void theOptionsMenuItemsReachTheirHandlersAndMenuPositionOneOpensTheVideoClub() {
        TVActivity tv = signInTo(TVActivityMobile.class);
        // A MenuBuilder lets onCreateOptionsMenu inflate its four items without an action bar.
        Menu menu = new MenuBuilder(tv);
        assertTrue(tv.onCreateOptionsMenu(menu));
        assertEquals(4, menu.size());
        assertTrue(tv.onOptionsItemSelected(menu.findItem(R.id.app_menu_settings)));
        // Its return value is not checked; after it both Settings and the video club are open, and
        // the newest activity, the video club, is closed again.
        tv.onOptionsItemSelected(menu.findItem(R.id.app_menu_videoclub));
        host.run(100);
        assertNotNull(host.find(SettingsActivity.class));
        assertNotNull(host.find(VclubActivityMobile.class));
        host.close(host.activities.get(host.activities.size() - 1));

        // Menu position 1 finishes the TV screen and opens the video club.
        click(openMenu(tv), 1);
        assertTrue(tv.isFinishing());
        host.run(100);
        assertNotNull(host.find(VclubActivityMobile.class));
        assertTrue(tv.onOptionsItemSelected(menu.findItem(R.id.changeUser)));
        assertTrue(tv.onOptionsItemSelected(menu.findItem(R.id.app_exit)));
    }

    @Test
    public void playerActivityOpensAfterSettingsStoredAPlayer() {
        // FPLAYER is stored under PREFPLAYER before launch; the activity must then set up its
        // content and not finish.
        GlobalVars.setPref(RuntimeEnvironment.getApplication(), GlobalVars.PREFPLAYER, GlobalVars.FPLAYER);
        PlayerActivity player = host.launch(PlayerActivity.class);
        assertNotNull(player.findViewById(android.R.id.content));
        assertFalse(player.isFinishing());
    }
}
