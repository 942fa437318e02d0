/*
 * Abstract base for load-failure callbacks; onAdFailedToLoad does nothing unless a subclass
 * overrides it.
 */
package ads;

import com.google.android.gms.ads.LoadAdError;

/**
 * Callback of AdLoadTask's load: told when an ad fails to load.
 */
public abstract class RewardedAdLoadCallback {
    public void onAdFailedToLoad(LoadAdError adError) {
    }
}
