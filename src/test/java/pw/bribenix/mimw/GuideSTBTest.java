package pw.bribenix.mimw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static pw.bribenix.mimw.GuideTest.assertCalendar;
import static pw.bribenix.mimw.GuideTest.assertDayShown;
import static pw.bribenix.mimw.GuideTest.assertPlays;
import static pw.bribenix.mimw.GuideTest.awaitGuide;
import static pw.bribenix.mimw.GuideTest.day;
import static pw.bribenix.mimw.GuideTest.letItEnd;
import static pw.bribenix.mimw.GuideTest.rows;
import static pw.bribenix.mimw.GuideTest.served;

import android.app.Activity;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/**
 * Programme guide and archive player, set-top-box flavour, by remote keys. Keys go through the
 * window as the framework delivers them: the focused view first (a list takes DOWN and centre),
 * then the activity's onKeyDown / onKeyUp.
 */
public class GuideSTBTest extends AppTestBase {

    private TVActivitySTB tv;

    @Test
    public void rightShowsTheDayMarkingFinishedProgrammesAndDownInTheCalendarGoesDaysBack() {
        start();
        press(tv, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(View.VISIBLE, tv.tvEPGLayout.getVisibility());
        assertCalendar(tv);
        assertDayShown(tv, 0);
        // centre on the first row, the day's last programme, which has not finished: nothing opens
        press(tv, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
        host.run(300);
        assertNull(host.find(TVPlayerSTB.class));

        press(tv, KeyEvent.KEYCODE_DPAD_LEFT); // back to the calendar
        for (int i = 0; i < 6; i++) press(tv, KeyEvent.KEYCODE_DPAD_DOWN);
        awaitGuide(host, tv, "11", 6);
        assertTrue(served(stub, "/program/list/", "cid=11&", "date=" + day(6)));
        assertDayShown(tv, 6);
    }

    @Test
    public void aFinishedProgrammeTwoDaysBackPlaysWithItsNameThenTheNextOne() {
        start();
        List<Map<String, String>> rows = openArchive("11", 2);
        TVPlayerSTB player = host.find(TVPlayerSTB.class);
        assertEquals(rows.get(1).get("id"), player.getIntent().getStringExtra("prg_id"));
        assertPlays(host, stub, player, "11", rows.get(1), "pid=" + rows.get(1).get("id"));
        letItEnd(player);
        assertPlays(host, stub, player, "11", rows.get(0), "time=" + rows.get(1).get("timeTo"));
    }

    @Test
    public void playerKeysPauseSeekAndShowTheInfo() {
        start();
        openArchive("11", 1);
        TVPlayerSTB player = host.find(TVPlayerSTB.class);
        assertTrue(host.until(() -> player.getMp().isPlaying()));

        press(player, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(player.getMp().getEmp$mimw().getPlayWhenReady());
        assertEquals(View.VISIBLE, player.getTvPause().getVisibility());
        host.run(100);
        int at = player.getPlayerPosition();
        press(player, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(at + 30000, player.getPlayerPosition());
        assertEquals("+00:30", player.getTvPlayerControl().getText().toString());
        press(player, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD); // within a second: the offsets add up
        assertEquals(at + 60000, player.getPlayerPosition());
        assertEquals("+01:00", player.getTvPlayerControl().getText().toString());
        press(player, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(at + 30000, player.getPlayerPosition());
        press(player, KeyEvent.KEYCODE_MEDIA_REWIND);
        assertEquals(at, player.getPlayerPosition());
        press(player, KeyEvent.KEYCODE_DPAD_LEFT); // less than 30 s in: back to the start
        assertEquals(0, player.getPlayerPosition());
        press(player, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(600000, player.getPlayerPosition());
        press(player, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(270000, player.getPlayerPosition());
        press(player, KeyEvent.KEYCODE_DPAD_DOWN); // less than 5 min in: back to the start
        assertEquals(0, player.getPlayerPosition());

        press(player, KeyEvent.KEYCODE_BACK); // hides the info panel the seeks showed
        assertEquals(View.GONE, player.getArchiveInfoProgramLayout().getVisibility());
        press(player, KeyEvent.KEYCODE_INFO);
        assertEquals(View.VISIBLE, player.getArchiveInfoProgramLayout().getVisibility());
        assertEquals(player.getMaxD(), player.getTvCurDuration().getMax());
        assertEquals(DateUtils.formatElapsedTime(player.getPlayerPosition() / 1000), player.getTvTextCurDuration().getText().toString());
        // centre goes to the focused Pause button first, which resumes
        press(player, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(View.GONE, player.getTvPause().getVisibility());
        assertTrue(host.until(() -> player.getMp().isPlaying()));
    }

    @Test
    public void aProgrammeTheStubCannotServeEndsInPlayBackErrorAndThePlayerCloses() {
        start();
        press(tv, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_DPAD_CENTER); // Kids Live, channel 22, keeps no archive
        awaitGuide(host, tv, "22", 0);
        openArchive("22", 1);
        assertTrue(host.until(() -> host.find(TVPlayerSTB.class) == null));
        assertEquals(tv.getString(R.string.PlayBackError), ShadowToast.getTextOfLatestToast());
        assertTrue(served(stub, "/program/url/", "cid=22&pid=22-"));
    }

    /** Signs in and waits for today's guide of the highlighted channel, the first. */
    private void start() {
        tv = signInTo(TVActivitySTB.class);
        awaitGuide(host, tv, "11", 0);
    }

    /**
     * RIGHT opens the guide, RIGHT goes to the calendar, DOWN picks the day, RIGHT goes to the
     * programmes and DOWN, centre picks the second row; returns that day's rows.
     */
    private List<Map<String, String>> openArchive(String cid, int daysBack) {
        press(tv, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT);
        for (int i = 0; i < daysBack; i++) press(tv, KeyEvent.KEYCODE_DPAD_DOWN);
        awaitGuide(host, tv, cid, daysBack);
        press(tv, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(host.until(() -> host.log.contains("activity opened: TVPlayerSTB")));
        return rows(tv);
    }

    private void press(Activity screen, int... keys) {
        for (int key : keys) {
            screen.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            screen.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
            host.run(50);
        }
    }
}
