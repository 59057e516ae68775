package pw.bribenix.mimw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import pw.bribenix.mimw.stub.MiddlewareStub;

/**
 * Programme guide and archive player, mobile flavour: F2 and calendar clicks, a click on a
 * programme, TVPlayerMobile. The static helpers check what both flavours show (GuideSTBTest).
 */
public class GuideTest extends AppTestBase {

    private TVActivityMobile tv;

    @Test
    public void f2ShowsTheDayMarkingFinishedProgrammesAndTheCalendarGoesDaysBack() {
        openGuide();
        assertEquals(View.VISIBLE, tv.tvEPGLayout.getVisibility());
        assertCalendar(tv);
        assertDayShown(tv, 0);
        // a click on the current or a future programme (the first rows: last first) opens nothing
        List<Map<String, String>> rows = rows(tv);
        for (int i = 0; i < rows.size() && !finished(rows.get(i)); i++) click(tv.tvEPGList, i);
        host.run(300);
        assertNull(host.find(TVPlayerMobile.class));

        click(tv.tvEPGCalendar, 6); // the calendar's last day
        awaitGuide(host, tv, "11", 6);
        assertTrue(served(stub, "/program/list/", "cid=11&", "date=" + day(6)));
        assertDayShown(tv, 6);
    }

    @Test
    public void aFinishedProgrammeTwoDaysBackPlaysWithItsNameThenTheNextOne() {
        openGuide();
        click(tv.tvEPGCalendar, 2);
        awaitGuide(host, tv, "11", 2);
        List<Map<String, String>> rows = rows(tv);
        int pick = rows.size() / 2;
        Map<String, String> prg = rows.get(pick);
        TVPlayerMobile player = play(pick);

        Intent in = player.getIntent();
        Map<String, String> ch = tv.tvFullListArr.get(0);
        assertEquals(prg.get("url"), in.getStringExtra("URL"));
        assertEquals(prg.get("id"), in.getStringExtra("prg_id"));
        assertEquals("11", in.getStringExtra("ch_id"));
        assertEquals(prg.get("name"), in.getStringExtra("Name"));
        assertEquals(prg.get("descr"), in.getStringExtra("Desc"));
        assertEquals(prg.get("timeFrom"), in.getStringExtra("timeFrom"));
        assertEquals(prg.get("timeTo"), in.getStringExtra("timeTo"));
        assertEquals(ch.get("elogo"), in.getStringExtra("chlogo"));
        assertEquals("News One", in.getStringExtra("chname"));

        assertPlays(host, stub, player, "11", prg, "pid=" + prg.get("id"));
        // a source whose length is not known yet has duration 0
        CustomExoPlayer fresh = new CustomExoPlayer(player, new Handler(Looper.getMainLooper()));
        fresh.prepare(Config.baseurl + "/stream/live/12.wav");
        assertEquals(0, fresh.getDuration());
        assertTrue(host.until(() -> fresh.getDuration() == 300000));
        fresh.release();
        letItEnd(player);
        assertPlays(host, stub, player, "11", rows.get(pick - 1), "time=" + prg.get("timeTo"));
        // leaving the player releases its ExoPlayer
        player.finish();
        assertTrue(host.until(() -> host.find(TVPlayerMobile.class) == null));
        assertEquals(Player.STATE_IDLE, player.getMp().getEmp$mimw().getPlaybackState());
    }

    @Test
    public void btnF1PausesAndResumesAndTheSeekBarSeeks() {
        openGuide();
        click(tv.tvEPGCalendar, 1);
        awaitGuide(host, tv, "11", 1);
        TVPlayerMobile player = play(rows(tv).size() / 2);
        assertTrue(host.until(() -> player.getMp().isPlaying()));

        // once the stub's 2 s are played, a resumed player waits at their end: its play-when-ready
        // flag tells pause from play
        player.getBtnPause().performClick();
        assertFalse(player.getMp().getEmp$mimw().getPlayWhenReady());
        assertEquals(View.VISIBLE, player.getTvPause().getVisibility());
        assertEquals(player.getString(R.string.textBtnStart), player.getBtnPause().getText().toString());
        host.run(100);
        int at = player.getPlayerPosition();
        host.run(500);
        assertEquals(at, player.getPlayerPosition());
        player.getBtnPause().performClick();
        assertEquals(View.GONE, player.getTvPause().getVisibility());
        assertEquals(player.getString(R.string.textBtnPause), player.getBtnPause().getText().toString());
        assertTrue(player.getMp().getEmp$mimw().getPlayWhenReady());

        // a drag of the seek bar to 10 minutes, as the finger leaves it
        SeekBar bar = player.tvSeekBar;
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        int loads = stub.served().size();
        drag.onStartTrackingTouch(bar);
        bar.setProgress(600000);
        drag.onStopTrackingTouch(bar);
        assertEquals(600000, player.getPlayerPosition());
        assertTrue(host.until(() -> stub.served().subList(loads, stub.served().size()).stream().anyMatch(p -> p.startsWith("/stream/archive/"))));
        assertTrue(host.until(() -> player.getMp().isPlaying() && player.getPlayerPosition() >= 600000));
    }

    @Test
    public void aProgrammeTheStubCannotServeEndsInPlayBackErrorAndThePlayerCloses() {
        tv = signInTo(TVActivityMobile.class);
        awaitGuide(host, tv, "11", 0);
        click(tv.tvChannelsList, 3); // Kids Live, channel 22, keeps no archive
        awaitGuide(host, tv, "22", 0);
        pressF2();
        click(tv.tvEPGCalendar, 1);
        awaitGuide(host, tv, "22", 1);
        play(rows(tv).size() / 2);
        assertTrue(host.until(() -> host.find(TVPlayerMobile.class) == null));
        assertEquals(tv.getString(R.string.PlayBackError), ShadowToast.getTextOfLatestToast());
        assertTrue(served(stub, "/program/url/", "cid=22&pid=22-"));
    }

    /** Signs in, waits for today's guide of the highlighted channel (the first) and presses F2. */
    private void openGuide() {
        tv = signInTo(TVActivityMobile.class);
        awaitGuide(host, tv, "11", 0);
        pressF2();
    }

    /** F2 opens the guide; its calendar then selects today (a new request), before a user's next tap. */
    private void pressF2() {
        long lists = stub.served().stream().filter(p -> p.startsWith("/program/list/")).count();
        tv.btnDescrF2.performClick();
        assertTrue(host.until(() -> stub.served().stream().filter(p -> p.startsWith("/program/list/")).count() > lists));
    }

    private TVPlayerMobile play(int row) {
        click(tv.tvEPGList, row);
        assertTrue(host.until(() -> host.log.contains("activity opened: TVPlayerMobile")));
        return host.find(TVPlayerMobile.class);
    }

    // ---- shared with GuideSTBTest ----

    /** The guide's rows as its adapter holds them: the day's programmes, the last first. */
    @SuppressWarnings("unchecked")
    static List<Map<String, String>> rows(TVActivity tv) {
        List<Map<String, String>> rows = new ArrayList<>();
        ListAdapter adapter = tv.tvEPGList.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) rows.add((Map<String, String>) adapter.getItem(i));
        return rows;
    }

    /** dd.MM.yyyy of the day daysBack days before today, as program/list takes it. */
    static String day(int daysBack) {
        return new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(new Date(System.currentTimeMillis() - daysBack * 86400000L));
    }

    static boolean finished(Map<String, String> prg) {
        return System.currentTimeMillis() / 1000 >= Long.parseLong(prg.get("timeTo"));
    }

    static boolean served(MiddlewareStub stub, String... parts) {
        return stub.served().stream().anyMatch(p -> {
            for (String part : parts) if (!p.contains(part)) return false;
            return true;
        });
    }

    /**
     * Waits until the guide holds channel cid's schedule of the day daysBack days back, marked
     * (makeCurEPG's adapter, not the start's plain one).
     */
    static void awaitGuide(AppHost host, TVActivity tv, String cid, int daysBack) {
        assertTrue(host.until(() -> {
            List<Map<String, String>> rows = rows(tv);
            return !rows.isEmpty() && rows.get(0).get("id").startsWith(cid + "-")
                    && ((TextView) tv.tvEPGList.getAdapter().getView(0, null, tv.tvEPGList).findViewById(R.id.R_symbol)).length() > 0
                    && day(daysBack).equals(new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
                    .format(new Date(Long.parseLong(rows.get(rows.size() - 1).get("timeFrom")) * 1000)));
        }));
    }

    /** The calendar lists seven days: today, then one day further back on each row. */
    static void assertCalendar(TVActivity tv) {
        ListAdapter days = tv.tvEPGCalendar.getAdapter();
        assertEquals(7, days.getCount());
        for (int i = 0; i < 7; i++)
            assertEquals(new SimpleDateFormat("EEE", Locale.getDefault()).format(new Date(System.currentTimeMillis() - i * 86400000L)), days.getItem(i));
    }

    /**
     * The guide shows the stub's whole day, midnight to midnight, each row with its start time;
     * finished programmes are marked "R" in white, the others are yellow.
     */
    static void assertDayShown(TVActivity tv, int daysBack) {
        List<Map<String, String>> rows = rows(tv);
        LocalDate date = LocalDate.now().minusDays(daysBack);
        assertEquals(date.atStartOfDay(ZoneId.systemDefault()).toEpochSecond(), Long.parseLong(rows.get(rows.size() - 1).get("timeFrom")));
        assertEquals(date.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toEpochSecond(), Long.parseLong(rows.get(0).get("timeTo")));
        SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm", Locale.getDefault());
        for (int i = 0; i < rows.size(); i++) {
            Map<String, String> prg = rows.get(i);
            if (i > 0) assertEquals(prg.get("timeTo"), rows.get(i - 1).get("timeFrom"));
            View row = tv.tvEPGList.getAdapter().getView(i, null, tv.tvEPGList);
            TextView time = row.findViewById(R.id.cur_epg_time);
            TextView name = row.findViewById(R.id.cur_epg_program);
            assertEquals(hhmm.format(new Date(Long.parseLong(prg.get("timeFrom")) * 1000)), time.getText().toString());
            assertEquals(prg.get("name"), name.getText().toString());
            boolean done = finished(prg);
            assertEquals(done ? "R" : " ", ((TextView) row.findViewById(R.id.R_symbol)).getText().toString());
            int colour = tv.getColor(done ? R.color.white : R.color.yellow);
            assertEquals(colour, time.getCurrentTextColor());
            assertEquals(colour, name.getCurrentTextColor());
        }
        assertFalse(daysBack == 0 && finished(rows.get(0)));
    }

    /**
     * The player resolved the programme's URI (lookup: by pid or by time), plays the stub's
     * archive stream and shows name, description, duration (the programme's length, which the
     * stream's header declares) and progress.
     */
    static void assertPlays(AppHost host, MiddlewareStub stub, TVPlayer player, String cid, Map<String, String> prg, String lookup) {
        assertTrue(prg.get("name") + " playing, shown: " + player.getTvCurName().getText(),
                host.until(() -> prg.get("name").equals(player.getTvCurName().getText().toString()) && player.getMp().isPlaying()));
        assertTrue(served(stub, "/program/url/", "cid=" + cid + "&", lookup + "&"));
        assertTrue(served(stub, "/stream/archive/" + cid + "/" + prg.get("timeFrom") + ".wav"));
        assertEquals(prg.get("descr"), player.getTvCurDescr().getText().toString());
        long length = Long.parseLong(prg.get("timeTo")) - Long.parseLong(prg.get("timeFrom"));
        assertEquals(DateUtils.formatElapsedTime(length), player.getTvTextDuration().getText().toString());
        assertEquals(View.VISIBLE, player.getArchiveInfoProgramLayout().getVisibility());
        ProgressBar progress = Config.isStb ? player.getTvCurDuration() : ((TVPlayerMobile) player).tvSeekBar;
        assertEquals(length * 1000, progress.getMax());
    }

    /**
     * The stub's stream holds the programme's first 2 s; the player's clock, the looper's, then
     * runs on to just past the programme's end (not further, or the next one would end too).
     */
    static void letItEnd(TVPlayer player) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(player.getMaxD() - player.getPlayerPosition() + 1000));
    }
}
