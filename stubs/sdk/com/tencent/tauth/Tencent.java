// Stand-in for the QQ open SDK's com.tencent.tauth.Tencent (not available here): only the members the app calls.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Entry to QQ sharing. No QQ client is reachable here, so a share is written to the log and
 * reported to the listener as complete.
 */
public class Tencent {
    private final String appId;

    protected Tencent(String appId, Context context) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId, context);
    }

    /**
     * Calls onComplete before returning, with params itself as the response; the real SDK answers
     * only after QQ returns.
     */
    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        Log.i("Tencent", "shareToQQ " + appId + ": " + params);
        listener.onComplete(params);
    }

    /**
     * Results of the QQ client's screens; none are started here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
