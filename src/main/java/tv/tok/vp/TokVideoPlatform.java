package tv.tok.vp;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.support.annotation.RequiresApi;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Locale;

import tv.tok.vp.ga.GAClient;
import tv.tok.vp.ui.VPMainActivity;

@RequiresApi(api = Build.VERSION_CODES.KITKAT)
public class TokVideoPlatform {

    //------------------------------------------------------------------------------------------------------------------
    //  platform lifecycle - public
    //------------------------------------------------------------------------------------------------------------------

    /**
     * Tells whether the platform is supported or not. Currently the minimum API level supported is 19
     * (Android KitKat).
     *
     * @return <code>true</code> if supported, <code>false</code> otherwise
     */
    public static boolean isPlatformSupported () {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * This method must be invoked from the {@link Application#onCreate()} implementation of the host application.
     *
     * @param app the {@link Application} instance
     */
    public static void onApplicationCreate (Application app) {

        // Below KitKat nothing is set, so every Globals value stays null or false.
        if (!isPlatformSupported())
            return;

        Context appCtx = app.getApplicationContext();
        Resources res = appCtx.getResources();

        // determine whether the debug mode has been enabled
        Globals.sDebugModeEnabled = 0 != (appCtx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);

        // determine whether the debug log has been enabled from the global config
        Globals.sDebugLogEnabled = res.getBoolean(R.bool.tokvp_config_debug_log_enabled);

        // api related info
        Globals.sApiAppId = res.getString(R.string.tokvp_config_api_app_id);
        Globals.sApiServiceId = res.getString(R.string.tokvp_config_api_service_id);

        // environment
        Globals.sEnvPrefsId = res.getString(R.string.toktv_environment);

        // Only "dev" and "rel" are accepted. Any other value throws and aborts application
        // startup.
        if ("dev".equals(Globals.sEnvPrefsId))
            Globals.sApiUrl = res.getString(R.string.tokvp_config_api_url_dev);

        else if ("rel".equals(Globals.sEnvPrefsId))
            Globals.sApiUrl = res.getString(R.string.tokvp_config_api_url_rel);

        else
            throw new RuntimeException("Unsupported TOK environment: " + Globals.sEnvPrefsId);

        // determine language
        String[] supportedLanguages = res.getStringArray(R.array.tokvp_config_supported_languages);

        // Before N only the primary locale is compared. With no match the first supported language
        // is used, e.g. "fr" against {"en","it"} gives "en". The array must not be empty.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {

            Locale myLoc = res.getConfiguration().locale;

            String myLocLang = myLoc.getLanguage();
            int retIndex = 0;

            for (int i = 0; i < supportedLanguages.length; i++) {

                if (supportedLanguages[i].equalsIgnoreCase(myLocLang)) {
                    retIndex = i;
                    break;
                }
            }

            Globals.sLanguage = supportedLanguages[retIndex];

        } else {

            // From N on, the whole locale list is searched for the first supported match, falling
            // back to the first entry. With no match getFirstMatch gives the list's first locale,
            // so its language is checked against the supported ones.
            LocaleList myLocList = res.getConfiguration().getLocales();
            Locale retLocale = myLocList.getFirstMatch(supportedLanguages);

            if (null == retLocale || !Arrays.asList(supportedLanguages).contains(retLocale.getLanguage()))
                Globals.sLanguage = supportedLanguages[0];

            else
                Globals.sLanguage = retLocale.getLanguage();
        }

        // determine app info
        Globals.sAppCodename = res.getString(R.string.toktv_app_codename);

        // If the lookup fails, the version becomes "NA" and sAppPackage stays null.
        try {

            String appPackage = appCtx.getPackageName();
            PackageInfo packageInfo = appCtx.getPackageManager().getPackageInfo(appPackage, 0);

            Globals.sAppPackage = appPackage;
            Globals.sAppVersion = packageInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            Globals.sAppVersion = "NA";
        }

        // determine user agent
        try {
            // The agent is built as "<base agent> <codename>/<version>", e.g. "<base> myapp/1.0".
            // Each later source is tried only while it is still null, and failures are swallowed.
            Globals.sUserAgent = WebSettings.getDefaultUserAgent(appCtx) + " " + Globals.sAppCodename + "/" + Globals.sAppVersion;
        } catch (Throwable t) {
            // ignored
        }

        if (null == Globals.sUserAgent) {

            try {
                // Creating a WebView is the fallback when the static default-agent call throws.
                Globals.sUserAgent = (new WebView(appCtx)).getSettings().getUserAgentString() + " " + Globals.sAppCodename + "/" + Globals.sAppVersion;
            } catch (Throwable t) {
                // ignored
            }
        }

        if (null == Globals.sUserAgent) {
            // Last resort, which needs no WebView. If the property is absent the string starts
            // with "null".
            Globals.sUserAgent = System.getProperty("http.agent") + " " + Globals.sAppCodename + "/" + Globals.sAppVersion;
        }

        // set the GA uid depending on the environment configuration
        if ("dev".equals(Globals.sEnvPrefsId))
            Globals.sGaUid = res.getString(R.string.tokvp_config_ga_uid_dev);

        else if ("rel".equals(Globals.sEnvPrefsId))
            Globals.sGaUid = res.getString(R.string.tokvp_config_ga_uid_rel);

        else
            throw new RuntimeException("Unsupported TOK environment: " + Globals.sEnvPrefsId);

        // Runs only after all Globals above have been set.
        GAClient.trackEvent( appCtx, "Init", "Init");
    }

    /**
     * This method must be invoked from the {@link Application#onTerminate()} implementation of the host application.
     *
     * @param app the {@link Application} instance. Currently unused.
     */
    public static void onApplicationTerminate (Application app) {
    }

    //------------------------------------------------------------------------------------------------------------------
    //  platform launch - public
    //------------------------------------------------------------------------------------------------------------------

    /**
     * Launches the platform's main screen.
     *
     * @param context the context to use for the intent
     */
    public static void launch (Context context) {

        // On unsupported devices a message is shown instead of starting the activity.
        if (!isPlatformSupported()) {
            Toast.makeText(context, R.string.tokvp_not_supported, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent (context, VPMainActivity.class);
        context.startActivity(intent);
    }
}
