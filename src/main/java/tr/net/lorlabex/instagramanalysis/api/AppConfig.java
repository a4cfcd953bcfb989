package tr.net.lorlabex.instagramanalysis.api;

/**
 * App-wide settings read by UserListDatabase.
 */
public class AppConfig {

    /**
     * The database key (SQLCipher passphrase). No key is made here: the SQLCipher stand-in in
     * stubs/ takes it and does not encrypt, so it is a plain, non-secret value.
     */
    public static String facebookAppId = "instagramanalysis";

    /**
     * The value facebookAppId has before AppUtils.loadCredentials runs; UserListDatabase reloads
     * the key while facebookAppId still equals it.
     */
    public static String instagramAppId = "";
}
