package app.alarm;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class UrlOpener {

    private final String url;

    public UrlOpener(String url) {
        this.url = url;
    }

    private final Uri toUri(String url) {
        return Uri.parse((url.startsWith("http://")
                || url.startsWith("https://")) ? url : "http://" + url);
    }

    public final void openUrl(Context context) {
        try {
            Intent intent = new Intent("android.intent.action.VIEW", toUri(this.url));
            // The new-task flag lets a non-activity context start the activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
