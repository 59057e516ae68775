/*
 * Holds process-wide static state (the auth key, account details, current app and aspect) and
 * wraps one private SharedPreferences file with typed setters and getters. Each setter writes a
 * single key and commits synchronously. Each plain getter falls back to an empty string, 0 or
 * false for a missing key. The current app and the autoload flag are stored through these helpers.
 */
package pw.bribenix.mimw;

import android.content.Context;
import android.content.SharedPreferences;

import okhttp3.OkHttpClient;

public class GlobalVars {

    //Стоит ли автоматически загружать видеоплеер
    static final String AUTOLOAD = "AutoLoad";

    static long authexpire = 1;
    static String authkey = "";
    static long authttl = 3600L;
    static SharedPreferences sPref;
    public static String accountName;
    public static String accountSurName;
    public static String accountID;
    public static String accountContractNumber;
    public static String accountIP;
    public static String accountAbonement;
    public static String tariffsList;

    /**
     * Preference keys; PREFPLAYER is read as an int and compared with the player ids below.
     */
    static final String DEVICEID = "DeviceID";
    static final String PREFLANG = "LANG";
    static final String PREFLOGIN = "LOGIN";
    static final String PREFPASS = "PASSWORD";
    static final String PREFADULTPASS = "ADULTPASS";
    static final String PREFBUFFER = "BUFFER";

    static final String SAVESETTINGS = "SAVESETTINGS";
    static final String PREFPLAYER = "PLAYER";

    /**
     * 0 is also getInt's default, so an unset player preference reads as EPLAYER.
     */
    static final int EPLAYER = 0;
    static final int SPLAYER = 1;
    static final int FPLAYER = 2;

    public static enum localApps {
        MAIN,
        TV,
        VIDEOCLUB,
        RADIO
    }

    static String curentlogin = "";

    /**
     * Copied once from Config when the class loads.
     */
    static boolean isSTB = Config.isStb;

    static final String newVersionUrl = Config.newVersionUrl;

    static int uiOptions = 67111942;

    static String myDeviceID;

    public static enum Aspect {
        ORIGINAL,
        CROP,
        FILL
    }

    /**
     * Names the preference file, so builds with different Config.flavor values keep separate
     * settings.
     */
    public static final String prefsname = Config.flavor;

    public static localApps CurApp;
    public static Aspect CurAspect = Aspect.ORIGINAL;

    static OkHttpClient okHttpClient;

    /**
     * Kept only in memory; nothing here persists it, so a new process starts from the initial
     * value.
     */
    public static void setAuth(String key) {
        authkey = key;
    }

    public static String getAuth(){
        return authkey;
    }

    /**
     * commit writes to disk on the calling thread and its success result is ignored; the int and
     * boolean overloads below do the same.
     */
    public static void setPref(Context context, String param, String val) {
        SharedPreferences prefs = context.getSharedPreferences(prefsname, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString(param, val);
        ed.commit();
    }

    public static void setPref(Context context, String param, int val) {
        SharedPreferences prefs = context.getSharedPreferences(prefsname, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt(param, val);
        ed.commit();
    }

    public static void setPref(Context context, String param, boolean val) {
        SharedPreferences prefs = context.getSharedPreferences(prefsname, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean(param, val);
        ed.commit();
    }

    public static String getString(Context context, String param) {
        SharedPreferences prefs = context.getSharedPreferences(prefsname, Context.MODE_PRIVATE);
        return prefs.getString(param, "");
    }

    public static int getInt(Context context, String param) {
        SharedPreferences prefs = context.getSharedPreferences(prefsname, Context.MODE_PRIVATE);
        return prefs.getInt(param, 0);
    }

    public static boolean getBoolean(Context context, String param) {
        SharedPreferences prefs = context.getSharedPreferences(prefsname, Context.MODE_PRIVATE);
        return prefs.getBoolean(param, false);
    }

    /**
     * Returns def both for a missing key and when the lookup throws, such as a ClassCastException
     * when the key holds a value that is not a boolean.
     */
    public static boolean getBoolean(Context context, String param, boolean def) {
        boolean ret = true;
        try {
            SharedPreferences prefs = context.getSharedPreferences(prefsname, Context.MODE_PRIVATE);
            ret = prefs.getBoolean(param, def);
        }catch (Exception e) {
            e.printStackTrace();
            return def;
        }
        return ret;
    }

    /**
     * An unset or unknown name makes valueOf throw, so MAIN is returned. The result is also cached
     * in CurApp.
     */
    public static localApps getCurApp(Context context) {
        try {
            CurApp = localApps.valueOf(GlobalVars.getString(context, "APP"));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            CurApp = localApps.MAIN;
        }
        return CurApp;
    }

    public static void setCurApp(Context context, localApps app) {
        GlobalVars.setPref(context, "APP", app.name());
    }

    /**
     * When the key is unset, autoload is on for set-top builds and off for others.
     */
    public static boolean autoLoad(Context context) {
        return getBoolean(context, AUTOLOAD, Config.isStb);
    }

    public static void setAutoLoad(Context context, boolean al) {
        setPref(context, AUTOLOAD, al);
    }
}
