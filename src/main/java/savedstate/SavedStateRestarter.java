/*
 * Wraps a SavedStateRegistry for one SavedStateOwner and ties it to that owner's lifecycle.
 * Instances come from create or the static factory, and both reject a null owner. attach must run
 * while the lifecycle is still INITIALIZED. performRestore runs attach itself if it has not run
 * yet, then restores only before STARTED. performSave writes the registry's state into a Bundle
 * the caller provides.
 */
package savedstate;

import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.savedstate.Recreator;
import androidx.savedstate.SavedStateRegistry;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class SavedStateRestarter {
	private final SavedStateRegistry savedStateController;
	private final SavedStateOwner owner;
	/**
	 * Only attach sets this, so performRestore calls attach only when attach has not yet run on
	 * this instance.
	 */
	private boolean restoreCalled;
	public static final SavedStateRestarter.SavedStateRestarterFactory factory = new SavedStateRestarter.SavedStateRestarterFactory(null);

	public static final SavedStateRestarter create(SavedStateOwner owner) {
		return factory.create(owner);
	}

	public final SavedStateRegistry getSavedStateRegistry() {
		return this.savedStateController;
	}

	private SavedStateRestarter(SavedStateOwner owner) {
		super();
		this.owner = owner;
		this.savedStateController = new SavedStateRegistry();
	}

	public final void attach() {
		Lifecycle lifecycle = this.owner.getLifecycle();
		// Any other state, CREATED for example, throws before the Recreator observer is added or
		// the registry is attached.
		if (lifecycle.getCurrentState() != Lifecycle.State.INITIALIZED) {
			throw new IllegalStateException("Restarter must be created only during owner's initialization stage");
		} else {
			lifecycle.addObserver(new Recreator(this.owner));
			this.savedStateController.performAttach$savedstate_release(lifecycle);
			this.restoreCalled = true;
		}
	}

	public final void performRestore(Bundle state) {
		if (!this.restoreCalled) {
			// If the owner is already past INITIALIZED here, attach throws before any restore is
			// tried.
			this.attach();
		}

		Lifecycle lifecycle = this.owner.getLifecycle();
		// Throws, naming the current state, when isAtLeast(STARTED) holds. Otherwise the state is passed
		// on unchanged, null included.
		if (lifecycle.getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
			throw new IllegalStateException("performRestore cannot be called when owner is " + lifecycle.getCurrentState());
		} else {
			this.savedStateController.performRestore$savedstate_release(state);
		}
	}

	public final void performSave(Bundle outBundle) {
		// outBundle must pass the non-null check before the registry gets it.
		Intrinsics.checkNotNullParameter(outBundle, "outBundle");
		this.savedStateController.performSave(outBundle);
	}

	/**
	 * The marker argument is ignored, and the factory always passes null.
	 */
	public SavedStateRestarter(SavedStateOwner owner, DefaultConstructorMarker constructorMarker) {
		this(owner);
	}

	public static final class SavedStateRestarterFactory {
		public final SavedStateRestarter create(SavedStateOwner owner) {
			Intrinsics.checkNotNullParameter(owner, "owner");
			return new SavedStateRestarter(owner, null);
		}

		private SavedStateRestarterFactory() {
		}

		public SavedStateRestarterFactory(DefaultConstructorMarker constructorMarker) {
			this();
		}
	}
}
