// Stand-in for the ads SDK's internal ad request type that ads.AdLoadTask names (the ads SDK is
// not served): a() hands the loader the request it wraps.
package com.google.android.gms.ads;

public class c_2 {
    private final AdRequest request;

    public c_2(AdRequest request) {
        this.request = request;
    }

    public AdRequest a() {
        return request;
    }
}
