// Stand-in for the crash reporter's breadcrumb source used while no analytics is there
// (firebase-crashlytics is not served): it keeps no handler and says so.
package com.google.firebase.crashlytics.internal.breadcrumbs;

import app.crashnative.CrashLogger;

public class DisabledBreadcrumbSource implements BreadcrumbSource {
    @Override
    public void registerBreadcrumbHandler(BreadcrumbHandler handler) {
        CrashLogger.getInstance().debug("Could not register handler for breadcrumbs events.");
    }
}
