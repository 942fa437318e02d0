// Stand-in for the crash reporter's blocking event logger (firebase-crashlytics is not served):
// it logs an event and waits, up to the timeout, until the event comes back through O0.
package y4;

import android.os.Bundle;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.crashnative.CrashLogger;

public class c_2 implements a_2, b_2 {
    private final e_2 logger;
    private final int timeout;
    private final TimeUnit unit;
    private CountDownLatch latch;

    public c_2(e_2 logger, int timeout, TimeUnit unit) {
        this.logger = logger;
        this.timeout = timeout;
        this.unit = unit;
    }

    @Override
    public void a(String name, Bundle params) {
        CountDownLatch waiting;
        synchronized (this) {
            waiting = new CountDownLatch(1);
            latch = waiting;
        }
        logger.a(name, params);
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
    public synchronized void O0(String name, Bundle params) {
        if (latch != null && "_ae".equals(name)) {
            latch.countDown();
        }
    }
}
