package savedstate;

import android.os.Bundle;

import androidx.lifecycle.i_2;
import androidx.savedstate.Recreator;

import c7.g_2;
import c7.l_2;

public final class SavedStateRestarter {
	private final androidx.savedstate.a_2 savedStateController;
	private final SavedStateOwner owner;
	/**
	 * Becomes true once attach has run, so performRestore attaches only once.
	 */
	private boolean restoreCalled;
	public static final SavedStateRestarter.SavedStateRestarterFactory factory = new SavedStateRestarter.SavedStateRestarterFactory((g_2) null);

	public static final SavedStateRestarter create(SavedStateOwner owner) {
		return factory.create(owner);
	}

	public final androidx.savedstate.a_2 getSavedStateRegistry() {
		return this.savedStateController;
	}

	private SavedStateRestarter(SavedStateOwner owner) {
		super();
		this.owner = owner;
		this.savedStateController = new androidx.savedstate.a_2();
	}

	/**
	 * Must run while the owner's lifecycle is still INITIALIZED. It adds a Recreator observer and
	 * hands the lifecycle to the registry.
	 */
	public final void attach() {
		i_2 lifecycle = this.owner.a();
		boolean initializing;
		if (lifecycle.b() == i_2.b_2.INITIALIZED) {
			initializing = true;
		} else {
			initializing = false;
		}

		if (!initializing) {
			String message = "Restarter must be created only during owner's initialization stage";
			throw new IllegalStateException(message.toString());
		} else {
			lifecycle.a(new Recreator(this.owner));
			this.savedStateController.e(lifecycle);
			this.restoreCalled = true;
		}
	}

	public final void performRestore(Bundle state) {
		// Attaching here on first use means the INITIALIZED check also applies to a direct
		// performRestore.
		if (!this.restoreCalled) {
			this.attach();
		}

		i_2 lifecycle = this.owner.a();
		// Throws, naming the current state, when g(STARTED) holds. Otherwise the state is passed
		// on unchanged, null included.
		if (lifecycle.b().g(i_2.b_2.STARTED)) {
			String message = "performRestore cannot be called when owner is " + lifecycle.b();
			throw new IllegalStateException(message.toString());
		} else {
			this.savedStateController.f(state);
		}
	}

	public final void performSave(Bundle outBundle) {
		// outBundle must pass the l_2.e check before the registry gets it.
		l_2.e(outBundle, "outBundle");
		this.savedStateController.g(outBundle);
	}

	public SavedStateRestarter(SavedStateOwner owner, g_2 constructorMarker) {
		this(owner);
	}

	public static final class SavedStateRestarterFactory {
		public final SavedStateRestarter create(SavedStateOwner owner) {
			l_2.e(owner, "owner");
			return new SavedStateRestarter(owner, (g_2) null);
		}

		private SavedStateRestarterFactory() {
		}

		public SavedStateRestarterFactory(g_2 constructorMarker) {
			this();
		}
	}
}
