// Stand-in for the ads SDK's internal rewarded-ad loader that ads.AdLoadTask names (the ads SDK is
// not served). There is no ad server here, so a load reports "no fill" to the callback; a load
// without an ad unit id is refused with IllegalStateException, as the SDK refuses it.
package com.google.android.gms.internal.ads;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

import ads.RewardedAdLoadCallback;

public class RewardedAdLoader {
    private final String adUnitId;

    public RewardedAdLoader(Context context, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void load(AdRequest request, RewardedAdLoadCallback callback) {
        if (adUnitId == null || adUnitId.isEmpty()) {
            throw new IllegalStateException("The ad unit ID must be set before load is called.");
        }
        callback.onAdFailedToLoad(new LoadAdError(LoadAdError.ERROR_CODE_NO_FILL));
    }
}
