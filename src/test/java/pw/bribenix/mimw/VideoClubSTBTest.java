/*
 * Runs the video club scenarios for the set-top-box classes, reusing VideoClubTest's static
 * helpers but driving the screens with key codes. key() sends through SettingsSTBTest.key and then
 * runs the host 40 ms, so handlers and posted work finish before the assertions. play() chains
 * club sign-in, the detail of a genre/position and the player. seeks() accepts any position from
 * the target up to 1.5 s past it, because playback keeps running after the seek.
 */
package pw.bribenix.mimw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pw.bribenix.mimw.VideoClubTest.dialogList;
import static pw.bribenix.mimw.VideoClubTest.grid;
import static pw.bribenix.mimw.VideoClubTest.text;
import static pw.bribenix.mimw.VideoClubTest.texts;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The video club, its details and the VOD player in the set-top-box flavour, driven by keys. */
public class VideoClubSTBTest extends AppTestBase {

    /**
     * The 40 ms run follows each key, since SettingsSTBTest.key itself does not run the host.
     */
    private void key(Activity a, int code) {
        SettingsSTBTest.key(a, code);
        host.run(40);
    }

    private VclubActivity club() {
        return VideoClubTest.club(this, VClubActivitySTB.class);
    }

    /**
     * Genre and pos are list positions, not video ids.
     */
    private VclubPlayer play(int genre, int pos) {
        VideoDetail detail = VideoClubTest.detail(this, club(), VideoDetailSTB.class, genre, pos);
        return VideoClubTest.play(this, detail, VclubPlayerSTB.class);
    }

    @Test
    public void tvMenuOpensTheVideoClubTheNextLoginReturnsThereAndItsMenuLeadsToTv() {
        TVActivitySTB tv = signInTo(TVActivitySTB.class);
        host.run(500);
        key(tv, KeyEvent.KEYCODE_MENU);
        // Entry 1 of the TV menu opens the video club, and the TV activity finishes.
        click(dialogList(), 1);
        assertTrue(host.until(() -> host.find(VClubActivitySTB.class) != null));
        assertTrue(tv.isFinishing());

        host.closeAll();
        // Since the club was the last app, a fresh login goes straight back to it.
        host.launch(LoginActivity.class);
        assertTrue(host.until(() -> host.find(VClubActivitySTB.class) != null));
        VclubActivity club = host.find(VClubActivitySTB.class);
        // On a set-top box Back opens the club's menu; entry 0 leads to TV.
        key(club, KeyEvent.KEYCODE_BACK);
        click(dialogList(), 0);
        assertTrue(host.until(() -> host.find(TVActivitySTB.class) != null));
        assertTrue(club.isFinishing());
    }

    @Test
    public void genresShowTheirVideosAndTheSearchKeyFindsByTitleOrNothing() {
        VclubActivity club = club();
        assertEquals(Arrays.asList("Comedy", "Drama", "Documentary", "Western"), texts(club.vclubGenreList, R.id.genresItemName));
        // Clicking the third genre loads its videos.
        assertEquals(Arrays.asList("Ocean Deep", "Mountain Life"), grid(this, club, () -> click(club.vclubGenreList, 2)));
        EditText search = club.findViewById(R.id.vclubSearch);
        // The query matches the original title "La famille" of Family Comedy, while the grid shows
        // the translated name.
        search.setText("famille");
        // On a set-top box the search runs from the keyboard's search action, not from a button.
        assertEquals(Arrays.asList("Family Comedy"), grid(this, club, () -> search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)));
        search.setText("zebra");
        // A query that matches nothing leaves the grid empty.
        assertEquals(0, grid(this, club, () -> search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)).size());
    }

    @Test
    public void videoShowsItsDetailsAndPlaysItsOnlyFile() {
        VideoDetail detail = VideoClubTest.detail(this, club(), VideoDetailSTB.class, 0, 1);
        assertEquals("Family Comedy", text(detail, R.id.videoName));
        assertEquals("La famille", text(detail, R.id.videoOrigName));
        assertEquals("Comedy, Drama", text(detail, R.id.videoGenres));
        assertEquals("101", text(detail, R.id.videoDuration));
        // Opening the detail also requests the video's big image.
        assertTrue(host.until(() -> stub.served().contains("/img/video/104-big.png")));

        VclubPlayer player = VideoClubTest.play(this, detail, VclubPlayerSTB.class);
        // With one file, Play goes straight to the player with no picker.
        assertEquals(Config.baseurl + "/stream/vod/104/1041.wav", player.customMediaPlayer.url);
        assertEquals("Family Comedy", text(player, R.id.tvCurName));
        assertEquals("00:40", text(player, R.id.tvTextDuration));
        assertEquals(View.VISIBLE, player.archiveInfoProgramLayout.getVisibility());
    }

    @Test
    public void twoFilesOfferBothAndPlayThePickedOne() {
        // Genre 2, position 0 is the video with two files, so Play shows a picker.
        VideoDetail detail = VideoClubTest.detail(this, club(), VideoDetailSTB.class, 2, 0);
        detail.videoPlayBtn.performClick();
        host.run(100);
        assertEquals(Arrays.asList("Part 1", "Part 2"), texts(dialogList(), R.id.menu_item_name));
        click(dialogList(), 0);
        assertTrue(host.until(() -> host.find(VclubPlayerSTB.class) != null));
        VclubPlayer player = host.find(VclubPlayerSTB.class);
        // The URL is checked only after the player thread ends, once playback has been set up.
        assertTrue(host.until(() -> !player.playerThread.isAlive()));
        assertEquals(Config.baseurl + "/stream/vod/103/1031.wav", player.customMediaPlayer.url);
    }

    /** Presses a key and checks the position it seeks to, within the time playback goes on. */
    private void seeks(VclubPlayer player, int code, int to) {
        key(player, code);
        int pos = player.customMediaPlayer.getCurrentPosition();
        // The message names the key and the actual position if the check fails.
        assertTrue("key " + code + " to " + pos, pos >= to && pos < to + 1500);
    }

    @Test
    public void remoteKeysSeekPauseShowInfoAndBackLeaves() {
        // Expected seeks: fast-forward to start + 30 s, Left back to start, rewind to 0, Right to
        // 30 s, Down to 0, Up to 39 s, Down to 0.
        VclubPlayer player = play(1, 0);
        CustomMediaPlayer mp = player.customMediaPlayer;
        int start = mp.getCurrentPosition();
        seeks(player, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, start + 30000);
        seeks(player, KeyEvent.KEYCODE_DPAD_LEFT, start);
        seeks(player, KeyEvent.KEYCODE_MEDIA_REWIND, 0);
        seeks(player, KeyEvent.KEYCODE_DPAD_RIGHT, 30000);
        seeks(player, KeyEvent.KEYCODE_DPAD_DOWN, 0);
        seeks(player, KeyEvent.KEYCODE_DPAD_UP, 39000);
        seeks(player, KeyEvent.KEYCODE_DPAD_DOWN, 0);
        // After the seeks, playback runs again and the control panel is visible.
        assertTrue(host.until(mp::isPlaying));
        assertEquals(View.VISIBLE, player.tvPlayerControl.getVisibility());

        // PLAY_PAUSE pauses, btnF1 resumes, MEDIA_PAUSE only pauses and PLAY_PAUSE resumes again.
        key(player, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(mp.isPlaying());
        player.findViewById(R.id.btnF1).performClick();
        assertTrue(host.until(mp::isPlaying));
        key(player, KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(mp.isPlaying());
        key(player, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(host.until(mp::isPlaying));

        // Info shows the programme panel; the first Back only hides it and the second leaves the
        // player.
        key(player, KeyEvent.KEYCODE_INFO);
        assertEquals(View.VISIBLE, player.archiveInfoProgramLayout.getVisibility());
        key(player, KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, player.archiveInfoProgramLayout.getVisibility());
        assertFalse(player.isFinishing());
        key(player, KeyEvent.KEYCODE_BACK);
        assertTrue(player.isFinishing());
    }

    @Test
    public void alternativePlayerFollowsTheSeekAndPauseKeys() {
        // Set before the player opens so playback uses fmp.
        GlobalVars.setPref(RuntimeEnvironment.getApplication(), GlobalVars.PREFPLAYER, GlobalVars.FPLAYER);
        VclubPlayer player = play(1, 0);
        assertEquals(CustomMediaPlayer.PlayerEnum.FMP, player.customMediaPlayer.curPlayer);
        assertEquals(Config.baseurl + "/stream/vod/101/1011.wav", CustomMediaPlayer.fmp.getDataSource());
        seeks(player, KeyEvent.KEYCODE_DPAD_RIGHT, player.customMediaPlayer.getCurrentPosition() + 30000);
        // With this player Up lands on 40 s, where the default player's test expects 39 s.
        seeks(player, KeyEvent.KEYCODE_DPAD_UP, 40000);
        seeks(player, KeyEvent.KEYCODE_DPAD_DOWN, 0);
        key(player, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(CustomMediaPlayer.fmp.isPlaying());
        // While paused, the position must stay the same over 300 ms of host time.
        long paused = CustomMediaPlayer.fmp.getCurrentPosition();
        host.run(300);
        assertEquals(paused, CustomMediaPlayer.fmp.getCurrentPosition());
    }
}
