package ads;

import android.content.Context;

import com.google.android.gms.ads.c_2;
import com.google.android.gms.internal.ads.l80;
import com.google.android.gms.internal.ads.ob0;

import ads.d_2;

/**
 * Loads an ad for adUnitId with the given request and passes the callback to the loader.
 */
public final class AdLoadTask implements Runnable {
    public final Context context;
    public final String adUnitId;
    public final c_2 adRequest;
    public final d_2 callback;

    public AdLoadTask(final Context context, final String adUnitId, final c_2 adRequest, final d_2 callback) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.adRequest = adRequest;
        this.callback = callback;
    }

    @Override
    public final void run() {
        final Context context = this.context;
        final String adUnitId = this.adUnitId;
        final c_2 adRequest = this.adRequest;
        final d_2 callback = this.callback;
        try {
            // Each run builds a fresh ob0 for this context and ad unit.
            new ob0(context, adUnitId).d(adRequest.a(), callback);
        }
        catch (final IllegalStateException exception) {
            final Context context2 = context;
            final IllegalStateException cause = exception;
            l80.c(context2).a(cause, "RewardedAd.load");
        }
    }
}
