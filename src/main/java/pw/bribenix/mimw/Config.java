package pw.bribenix.mimw;

/**
 * Build settings, read from -D system properties so the host (Robolectric) picks the middleware
 * and the flavour without code changes: mimw.stb chooses the set-top-box flavour, mimw.baseurl
 * the middleware (by default the stub middleware on this machine).
 */
public class Config {

    public static final boolean isStb = Boolean.getBoolean("mimw.stb");

    /**
     * Name of the SharedPreferences file, one per flavour.
     */
    public static final String flavor = isStb ? "stb" : "mobile";

    public static final String baseurl = System.getProperty("mimw.baseurl", "http://127.0.0.1:18090");

    public static final String newVersionUrl = System.getProperty("mimw.versionurl", baseurl + "/version/");

    public static final String apikey = System.getProperty("mimw.apikey", "mimw-demo-key");

    public static final String client_id = System.getProperty("mimw.client_id", "mimw");

    public static final String device_id = System.getProperty("mimw.device_id", isStb ? "stb" : "android");
}
