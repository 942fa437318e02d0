// Stand-in for the ads SDK's internal error reporter that ads.AdLoadTask names (the ads SDK is not
// served): it logs each reported exception with the call it came from.
package com.google.android.gms.internal.ads;

import android.content.Context;
import android.util.Log;

public class AdErrorReporter {
    private AdErrorReporter() {
    }

    public static AdErrorReporter getInstance(Context context) {
        return new AdErrorReporter();
    }

    public void report(Throwable cause, String where) {
        Log.w("Ads", where + " failed", cause);
    }
}
