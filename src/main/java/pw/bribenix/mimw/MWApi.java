/*
 * Wraps the TV service's HTTP API. The constructor builds each endpoint URL from Config plus the
 * client credentials query string. Each public method appends the session authkey kept in
 * GlobalVars, fetches synchronously through APIreq, and turns the JSON into a status string, a
 * stream URL, a Gson object or a list of string-keyed maps for the UI. LogOn stores the authkey
 * and account details in GlobalVars, and the later TV and video requests read them from there.
 * Network and parse failures are absorbed: a failed request reads as "{}", and most callers get
 * empty lists, empty strings or null instead of exceptions. Every call blocks on the network, so
 * it must run off Android's main thread.
 */
package pw.bribenix.mimw;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MWApi {
    /**
     * Built in the constructor with 10-second timeouts; APIreq builds its own client for each
     * request instead.
     */
    public OkHttpClient client;
    public static final String TAG = "TVAPI";
    Context mContext;
    /**
     * Each endpoint URL below ends with the credentials query string, so callers only append
     * further "&name=value" parameters such as authkey.
     */
    String accountstatus;
    String logouturl;
    String getchannelslist;
    String authurl;
    String getchannelurl;
    String tvgenreslist;
    String getprogramslist;
    String getprogramurl;
    String getvideogenres;
    String getvideosingenre;
    String getvideobaseurl;
    String getepg;
    String baseurl;
    String cur_device;
    /**
     * Query string carrying client_id, api_key and device, shared by the endpoint URLs.
     */
    String baseapikey;
    final String apikey=Config.apikey;
    final String client_id=Config.client_id;
    final String device_id=Config.device_id;
    /**
     * Day format dd.MM.yyyy in the default locale and time zone, used by GetPrgForTime to choose
     * which day's program list to load.
     */
    SimpleDateFormat apiDateFormat;
    MWApi()
    {
        baseurl=Config.baseurl;
        getepg=baseurl+"/"+baseapikey;
        apiDateFormat=new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        // Assigned before the URLs that follow because each of them concatenates it, giving for
        // example baseurl + "/login/?client_id=...&api_key=...&device=...".
        baseapikey="client_id="+client_id+"&api_key="+apikey+"&device="+device_id;
        authurl=baseurl+"/login/?"+baseapikey;
        accountstatus =baseurl+"/account/status/?"+baseapikey;
        logouturl=baseurl+"/logout/?"+baseapikey;
        getchannelslist=baseurl+"/channel/list/?"+baseapikey;
        getchannelurl=baseurl+"/channel/url/?"+baseapikey;
        getprogramslist=baseurl+"/program/list/?"+baseapikey;
        tvgenreslist=baseurl+"/category/list/?"+baseapikey;
        getprogramurl=baseurl+"/program/url/?"+baseapikey;
        getvideogenres=baseurl+"/genre/list/?categories=0&"+baseapikey;
        getvideosingenre=baseurl+"/video/list/?"+baseapikey;
        getvideobaseurl=baseurl+"/video/url/?"+baseapikey;
        client=new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
    }

    Gson myGson(){
        GsonBuilder builder=new GsonBuilder();
        Gson gson=builder.create();
        return gson;
    }
    /**
     * Parses json into transferableClass with a default Gson. Any parse failure is printed and
     * yields null, so callers must both cast and null-check the result.
     */
    Object getAnswerObject(String json,Class transferableClass){
        Object answer=null;
        try {
            answer = myGson().fromJson(json,transferableClass);
        }catch(Exception e) {
            e.printStackTrace();
        }
        return answer;
    }

    public boolean LogOn(String username, String password){
        boolean res=false;
        // Username and password are URL-encoded, while device_uid is appended as is; the request
        // goes out without caching.
        String loginURI=authurl+"&abonement="+encodeParam(username)+"&password="+encodeParam(password)+"&device_uid="+GlobalVars.myDeviceID;
        String JSON=APIreq(loginURI);
        AccountStatusInfo accountStatusInfo;
        try {

            accountStatusInfo=(AccountStatusInfo)getAnswerObject(JSON,AccountStatusInfo.class);
            // A null parse result throws here and is caught, so LogOn returns false on an
            // unreadable reply. The account fields are copied into GlobalVars before the status
            // check, so they stay set even if that check fails.
            if (accountStatusInfo.error==0)
            {
                GlobalVars.authkey=accountStatusInfo.authkey;
                GlobalVars.accountIP=accountStatusInfo.ip_address;
                GlobalVars.accountName=accountStatusInfo.firstname;
                GlobalVars.accountSurName=accountStatusInfo.lastname;
                GlobalVars.accountAbonement=accountStatusInfo.abonement;
                GlobalVars.accountContractNumber=accountStatusInfo.contract_number;
                GlobalVars.accountID=String.valueOf(accountStatusInfo.account_id);
                GlobalVars.tariffsList=accountStatusInfo.tariffs_list;
                // The login counts only if a follow-up status request made with the new authkey
                // reports "OK".
                String status= AccountStatus();
                if (status.equals("OK"))
                    res=true;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Returns "" without any request when no authkey is stored. Returns "ERROR" when the reply
     * can't be parsed or carries a nonzero error. Otherwise it returns the server's message text
     * if one is present, else a status word.
     */
    public String AccountStatus() {
        String status="ERROR";
        if (GlobalVars.authkey == null  ||GlobalVars.authkey.length()==0 )
            return "";
        String sURI = accountstatus + "&authkey=" + GlobalVars.authkey;
        String JSON=APIreq(sURI);
        AccountCurrentStatus accountCurrentStatus=null;
        Log.d("TVAPI","AccountStatus: "+JSON);
        try
        {
            accountCurrentStatus=(AccountCurrentStatus) getAnswerObject(JSON,AccountCurrentStatus.class);
            if (accountCurrentStatus!=null&&accountCurrentStatus.error==0){
                if (accountCurrentStatus.message==null || accountCurrentStatus.message.text==null) {
                    // This branch is reached only when error is 0, so here the switch resolves to
                    // "OK".
                    switch (accountCurrentStatus.error) {
                        case 0:
                            status = "OK";
                            break;
                        case 1:
                            status = "Expired";
                            break;
                        case 2:
                            status = "Not Active";
                            break;
                    }
                }
                else
                    status=accountCurrentStatus.message.text;
            }
        }catch (Error e){
            e.printStackTrace();
        }
        Log.d("TVAPI","AccountStatus: "+status);
        return status;
    }

    public boolean Logout() {
        String sURI = logouturl + "&authkey=" + GlobalVars.authkey;
        APIreq(sURI);
        return true;
    }

    /**
     * Fetches channels through the cached request path with programs_limit=0. A body that is not a
     * JSON object, or that lacks "channels", yields an empty list.
     */
    public ArrayList GetTVList() {
        ArrayList TVlist = new ArrayList();
        String sURI = getchannelslist + "&authkey=" + GlobalVars.authkey+"&programs_limit=0";
        String JSON=APIreq(sURI, true);
        JSONObject jsonObject=null;
        try {
            jsonObject = new JSONObject(JSON);
        } catch (JSONException e) {
            return TVlist;
        }
        JSONArray channelsList=null;
        try{
            channelsList=jsonObject.getJSONArray("channels");
            for (int i=0;i<channelsList.length();i++) {
                try {
                    Map channelmap = new HashMap();
                    // number is the 1-based array position and is set before the other fields are
                    // read, so a skipped channel leaves a gap. For example, if entry 2 of 3 lacks
                    // "icon", the list holds numbers 1 and 3.
                    channelmap.put("number",String.valueOf(i+1));
                    channelmap.put("name",channelsList.getJSONObject(i).getString("name"));
                    channelmap.put("elogo", channelsList.getJSONObject(i).getString("icon"));
                    channelmap.put("ch_id", channelsList.getJSONObject(i).getString("id"));
                    // epg_id repeats the channel id.
                    channelmap.put("epg_id", channelsList.getJSONObject(i).getString("id"));
                    channelmap.put("genre", channelsList.getJSONObject(i).getString("category_id"));
                    channelmap.put("url", channelsList.getJSONObject(i).getString("url"));
                        TVlist.add(channelmap);
                } catch (JSONException e) {

                }
            }
        }catch (JSONException e){

        }
        return TVlist;
    }

    public String[] GetTVEPG() {
        return new String[]{};
    }
    public ArrayList GetTVEPG(String cid) {
        return GetTVEPG(cid,"today");
    }
    /**
     * Loads one day's schedule for channel cid. date is either dd.MM.yyyy or "today", which is
     * replaced by the current local date. Entries are added from the last array element to the
     * first, so the result is the reverse of the server's order, and getCurEPG works on that
     * reversed order.
     */
    public ArrayList GetTVEPG(String cid,String date) {
        SimpleDateFormat mf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        if (date.equals("today"))
            date=df.format(new Date());
        String sURI = getprogramslist + "&authkey=" + GlobalVars.authkey + "&cid=" + cid+"&date="+date;
        String JSON=APIreq(sURI,true);
        ArrayList EPGlist = new ArrayList();
        JSONArray epgArray = null;
        try {
            JSONObject jsonObject = new JSONObject(JSON);
            epgArray=jsonObject.getJSONArray("programs");
        } catch (JSONException e) {
            return EPGlist;
        }
        if (epgArray.length()>0){
            for (int i=epgArray.length()-1;i>=0;i--) {
                try {
                    Map epgmap = new HashMap();
                    epgmap.put("id", epgArray.getJSONObject(i).getString("id"));
                    epgmap.put("url", epgArray.getJSONObject(i).getString("url"));
                    epgmap.put("name", epgArray.getJSONObject(i).getString("name"));
                    // descr falls back to short_name when description is empty. A missing key
                    // anywhere in the entry throws JSONException, which drops the whole entry.
                    epgmap.put("descr", epgArray.getJSONObject(i).getString("description").length()>0?epgArray.getJSONObject(i).getString("description"):epgArray.getJSONObject(i).getString("short_name"));
                    try {
                        // begin_time is Unix seconds, so it is multiplied by 1000 and formatted as
                        // HH:mm local time; for example, 3600 becomes 3600000 ms, shown as 01:00
                        // in a UTC zone. If begin_time is not a number, the raw string is kept.
                        epgmap.put("time", mf.format(new Date(Long.parseLong(epgArray.getJSONObject(i).getString("begin_time"))*1000)));
                    } catch (Exception e) {
                        epgmap.put("time", epgArray.getJSONObject(i).getString("begin_time"));
                    }
                    // timeFrom and timeTo keep the raw seconds strings, which GetPrgForTime and
                    // getCurEPG parse with Long.valueOf.
                    epgmap.put("timeFrom", epgArray.getJSONObject(i).getString("begin_time"));
                    epgmap.put("timeTo", epgArray.getJSONObject(i).getString("end_time"));
                    EPGlist.add(epgmap);
                } catch (JSONException e) {

                }
            }
        }
        return EPGlist;
    }

    /**
     * redirect=0 makes the reply JSON carrying the stream "uri". A failed request ("{}") or a
     * missing key makes get throw JSONException, and the method then returns "".
     */
    public String GetTVProgramURL(String cid, String pid) {
        String sURI = getprogramurl+ "&cid="+cid+"&pid="+pid+"&authkey=" + GlobalVars.authkey+"&redirect=0";
        String url=APIreq(sURI);
        JSONObject jsonObject=null;
        try {
            jsonObject = new JSONObject(url);
            url=jsonObject.get("uri").toString();
        } catch (JSONException e) {
            url="";
        }
        return url;
    }
    /**
     * Same as the overload above, except the program is chosen by a Unix-seconds time instead of a
     * program id.
     */
    public String GetTVProgramURL(String cid, Long time) {
        String sURI = getprogramurl+ "&cid="+cid+"&time="+time+"&authkey=" + GlobalVars.authkey+"&redirect=0";
        Log.d("STREAM","cid="+cid+"&time="+time);
        String url=APIreq(sURI);
        JSONObject jsonObject=null;
        try {
            jsonObject = new JSONObject(url);
            url=jsonObject.get("uri").toString();
        } catch (JSONException e) {
            url="";
        }
        return url;
    }

    /**
     * Live stream URL for channel cid, using the same redirect=0 JSON handling and returning "" on
     * failure.
     */
    public String GetTVURL(String cid) {
        String sURI = getchannelurl + "&cid=" + cid+"&authkey=" + GlobalVars.authkey+"&redirect=0";
        String url=APIreq(sURI);
        JSONObject jsonObject=null;
        try {
            jsonObject = new JSONObject(url);
            url=jsonObject.get("uri").toString();
        } catch (JSONException e) {
            url="";
        }
        return url;
    }
    /**
     * time is Unix seconds; its local date selects which day's schedule is loaded. The first entry
     * with timeFrom <= time < timeTo is returned, or null if none matches. For example, time 5000
     * matches a program spanning 3600 to 7200.
     */
    public Map GetPrgForTime(String cid,Long time){
        Map result=null;
        ArrayList<Map> epg=GetTVEPG(cid,apiDateFormat.format(new Date(time * 1000)));
        for (Map p:epg){
            Long tf=Long.valueOf(p.get("timeFrom").toString(),10);
            Long tt=Long.valueOf(p.get("timeTo").toString(),10);
            if (tt>time&&tf<=time)
                return p;
        }
        return result;
    }
    /**
     * An authkey longer than 10 characters counts as a session; authkey must be non-null here.
     */
    public boolean isLogged(){
        return GlobalVars.authkey.length()>10;
    }
    /**
     * Performs a blocking GET with a fresh client (10 s connect, 20 s read) and returns the whole
     * body as text, including for non-2xx statuses. With isCache the request sends max-stale of 60
     * minutes, accepting a cached reply up to an hour stale; otherwise no-cache forces
     * revalidation. Any IOException yields "{}", so JSON callers see an empty object.
     */
    private String APIreq(String sURI,boolean isCache){
        OkHttpClient httpClient=new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .followSslRedirects(true)
                .build();
        String ret="{}";
        Request request;
        if (isCache)
            request = new Request.Builder()
                    .url(sURI)
                    .cacheControl(new CacheControl.Builder()
                            .maxStale(60, TimeUnit.MINUTES)
                            .build())
                    .build();
        else
            request = new Request.Builder()
                .url(sURI)
                .cacheControl(new CacheControl.Builder()
                        .noCache()
                        .build())
                .build();
        try {
            Response response = httpClient.newCall(request).execute();
            ret = response.body().string();
        } catch (IOException e) {
            e.printStackTrace();
            ret="{}";
        }
        return ret;
    }
    /**
     * Uncached form, used for login, status, logout, stream URLs and the version check.
     */
    private String APIreq(String sURI){
        return APIreq(sURI,false);
    }
    /**
     * Encodes as application/x-www-form-urlencoded in UTF-8, so a space becomes "+".
     * String.valueOf turns null into the text "null". UTF-8 is always supported, so the exception
     * branch is not expected to run.
     */
    private static String encodeParam(String value){
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
    /**
     * Puts a synthetic "All" entry (id 0) first, then the server's categories in reverse array
     * order. A body that is not JSON is treated as an empty object. If "categories" is absent, the
     * loop throws on the null array, the exception is caught, and only "All" is returned.
     */
    public ArrayList GenresTVList() {
        String sURI = tvgenreslist + "&authkey=" + GlobalVars.authkey;
        String JSON=APIreq(sURI, true);
        ArrayList genreslist = new ArrayList();
        JSONObject jsonObject=null;
        try {
            jsonObject = new JSONObject(JSON);
        } catch (JSONException e) {
            jsonObject = new JSONObject();
        }
        JSONArray categoriesList=null;
        try {
            categoriesList = jsonObject.getJSONArray("categories");
        }catch (JSONException e){

        }
        Map genremap = new HashMap();
        genremap.put("id", "0");
        genremap.put("name", "All");
        genremap.put("color","000001");
        genreslist.add(genremap);
        try {
                for (int i=categoriesList.length()-1;i>=0;i--) {
                    try {
                        genremap = new HashMap();
                        genremap.put("id", categoriesList.getJSONObject(i).getString("id"));
                        genremap.put("color", categoriesList.getJSONObject(i).getString("color"));
                        genremap.put("name", categoriesList.getJSONObject(i).getString("name"));
                        genreslist.add(genremap);
                    } catch (JSONException e) {
                    }
                }
        }catch (Exception e){
            e.printStackTrace();
        }
        return genreslist;
    }
    /**
     * prg must be in GetTVEPG's reversed order, so the last element is the earliest program.
     * Collects programs from the earliest onward that have not yet ended, at most four in total.
     * When the current time is before the earliest listed program, yesterday's schedule is fetched
     * and its running program goes first.
     */
    public ArrayList getCurEPG(ArrayList<HashMap<String,String>> prg,String cid){
        Long curtime=System.currentTimeMillis()/1000;
        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        ArrayList out=new ArrayList();
        // stTime is the start of the current UTC day: for curtime 100000, 100000/86400 = 1, giving
        // 86400.
        Long stTime=curtime/86400*86400;
        int i=0;
        try {
            // before today's first program: take the running one from yesterday's schedule
            if (prg.size() > 0 && curtime < Long.valueOf(prg.get(prg.size() - 1).get("timeFrom"))) {
                ArrayList<HashMap<String, String>> prg_1d = GetTVEPG(cid, df.format(new Date((curtime - 86400) * 1000)));
                if (prg_1d.size() > 0)
                    for (int i1 = 0; i1 < prg_1d.size(); i1++) {
                        if (curtime >= Long.valueOf(prg_1d.get(i1).get("timeFrom")) && curtime < Long.valueOf(prg_1d.get(i1).get("timeTo"))) {
                            out.add(prg_1d.get(i1));
                            i++;
                            break;
                        }
                    }
            }
            for (int x = prg.size() - 1; x >= 0; x--) {
                // A program qualifies when the current time is before its timeTo and either it has
                // started or the current time is past stTime.
                if (
                        ((curtime >= Long.valueOf(prg.get(x).get("timeFrom")) || curtime > stTime) && curtime < Long.valueOf(prg.get(x).get("timeTo")))
                        ) {
                    out.add(prg.get(x));
                    i++;
                    // i also counts the entry taken from yesterday, so no more than four programs
                    // are returned overall.
                    if (i > 3)
                        break;
                }
            }
        }catch (Exception e){}
        return out;
    }
    public ArrayList getCurEPG(String cid) {
        return  getCurEPG(GetTVEPG(cid), cid);
    }
    /**
     * Returns null when the body is not a JSON object and an empty list when "genres" is missing.
     * Otherwise id and name keep their raw JSON types, so an id may be an Integer rather than a
     * String.
     */
    public ArrayList getVideoGenres(){
        String sURI = getvideogenres + "&authkey=" + GlobalVars.authkey;
        String JSON=APIreq(sURI, true);
        JSONObject jsonObject=null;
        ArrayList genres=new ArrayList();
        try {
            jsonObject = new JSONObject(JSON);
        } catch (JSONException e) {
            return null;
        }
        JSONArray jsonArray=null;
        try {
            jsonArray = jsonObject.getJSONArray("genres");
            Map genremap = new HashMap();
            genremap.put("id", "0");
            genremap.put("name", "");
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    genremap = new HashMap();
                    genremap.put("id", jsonArray.getJSONObject(i).get("id"));
                    genremap.put("name", jsonArray.getJSONObject(i).get("name"));
                    genres.add(genremap);
                } catch (JSONException e) {
                }
            }
        }catch (JSONException e){

        }
        return genres;
    }
    /**
     * Returns the uri only when the reply's error is 0. It returns "" on any failure, including a
     * null parse result, which throws and is caught.
     */
    public String getVideoURL(String video_id, String vf_id){
        String sURI = getvideobaseurl+ "&redirect=0&vid="+video_id+"&vfid="+vf_id+"&authkey=" + GlobalVars.authkey;
        String JSON=APIreq(sURI);
        VideoURLResponce videoURLResponce;
        String url="";
        Log.d("TVAPI","getVideoURL: vid="+video_id+"&vfid="+vf_id);
        Log.d("TVAPI","getVideoURL: "+myGson().toJson(JSON));
        try {

            videoURLResponce=(VideoURLResponce)getAnswerObject(JSON,VideoURLResponce.class);
            if(videoURLResponce.error==0)
                url=videoURLResponce.uri;
        }catch (Exception e){
            e.printStackTrace();
        }
        return url;
    }
    /**
     * With isSearch, genre_id is free text sent URL-encoded as "search"; otherwise it is a genre
     * id sent as "gid". Returns an empty list when parsing fails, but null when the reply parses
     * and has no "videos" key.
     */
    public ArrayList getVideoList(String genre_id,boolean isSearch) {
        String sURI ="";
        if (isSearch)
            sURI = getvideosingenre + "&authkey=" + GlobalVars.authkey + "&search=" + encodeParam(genre_id);
        else
            sURI = getvideosingenre + "&authkey=" + GlobalVars.authkey + "&gid=" + genre_id;
        String JSON=APIreq(sURI, true);
        VideoList videoList=(VideoList)getAnswerObject(JSON,VideoList.class);
        ArrayList<VideoItem> videos=new ArrayList<>();
        try {
            videos =videoList.videos;
        }catch (Exception e){
            e.printStackTrace();
        }
        return  videos;
    }
    /**
     * Gson targets for the replies: field names must match the JSON keys, and absent keys leave
     * defaults (0, 0.0 or null).
     */
    public class AccountMessage{
        public String subject;
        public String text;
    }
    public class AccountCurrentStatus{
        public int utc_time;
        public int error;
        public AccountMessage message;
        public int status;
    }
    public class AccountStatusInfo{
        public String abonement;
        public int error;
        public String firstname;
        public int account_id;
        public String authkey;
        public String ip_address;
        public int last_channel;
        public String lastname;
        public String contract_number;
        public String status_reason;
        public String tariffs_list;
    }
    public class VideoList{
        public ArrayList<VideoItem> videos;
    }
    public class VideoItem{
        public String name_orig;
        public int year;
        public String countries;
        public int id;
        public String description;
        public float imdb_rating;
        public float kinopoisk_rating;
        public String name;
        public ArrayList<VideoAsset> files;
        public int error;
        public int is_season;
        public String director;
        public String genres;
        public int parent_control;
        public int count;
        public String actors;
        public String thumbnail_small;
        public String language;
        public String thumbnail_big;
    }
    public class VideoAsset{
        public int id;
        public int duration;
        public String name;
        public String promo_image;
    }
    public class VideoURLResponce{
        public int stream_service_id;
        public int error;
        public String uri;
        public String ext_id;
        public String ext_partner_id;
    }

    /**
     * Fetches GlobalVars.newVersionUrl without the API credentials. Returns null when the body
     * can't be parsed. A failed request yields "{}", which parses to a RemoteVersion with version
     * 0 and null strings.
     */
    public RemoteVersion checkLatestVersion() {
        RemoteVersion checkVersion=null;
        String sURI = GlobalVars.newVersionUrl;
        String JSON=APIreq(sURI);
        try {
            checkVersion=myGson().fromJson(JSON,RemoteVersion.class);
        }catch (Exception e){
            e.printStackTrace();
        }
        return checkVersion;
    }
}
