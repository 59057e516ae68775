/*
 * Drives the mobile live TV screen through the stub: channel and genre lists, genre filtering,
 * channel switching and full screen, the current-programme panel and the F1 to F4 buttons. Each
 * test starts with openTv, which signs in to TVActivityMobile and waits until the player runs, so
 * the lists are loaded before any check. The static text helper reads one TextView of an adapter
 * row and is reused by MenuTest.
 */
package pw.bribenix.mimw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.util.HashMap;

public class LiveTvTest extends AppTestBase {

    /**
     * Builds nothing itself: it reads the TextView with the given id inside a row view an adapter
     * returned; the cast fails if that id names another kind of view.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Blocks until the live player reports playing, so the channel list and the first stream are
     * in place for the caller.
     */
    private TVActivity openTv() {
        TVActivity tv = signInTo(TVActivityMobile.class);
        assertNotNull(tv);
        assertTrue(host.until(() -> tv.customPlayer.isPlaying()));
        return tv;
    }

    @Test
    public void channelsAndGenresLoadAndTheLastChannelPlays() {
        TVActivity tv = openTv();
        ListView channels = tv.tvChannelsList;
        // The stub serves twelve channels; the first row is numbered 1 and named News One.
        assertEquals(12, channels.getAdapter().getCount());
        View first = channels.getAdapter().getView(0, null, channels);
        assertEquals("1", text(first, R.id.chNumber));
        assertEquals("News One", text(first, R.id.chName));

        ListView genres = tv.tvGenreList;
        String[] names = new String[genres.getAdapter().getCount()];
        for (int i = 0; i < names.length; i++)
            names[i] = text(genres.getAdapter().getView(i, null, genres), R.id.genresItemName);
        // All comes first, ahead of the stub's three categories.
        assertEquals("All,Movies,Kids,News", String.join(",", names));

        // Channel 11, the first row, is both set on the player and requested from the stub.
        assertEquals(Config.baseurl + "/stream/live/11.wav", tv.customPlayer.url);
        assertTrue(stub.served().contains("/stream/live/11.wav"));
    }

    @Test
    public void aGenreLeavesOnlyItsChannels() {
        TVActivity tv = openTv();
        tv.btnDescrF1.performClick();
        assertEquals(View.VISIBLE, tv.tvGenreList.getVisibility());
        // Row 2 is Kids; choosing it hides the genre list, and each of the four remaining channels
        // carries genre "2" in tvListArr.
        click(tv.tvGenreList, 2);
        host.run(200);
        assertEquals("Kids", tv.tvTextGenre.getText().toString());
        assertEquals(View.GONE, tv.tvGenreList.getVisibility());
        ListView channels = tv.tvChannelsList;
        assertEquals(4, channels.getAdapter().getCount());
        for (int i = 0; i < 4; i++)
            assertEquals("2", tv.tvListArr.get(i).get("genre"));

        // a genre that comes without a number shows all channels
        host.closeAll();
        // Only the next /category/list/ request gets this body: one category whose id is null.
        stub.answerNext("/category/list/", 200, "application/json", "{\"categories\":[{\"id\":null,\"name\":\"Local\",\"color\":\"FFA000\"}]}");
        host.launch(LoginActivity.class);
        assertTrue(host.until(() -> host.find(TVActivityMobile.class) != null));
        TVActivity again = host.find(TVActivityMobile.class);
        assertTrue(host.until(() -> again.tvGenreList.getAdapter() != null));
        // Row 1 is that category, right after All; with no number it filters nothing, so all
        // twelve channels stay.
        click(again.tvGenreList, 1);
        assertEquals("Local", again.tvTextGenre.getText().toString());
        assertEquals(12, again.tvChannelsList.getAdapter().getCount());
    }

    @Test
    public void clickPlaysAChannelThePlayingOneGoesFullScreenAndBackReturns() {
        TVActivity tv = openTv();
        click(tv.tvChannelsList, 2);
        // Row 2 plays channel 21, and playingChannel holds the row index, 2.
        assertTrue(host.until(() -> tv.customPlayer.url.endsWith("/stream/live/21.wav") && tv.customPlayer.isPlaying()));
        assertEquals(2, tv.playingChannel);

        // A second click on the playing row goes full screen and hides the channel column; back
        // undoes both.
        click(tv.tvChannelsList, 2);
        assertTrue(tv.fullPreview);
        assertEquals(View.GONE, tv.tvLinearChannels.getVisibility());
        tv.onBackPressed();
        assertFalse(tv.fullPreview);
        assertEquals(View.VISIBLE, tv.tvLinearChannels.getVisibility());
    }

    @Test
    public void theCurrentProgrammePanelShowsWhatIsOnAir() {
        TVActivity tv = openTv();
        // Epoch seconds, the unit of timeFrom and timeTo.
        long now = System.currentTimeMillis() / 1000;
        String name = null;
        // Finds channel 11's programme on air from a direct GetTVEPG call, using timeFrom <= now <
        // timeTo; if none matches, name stays null.
        for (Object o : new MWApi().GetTVEPG("11")) {
            HashMap<String, String> p = (HashMap<String, String>) o;
            if (Long.parseLong(p.get("timeFrom")) <= now && now < Long.parseLong(p.get("timeTo")))
                name = p.get("name");
        }
        // Copied into a final local so the lambdas below can use it.
        String onAir = name;
        ListView current = tv.tvCurEPGList;
        // The on-air programme is expected in row 1 of the current-programme list, so at least two
        // rows must have loaded.
        assertTrue(host.until(() -> current.getAdapter().getCount() > 1));
        assertEquals(onAir, text(current.getAdapter().getView(1, null, current), R.id.cur_epg_program));

        // full screen shows it in the info panel
        click(tv.tvChannelsList, 0);
        assertTrue(host.until(() -> onAir.equals(((TextView) tv.findViewById(R.id.tvCurName)).getText().toString())));
        assertEquals(View.VISIBLE, tv.tvCurProgramLayout.getVisibility());
    }

    @Test
    public void theMobileButtonsOpenGenresGuideFullScreenAndMenu() {
        TVActivity tv = openTv();
        // F1 shows the genre list and F4 closes it.
        tv.btnDescrF1.performClick();
        assertEquals(View.VISIBLE, tv.tvGenreList.getVisibility());
        tv.btnDescrF4.performClick();
        assertEquals(View.GONE, tv.tvGenreList.getVisibility());

        // F2 opens the guide with its seven-day calendar; F4 closes it.
        tv.btnDescrF2.performClick();
        assertEquals(View.VISIBLE, tv.tvEPGLayout.getVisibility());
        assertEquals(7, tv.tvEPGCalendar.getAdapter().getCount());
        tv.btnDescrF4.performClick();
        assertEquals(View.GONE, tv.tvEPGLayout.getVisibility());

        // F3 goes full screen; F4 leaves it.
        tv.btnDescrF3.performClick();
        assertTrue(tv.fullPreview);
        tv.btnDescrF4.performClick();
        assertFalse(tv.fullPreview);

        // With no panel open and no full screen, F4 shows the menu dialog.
        tv.btnDescrF4.performClick();
        assertTrue(tv.alertDialog.isShowing());
    }
}
