/*
 * Calls MWApi directly against the stub. programme builds the name, timeFrom and timeTo maps that
 * GetTVEPG returns, so getCurEPG can be fed hand-made days placed around the current second. The
 * other tests cover LogOn and AccountStatus following the auth key held in GlobalVars, error pages
 * for the channel and category lists, and finding a programme and its archive URL by id or by
 * time.
 */
package pw.bribenix.mimw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MWApiTest extends AppTestBase {

    private static HashMap<String, String> programme(String name, long from, long to) {
        HashMap<String, String> p = new HashMap<>();
        p.put("name", name);
        p.put("timeFrom", String.valueOf(from));
        p.put("timeTo", String.valueOf(to));
        return p;
    }

    @Test
    public void getCurEPGKeepsUpToFourUnfinishedProgrammesTheDaysLastIncluded() {
        long now = System.currentTimeMillis() / 1000;
        // GetTVEPG's order: the day's last programme first
        ArrayList<HashMap<String, String>> day = new ArrayList<>();
        // "last" runs now-60 to now+60, so it is unfinished; "finished" ended at now-60 and is
        // dropped.
        day.add(programme("last", now - 60, now + 60));
        day.add(programme("finished", now - 120, now - 60));
        assertEquals("[last]", names(new MWApi().getCurEPG(day, "11")));

        day.clear();
        // p6 down to p1 each last 60 s, pi from now-60+60i to now+60i; p0 ends exactly at now and
        // is expected dropped, so ending at now counts as finished.
        for (int i = 6; i >= 1; i--) day.add(programme("p" + i, now - 60 + 60 * i, now + 60 * i));
        day.add(programme("p0", now - 60, now));
        // The result runs forward in time, the reverse of the input, and stops after four of the
        // six unfinished programmes.
        assertEquals("[p1, p2, p3, p4]", names(new MWApi().getCurEPG(day, "11")));
    }

    /**
     * Takes a raw list of maps and renders their names with ArrayList's toString, as in "[p1,
     * p2]".
     */
    private static String names(ArrayList list) {
        ArrayList<Object> names = new ArrayList<>();
        for (Object p : list) names.add(((Map) p).get("name"));
        return names.toString();
    }

    @Test
    public void logOnAndAccountStatusFollowTheSession() {
        MWApi api = new MWApi();
        // With an empty auth key AccountStatus returns an empty string.
        GlobalVars.setAuth("");
        assertEquals("", api.AccountStatus());
        assertFalse(api.LogOn("demo", "wrong"));
        assertTrue(api.LogOn("demo", "demo"));
        assertEquals("Demo", GlobalVars.accountName);
        assertEquals("OK", api.AccountStatus());
        String first = GlobalVars.getAuth();
        // A second LogOn replaces the key; putting the first key back then gives ERROR, so the
        // stub honours only the newest session.
        assertTrue(api.LogOn("demo", "demo"));
        GlobalVars.setAuth(first);
        assertEquals("ERROR", api.AccountStatus());
    }

    @Test
    public void anErrorPageForTheChannelOrCategoryListGivesNoChannelsAndOnlyAll() {
        MWApi api = new MWApi();
        api.LogOn("demo", "demo");
        String page = "<html><body>502 Bad Gateway</body></html>";
        // The next request gets a 502 HTML page: the channel list comes back empty and the genres
        // keep only All.
        stub.answerNext("/channel/list/", 502, "text/html", page);
        assertTrue(api.GetTVList().isEmpty());
        stub.answerNext("/category/list/", 502, "text/html", page);
        assertEquals("[All]", names(api.GenresTVList()));
    }

    @Test
    public void programmesAreFoundByIdAndByTime() {
        MWApi api = new MWApi();
        api.LogOn("demo", "demo");
        ArrayList<HashMap<String, String>> day = api.GetTVEPG("12");
        // The list is newest first, so the last element is the day's first programme.
        HashMap<String, String> first = day.get(day.size() - 1);
        HashMap<String, String> second = day.get(day.size() - 2);
        long end = Long.parseLong(first.get("timeTo"));
        // At the first programme's timeTo the next one is found, one second earlier the first: a
        // programme covers timeFrom up to but not including timeTo.
        assertEquals(second.get("name"), api.GetPrgForTime("12", end).get("name"));
        assertEquals(first.get("name"), api.GetPrgForTime("12", end - 1).get("name"));
        assertEquals(api.GetTVProgramURL("12", first.get("id")), api.GetTVProgramURL("12", end - 1));
        assertTrue(api.GetTVProgramURL("12", first.get("id")).endsWith("/stream/archive/12/" + first.get("timeFrom") + ".wav"));
        // The id 12-1 resolves to an empty URL.
        assertEquals("", api.GetTVProgramURL("12", "12-1"));
    }
}
