/*
 * Tests the mobile video club and provides static helpers that VideoClubSTBTest and SettingsTest
 * also use. club() signs in with the club as the last app, grid() runs an action and returns the
 * grid's names once it reloads, detail() opens a video and play() starts it, each waiting through
 * the host. texts() and dialogList() read lists by building each row view. The tests cover menu
 * navigation, genres and search, detail fields, the file picker, and pause, seek and Back in the
 * player.
 */
package pw.bribenix.mimw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The video club in the mobile flavour against the stub: genres, search, details, VOD playback.
 * Stub videos: Comedy 102, 104; Drama 101, 104; Documentary 103 (two files), 105; Western none.
 */
public class VideoClubTest extends AppTestBase {

    /**
     * Takes the most recent dialog; it needs a shown dialog that contains menuListView.
     */
    static ListView dialogList() {
        return ShadowDialog.getLatestDialog().findViewById(R.id.menuListView);
    }

    /**
     * Each row is built with getView and no recycled view, so rows that are not on screen are read
     * as well.
     */
    static List<String> texts(AdapterView<?> list, int textId) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString());
        return out;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Signs in with the video club as the last app and waits for its genres. */
    static <T extends VclubActivity> T club(AppTestBase t, Class<T> cls) {
        // With the club stored as the current app, signing in leads to the club instead of TV.
        GlobalVars.setCurApp(RuntimeEnvironment.getApplication(), GlobalVars.localApps.VIDEOCLUB);
        T club = t.signInTo(cls);
        // The genre adapter appears once the stub's genres arrive.
        assertTrue(t.host.until(() -> club.vclubGenreList.getAdapter() != null));
        return club;
    }

    /** Runs a user action that loads videos and returns the names the grid shows. */
    static List<String> grid(AppTestBase t, VclubActivity club, Runnable action) {
        // Needs a new request and a hidden progress bar, so the grid left by an earlier action is
        // not read. The wait's result is not asserted, and on timeout the grid is read as it
        // stands.
        int before = t.stub.served().size();
        action.run();
        t.host.until(() -> t.stub.served().size() > before && club.vclubProgressBar.getVisibility() == View.GONE);
        return texts(club.vclubGrid, R.id.videoItemName);
    }

    /** Opens the video at pos of the genre at position genre. */
    static <T extends VideoDetail> T detail(AppTestBase t, VclubActivity club, Class<T> cls, int genre, int pos) {
        // The genre click loads the grid before pos is clicked in it.
        grid(t, club, () -> click(club.vclubGenreList, genre));
        click(club.vclubGrid, pos);
        assertTrue(t.host.until(() -> t.host.find(cls) != null));
        return t.host.find(cls);
    }

    /** Presses Play on a one-file video and waits until the player has seen playback start. */
    static <T extends VclubPlayer> T play(AppTestBase t, VideoDetail detail, Class<T> cls) {
        detail.videoPlayBtn.performClick();
        assertTrue(t.host.until(() -> t.host.find(cls) != null));
        T player = t.host.find(cls);
        // The player thread finishing means setup is done; another 100 ms lets playback begin.
        assertTrue(t.host.until(() -> !player.playerThread.isAlive()));
        t.host.run(100);
        return player;
    }

    private VideoDetail detail(int genre, int pos) {
        return detail(this, club(this, VclubActivityMobile.class), VideoDetailMobile.class, genre, pos);
    }

    @Test
    public void tvMenuOpensTheVideoClubTheNextLoginReturnsThereAndItsMenuLeadsToTv() {
        TVActivityMobile tv = signInTo(TVActivityMobile.class);
        host.run(500);
        // On mobile Back opens the menu dialog; entry 1 is the video club.
        tv.onBackPressed();
        click(dialogList(), 1);
        assertTrue(host.until(() -> host.find(VclubActivityMobile.class) != null));

        host.closeAll();
        host.launch(LoginActivity.class);
        assertTrue(host.until(() -> host.find(VclubActivityMobile.class) != null));
        VclubActivity club = host.find(VclubActivityMobile.class);
        // Picking the club from inside the club only closes the dialog, and the club stays open.
        club.onBackPressed();
        click(dialogList(), 1);
        assertFalse(club.alertDialog.isShowing());
        assertFalse(club.isFinishing());
        // Entry 0 leads to TV and finishes the club.
        club.onBackPressed();
        click(dialogList(), 0);
        assertTrue(host.until(() -> host.find(TVActivityMobile.class) != null));
        assertTrue(club.isFinishing());
    }

    @Test
    public void genresShowTheirVideosAndSearchFindsByTitleOrNothing() {
        VclubActivity club = club(this, VclubActivityMobile.class);
        assertEquals(Arrays.asList("Comedy", "Drama", "Documentary", "Western"), texts(club.vclubGenreList, R.id.genresItemName));
        // The first genre's grid shows its two videos.
        assertEquals(Arrays.asList("Laugh Out Loud", "Family Comedy"), grid(this, club, () -> click(club.vclubGenreList, 0)));
        EditText search = club.findViewById(R.id.vclubSearch);
        View searchButton = club.findViewById(R.id.vclubSearchBtn);
        search.setText("ocean");
        // On mobile the search runs from the search button.
        assertEquals(Arrays.asList("Ocean Deep"), grid(this, club, searchButton::performClick));
        search.setText("zebra");
        assertEquals(0, grid(this, club, searchButton::performClick).size());
        // The fourth genre has no videos, so its grid is empty.
        assertEquals(0, grid(this, club, () -> click(club.vclubGenreList, 3)).size());
    }

    @Test
    public void videoShowsItsDetailsAndPlaysItsOnlyFile() throws Exception {
        // The first video of the second genre.
        VideoDetail detail = detail(1, 0);
        assertEquals("The Long Road", text(detail, R.id.videoName));
        assertEquals("Der lange Weg", text(detail, R.id.videoOrigName));
        assertEquals("2015", text(detail, R.id.videoYear));
        assertEquals("Anna Berg", text(detail, R.id.videoDirector));
        assertEquals("Paul Kern, Max Roth", text(detail, R.id.videoStars));
        assertEquals("Drama", text(detail, R.id.videoGenres));
        assertEquals("Two brothers travel across the country.", text(detail, R.id.videoDescr));
        assertEquals("90", text(detail, R.id.videoDuration));
        assertTrue(host.until(() -> stub.served().contains("/img/video/101-big.png")));

        VclubPlayer player = play(this, detail, VclubPlayerMobile.class);
        assertEquals(Config.baseurl + "/stream/vod/101/1011.wav", player.customMediaPlayer.url);
        // The player fetched this file from the stub.
        assertTrue(stub.served().contains("/stream/vod/101/1011.wav"));
        assertEquals("The Long Road", text(player, R.id.tvCurName));
        assertEquals("00:40", text(player, R.id.tvTextDuration));
        assertEquals(View.VISIBLE, player.archiveInfoProgramLayout.getVisibility());
    }

    @Test
    public void twoFilesOfferBothAndPlayThePickedOne() {
        VideoDetail detail = detail(2, 0);
        detail.videoPlayBtn.performClick();
        host.run(100);
        assertEquals(Arrays.asList("Part 1", "Part 2"), texts(dialogList(), R.id.menu_item_name));
        // The second file is picked; the player gets its id as the VFID extra.
        click(dialogList(), 1);
        assertTrue(host.until(() -> host.find(VclubPlayerMobile.class) != null));
        VclubPlayer player = host.find(VclubPlayerMobile.class);
        assertEquals("1032", player.getIntent().getStringExtra("VFID"));
        assertTrue(host.until(() -> !player.playerThread.isAlive()));
        assertEquals(Config.baseurl + "/stream/vod/103/1032.wav", player.customMediaPlayer.url);
    }

    @Test
    public void pauseResumesSeekBarSeeksAndBackHidesTheInfoThenLeaves() {
        VclubPlayerMobile player = play(this, detail(0, 0), VclubPlayerMobile.class);
        CustomMediaPlayer mp = player.customMediaPlayer;
        // btnF1 toggles playback; its label and the pause marker follow the state.
        TextView pause = player.findViewById(R.id.btnF1);
        pause.performClick();
        assertFalse(mp.isPlaying());
        assertEquals(View.VISIBLE, player.tvPause.getVisibility());
        assertEquals(player.getString(R.string.textBtnStart), pause.getText().toString());
        pause.performClick();
        assertTrue(host.until(mp::isPlaying));
        assertEquals(View.GONE, player.tvPause.getVisibility());
        assertEquals(player.getString(R.string.textBtnPause), pause.getText().toString());

        // Simulates a drag: start tracking, set 25 s, stop tracking. The player is expected to
        // seek to 25 s and keep playing, so the position lies between 25 s and 30 s.
        SeekBar.OnSeekBarChangeListener seek = shadowOf(player.tvSeekBar).getOnSeekBarChangeListener();
        seek.onStartTrackingTouch(player.tvSeekBar);
        player.tvSeekBar.setProgress(25000);
        seek.onStopTrackingTouch(player.tvSeekBar);
        assertTrue(host.until(mp::isPlaying));
        assertTrue(mp.getCurrentPosition() >= 25000 && mp.getCurrentPosition() < 30000);

        // Tapping the video shows the info panel; the first Back hides it and the second finishes
        // the player.
        player.tvPlayerView.performClick();
        assertEquals(View.VISIBLE, player.archiveInfoProgramLayout.getVisibility());
        player.onBackPressed();
        host.run(100);
        assertEquals(View.GONE, player.archiveInfoProgramLayout.getVisibility());
        assertFalse(player.isFinishing());
        player.onBackPressed();
        assertTrue(player.isFinishing());
    }
}
