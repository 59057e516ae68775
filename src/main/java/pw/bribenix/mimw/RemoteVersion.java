/*
 * Gson fills these fields from the version-check JSON by matching names.
 */
package pw.bribenix.mimw;

public class RemoteVersion {
    int version;
    String desc;
    String apk_url;
}
