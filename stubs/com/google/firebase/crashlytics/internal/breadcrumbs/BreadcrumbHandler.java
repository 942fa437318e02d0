// Stand-in for the crash reporter's breadcrumb handler type (firebase-crashlytics is not served).
package com.google.firebase.crashlytics.internal.breadcrumbs;

public interface BreadcrumbHandler {
    void handleBreadcrumb(String breadcrumb);
}
