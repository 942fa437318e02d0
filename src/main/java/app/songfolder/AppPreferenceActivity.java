/*
 * Gives a framework PreferenceActivity AppCompat features by forwarding its lifecycle to one
 * AppCompatDelegate and reading the action bar from that delegate.
 */
package app.songfolder;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;

/**
 * A PreferenceActivity that shows the AppCompat action bar through an AppCompatDelegate.
 */
public abstract class AppPreferenceActivity extends PreferenceActivity {
    private AppCompatDelegate delegate;

    /**
     * Made on first use with no callback; every later call shares this delegate.
     */
    private AppCompatDelegate getDelegate() {
        if (delegate == null) {
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view factory and the delegate's onCreate must come before super.onCreate, because an
        // inflater accepts a factory only before any views are inflated.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // The later lifecycle steps reach the delegate after the framework's own handling.
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }
}
