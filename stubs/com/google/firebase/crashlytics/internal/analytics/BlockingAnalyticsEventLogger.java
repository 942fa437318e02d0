// Stand-in for the crash reporter's blocking event logger (firebase-crashlytics is not served):
// it logs an event and waits, up to the timeout, until the event comes back through onEvent.
package com.google.firebase.crashlytics.internal.analytics;

import android.os.Bundle;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.crashnative.CrashLogger;

public class BlockingAnalyticsEventLogger implements AnalyticsEventLogger, AnalyticsEventReceiver {
    private final CrashlyticsOriginAnalyticsEventLogger logger;
    private final int timeout;
    private final TimeUnit unit;
    private CountDownLatch latch;

    public BlockingAnalyticsEventLogger(CrashlyticsOriginAnalyticsEventLogger logger, int timeout, TimeUnit unit) {
        this.logger = logger;
        this.timeout = timeout;
        this.unit = unit;
    }

    @Override
    public void logEvent(String name, Bundle params) {
        CountDownLatch waiting;
        // The lock is released before the wait, so a second caller replaces the latch; the SDK
        // holds its lock through the whole call.
        synchronized (this) {
            waiting = new CountDownLatch(1);
            latch = waiting;
        }
        logger.logEvent(name, params);
        try {
            if (!waiting.await(timeout, unit)) {
                CrashLogger.getInstance().warning("Timeout exceeded while awaiting app exception callback.");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (this) {
            latch = null;
        }
    }

    @Override
    public synchronized void onEvent(String name, Bundle params) {
        if (latch != null && "_ae".equals(name)) {
            latch.countDown();
        }
    }
}
