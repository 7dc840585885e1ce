// Stand-in for the maker's social SDK, which the screens hand their lifecycle to and whose floating
// button they show and hide. It shows nothing: the hooks do nothing, it consumes no back press and
// no activity result, and it only keeps whether the button should be visible.
package tv.tok;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

public final class TokTv {

    private static boolean sButtonVisible;

    private TokTv() {
    }

    public static void onActivityCreate(Activity activity, int buttonStyleResId, int overlayStyleResId,
            Bundle savedInstanceState) {
    }

    public static void onActivityResume(Activity activity) {
    }

    public static void onActivityPause(Activity activity) {
    }

    public static void onActivityDestroy(Activity activity) {
    }

    public static void onActivityConfigurationChanged(Activity activity, Configuration newConfig) {
    }

    /** Returns whether the SDK consumed the back press; it never does. */
    public static boolean onActivityBackPressed(Activity activity) {
        return false;
    }

    /** Returns whether the SDK consumed the result; it never does. */
    public static boolean onActivityResult(Activity activity, int requestCode, int resultCode,
            Intent data) {
        return false;
    }

    public static void setButtonVisibility(boolean visible) {
        sButtonVisible = visible;
    }
}
