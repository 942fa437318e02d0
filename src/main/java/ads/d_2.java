package ads;

import com.google.android.gms.ads.LoadAdError;

/**
 * Callback of AdLoadTask's load: told when an ad loads or fails to.
 */
public abstract class d_2 {
    public void onAdLoaded(Object ad) {
    }

    public void onAdFailedToLoad(LoadAdError adError) {
    }
}
