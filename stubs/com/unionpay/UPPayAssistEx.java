/*
 * Stand-in for: the UnionPay payment plugin's entry class (com.unionpay.UPPayAssistEx), an outside SDK plus a
 * payment app that cannot be had here. Plain: startPayFromBrowser answers -1 (plugin not installed, nothing paid)
 * unless a test's own call to setPaid(...) says otherwise; then it answers 0 and broadcasts the pay result as the
 * plugin would (the given action, extra "ResultURL"). installUPPayPlugin only logs. Written from its callers
 * (view/WebviewActivity, util/Tools.InstallUPPayPlugin).
 */
package com.unionpay;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class UPPayAssistEx {
    private static final String TAG = "UPPayAssistEx";

    /** startPayFromBrowser(): the plugin is not installed; nothing was paid. */
    public static final int PLUGIN_NOT_FOUND = -1;
    /** startPayFromBrowser(): the plugin took the payment. */
    public static final int PLUGIN_VALID = 0;

    /** Result page the "plugin" reports after paying; null = not installed / unpaid (the default). */
    private static volatile String paidResultUrl = null;
    private static volatile String lastPayUrl = null;
    private static volatile int installRequests = 0;

    private UPPayAssistEx() {
    }

    /**
     * Pays the order in a uppay:// url. Answers PLUGIN_NOT_FOUND unless a test called setPaid; then broadcasts
     * {@code broadcastAction} with extra "ResultURL" (the url given to setPaid) and answers PLUGIN_VALID.
     */
    public static int startPayFromBrowser(Activity activity, String url, String broadcastAction) {
        lastPayUrl = url;
        String resultUrl = paidResultUrl;
        if (resultUrl == null || activity == null) {
            Log.i(TAG, "startPayFromBrowser: plugin not installed, unpaid: " + url);
            return PLUGIN_NOT_FOUND;
        }
        Log.i(TAG, "startPayFromBrowser: paid: " + url + " -> " + resultUrl);
        Intent intent = new Intent(broadcastAction);
        intent.putExtra("ResultURL", resultUrl);
        activity.sendBroadcast(intent);
        return PLUGIN_VALID;
    }

    /** Would install the plugin APK; the stand-in only logs (and counts, for tests). */
    public static void installUPPayPlugin(Activity activity) {
        installRequests++;
        Log.i(TAG, "installUPPayPlugin: no plugin to install in this build");
    }

    // ---- for tests only ----

    /** A test's own call: pay from now on and report {@code resultUrl}; null = back to unpaid. */
    public static void setPaid(String resultUrl) {
        paidResultUrl = resultUrl;
    }

    /** The url of the last startPayFromBrowser call, or null. */
    public static String getLastPayUrl() {
        return lastPayUrl;
    }

    /** How many times installUPPayPlugin was called. */
    public static int getInstallRequests() {
        return installRequests;
    }

    /** Back to the start state (unpaid, nothing recorded). */
    public static void reset() {
        paidResultUrl = null;
        lastPayUrl = null;
        installRequests = 0;
    }
}
