/*
 * Per-session operations keyed by session id: check whether a session exists, open one with its
 * generator, start seconds and data, and fetch its files.
 */
package app.crashnative;

import report.SessionData;

/**
 * The crash reporter's native part: it keeps the files of each crash session.
 */
public interface NativeComponent {
    boolean isAvailable();

    boolean hasSession(String sessionId);

    void openSession(String sessionId, String generator, long startedAtSeconds, SessionData sessionData);

    SessionFiles getSessionFiles(String sessionId);
}
