/*
 * Checks the set-top-box flavour of the live TV screen against the middleware stub. Signing in
 * opens TVActivitySTB, which saves settings, lists twelve channels and plays channel 11's live
 * stream; picking a genre then narrows the list. The second test clicks a row to switch streams,
 * clicks the same row again for full screen, and expects back to restore the channel column and
 * keep the row as LastChannel.
 */
package pw.bribenix.mimw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LiveTvSTBTest extends AppTestBase {

    @Test
    public void loginOpensTheSetTopBoxTvWithChannelsAndGenresAndTheLastChannelPlays() {
        TVActivity tv = signInTo(TVActivitySTB.class);
        assertNotNull(tv);
        assertTrue(GlobalVars.getBoolean(RuntimeEnvironment.getApplication(), "SAVESETTINGS"));
        assertTrue(host.until(() -> tv.customPlayer.isPlaying()));
        assertEquals(Config.baseurl + "/stream/live/11.wav", tv.customPlayer.url);
        assertEquals(12, tv.tvChannelsList.getAdapter().getCount());

        // switchGenre is called before the click on the genre list; row 3 is News, which leaves
        // four channels.
        tv.switchGenre();
        click(tv.tvGenreList, 3);
        host.run(200);
        assertEquals("News", tv.tvTextGenre.getText().toString());
        assertEquals(4, tv.tvChannelsList.getAdapter().getCount());
    }

    @Test
    public void clickPlaysAChannelThePlayingOneGoesFullScreenAndBackReturns() {
        TVActivity tv = signInTo(TVActivitySTB.class);
        assertTrue(host.until(() -> tv.customPlayer.isPlaying()));
        click(tv.tvChannelsList, 4);
        assertTrue(host.until(() -> tv.customPlayer.url.endsWith("/stream/live/31.wav") && tv.customPlayer.isPlaying()));

        // A second click on the row that is already playing goes full screen instead of restarting
        // the stream.
        click(tv.tvChannelsList, 4);
        assertTrue(tv.fullPreview);
        assertEquals(View.GONE, tv.tvLinearChannels.getVisibility());
        tv.onBackPressed();
        assertFalse(tv.fullPreview);
        assertEquals(View.VISIBLE, tv.tvLinearChannels.getVisibility());
        // The clicked row's index, 4, is stored as LastChannel.
        assertEquals(4, GlobalVars.getInt(tv, "LastChannel"));
    }
}
