/*
 * Forwards native crash-session calls to a component that arrives later through a deferred
 * dependency, and gives empty, false or null-file answers until it does. The constructor registers
 * a callback that stores the provided component in an atomic reference, and the query methods read
 * that reference once per call. Opening a session does not use the reference: it queues its own
 * callback on the deferred, so an open requested before the component exists still reaches it.
 */
package app.crashnative;

import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;

import report.CrashReport;
import report.SessionData;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Provides a bridged implementation of {@link NativeComponent} that defers to the {@link
 * NativeComponent} instance provided by a {@link NativeComponent} Deferrable Dependency.
 */
public final class NativeComponentBridge implements NativeComponent {
  private final Deferred<NativeComponent> deferredComponent;
  /**
   * Stays null until the availability callback runs; each method reads it once into a local so its
   * null check and its use see the same instance.
   */
  private final AtomicReference<NativeComponent> nativeComponent = new AtomicReference<>(null);

  /**
   * Shared by all bridges; every getter returns null, so callers of getSessionFiles must handle
   * null files while no component is set.
   */
  private static final SessionFiles noOpComponent = new NoOpSessionFiles();

  public NativeComponentBridge(Deferred<NativeComponent> deferredDependency) {
    this.deferredComponent = deferredDependency;

    // Registering here fills the reference as soon as the deferred resolves, with no further call
    // needed from outside.
    this.deferredComponent.whenAvailable(this::onNativeComponentAvailable);
  }

  private void onNativeComponentAvailable(Provider<NativeComponent> nativeComponent) {
    CrashLogger.getInstance().debug("Crashlytics native component now available.");
    this.nativeComponent.set(nativeComponent.get());
  }

  @Override
  public SessionFiles getSessionFiles(String sessionId) {
    NativeComponent component = nativeComponent.get();

    // With no component yet, the shared no-op files are returned instead of null, so callers
    // always get a SessionFiles object.
    return component == null
        ? noOpComponent
        : component.getSessionFiles(sessionId);
  }

  @Override
  public boolean isAvailable() {
    NativeComponent component = nativeComponent.get();
    // Short-circuits to false before any component exists, so the component is asked only once it
    // is set.
    return component != null && component.isAvailable();
  }

  @Override
  public void openSession(String sessionId, String generator, long startedAtSeconds, SessionData sessionData) {
    CrashLogger.getInstance().info("Deferring native open session: " + sessionId);
    // The request is handed to the deferred rather than dropped when the reference is still null,
    // so sessions opened early are replayed on the component.
    deferredComponent.whenAvailable(
        (nativeComponent) ->
            openSessionNative(
                sessionId, generator, startedAtSeconds, sessionData, nativeComponent));
  }

  @Override
  public boolean hasSession(String sessionId) {
    NativeComponent component = nativeComponent.get();
    // Reports false, not an error, while no component is available, even if a session was already
    // requested through openSession.
    return component != null && component.hasSession(sessionId);
  }

  private static void openSessionNative(
      String sessionId,
      String generator,
      long startedAtSeconds,
      SessionData sessionData,
      Provider<NativeComponent> nativeComponent) {
    // Runs inside the deferred's callback, so the provider here already holds the component and
    // get() is not expected to be null.
    nativeComponent
        .get()
        .openSession(sessionId, generator, startedAtSeconds, sessionData);
  }

  private static final class NoOpSessionFiles implements SessionFiles {

    @Override
    public File getMinidumpFile() {
      return null;
    }

    @Override
    public File getBinaryImagesFile() {
      return null;
    }

    @Override
    public File getMetadataFile() {
      return null;
    }

      @Override
    public CrashReport.SessionInfo getSessionInfo() {
      return null;
    }

    @Override
    public File getSessionFile() {
      return null;
    }

    @Override
    public File getAppFile() {
      return null;
    }

    @Override
    public File getDeviceFile() {
      return null;
    }
  }
}
