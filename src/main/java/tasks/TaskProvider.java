/*
 * Supplies a Deferred that completes with a String.
 */
package tasks;

import kotlinx.coroutines.Deferred;

public interface TaskProvider {
    Deferred<String> getTask();
}
