/*
 * Exposes one native crash session's minidump, binary-images, metadata, session, app and device
 * files, plus its CrashReport.SessionInfo.
 */
package app.crashnative;

import java.io.File;

import report.CrashReport;

/**
 * The files a native crash session wrote; any of them may be null.
 */
public interface SessionFiles {
    File getMinidumpFile();

    File getBinaryImagesFile();

    File getMetadataFile();

    CrashReport.SessionInfo getSessionInfo();

    File getSessionFile();

    File getAppFile();

    File getDeviceFile();
}
