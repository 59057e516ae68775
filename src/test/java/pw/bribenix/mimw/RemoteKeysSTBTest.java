/*
 * Drives TVActivitySTB with remote key codes and checks the resulting channel, focus and panel
 * state, along with the requests the stub records. Each test calls start() first, which signs in
 * and waits for playback and a channel adapter. press() then sends each key as a down/up pair
 * through the decor view and gives the host 50 ms. requests() counts served paths with a given
 * prefix, so a test takes that count before a key and waits for it to grow, which proves a new
 * stream URL was fetched.
 */
package pw.bribenix.mimw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

import java.time.Duration;

/**
 * The remote's keys on the set-top-box TV screen. Keys go through the window as the framework
 * delivers them: the focused view first (the number field takes digits, a list takes centre),
 * then TVActivitySTB.onKeyDown / onKeyUp.
 */
public class RemoteKeysSTBTest extends AppTestBase {

    /**
     * Reassigned by start() in every test, so press() and every assertion need start() to have run
     * first.
     */
    private TVActivitySTB tv;
    /**
     * The channel-number field looked up by start(): hidden until a digit arrives, cleared and
     * hidden again on centre or Back.
     */
    private EditText number;

    @Test
    public void digitsTypeANumberAndCentreSwitchesToThatChannelOfTheFullListUnderAGenre() {
        start();
        // Left opens the genre list, the two Downs step two rows down it and centre picks that
        // genre, so the channel list shrinks to that genre's channels.
        press(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("Kids", tv.tvTextGenre.getText().toString()); // All, Movies, Kids
        // until() polls while the host runs, because the genre's channel list arrives
        // asynchronously from the stub.
        assertTrue(host.until(() -> tv.tvChannelsList.getAdapter().getCount() == 4));

        // The first digit makes the hidden number field visible and starts its text with that
        // digit.
        press(KeyEvent.KEYCODE_0);
        assertEquals(View.VISIBLE, number.getVisibility());
        assertEquals("0", number.getText().toString());
        press(KeyEvent.KEYCODE_3);
        assertEquals("03", number.getText().toString());
        // Taken before centre, so the wait below can only pass on a request made by the switch
        // itself.
        long urls = requests("/channel/url/");
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(View.GONE, number.getVisibility());
        assertEquals("", number.getText().toString());
        assertEquals(2, tv.playingChannel); // channel 3 of the full list: Kids Fun, not the third of Kids
        assertEquals(2, tv.selectedChannel);
        // GuideTest.served checks that a /channel/url/ request carrying this channel's cid
        // parameter was served, which confirms that the full list's channel was fetched.
        assertTrue(host.until(() -> requests("/channel/url/") > urls && GuideTest.served(stub, "/channel/url/", "cid=21&")));
        // Switching by number also swaps the list back to the full twelve channels.
        assertTrue(host.until(() -> tv.tvChannelsList.getAdapter().getCount() == 12));
    }

    @Test
    public void backDiscardsTheNumberANumberBeyondTheListStartsNothingAndF9TogglesTheField() {
        start();
        // Baseline for the end of the test, which proves that no channel URL was requested at all.
        long urls = requests("/channel/url/");
        press(KeyEvent.KEYCODE_5);
        assertEquals("5", number.getText().toString());
        // Back throws the typed digits away without switching channel.
        press(KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, number.getVisibility());
        assertEquals("", number.getText().toString());

        // F9 alone shows and hides the field, with no digit typed.
        press(KeyEvent.KEYCODE_F9);
        assertEquals(View.VISIBLE, number.getVisibility());
        press(KeyEvent.KEYCODE_F9);
        assertEquals(View.GONE, number.getVisibility());

        // F9 reopens the field, then 99 is typed, a number past the twelve rows of the full list.
        press(KeyEvent.KEYCODE_F9, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_9);
        assertEquals("99", number.getText().toString());
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(View.GONE, number.getVisibility());
        // Half a second of host time gives any request the chance to happen before the count is
        // compared with the baseline.
        host.run(500);
        assertEquals(urls, requests("/channel/url/"));
        assertEquals(0, tv.playingChannel);
    }

    @Test
    public void channelKeysJumpNineRowsWithWrapOutsideFullScreen() {
        start();
        // Pairs of key and expected row, starting from row 0: CH+ gives 9; CH+ again would pass
        // the end, so it lands on 0; CH- from 0 goes to the last row, 11; CH- from 11 gives 11 - 9
        // = 2.
        int[][] steps = {{KeyEvent.KEYCODE_CHANNEL_UP, 9}, {KeyEvent.KEYCODE_CHANNEL_UP, 0},
                {KeyEvent.KEYCODE_CHANNEL_DOWN, 11}, {KeyEvent.KEYCODE_CHANNEL_DOWN, 2}};
        for (int[] step : steps) {
            press(step[0]);
            assertEquals(step[1], tv.tvChannelsList.getSelectedItemPosition());
            assertEquals(step[1], tv.selectedChannel);
        }
        // Outside full screen, channel keys only move the highlight and never enter full screen.
        assertFalse(tv.fullPreview);
    }

    @Test
    public void inFullScreenArrowsAndChannelKeysSwitchWithWrapInfoShowsF10SwitchesAspectLeftLeaves() {
        start();
        // CH+ twice gives the list the focus it lacks at the start and comes back to the playing row
        press(KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_CHANNEL_UP);
        press(KeyEvent.KEYCODE_DPAD_CENTER); // centre on the playing channel
        assertTrue(tv.fullPreview);
        // In full screen every key switches the playing channel. Down and Up step one row, Up from
        // 0 wraps to 11, CH+ from 11 wraps to 0 and CH- from 0 wraps back to 11.
        int[][] steps = {{KeyEvent.KEYCODE_DPAD_DOWN, 1}, {KeyEvent.KEYCODE_DPAD_UP, 0}, {KeyEvent.KEYCODE_DPAD_UP, 11},
                {KeyEvent.KEYCODE_CHANNEL_UP, 0}, {KeyEvent.KEYCODE_CHANNEL_DOWN, 11}};
        for (int[] step : steps) {
            long urls = requests("/channel/url/");
            press(step[0]);
            assertEquals(step[1], tv.playingChannel);
            // Each switch must cause a fresh URL request; the count taken just before the key
            // proves it.
            assertTrue(host.until(() -> requests("/channel/url/") > urls));
        }
        // The last step ends on row 11, so its channel's cid must appear in a served URL request.
        assertTrue(GuideTest.served(stub, "/channel/url/", "cid=34&"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11)); // the overlay hides after 10 s
        assertEquals(View.GONE, tv.tvCurProgramLayout.getVisibility());
        // Info brings the programme overlay back after its timeout.
        press(KeyEvent.KEYCODE_INFO);
        assertEquals(View.VISIBLE, tv.tvCurProgramLayout.getVisibility());
        // The programme name fills in asynchronously from the guide data, so it is polled.
        assertTrue(host.until(() -> "Drama Series".equals(((TextView) tv.findViewById(R.id.tvCurName)).getText().toString())));
        assertEquals("Drama", ((TextView) tv.findViewById(R.id.tvInfoChName)).getText().toString());

        press(KeyEvent.KEYCODE_F10); // CROP: the screen's width, the height from the video's ratio
        ViewGroup.LayoutParams frame = tv.tvVideoView.getLayoutParams();
        assertEquals(tv.screenSize.x, frame.width);
        // The height is the screen width divided by the video's width/height ratio, cut to an int;
        // for example, 1280 / (640 / 480f) = 960.
        assertEquals((int) (tv.screenSize.x / ((float) tv.customPlayer.getVideoWidth() / tv.customPlayer.getVideoHeight())), frame.height);
        press(KeyEvent.KEYCODE_F10); // FILL: the whole screen
        assertEquals(tv.screenSize.x, tv.tvVideoView.getLayoutParams().width);
        assertEquals(tv.screenSize.y, tv.tvVideoView.getLayoutParams().height);

        // Left leaves full screen and shows the channel column again.
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertFalse(tv.fullPreview);
        assertEquals(View.VISIBLE, tv.tvLinearChannels.getVisibility());
    }

    @Test
    public void leftAndF1OpenTheGenresAndMenuOpensTheMenuDialog() {
        start();
        // Left and F1 must each open the genres and hide the channels, and Back must restore the
        // channel list before the next key is tried.
        for (int key : new int[]{KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_F1}) {
            press(key);
            assertEquals(View.VISIBLE, tv.tvGenreList.getVisibility());
            assertEquals(View.GONE, tv.tvChannelsList.getVisibility());
            press(KeyEvent.KEYCODE_BACK);
            assertEquals(View.VISIBLE, tv.tvChannelsList.getVisibility());
        }
        // Menu shows the activity's alertDialog.
        press(KeyEvent.KEYCODE_MENU);
        assertTrue(tv.alertDialog.isShowing());
    }

    @Test
    public void rightOpensTheGuideThenMovesCalendarToProgrammesAndGuideAndF2Toggle() {
        start();
        // The first Right opens the guide panel with a seven-entry calendar.
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(View.VISIBLE, tv.tvEPGLayout.getVisibility());
        assertEquals(7, tv.tvEPGCalendar.getAdapter().getCount());
        // Further Rights move focus from the calendar to the programme list; a fourth Right keeps
        // focus on the list.
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(tv.tvEPGCalendar.isFocused());
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(tv.tvEPGList.isFocused());
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(tv.tvEPGList.isFocused());

        // the flag passed is the one before the press: the first press shows the current-programme
        // list, the next the whole guide of the playing channel
        press(KeyEvent.KEYCODE_GUIDE);
        // GUIDE and F2 toggle the same pair of lists, so the order GUIDE, F2, GUIDE alternates
        // between the two views.
        assertEquals(View.VISIBLE, tv.tvCurEPGList.getVisibility());
        assertEquals(View.GONE, tv.tvEPGList.getVisibility());
        press(KeyEvent.KEYCODE_F2);
        assertEquals(View.GONE, tv.tvCurEPGList.getVisibility());
        assertEquals(View.VISIBLE, tv.tvEPGList.getVisibility());
        press(KeyEvent.KEYCODE_GUIDE);
        assertEquals(View.VISIBLE, tv.tvCurEPGList.getVisibility());
        assertEquals(View.GONE, tv.tvEPGList.getVisibility());
    }

    @Test
    public void mediaStopStopsAndPlayPauseStartsTheSelectedChannelWhenStopped() {
        start();
        long urls = requests("/channel/url/");
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE); // playing: nothing to start
        // With nothing to start, 300 ms pass without a new URL request.
        host.run(300);
        assertEquals(urls, requests("/channel/url/"));
        press(KeyEvent.KEYCODE_MEDIA_STOP);
        assertFalse(tv.customPlayer.isPlaying());
        press(KeyEvent.KEYCODE_CHANNEL_UP); // highlights row 10, Learn
        // When stopped, play/pause starts the highlighted row (index 9) rather than the channel
        // that last played.
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals(9, tv.playingChannel);
        // Waits for that channel's URL request and for playback to actually run.
        assertTrue(host.until(() -> GuideTest.served(stub, "/channel/url/", "cid=24&") && tv.customPlayer.isPlaying()));
    }

    /** Signs in and waits for the last channel, the first, to play. */
    private void start() {
        // signInTo comes from AppTestBase and returns the activity reached after login.
        tv = signInTo(TVActivitySTB.class);
        number = tv.findViewById(R.id.inputNumber);
        // Both conditions are needed: keys act on the list adapter, and several tests compare
        // against the playing state.
        assertTrue(host.until(() -> tv.customPlayer.isPlaying() && tv.tvChannelsList.getAdapter() != null));
    }

    private void press(int... keys) {
        for (int key : keys) {
            // Both edges are sent so handlers on key-down and on key-up each run, and they pass
            // through the focused view first.
            tv.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            tv.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
            // 50 ms of host time lets posted work and stub replies settle before the next key.
            host.run(50);
        }
    }

    private long requests(String path) {
        // Counts every matching request, repeats included, so tests compare counts rather than
        // look for a single entry.
        return stub.served().stream().filter(p -> p.startsWith(path)).count();
    }
}
