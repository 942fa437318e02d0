package savedstate;

import androidx.savedstate.SavedStateRegistry;
import androidx.savedstate.SavedStateRegistryOwner;

/**
 * Owner type for SavedStateRestarter, which calls getLifecycle() to get the lifecycle it checks.
 */
public interface SavedStateOwner extends SavedStateRegistryOwner {
   SavedStateRegistry getSavedStateRegistry();
}
