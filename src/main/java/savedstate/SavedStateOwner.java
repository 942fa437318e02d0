package savedstate;

import androidx.lifecycle.o_2;

/**
 * Owner type for SavedStateRestarter, which calls a() from o_2 to get the lifecycle it checks.
 */
public interface SavedStateOwner extends o_2 {
   androidx.savedstate.a_2 getSavedStateRegistry();
}
