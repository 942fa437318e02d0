// Stand-in for the Google Mobile Ads SDK's AdListener (the ads SDK is not served).
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError adError) {
    }

    public void onAdLoaded() {
    }
}
