/*
 * Holds process-wide platform settings in static fields: debug flags, app package, version and
 * codename, user agent, language, API address and ids, analytics id and the current user model.
 * TokVideoPlatform.onApplicationCreate assigns most of these fields directly, since they are
 * package-private, and the rest of the code reads them through the static getters. Every getter
 * returns null or false until that setup has run. The user model is kept separately through setMe
 * and getMe.
 */
package tv.tok.vp;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import tv.tok.vp.model.Me;

public class Globals {

    public static final String BASE_LOG_TAG = "TOKVP";

    /**
     * Package-private so the platform setup can assign these directly; outside code only reads
     * them through the getters below.
     */
    static boolean sDebugModeEnabled;
    static boolean sDebugLogEnabled;
    static String sAppCodename;
    static String sAppPackage;
    static String sAppVersion;
    static String sUserAgent;
    static String sLanguage;
    static String sEnvPrefsId;
    static String sApiUrl;
    static String sApiAppId;
    static String sApiServiceId;
    static String sGaUid;
    static Me sMe;

    //------------------------------------------------------------------------------------------------------------------
    //  public API
    //------------------------------------------------------------------------------------------------------------------

    public static boolean isDebugModeEnabled () {
        return sDebugModeEnabled;
    }

    public static String getAppPackage () {
        return sAppPackage;
    }

    public static String getAppVersion () {
        return sAppVersion;
    }

    public static String getAppCodename () {
        return sAppCodename;
    }

    public static String getUserAgent () {
        return sUserAgent;
    }

    public static String getLanguage () {
        return sLanguage;
    }

    public static String getApiUrl () {
        return sApiUrl;
    }

    public static String getApiAppId () {
        return sApiAppId;
    }

    public static String getApiServiceId () {
        return sApiServiceId;
    }

    public static String getGaUid(){
        return sGaUid;
    }

    public static SharedPreferences getEnvironmentPreferences (Context context) {
        // The file name joins "tokvp_" with the environment id, e.g. "tokvp_dev", so each
        // environment keeps its own preferences; before setup the id is null and the name becomes
        // "tokvp_null".
        return context.getSharedPreferences("tokvp_" + sEnvPrefsId, Context.MODE_PRIVATE);
    }

    //------------------------------------------------------------------------------------------------------------------
    //  logging
    //------------------------------------------------------------------------------------------------------------------

    public static void logDebug (String logTag, String logMsg) {
        // Logs when either the configured debug-log flag or the debuggable-app flag is set, so
        // debuggable builds always log.
        if (sDebugLogEnabled || sDebugModeEnabled)
            Log.d(logTag, logMsg);
    }

    //------------------------------------------------------------------------------------------------------------------
    //  me model
    //------------------------------------------------------------------------------------------------------------------

    public static Me getMe () {
        return sMe;
    }

    public static void setMe (Me me) {
        sMe = me;
    }
}
