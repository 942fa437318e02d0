/*
 * Bundles what one rewarded-ad load needs so it can run as a Runnable. The constructor stores the
 * context, ad unit id, request and callback, and run passes them to a new RewardedAdLoader.
 */
package ads;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.internal.ads.AdErrorReporter;
import com.google.android.gms.internal.ads.RewardedAdLoader;

public final class AdLoadTask implements Runnable {
    public final Context context;
    public final String adUnitId;
    public final AdRequest adRequest;
    public final RewardedAdLoadCallback callback;

    public AdLoadTask(final Context context, final String adUnitId, final AdRequest adRequest, final RewardedAdLoadCallback callback) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.adRequest = adRequest;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            // Each run builds a fresh loader for this context and ad unit.
            new RewardedAdLoader(context, adUnitId).load(adRequest, callback);
        }
        catch (final IllegalStateException exception) {
            // Only an IllegalStateException is caught here and reported under the
            // "RewardedAd.load" tag; any other exception leaves run.
            AdErrorReporter.getInstance(context).report(exception, "RewardedAd.load");
        }
    }
}
