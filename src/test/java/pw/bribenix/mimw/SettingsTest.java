/*
 * Covers the mobile Settings screen, opened from the video club's menu, and playback with the
 * player preference set to FPLAYER. The first test checks that the autoload checkbox and the
 * player spinner write preferences that a reopened Settings reads back. opened(count) waits until
 * the host log shows that many openings, so a reopen is not mistaken for the earlier instance. The
 * other tests set the preference before starting and then inspect CustomMediaPlayer.fmp for live
 * TV and for VOD.
 */
package pw.bribenix.mimw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pw.bribenix.mimw.VideoClubTest.dialogList;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Settings (autoload, player) and the Alternative player, the ijkplayer stand-in, in the mobile flavour. */
public class SettingsTest extends AppTestBase {

    /**
     * The application context, used to read and write the same preferences that the activities
     * use.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    private SettingsActivity opened(int count) {
        // Exact equality with count makes the second call wait for the second opening rather than
        // pass on the first.
        assertTrue(host.until(() -> host.log.stream().filter(l -> l.equals("activity opened: SettingsActivity")).count() == count));
        return host.find(SettingsActivity.class);
    }

    @Test
    public void settingsKeepAutoloadAndPlayerAcrossLeavingAndReopening() {
        VclubActivity club = VideoClubTest.club(this, VclubActivityMobile.class);
        // Back on the club opens the menu dialog; entry 2 is Settings.
        club.onBackPressed();
        click(dialogList(), 2);
        SettingsActivity settings = opened(1);
        CheckBox autoload = settings.findViewById(R.id.appAutoload);
        Spinner player = settings.findViewById(R.id.spinner);
        // In the mobile flavour autoload starts unchecked, unlike on a set-top box.
        assertFalse(autoload.isChecked());
        assertEquals("ExoPlayer", player.getSelectedItem());
        // Each click writes the preference at once: on, off and on again, so the reopen below must
        // see it checked.
        autoload.performClick();
        assertTrue(GlobalVars.autoLoad(app));
        autoload.performClick();
        assertFalse(GlobalVars.autoLoad(app));
        autoload.performClick();
        // Position 1 is the Alternative player; 100 ms of host time lets the selection listener
        // store it before the check.
        player.setSelection(1);
        host.run(100);
        assertEquals(GlobalVars.FPLAYER, GlobalVars.getInt(app, GlobalVars.PREFPLAYER));
        // This button finishes Settings and returns to the club.
        settings.findViewById(R.id.btnDescF4).performClick();
        assertTrue(settings.isFinishing());

        host.run(100);
        club.onBackPressed();
        click(dialogList(), 2);
        settings = opened(2);
        // A fresh instance must show the stored values, not the layout's defaults.
        assertTrue(((CheckBox) settings.findViewById(R.id.appAutoload)).isChecked());
        assertEquals("Alternative", ((Spinner) settings.findViewById(R.id.spinner)).getSelectedItem());
    }

    @Test
    public void alternativePlayerPlaysALiveChannelAndASecondClickGoesFullScreen() {
        // Set before sign-in so the TV screen picks this player from the start.
        GlobalVars.setPref(app, GlobalVars.PREFPLAYER, GlobalVars.FPLAYER);
        TVActivityMobile tv = signInTo(TVActivityMobile.class);
        assertTrue(host.until(() -> tv.customPlayer.isPlaying()));
        assertEquals(CustomMediaPlayer.PlayerEnum.FMP, tv.customPlayer.curPlayer);
        // The first channel plays from its live stream URL through fmp.
        assertEquals(Config.baseurl + "/stream/live/11.wav", CustomMediaPlayer.fmp.getDataSource());

        // A click on another row switches the stream; the first click on a row only plays it.
        click(tv.tvChannelsList, 2);
        assertTrue(host.until(() -> tv.customPlayer.isPlaying()
                && (Config.baseurl + "/stream/live/21.wav").equals(CustomMediaPlayer.fmp.getDataSource())));
        assertFalse(tv.fullPreview);
        // A second click on the row already playing goes full screen.
        click(tv.tvChannelsList, 2);
        assertTrue(tv.fullPreview);
    }

    @Test
    public void alternativePlayerPlaysAndPausesAVideo() {
        GlobalVars.setPref(app, GlobalVars.PREFPLAYER, GlobalVars.FPLAYER);
        VclubActivity club = VideoClubTest.club(this, VclubActivityMobile.class);
        VideoDetail detail = VideoClubTest.detail(this, club, VideoDetailMobile.class, 1, 0);
        VclubPlayer player = VideoClubTest.play(this, detail, VclubPlayerMobile.class);
        assertEquals(CustomMediaPlayer.PlayerEnum.FMP, player.customMediaPlayer.curPlayer);
        assertEquals(Config.baseurl + "/stream/vod/101/1011.wav", CustomMediaPlayer.fmp.getDataSource());
        assertEquals("00:40", VideoClubTest.text(player, R.id.tvTextDuration));

        // btnF1 pauses; the position must not move over 300 ms, and after a second click it must
        // advance.
        player.findViewById(R.id.btnF1).performClick();
        assertFalse(CustomMediaPlayer.fmp.isPlaying());
        long paused = CustomMediaPlayer.fmp.getCurrentPosition();
        host.run(300);
        assertEquals(paused, CustomMediaPlayer.fmp.getCurrentPosition());
        player.findViewById(R.id.btnF1).performClick();
        assertTrue(CustomMediaPlayer.fmp.isPlaying());
        host.run(300);
        assertTrue(CustomMediaPlayer.fmp.getCurrentPosition() > paused);
    }
}
